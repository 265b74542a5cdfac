/*
 * Switches the sheet list to a query position once the group list is ready, in two steps. The
 * default kind blocks its thread, polling every 100 ms until group "0" exists and the activity has
 * a group fragment. It then hands a kind 0 copy to the main executor. Kind 0 checks the fragment
 * and group again, asks the sheet fragment to switch, and refreshes the group list when the switch
 * reports true.
 */
package app.ui2;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.sync.ExecutorUtil;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * Consolidated Runnable for sheet operations.
 */
public final class ThreadedSheetTask implements Runnable {
    public final wm_Tablet_MainActivity activity;
    public final int position, kind;

    public ThreadedSheetTask(wm_Tablet_MainActivity activity, int position, int type) {
        this.kind = type;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind){
            case 0: {
                wm_Tablet_MainActivity a = activity;
                GroupFragment fragment = a.groupFragment;
                if (fragment != null) {
                    final String baseId = "0";
                    Group baseNativeGroup = GroupManager.getInstance().findItem(baseId);
                    int position = this.position;
                    // The state is checked again because it can change between the wait and this
                    // later run on the main executor.
                    if (fragment.isAdded() && baseNativeGroup != null && fragment.isActivityReady()) {
                        SheetFragment s = ((wm_Tablet_MainActivity) fragment.requireActivity()).sheetFragment;
                        boolean b = false;
                        if (s != null) {
                            b = s.switchToQuery(position, baseId, null);
                        }
                    // notifyDataSetChanged runs only when switchToQuery returns true; a missing
                    // sheet fragment counts as false.
                    if (b) {
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        default: {
            int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
            wm_Tablet_MainActivity a = activity;
            // wait until the base group and the group fragment exist
            Group baseGroup = GroupManager.getInstance().findItem("0");
            // Each pass sleeps 100 ms on the calling thread with no time limit. groupFragment is
            // read fresh on every pass, and an interrupt ends the task with a RuntimeException.
            while(baseGroup==null || a.groupFragment==null){
                try {
                    Thread.sleep( 100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                baseGroup = GroupManager.getInstance().findItem("0");
            }
            final int pos = this.position;
            // The position is carried unchanged into the kind 0 task.
            ExecutorUtil.execute2("main", new ThreadedSheetTask(activity, pos, 0));
            break;
        }
    }
}
}
