/*
 * Bottom-sheet dialog with six formatting switches and Cancel and Format buttons. onCreateView
 * inflates the layout and colors text, buttons and switch tints from ThemeManager's current theme.
 * It then restores each switch from the Database and wires a shared change listener plus two
 * FormatDialogClickListener instances, mode 0 for Cancel and mode 1 for Format. updateFormatButton
 * enables Format only when at least one switch is on. onStart opens the sheet fully expanded with
 * zero peek height.
 */
package app.editor;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import co.renbevio.android.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.sync.Database;
import app.theme.ThemeManager;
import app.ui.ActivityResultHandler;

public class FormatDialogFragment extends BottomSheetDialogFragment {
    /**
     * The switch and button fields stay null until onCreateView runs. updateFormatButton and
     * FormatDialogClickListener dereference them, so neither may run earlier.
     */
    public SwitchCompat removeSpacesSwitch;
    public SwitchCompat removeEmptyLinesSwitch;
    public SwitchCompat insertEmptyLinesSwitch;
    public SwitchCompat spaceBetweenWordsSwitch;
    public SwitchCompat indentSwitch;
    public SwitchCompat fullwidthPunctuationSwitch;

    public Button cancelButton;
    public Button formatButton;
    /**
     * No code in this class assigns host. When it is null, the Format button saves settings but
     * reformats nothing.
     */
    public ActivityResultHandler host;

