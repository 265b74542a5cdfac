/*
 * Recolors an AlertDialog's buttons once the dialog is shown, with the treatment chosen by an
 * integer variant fixed at construction. Most variants take the negative button and pass it,
 * together with the positive id -1, to a_2.p, then give the Button that call returns the theme's
 * secondary accent color. Some variants color only the positive button, and variants 8, 9 and 26
 * follow their own paths. Colors are read from ThemeManager's current theme when the dialog shows,
 * not when the listener is built.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.tencent.mm.opensdk.modelbiz.a_2;

import app.theme.ThemeManager;

/**
 * Buttons are looked up in onShow because AlertDialog creates them while it is being shown, so
 * getButton called before then can return null.
 */
public final class DialogButtonColorizer implements DialogInterface.OnShowListener {

    /**
     * Selects the branch in onShow; any value outside 0 to 26 goes to the default branch, which
     * does the same as variant 0.
     */
    public final int variant;
    /**
     * Buttons are taken from this stored dialog, not from the DialogInterface that onShow
     * receives.
     */
    public final AlertDialog dialog;

    public DialogButtonColorizer(AlertDialog alertDialog, int variant) {
        this.variant = variant;
        this.dialog = alertDialog;
    }

    /**
     * The ids are DialogInterface constants: -1 positive, -2 negative, -3 neutral. Variants 0 to
     * 6, 10, 13, 17 to 25 and the default all run the same negative-then-positive path.
     */
    @Override
    public void onShow(DialogInterface dialog2) {
        int variant = this.variant;
        AlertDialog dialog = this.dialog;
        switch (variant) {
            case 0:
                Button negativeButton = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 1:
                Button negativeButton2 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton2, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 2:
                Button negativeButton3 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton3, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 3:
                Button negativeButton4 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton4, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 4:
                Button negativeButton5 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton5, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 5:
                Button negativeButton6 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton6, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 6:
                Button negativeButton7 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton7, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 7:
                // Variants 7, 11, 12, 14, 15 and 16 touch only the positive button; the negative
                // and neutral buttons keep the colors they already have.
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 8:
                // Variant 8 swaps the usual pair: it starts from the positive button and passes
                // the negative id -2.
                Button negativeButton8 = dialog.getButton(-1);
                Button nextButton = a_2.p(ThemeManager.getInstance().theme, negativeButton8, dialog, -2);
                nextButton.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 9:
                // Variant 9 chains three steps: the neutral button with -2, then the returned
                // Button with -1, and only the last Button returned gets the accent color.
                Button neutralButton = dialog.getButton(-3);
                Button nextButton2 = a_2.p(ThemeManager.getInstance().theme, neutralButton, dialog, -2);
                Button lastButton = a_2.p(ThemeManager.getInstance().theme, nextButton2, dialog, -1);
                lastButton.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 10:
                Button negativeButton9 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton9, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 11:
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 12:
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 13:
                Button negativeButton10 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton10, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 14:
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 15:
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 16:
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 17:
                Button negativeButton11 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton11, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 18:
                Button negativeButton12 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton12, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 19:
                Button negativeButton13 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton13, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 20:
                Button negativeButton14 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton14, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 21:
                Button negativeButton15 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton15, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 22:
                Button negativeButton16 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton16, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 23:
                Button negativeButton17 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton17, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 24:
                Button negativeButton18 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton18, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 25:
                Button negativeButton19 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton19, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 26:
                // Variant 26 makes no a_2.p call: setAlphaComponent sets the alpha of the dialog
                // text color to 128 of 255, about half opacity, for the negative button, and the
                // positive button gets the accent color.
                dialog.getButton(-2).setTextColor(ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.dialogTextColor(), 128));
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            default:
                Button negativeButton20 = dialog.getButton(-2);
                a_2.p(ThemeManager.getInstance().theme, negativeButton20, dialog, -1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
        }
    }
}
