/*
 * Each method reads ThemeManager's current theme when it is called, so a dialog or drawable made
 * before a theme switch keeps its old colours. Dialog styling happens in two steps. createBuilder
 * colours the background before the dialog exists. styleDialog runs once the dialog is shown,
 * repaints the window and colours the buttons, which are only there after show.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.sync.DisplayUtils;
import app.theme.ThemeColors;
import app.theme.ThemeManager;

import co.renbevio.android.R;

/** Dialogs, panels and rows of the tag screens, drawn in the colours of the current theme. */
public final class DialogUtils {

    /**
     * The background is set on the builder so the panel is already themed when it first draws;
     * styleDialog sets the same colour again on the window.
     */
    public static MaterialAlertDialogBuilder createBuilder(Context context) {
        return new MaterialAlertDialogBuilder(context, R.style.material_dialog)
                .setBackground(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
    }

    /** Shows the dialog the builder makes and colours it; the buttons exist only once shown. */
    public static void show(AlertDialog.Builder builder) {
        styleDialog(builder.show());
    }

    /**
     * When getWindow returns null, the window background is skipped, but the buttons are still
     * coloured.
     */
    public static void styleDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        }
        styleButtons(dialog);
    }

    /**
     * getButton returns null for a button the dialog lacks, so each button is checked. The
     * positive button gets the accent colour, while the negative and neutral buttons get the plain
     * button text colour.
     */
    public static void styleButtons(AlertDialog dialog) {
        ThemeColors theme = ThemeManager.getInstance().theme;
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) positive.setTextColor(theme.accentColor());
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) negative.setTextColor(theme.buttonTextColor());
        Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutral != null) neutral.setTextColor(theme.buttonTextColor());
    }

    /**
     * The rounded background replaces the field's default background drawable. The 10 dp radius is
     * converted to pixels first.
     */
    public static void styleInputField(EditText field) {
        ThemeColors theme = ThemeManager.getInstance().theme;
        field.setTextColor(theme.inputTextColor());
        field.setHintTextColor(theme.hintTextColor());
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.inputBackgroundColor());
        background.setCornerRadius(DisplayUtils.dp(10f, true));
        field.setBackground(background);
    }

    public static void styleActionText(TextView view) {
        view.setTextColor(ThemeManager.getInstance().theme.accentColor());
    }

    /** Round pressed highlight behind an icon button. */
    public static Drawable createIconBackground() {
        // StateListDrawable uses the first entry whose states match. The pressed oval must
        // therefore come before the empty state set, which matches every state; in the other order
        // the transparent entry would always win.
        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.OVAL);
        pressed.setColor(ThemeManager.getInstance().theme.pressedColor());
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return background;
    }

    /** Panel background with corners of radiusDp; with topOnly the bottom corners stay square. */
    public static Drawable createPanelBackground(int radiusDp, boolean topOnly) {
        // The radius is converted from dp once and reused for every corner.
        float r = DisplayUtils.dp((float) radiusDp, true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ThemeManager.getInstance().theme.panelBackgroundColor());
        if (topOnly) {
            // Radii come in x and y pairs for top-left, top-right, bottom-right and bottom-left.
            // With r = 24 px the array is 24,24,24,24,0,0,0,0, so only the top two corners are
            // rounded.
            background.setCornerRadii(new float[]{r, r, r, r, 0f, 0f, 0f, 0f});
        } else {
            background.setCornerRadius(r);
        }
        return background;
    }

    /** List row background that shows the pressed colour while touched. */
    public static Drawable itemBackground() {
        // This follows the same ordering rule as createIconBackground, with the pressed entry
        // before the catch-all transparent entry.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ThemeManager.getInstance().theme.pressedColor()));
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return background;
    }
}