    // Update button state helper
    public final void updateFormatButton() {
        // Format is disabled only when all six switches are off. For example, all off gives
        // disabled, and any single switch on gives enabled.
        boolean anyEnabled = removeSpacesSwitch.isChecked()
            || removeEmptyLinesSwitch.isChecked()
            || insertEmptyLinesSwitch.isChecked()
            || spaceBetweenWordsSwitch.isChecked()
            || indentSwitch.isChecked()
            || fullwidthPunctuationSwitch.isChecked();
        formatButton.setEnabled(anyEnabled);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // A touch outside the sheet cancels it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view for the dialog to attach.
        View view = inflater.inflate(R.layout.wm_fragment_format, container, false);

        // Initialize switches
        removeSpacesSwitch = view.findViewById(R.id.switch_remove_spaces);
        removeEmptyLinesSwitch = view.findViewById(R.id.switch_remove_empty_lines);
        insertEmptyLinesSwitch = view.findViewById(R.id.switch_insert_empty_lines);
        spaceBetweenWordsSwitch = view.findViewById(R.id.switch_space_between_words);
        indentSwitch = view.findViewById(R.id.switch_indent);
        fullwidthPunctuationSwitch = view.findViewById(R.id.switch_fullwidth_punctuation);

        // Initialize buttons
        cancelButton = view.findViewById(R.id.btn_cancel);
        formatButton = view.findViewById(R.id.btn_format);

        // These labels only receive the theme text color below.
        TextView tvDescription = view.findViewById(R.id.tv_description);
        TextView tvRemoveSpaces = view.findViewById(R.id.tv_remove_spaces);
        TextView tvRemoveEmptyLines = view.findViewById(R.id.tv_remove_empty_lines);
        TextView tvInsertEmptyLines = view.findViewById(R.id.tv_insert_empty_lines);
        TextView tvSpaceBetweenWords = view.findViewById(R.id.tv_space_between_words);
        TextView tvIndent = view.findViewById(R.id.tv_indent);
        TextView tvFullwidthPunctuation = view.findViewById(R.id.tv_fullwidth_punctuation);

        view.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        cancelButton.setTextColor(ThemeManager.getInstance().theme.accentColor());

        // The first matching state set wins. The negated state_enabled matches a disabled button,
        // which gets foregroundDisabledColor; an enabled one gets accentColor.
        ColorStateList textColorList = new ColorStateList(
            new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}},
            new int[]{ThemeManager.getInstance().theme.foregroundDisabledColor(), ThemeManager.getInstance().theme.accentColor()}
        );
        formatButton.setTextColor(textColorList);

        tvDescription.setTextColor(ThemeManager.getInstance().theme.textColor());
        tvRemoveSpaces.setTextColor(ThemeManager.getInstance().theme.textColor());
        tvRemoveEmptyLines.setTextColor(ThemeManager.getInstance().theme.textColor());
        tvInsertEmptyLines.setTextColor(ThemeManager.getInstance().theme.textColor());
        tvSpaceBetweenWords.setTextColor(ThemeManager.getInstance().theme.textColor());
        tvIndent.setTextColor(ThemeManager.getInstance().theme.textColor());
        tvFullwidthPunctuation.setTextColor(ThemeManager.getInstance().theme.textColor());

        // Checked switches get switchThumbColor and switchTrackColor. The empty state set matches
        // everything, so it must stay last as the unchecked fallback.
        ColorStateList thumbColorStateList = new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
            new int[]{ThemeManager.getInstance().theme.switchThumbColor(), ThemeManager.getInstance().theme.mutedForegroundColor()}
        );
        ColorStateList trackColorStateList = new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
            new int[]{ThemeManager.getInstance().theme.switchTrackColor(), ThemeManager.getInstance().theme.switchTrackOffColor()}
        );

        // All six switches share the same two tint lists.
        removeSpacesSwitch.setThumbTintList(thumbColorStateList);
        removeSpacesSwitch.setTrackTintList(trackColorStateList);
        removeEmptyLinesSwitch.setThumbTintList(thumbColorStateList);
        removeEmptyLinesSwitch.setTrackTintList(trackColorStateList);
        insertEmptyLinesSwitch.setThumbTintList(thumbColorStateList);
        insertEmptyLinesSwitch.setTrackTintList(trackColorStateList);
        spaceBetweenWordsSwitch.setThumbTintList(thumbColorStateList);
        spaceBetweenWordsSwitch.setTrackTintList(trackColorStateList);
        indentSwitch.setThumbTintList(thumbColorStateList);
        indentSwitch.setTrackTintList(trackColorStateList);
        fullwidthPunctuationSwitch.setThumbTintList(thumbColorStateList);
        fullwidthPunctuationSwitch.setTrackTintList(trackColorStateList);

        // Load saved switch states
        removeSpacesSwitch.setChecked(!"0".equals(Database.getInstance().getValue("format_remove_spaces")));
        // Defaults differ per key. Remove spaces, remove empty lines and fullwidth punctuation are
        // on unless the stored value is "0", so a missing value means on. Insert empty lines,
        // space between words and indent are on only when the value is "1", so a missing value
        // means off.
        removeEmptyLinesSwitch.setChecked(!"0".equals(Database.getInstance().getValue("format_remove_empty_lines")));
        insertEmptyLinesSwitch.setChecked("1".equals(Database.getInstance().getValue("format_insert_empty_lines")));
        spaceBetweenWordsSwitch.setChecked("1".equals(Database.getInstance().getValue("format_insert_space_between_words")));
        indentSwitch.setChecked("1".equals(Database.getInstance().getValue("format_indent")));
        fullwidthPunctuationSwitch.setChecked(!"0".equals(Database.getInstance().getValue("format_fullwidth_punctuation")));
            // The change listener is attached only after the setChecked calls above, so those
            // calls trigger nothing. The initial Format button state therefore has to be set here
            // explicitly.
            updateFormatButton();

            // Listen to switch changes
            com.google.android.material.chip.SwitchChangeListener listener =
                new com.google.android.material.chip.SwitchChangeListener(2, this);
        // One listener instance serves all six switches.
        removeSpacesSwitch.setOnCheckedChangeListener(listener);
        removeEmptyLinesSwitch.setOnCheckedChangeListener(listener);
        insertEmptyLinesSwitch.setOnCheckedChangeListener(listener);
        spaceBetweenWordsSwitch.setOnCheckedChangeListener(listener);
        indentSwitch.setOnCheckedChangeListener(listener);
        fullwidthPunctuationSwitch.setOnCheckedChangeListener(listener);

        // FormatDialogClickListener mode 1 saves the switch states, reformats the editor if one is
        // reachable, and dismisses.
        cancelButton.setOnClickListener(new FormatDialogClickListener(this, 0));
        formatButton.setOnClickListener(new FormatDialogClickListener(this, 1));

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // If there is no dialog or no sheet view, the sheet keeps its default behavior.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            // design_bottom_sheet is the container view the Material bottom sheet dialog places
            // content in.
            View bottomSheet = (View) dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // With peek height 0, the collapsed state shows none of the sheet.
                behavior.setPeekHeight(0);
            }
        }
    }
}
