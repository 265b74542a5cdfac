/*
 * Switches between the phone and tablet main screens when window layout info arrives. The
 * WindowLayoutInfo is not read; the decision comes from DisplayUtils.isTabletLayout. Kind 0
 * applies DownloadState's group and sheet to the group selection before opening the tablet main
 * screen. Other kinds pass them as extras to the phone main screen. Both clear DownloadState once
 * the group is applied, start the new screen with no animation and finish the current one.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.DisplayUtils;
import app.sync.DownloadState;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class LayoutInfoConsumer implements Consumer {
    public final int kind;
    public final AppCompatActivity activity;

    public LayoutInfoConsumer(AppCompatActivity appCompatActivity, int i) {
        this.kind = i;
        this.activity = appCompatActivity;
    }

    @Override
    public final void accept(final Object obj) {
        switch (kind) {
            case 0:
                WindowLayoutInfo windowLayoutInfo = (WindowLayoutInfo) obj;
                BaseActivity baseActivity = (BaseActivity) this.activity;
                if (baseActivity.isAccountScreen() && DisplayUtils.isTabletLayout()) {
                    // switch to the tablet layout
                    String className = baseActivity.getClass().getSimpleName();
                    // Group and sheet state is carried over only from these two screens, matched
                    // by simple class name, so renaming either class stops the carry-over.
                    if ("wm_EditorActivity".equals(className) || "wm_SheetsActivity".equals(className)) {
                        DownloadState app = DownloadState.getInstance();
                        String groupId = app.currentGroup;
                        String sheetId = app.getCurrentSheet();
                        Group group1 = GroupManager.getInstance().findItem(groupId);
                        if (group1 != null) {
                            // The "search" group is not selected, and DownloadState is not cleared
                            // in that case.
                            if (!groupId.equals("search")) {
                                GroupManager.getInstance().collapseOpened();
                                group1.setSelected(true);
                                // The sheet is attached to the group only if it still exists in
                                // SheetStore.
                                if (SheetStore.getInstance().findSheet(sheetId) != null) {
                                    group1.setSheet(sheetId);
                                }
                                DownloadState.getInstance().clear();
                            }
                        }
                    }
                    // overridePendingTransition(0, 0) suppresses the switch animation, and finish
                    // keeps the old screen off the back stack.
                    baseActivity.startActivity(new Intent(baseActivity.getBaseContext(), wm_Tablet_MainActivity.class));
                    baseActivity.overridePendingTransition(0, 0);
                    baseActivity.finish();
                }
                return;
            default:
                WindowLayoutInfo windowLayoutInfo2 = (WindowLayoutInfo) obj;
                app.ui2.BaseActivity baseActivity2 = (app.ui2.BaseActivity) this.activity;
                baseActivity2.getClass();
                if (!DisplayUtils.isTabletLayout()) {
                    // switch back to the phone layout
                    String className2 = baseActivity2.getClass().getSimpleName();
                    Intent intent = new Intent(baseActivity2.getBaseContext(), wm_MainActivity.class);
                    // Only from wm_Tablet_MainActivity are group and sheet extras added; other
                    // screens open the phone main screen without them.
                    if ("wm_Tablet_MainActivity".equals(className2)) {
                        GroupManager.getInstance().collapseOpened();
                        DownloadState app2 = DownloadState.getInstance();
                        String groupId2 = app2.currentGroup;
                        String sheetId2 = app2.getCurrentSheet();
                        Group group2 = GroupManager.getInstance().findItem(groupId2);
                        if (group2 != null) {
                            Bundle bundle = new Bundle();
                            // The extras are foldable true and group_guid, plus sheet_guid only
                            // when that sheet still exists.
                            bundle.putBoolean("foldable", true);
                            bundle.putString("group_guid", groupId2);
                            if (SheetStore.getInstance().findSheet(sheetId2) != null) {
                                bundle.putString("sheet_guid", sheetId2);
                            }
                            intent.putExtras(bundle);
                            DownloadState.getInstance().clear();
                        }
                    }
                    baseActivity2.startActivity(intent);
                    baseActivity2.overridePendingTransition(0, 0);
                    baseActivity2.finish();
                }
        }
    }
}
