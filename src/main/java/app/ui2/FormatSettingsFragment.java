/*
 * A tablet dialog with six switches that choose text-formatting rules and a button that runs the
 * format. setupView binds the views, gives all switches one shared checked-change listener and the
 * button a click listener. onAfterCreate loads each switch from Database keys and then sets the
 * button state. onLayoutReady paints colors from the current theme and runs again whenever a
 * StateEvent reports a theme change; updateButtonState enables the button only while at least one
 * switch is on.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.events.StateEvent;
import app.sync.Database;
import app.theme.ThemeManager;
import co.renbevio.android.R;
import org.greenrobot.eventbus.Subscribe;

public class FormatSettingsFragment extends BaseDialogFragment {

    public SwitchCompat removeSpacesSwitch;
    public SwitchCompat removeEmptyLinesSwitch;
    public SwitchCompat insertEmptyLinesSwitch;
    public SwitchCompat spaceBetweenWordsSwitch;
    public SwitchCompat indentSwitch;
    public SwitchCompat fullwidthPunctuationSwitch;

    public Button formatButton;

    public TextView descriptionView;
    public TextView removeSpacesLabel;
    public TextView removeEmptyLinesLabel;
    public TextView insertEmptyLinesLabel;
    public TextView spaceBetweenWordsLabel;
    public TextView indentLabel;
    public TextView fullwidthPunctuationLabel;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_format;
    }

    @Override
    public final int getBackgroundRes() {
        return R.drawable.wm_tablet_dialog_background;
    }

    @Override
    public final void setupView(View view) {
        removeSpacesSwitch = (SwitchCompat) view.findViewById(R.id.switch_remove_spaces);
        removeEmptyLinesSwitch = (SwitchCompat) view.findViewById(R.id.switch_remove_empty_lines);
        insertEmptyLinesSwitch = (SwitchCompat) view.findViewById(R.id.switch_insert_empty_lines);
        spaceBetweenWordsSwitch = (SwitchCompat) view.findViewById(R.id.switch_space_between_words);
        indentSwitch = (SwitchCompat) view.findViewById(R.id.switch_indent);
        fullwidthPunctuationSwitch = (SwitchCompat) view.findViewById(R.id.switch_fullwidth_punctuation);
        formatButton = view.findViewById(R.id.btn_format);
        descriptionView = view.findViewById(R.id.tv_description);
        removeSpacesLabel = view.findViewById(R.id.tv_remove_spaces);
        removeEmptyLinesLabel = view.findViewById(R.id.tv_remove_empty_lines);
        insertEmptyLinesLabel = view.findViewById(R.id.tv_insert_empty_lines);
        spaceBetweenWordsLabel = view.findViewById(R.id.tv_space_between_words);
        indentLabel = view.findViewById(R.id.tv_indent);
        fullwidthPunctuationLabel = view.findViewById(R.id.tv_fullwidth_punctuation);

        // One listener built with 3 and this fragment handles all six switches.
        com.google.android.material.chip.SwitchChangeListener checkedChangeListener = new com.google.android.material.chip.SwitchChangeListener(3, this);
        removeSpacesSwitch.setOnCheckedChangeListener(checkedChangeListener);
        removeEmptyLinesSwitch.setOnCheckedChangeListener(checkedChangeListener);
        insertEmptyLinesSwitch.setOnCheckedChangeListener(checkedChangeListener);
        spaceBetweenWordsSwitch.setOnCheckedChangeListener(checkedChangeListener);
        indentSwitch.setOnCheckedChangeListener(checkedChangeListener);
        fullwidthPunctuationSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // Click handler for the format button, built with 17 and this fragment.
        formatButton.setOnClickListener(new androidx.navigation.g_2(17, this));
    }

    @Override
    public final void onAfterCreate() {
        // Loads only while added. Remove spaces, remove empty lines and full-width punctuation are
        // on unless the stored value is exactly "0", so a missing or null value counts as on; the
        // other three are on only when the value is exactly "1".
        if (isAdded()) {
            removeSpacesSwitch.setChecked(!"0".equals(Database.getInstance().getValue("format_remove_spaces")));
            removeEmptyLinesSwitch.setChecked(!"0".equals(Database.getInstance().getValue("format_remove_empty_lines")));
            insertEmptyLinesSwitch.setChecked("1".equals(Database.getInstance().getValue("format_insert_empty_lines")));
            spaceBetweenWordsSwitch.setChecked("1".equals(Database.getInstance().getValue("format_insert_space_between_words")));
            indentSwitch.setChecked("1".equals(Database.getInstance().getValue("format_indent")));
            fullwidthPunctuationSwitch.setChecked(!"0".equals(Database.getInstance().getValue("format_fullwidth_punctuation")));
        }
        // Runs even when not added; it returns early only while the button is still unbound.
        updateButtonState();
    }

    @Override
    public final void onLayoutReady() {
        // Leaves the views unchanged while the fragment is detached.
        if (!isAdded()) {
            return;
        }

        formatButton.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        formatButton.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());

        descriptionView.setTextColor(ThemeManager.getInstance().theme.textColor());
        removeSpacesLabel.setTextColor(ThemeManager.getInstance().theme.textColor());
        removeEmptyLinesLabel.setTextColor(ThemeManager.getInstance().theme.textColor());
        insertEmptyLinesLabel.setTextColor(ThemeManager.getInstance().theme.textColor());
        spaceBetweenWordsLabel.setTextColor(ThemeManager.getInstance().theme.textColor());
        indentLabel.setTextColor(ThemeManager.getInstance().theme.textColor());
        fullwidthPunctuationLabel.setTextColor(ThemeManager.getInstance().theme.textColor());

        // State lists match in order: the first entry applies to checked switches, and the empty
        // state set matches everything else, so unchecked switches get the muted thumb and the off
        // track color.
        ColorStateList thumbStates = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{
                        ThemeManager.getInstance().theme.switchThumbColor(),
                        ThemeManager.getInstance().theme.mutedForegroundColor()
                }
        );
        ColorStateList trackStates = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{
                        ThemeManager.getInstance().theme.switchTrackColor(),
                        ThemeManager.getInstance().theme.switchTrackOffColor()
                }
        );

        // The same two state lists are shared by all six switches.
        removeSpacesSwitch.setThumbTintList(thumbStates);
        removeSpacesSwitch.setTrackTintList(trackStates);
        removeEmptyLinesSwitch.setThumbTintList(thumbStates);
        removeEmptyLinesSwitch.setTrackTintList(trackStates);
        insertEmptyLinesSwitch.setThumbTintList(thumbStates);
        insertEmptyLinesSwitch.setTrackTintList(trackStates);
        spaceBetweenWordsSwitch.setThumbTintList(thumbStates);
        spaceBetweenWordsSwitch.setTrackTintList(trackStates);
        indentSwitch.setThumbTintList(thumbStates);
        indentSwitch.setTrackTintList(trackStates);
        fullwidthPunctuationSwitch.setThumbTintList(thumbStates);
        fullwidthPunctuationSwitch.setTrackTintList(trackStates);
    }

    @Override
    @Subscribe
    public void onEvent(StateEvent event) {
        // The base handler runs first; theme colors are reapplied only when the event flags a
        // theme change.
        super.onEvent(event);
        if (event.themeChanged) {
            onLayoutReady();
        }
    }

    /**
     * Returns without change before setupView has bound the button.
     */
    public final void updateButtonState() {
        if (formatButton == null) {
            return;
        }

        // Example: with only indent checked, removeEnabled is false but anyEnabled is true, so the
        // button is enabled; with all six off it is disabled.
        boolean removeEnabled = removeSpacesSwitch.isChecked()
                || removeEmptyLinesSwitch.isChecked()
                || insertEmptyLinesSwitch.isChecked();
        boolean anyEnabled = removeEnabled
                || spaceBetweenWordsSwitch.isChecked()
                || indentSwitch.isChecked()
                || fullwidthPunctuationSwitch.isChecked();
        formatButton.setEnabled(anyEnabled);
    }
}
