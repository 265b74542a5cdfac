/*
 * Handles the tablet editor's toolbar buttons, with actionId choosing the action on the given
 * editor fragment. The actions close the footnote editor with or without an unsaved-changes
 * prompt, toggle full screen, slide up the sheet info panel, or switch read-only mode. Steps that
 * reach the activity or context first check that the fragment is attached, because requireActivity
 * and requireContext throw once it is not. The read-only switch wraps its state changes between
 * the fragment's beginSuspend and scheduleRestore.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.editor2.SheetStore;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import app.ui.AnimatorEndListener;
import app.ui.DialogDismissListener2;
import app.ui.EditorInfoRunnable;
import co.renbevio.android.R;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.wm_Application;

public final class EditorActionClickListener implements View.OnClickListener {

    private final int actionId;
    private final TabletEditorFragment editorFragment;

    public EditorActionClickListener(TabletEditorFragment fragment, int actionId) {
        this.actionId = actionId;
        this.editorFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0:
                TabletEditorFragment tagEditorFragment = this.editorFragment;
                // The prompt appears only when the footnote editor is open and its text differs
                // from the saved footnote text; the pending text is compared when set, otherwise
                // the editor's current content.
                if (tagEditorFragment.isFootnoteOpen()) {
                    String oldText = tagEditorFragment.footnoteEditor.footnoteText;
                    String newText = tagEditorFragment.footnoteEditor.pendingText2;
                    if (newText == null) {
                        newText = tagEditorFragment.footnoteEditor.getTextContent();
                    }
                    if (!oldText.equals(newText)) {
                        // Keep just dismisses; discard goes through PermissionDialogClickListener
                        // mode 3. Either way the mode 1 dismiss listener refocuses the footnote
                        // editor if it is still open.
                        AlertDialog dialog = new AlertDialog.Builder(tagEditorFragment.requireContext()).setTitle("").setMessage(R.string.footnote_save_warn).setNegativeButton(R.string.table_btn_keep, new DialogDismissListener2(23)).setPositiveButton(R.string.table_btn_discard, new PermissionDialogClickListener(tagEditorFragment, 3)).create();
                        dialog.setOnDismissListener(new EditorDismissListener(tagEditorFragment, 1));
                        tagEditorFragment.showDialog(dialog);
                        return;
                    }
                }
                // Reached when no footnote is open or nothing changed, so the editor closes
                // without asking.
                tagEditorFragment.closeFootnoteEditor(false, true);
                return;
            case 1:
                // Same close as action 0 but with true as the first argument and never with a
                // prompt.
                this.editorFragment.closeFootnoteEditor(true, true);
                return;
            case 2:
                // The full-screen button: the editor alone, or back to all panels.
                if (this.editorFragment.isAdded()) {
                    ((wm_Tablet_MainActivity) this.editorFragment.requireActivity()).toggleFullScreen();
                }
                return;
            case 3:
                ValueAnimator animator;
                TabletEditorFragment tagEditorFragment2 = this.editorFragment;
                // The UI refresh runs even when the fragment is detached; only the info panel
                // needs the activity.
                tagEditorFragment2.refreshUi();
                if (tagEditorFragment2.isAdded()) {
                    wm_Tablet_MainActivity mainActivity = (wm_Tablet_MainActivity) tagEditorFragment2.requireActivity();
                    String sheetGuid = tagEditorFragment2.sheetGuid;
                    // The panel is shown only when the activity has an info view and the fragment
                    // has a non-empty sheet guid.
                    if (!(mainActivity.editorInfoView == null || TextUtils.isEmpty(sheetGuid))) {
                        wm_Tablet_EditorInfoView infoView = mainActivity.editorInfoView;
                        androidx.navigation.ui.d d2 = new androidx.navigation.ui.d(25, mainActivity, sheetGuid);
                        infoView.getClass();
                        // The sheet is looked up in SheetStore at click time; if the guid is
                        // unknown, info is null, the panel still animates, and no content task
                        // runs.
                        infoView.info = SheetStore.getInstance().findSheet(sheetGuid);
                        infoView.hasStatistics = false;
                        infoView.listener = d2;
                        infoView.applyTheme();
                        // Slide the info view up by 250dp from the bottom of the screen.
                        animator = ValueAnimator.ofInt(new int[]{wm_Application.getScreenHeight(), wm_Application.getScreenHeight() - DisplayUtils.dpToPx(250.0f, true)}).setDuration(200L);
                        animator.addUpdateListener(new EditorInfoAnimationListener(infoView, 1));
                        animator.addListener(new AnimatorEndListener(2, infoView));
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.play(animator);
                        animatorSet.start();
                        if (infoView.info != null) {
                            String text = infoView.info.getContent();
                            // The word count is bumped before the task starts and the new value is
                            // handed to it; e.g. 4 becomes 5 and 5 is passed with the content and
                            // the sheet.
                            int i = infoView.wordCount + 1;
                            infoView.wordCount = i;
                            ExecutorUtil.execute2(null, new EditorInfoRunnable(infoView, text, i, infoView.info, 2));
                        }
                    }
                }
                return;
            default:
                TabletEditorFragment tagEditorFragment3 = this.editorFragment;
                // Leaving read-only mode needs no subscription, but entering it does.
                if (tagEditorFragment3.readonlyMode) {
                    tagEditorFragment3.exitReadonlyMode();
                    if (!tagEditorFragment3.readonlyMode && tagEditorFragment3.isAdded()) {
                        // This toast shows only after read-only mode was actually left, so it
                        // always shows the edit-restored message.
                        android.widget.Toast.makeText(tagEditorFragment3.requireContext(), tagEditorFragment3.readonlyMode ? R.string.readonly_mode_entered : R.string.edit_mode_restored, Toast.LENGTH_SHORT).show();
                    }
                } else if (!UserAccount.getInstance().isSubscribed()) {
                    // Without a subscription the mode stays unchanged and the status line shows
                    // the subscription alert.
                    tagEditorFragment3.finishSuspend();
                    tagEditorFragment3.setStatus(tagEditorFragment3.getString(R.string.readonly_sub_alert));
                } else {
                    tagEditorFragment3.beginSuspend();
                    try {
                        // The read-only flag is set and the three keyboard flags are cleared
                        // before refreshUi, so the refresh already sees the read-only state.
                        tagEditorFragment3.readonlyMode = true;
                        tagEditorFragment3.pendingKeyboard = false;
                        tagEditorFragment3.keyboardLocked = false;
                        tagEditorFragment3.keyboardCollapsed = false;
                        tagEditorFragment3.refreshUi();
                        if (tagEditorFragment3.isAdded()) {
                            // Whatever view holds focus loses it first; the editor requests focus
                            // again below, now with soft input on focus turned off.
                            android.view.View focused = tagEditorFragment3.requireActivity().getCurrentFocus();
                            if (focused != null) {
                                focused.clearFocus();
                            }
                        }
                        if (tagEditorFragment3.isAdded()) {
                            wm_KeyboardView keyboard = ((wm_Tablet_MainActivity) tagEditorFragment3.requireActivity()).keyboardView;
                            if (keyboard != null) {
                                keyboard.set_readonly_mode(true);
                            }
                        }
                        tagEditorFragment3.editor.set_view_readonly(true);
                        tagEditorFragment3.editor.set_readonly_attachment_delegate(tagEditorFragment3);
                        tagEditorFragment3.editor.setShowSoftInputOnFocus(false);
                        tagEditorFragment3.editor.requestFocus();
                        tagEditorFragment3.restoreKeyboardState(tagEditorFragment3.keyboardOffset, true, false);
                        tagEditorFragment3.updateReadonlyButton();
                    } finally {
                        // scheduleRestore sits in finally so that the suspend begun above is
                        // always closed, even if one of the steps throws.
                        tagEditorFragment3.scheduleRestore();
                    }
                    // The toast is shown only if read-only mode is still on after the restore, so
                    // it always reads as entered.
                    if (tagEditorFragment3.readonlyMode && tagEditorFragment3.isAdded()) {
                        Toast.makeText(tagEditorFragment3.requireContext(), tagEditorFragment3.readonlyMode ? R.string.readonly_mode_entered : R.string.edit_mode_restored, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
        }
    }
}
