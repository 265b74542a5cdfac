/*
 * Hides an editor info panel when its closing animation ends, then runs the menu action chosen
 * before the close started. A negative action only re-lays out the editor fragment if it is in
 * read-only mode. Actions 1 to 6 first require the current sheet to save, then export that one
 * sheet in one of several formats or open its history screen. When the panel has no listener,
 * hiding it is the only effect. The start and repeat callbacks do nothing.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

    /**
     * One instance carries one fixed menuAction, so a new listener is built for each close of the
     * panel.
     */
    public final class EditorInfoAnimatorListener implements android.animation.Animator.AnimatorListener {
        public final wm_Tablet_EditorInfoView editorInfoView;
        public final int menuAction;

        public EditorInfoAnimatorListener(wm_Tablet_EditorInfoView editorInfoView, int menuAction) {
            this.editorInfoView = editorInfoView;
            this.menuAction = menuAction;
        }

        @Override
        public void onAnimationStart(android.animation.Animator animator) {
        }

        @Override
        public void onAnimationEnd(android.animation.Animator animator) {
            wm_Tablet_EditorInfoView infoView = editorInfoView;
            // The panel is hidden before the listener check, so it disappears even when no action
            // can run.
            infoView.setVisibility(View.GONE);
            if (infoView.listener != null) {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) infoView.listener.b_3;
                String sheetGuid = (String) infoView.listener.c;
                // A negative menuAction means the panel closed without a chosen item. In that case
                // the sheet is not saved and only a pending relayout is applied.
                if (menuAction < 0) {
                    TabletEditorFragment fragment = activity.editorFragment;
                    if (fragment != null && fragment.readonlyMode) {
                        fragment.relayoutIfPending();
                    }
                } else {
                    // Every action is gated by saving the open sheet first. The single sheet is
                    // wrapped in a one-element list for the list-based activity calls.
                    if (activity.saveCurrentSheet()) {
                        ArrayList<String> guids = new ArrayList<>();
                        guids.add(sheetGuid);
                        switch (menuAction) {
                            case 1: {
                                activity.showExportImageDialog(guids);
                                break;
                            }
                            case 2: {
                                activity.exportSheetsInFirstFormat(guids);
                                break;
                            }
                            case 3: {
                                activity.exportSheetsInSecondFormat(guids);
                                break;
                            }
                            case 4: {
                                activity.exportSheetsInThirdFormat(guids);
                                break;
                            }
                            case 5: {
                                activity.exportSheetsAsRenbevio(guids);
                                break;
                            }
                            case 6: {
                                TabletEditorFragment fragment = activity.editorFragment;
                                // The readonly extra mirrors the editor fragment's mode and is
                                // false when there is no editor fragment.
                                boolean readonly = (fragment != null && fragment.readonlyMode);
                                // The list was just built with exactly one guid, so this check
                                // always passes here.
                                if (guids.size() == 1) {
                                    String guid = guids.get(0);
                                    Bundle extras = new Bundle();
                                    extras.putString("history_sheet_guid", guid);
                                    extras.putBoolean("readonly", readonly);
                                    // The history screen receives the sheet guid and read-only
                                    // flag under the keys set above.
                                    activity.startScreenWithBundle(activity, wm_Tablet_HistoryActivity.class, extras, 7003);
                                }
                                break;
                            }
                            // Values outside 1–6 do nothing after the panel is hidden.
                        }
                    }
                }
            }
        }

        /**
         * Android's Animator also calls onAnimationEnd after cancel, so a cancelled close still
         * hides the panel and runs the action.
         */
        @Override
        public void onAnimationCancel(android.animation.Animator animator) {
        }

        @Override
        public void onAnimationRepeat(android.animation.Animator animator) {
        }
    }
