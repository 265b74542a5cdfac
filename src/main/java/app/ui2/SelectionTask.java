/*
 * A deferred action tied to one sheet. Kind 0 restores a text selection offset in the editor;
 * other kinds pass a mode value to the activity's keyboard view. Both compare the stored sheet
 * GUID with the fragment's current one and do nothing in read-only mode, so a run that arrives
 * after another sheet was opened is dropped.
 */
package app.ui2;

import android.text.TextUtils;

import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * Consolidated runnable for sheet callbacks, applied only while the same sheet is open:
 * 1. Restores the editor selection
 * 2. Applies a tool mode to the keyboard
 */
public final class SelectionTask implements Runnable {
    public final TabletEditorFragment owner;
    /**
     * A selection offset for kind 0 and a mode value for other kinds.
     */
    public final int index;
    public final String tag;
    public final int kind;

    public SelectionTask(TabletEditorFragment targetFragment, String sheetGuid, int tmpSel, int type) {
        this.kind = type;
        this.owner = targetFragment;
        this.tag = sheetGuid;
        this.index = tmpSel;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TabletEditorFragment f = owner;
                // TextUtils.equals treats two nulls as equal, so an unset GUID on both sides still
                // passes.
                if (!f.readonlyMode && TextUtils.equals(tag, f.sheetGuid)) {
                    f.editor.setSelection(index);
                }
                return;
            }
            default: {
                TabletEditorFragment f = owner;
                // isAdded is checked before requireActivity, which throws on a detached fragment.
                // Kind 0 skips this check because it only touches the editor.
                if (!f.readonlyMode && f.isAdded()) {
                    if (TextUtils.equals(tag, f.sheetGuid)) {
                        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) f.requireActivity();
                        wm_KeyboardView keyboard = activity.keyboardView;
                        if (keyboard != null) keyboard.applyAiMode(index);
                    }
                }
                break;
            }
        }
    }
}
