/*
 * Adjusts one display setting with a slider while a read-only editor previews demo text. The
 * "type" argument picks the setting: 1 line height, 2 auto indent, 3 to 5 heading sizes, 6 font
 * size, 7 paragraph spacing, 8 table font size. The slider works in tenths, so configureSlider
 * multiplies by 10 and onValueChange divides by 10. Types 1 and 7 write the field directly, save
 * after a delay and relayout the preview, and onStop applies them; the other types go through
 * DisplaySettings setters as whole numbers.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.os.BaseBundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_Editor;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.util.Locale;

import app.editor2.Sheet;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.SettingTask;
import app.sync.UiHandler;
import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

public class StylePreviewFragment extends BaseFragment implements Slider.OnChangeListener,
        View.OnTouchListener {

    public wm_Editor editor;
    public TextView valueView;
    public TextView minSizeView;
    public TextView maxSizeView;
    public Slider slider;
    public ImageView backButton;
    public LinearLayout previewRoot;
    public LinearLayout adjustArea;
    public TextView titleView;
    /**
     * This field stays 0 when there are no arguments; it defaults to 1 when the key is missing.
     * Values outside 1 to 8 leave the slider unconfigured.
     */
    public int type;
    /**
     * 1 selects decimal labels and 0 selects whole-number labels.
     */
    public int unitMode;
    public String title;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_style_preview;
    }

    @Override
    public final void initViews(View view) {
        previewRoot = view.findViewById(R.id.preview_root);
        adjustArea = view.findViewById(R.id.adjust_area);
        editor = view.findViewById(R.id.edit_text);
        // With readOnly set and key listeners cleared, the preview cannot be edited.
        editor.readOnly = true;
        editor.savedKeyListener = null;
        valueView = view.findViewById(R.id.text_value);
        minSizeView = view.findViewById(R.id.min_size_text);
        maxSizeView = view.findViewById(R.id.max_size_text);
        slider = view.findViewById(R.id.seek_bar);
        slider.addOnChangeListener(this);
        slider.setLabelBehavior(LabelFormatter.LABEL_GONE);
        editor.setKeyListener(null);
        editor.setOnTouchListener(this);

        backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new ActionClickListener(2, this));
        titleView = view.findViewById(R.id.title_view);
    }

    @Override
    public final void setupViews() {
        String demoText = getString(R.string.demo_text);
        // This sheet exists only to feed the preview and is filled from the demo_text string.
        Sheet currentPage = new Sheet("demo", "demo", "",
                0, 0, null, null,
                0, false, false, false);
        currentPage.pendingSync = true;
        currentPage.restoreContent(demoText);
        editor.setPage(currentPage);
        BaseBundle bundle = getArguments();
        // Without arguments, title stays null and the title view shows nothing.
        if (bundle != null) {
            title = bundle.getString("title", "");
            type = bundle.getInt("type", 1);
            // line height and paragraph spacing are shown as decimals
            unitMode = (type == 1 || type == 7) ? 1 : 0;
        }
        titleView.setText(title);
        switch (type) {
            case 1:
                configureSlider(1.2f, 4.0f, 0.1f, DisplaySettings.getInstance().lineHeight);
                break;
            case 2:
                configureSlider(0.0f, 15.0f, 1.0f, DisplaySettings.getInstance().autoIndent);
                break;
            case 3:
                configureSlider(14.0f, 30.0f, 1.0f, DisplaySettings.getInstance().heading1Size);
                break;
            case 4:
                configureSlider(14.0f, 30.0f, 1.0f, DisplaySettings.getInstance().heading2Size);
                break;
            case 5:
                configureSlider(14.0f, 30.0f, 1.0f, DisplaySettings.getInstance().heading3Size);
                break;
            case 6:
                configureSlider(14.0f, 30.0f, 1.0f, DisplaySettings.getInstance().fontSize);
                break;
            case 7:
                configureSlider(0.0f, 2.0f, 0.1f, DisplaySettings.getInstance().paraSpacing);
                break;
            case 8:
                configureSlider(14.0f, 30.0f, 1.0f, DisplaySettings.getInstance().tableFontSize);
                break;
        }
    }

    @Override
    public final void onStop() {
        // Only line height and paragraph spacing are applied here; the other types were applied
        // through their setters on each change.
        if (type == 1) {
            DisplaySettings.getInstance().applyLineHeight();
        } else if (type == 7) {
            DisplaySettings.getInstance().applyParaSpacing();
        }
        super.onStop();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (view == editor) {
            // While a finger is on the editor, parents may not intercept, so the preview can
            // scroll inside a scrolling parent; ACTION_UP lifts that ban.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returning false leaves the event for the editor's own handling.
        return false;
    }

    /**
     * Each view is null-checked because this can run from a theme event as well as during view
     * creation.
     */
    @Override
    public final void applyTheme() {
        if (previewRoot != null) {
            previewRoot.setBackgroundColor(ThemeManager.getInstance().theme.pageBackgroundColor());
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        }
        if (backButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        }
        if (adjustArea != null) {
            adjustArea.setBackgroundColor(ThemeManager.getInstance().theme.panelBackgroundColor());
        }
        if (slider != null) {
            slider.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            slider.setTrackTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.sliderTrackColor()));
            slider.setTrackActiveTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.sliderTrackColor()));
            slider.setTrackInactiveTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.dividerColor()));
            slider.setTickTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.mutedForegroundColor()));
        }
    }

    public final String formatValue(float val) {
        if (unitMode == 1) {
            return DisplayUtils.formatDecimal(val);
        } else {
            // This rounds to a whole number in the default locale; for example, 14.0 gives "14".
            return String.format(Locale.getDefault(), "%.0f", val);
        }
    }

    /**
     * The slider gets values times 10 so steps are whole numbers: line height 1.2 to 4.0 in steps
     * of 0.1 becomes 12 to 40 in steps of 1. The current value must lie in range on the step grid
     * for the slider to accept it. The labels show the unscaled numbers.
     */
    public final void configureSlider(float min, float max, float step, float current) {
        minSizeView.setText(formatValue(min));
        maxSizeView.setText(formatValue(max));
        slider.setValueFrom(min * 10.0f);
        slider.setValueTo(max * 10.0f);
        slider.setStepSize(step * 10.0f);
        slider.setValue(current * 10.0f);
        valueView.setText(formatValue(current));
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        // This undoes the scaling in configureSlider; for example, a slider value of 15 gives 1.5.
        float displayValue = value / 10.0f;
        valueView.setText(formatValue(displayValue));
        switch (type) {
            case 1: {
                DisplaySettings settings = DisplaySettings.getInstance();
                // Rounding to one decimal absorbs float error (14.999 → 15 → 1.5), and then the
                // value is clamped to 1.2 to 4.0.
                float lineHeight = Math.round(displayValue * 10.0f) / 10.0f;
                SettingTask saveTask = settings.lineHeightTask;
                if (lineHeight < 1.2f) {
                    lineHeight = 1.2f;
                } else if (lineHeight > 4.0f) {
                    lineHeight = 4.0f;
                }
                // An unchanged value returns early, so repeated callbacks neither reschedule the
                // save nor relayout.
                if (Float.compare(settings.lineHeight, lineHeight) == 0) {
                    return;
                }
                settings.lineHeight = lineHeight;
                // debounce saving the new value
                UiHandler.cancel(saveTask);
                // Cancelling before posting means only the last change within 400 ms runs the save
                // task.
                UiHandler.postDelayed(saveTask, 400L);
                // The preview lays out again so the new line height shows at once, before the save
                // runs.
                editor.relayoutWhenNeeded();
                break;
            }
            case 2:

                // Whole-number settings are rounded; for example, slider 150 → 15.0 → 15.
                DisplaySettings.getInstance().setAutoIndent(Math.round(displayValue));
                break;
            case 3:

                DisplaySettings.getInstance().setHeading1Size(Math.round(displayValue));
                break;
            case 4:

                DisplaySettings.getInstance().setHeading2Size(Math.round(displayValue));
                break;
            case 5:

                DisplaySettings.getInstance().setHeading3Size(Math.round(displayValue));
                break;
            case 6:

                DisplaySettings.getInstance().setFontSize(Math.round(displayValue));
                break;
            case 7: {
                DisplaySettings settings = DisplaySettings.getInstance();
                float paraSpacing = Math.round(displayValue * 10.0f) / 10.0f;
                SettingTask saveTask = settings.paraSpacingTask;
                // Values below 0.05 snap to 0.0 and values above 2.0 are capped at 2.0.
                if (paraSpacing < 0.05f) {
                    paraSpacing = 0.0f;
                } else if (paraSpacing > 2.0f) {
                    paraSpacing = 2.0f;
                }
                if (Float.compare(settings.paraSpacing, paraSpacing) == 0) {
                    return;
                }
                settings.paraSpacing = paraSpacing;
                // debounce saving the new value
                UiHandler.cancel(saveTask);
                UiHandler.postDelayed(saveTask, 400L);
                // The preview reflects the new spacing at once, while saving waits for the 400 ms
                // delay.
                editor.relayoutWhenNeeded();
                break;
            }
            case 8:

                DisplaySettings.getInstance().setTableFontSize(Math.round(displayValue));
                break;
        }
    }
}
