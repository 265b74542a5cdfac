/*
 * Timer work whose taskType decides both what target is and what runs. The cases cover order
 * polling for the phone or tablet subscribe screen, an API schedule pass while logged in, and an
 * animation frame step for the editor or the mind-map view. target must be the class that the
 * chosen case casts it to.
 */
package app.settings.adapters;

import app.api.ApiClient;
import app.sync.ExecutorUtil;
import app.sync.SyncScheduler;
import app.sync.ApiScheduleTask;
import app.sync.UserAccount;
import app.ui2.PurchaseResultCallback;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.HashSet;
import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    /**
     * Values 0 to 3 select the listed cases; any other value is treated as the tablet subscribe
     * screen.
     */
    public final int taskType;
    public final Object target;

    public RefreshTask(int taskType, Object target) {
        super();
        this.taskType = taskType;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                // Polls the order while it is still pending
                wm_SubscribeActivity activity = (wm_SubscribeActivity) this.target;
                // currentUrl holds the order number that SubscribeResultTask stores from the
                // order_sn field. Polling stops once that order leaves pendingSet or the field is
                // null.
                String orderSn = activity.currentUrl;
                if (orderSn != null && activity.pendingSet.contains(orderSn)) {
                    ApiClient.getInstance().queryOrder(activity.currentUrl, new SubscribeCallback(activity, 2));
                }
                return;
            }
            case 1: {
                SyncScheduler scheduler = (SyncScheduler) this.target;
                if (UserAccount.getInstance().isLoggedIn()) {
                    // Hands an ApiScheduleTask to ExecutorUtil under a named thread label; nothing
                    // is queued while logged out.
                    ExecutorUtil.execute2("co.renbevio.android.apischeduler_thread", new ApiScheduleTask(scheduler, 0));
                }
                return;
            }
            case 2: {
                // Cycles the blink frame (0..3) while AI blocks are shown
                wm_Editor editor = (wm_Editor) this.target;
                if (!editor.aiBlocks.isEmpty()) {
                    // Example: blinkCount 3 becomes 4, which exceeds 3 and wraps to 0, so the
                    // frames run 0, 1, 2, 3 and repeat.
                    if (++editor.blinkCount > 3) {
                        editor.blinkCount = 0;
                    }
                    editor.invalidate();
                }
                return;
            }
            case 3: {
                // Cycles the thinking animation frame (0..3)
                wm_MindMapView mindMapView = (wm_MindMapView) this.target;
                var mindMap = mindMapView.mindMap;
                // A null mindMap, or one that is not thinking, leaves the frame and the view
                // untouched.
                if (mindMap != null && mindMap.thinking) {
                    if (++mindMapView.thinkingFrame > 3) {
                        mindMapView.thinkingFrame = 0;
                    }
                    mindMapView.invalidate();
                }
                return;
            }
            default: {
                wm_Tablet_SettingsSubscribeActivity activity = (wm_Tablet_SettingsSubscribeActivity) this.target;
                HashSet pendingTasks = activity.pendingTasks;
                if (pendingTasks != null && pendingTasks.contains(activity.cachedUrl)) {
                    ApiClient.getInstance().queryOrder(activity.cachedUrl, new PurchaseResultCallback(activity, 2));
                }
                return;
            }
        }
    }
}
