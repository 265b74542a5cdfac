package app.ui;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.function.Consumer;

/**
 * The custom colour dialog of the tag editor: a ColorPickerDialog in an alert. OK hands the picked
 * "#RRGGBB" colour to the callback; an invalid hex value keeps the dialog open with an error.
 */
public final class ColorWheelDialog {

    public static void show(TagDialogFragment fragment, View anchor, String color, Consumer<String> onPicked) {
        // The keyboard is hidden first so it does not cover the picker.
        fragment.hideKeyboard();
        ColorPickerDialog picker = new ColorPickerDialog(fragment.requireContext(), color);
        ScrollView scrollView = new ScrollView(fragment.requireContext());
        scrollView.addView(picker);
        TextView titleText = new TextView(fragment.requireContext());
        titleText.setText(R.string.tag_custom_color);
        titleText.setTextSize(20.0f);
        titleText.setTextColor(ThemeManager.getInstance().theme.textColor());
        titleText.setPadding(DisplayUtils.dp(24.0f, true), DisplayUtils.dp(20.0f, true),
                DisplayUtils.dp(24.0f, true), DisplayUtils.dp(8.0f, true));
        AlertDialog alertDialog = DialogUtils.createBuilder(fragment.requireContext())
                .setCustomTitle(titleText)
                .setView(scrollView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null).create();
        alertDialog.setOnShowListener(dialogInterface -> {
            DialogUtils.styleDialog(alertDialog);
            // Set after show, so a tap does not dismiss before the value is checked.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String picked = picker.currentColor();
                if (picked == null) {
                    picker.colorInput.setError(picker.getContext().getString(R.string.tag_invalid_color));
                    picker.colorInput.requestFocus();
                    return;
                }
                onPicked.accept(picked);
                alertDialog.dismiss();
            });
        });
        alertDialog.show();
    }
}
