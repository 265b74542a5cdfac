/*
 * Click handler for FormatDialogFragment's two buttons. Mode 0 only dismisses. Any other mode
 * first stores each of the six switch states in the Database as "1" or "0". Then, if the dialog
 * has a host whose activity holds an editor, it calls reformatBlocks with those states. The dialog
 * is dismissed on both paths.
 */
package app.editor;

import android.view.View;

import co.renbevio.android.editor.wm_Editor;

import app.sync.Database;

public final class FormatDialogClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Read at click time, so the switches must already exist from onCreateView.
     */
    public final FormatDialogFragment dialog;

    public FormatDialogClickListener(FormatDialogFragment dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                dialog.dismiss();
                break;
            default:
                // Save switch states
                Database.getInstance().putValue(dialog.removeSpacesSwitch.isChecked() ? "1" : "0", "format_remove_spaces");
                Database.getInstance().putValue(dialog.removeEmptyLinesSwitch.isChecked() ? "1" : "0", "format_remove_empty_lines");
                Database.getInstance().putValue(dialog.insertEmptyLinesSwitch.isChecked() ? "1" : "0", "format_insert_empty_lines");
                Database.getInstance().putValue(dialog.spaceBetweenWordsSwitch.isChecked() ? "1" : "0", "format_insert_space_between_words");
                Database.getInstance().putValue(dialog.indentSwitch.isChecked() ? "1" : "0", "format_indent");
                Database.getInstance().putValue(dialog.fullwidthPunctuationSwitch.isChecked() ? "1" : "0", "format_fullwidth_punctuation");

                // Settings are saved even when host is null. They then persist without any text
                // being reformatted.
                if (dialog.host != null) {
                    boolean stripBlankLines = dialog.removeEmptyLinesSwitch.isChecked();
                    boolean addBlankLines = dialog.insertEmptyLinesSwitch.isChecked();
                    boolean compactWhitespace = dialog.removeSpacesSwitch.isChecked();
                    boolean addSpaceBetweenWords = dialog.spaceBetweenWordsSwitch.isChecked();
                    boolean indent = dialog.indentSwitch.isChecked();
                    boolean useFullwidthPunctuation = dialog.fullwidthPunctuationSwitch.isChecked();
                    // The editor may be null. In that case only the stored preferences change.
                    wm_Editor editor = dialog.host.activity.editor;
                    if (editor != null) {
                        // The argument order differs from the save order above: remove empty
                        // lines, insert empty lines, remove spaces, space between words, indent,
                        // fullwidth punctuation. Keep it aligned with reformatBlocks' parameters.
                        editor.reformatBlocks(stripBlankLines, addBlankLines, compactWhitespace, addSpaceBetweenWords, indent, useFullwidthPunctuation);
                    }
                }
                dialog.dismiss();
                break;
        }
    }
}
