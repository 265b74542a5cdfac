package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.editor2.Tag;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import java.util.Locale;

/**
 * Colour picker view of the tag editor: a preview, hue, saturation and brightness sliders and the
 * colour as "#RRGGBB" text. Sliders and text follow each other; hsv holds the current colour.
 */
public final class ColorPickerDialog extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public final float[] hsv = new float[3];
    public final View preview;
    public final SeekBar hueBar;
    public final SeekBar saturationBar;
    public final SeekBar valueBar;
    public final TextInputLayout hexLayout;
    public final EditText colorInput;
    // Set while the text is written from the sliders, so the text watcher does not echo it back.
    public boolean ignoreTextChange;

    public ColorPickerDialog(Context context, String color) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtils.dp(24f, true);
        setPadding(padding, DisplayUtils.dp(8f, true), padding, DisplayUtils.dp(8f, true));
        Color.colorToHSV(Tag.parseColorOrDefault(color), hsv);

        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dp(56f, true)));
        hueBar = addSlider(context, 360);
        saturationBar = addSlider(context, 100);
        valueBar = addSlider(context, 100);

        hexLayout = new TextInputLayout(context);
        colorInput = new TextInputEditText(hexLayout.getContext());
        colorInput.setSingleLine(true);
        colorInput.setGravity(Gravity.CENTER);
        colorInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        colorInput.setTextColor(ThemeManager.getInstance().theme.textColor());
        hexLayout.addView(colorInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams hexParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hexParams.topMargin = DisplayUtils.dp(12f, true);
        addView(hexLayout, hexParams);
        applyColor(true);
        colorInput.addTextChangedListener(new SwitchingTextWatcher(2, this));
    }

    public final SeekBar addSlider(Context context, int max) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayUtils.dp(12f, true);
        addView(bar, params);
        return bar;
    }

    /**
     * The typed colour as upper-case "#RRGGBB", or null when the text is not such a colour (the
     * leading '#' may be left out).
     */
    public final String getHexColor() {
        String text = colorInput.getText().toString().trim();
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        if (!text.matches("^#[0-9A-Fa-f]{6}$")) {
            return null;
        }
        return text.toUpperCase(Locale.ROOT);
    }

    /**
     * The colour to keep: the typed one, or null when the text is invalid.
     */
    public final String currentColor() {
        return getHexColor();
    }

    /**
     * Shows hsv in the preview and the sliders, and in the text when updateText is set.
     */
    public final void applyColor(boolean updateText) {
        int color = Color.HSVToColor(hsv);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(DisplayUtils.dp(8f, true));
        drawable.setColor(color);
        preview.setBackground(drawable);
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        if (updateText) {
            ignoreTextChange = true;
            colorInput.setText(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
            colorInput.setSelection(colorInput.length());
            ignoreTextChange = false;
            hexLayout.setError(null);
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (seekBar == hueBar) {
            hsv[0] = progress;
        } else if (seekBar == saturationBar) {
            hsv[1] = progress / 100f;
        } else {
            hsv[2] = progress / 100f;
        }
        applyColor(true);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
