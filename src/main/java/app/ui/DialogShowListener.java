/*
 * Colours an AlertDialog's buttons from the current theme when the dialog appears, with the kind
 * number choosing which buttons change and how. Buttons are addressed by the standard
 * DialogInterface constants: -1 positive, -2 negative and -3 neutral. Most kinds pass one button
 * to a_2.p together with the theme, the dialog and another button constant, then set the text of
 * the returned button to the theme's secondary accent colour. A few kinds colour only the positive
 * button, kind 16 hands the dialog to DialogUtils.styleButtons, and kind 25 sets both colours
 * itself.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

import com.tencent.mm.opensdk.modelbiz.a_2;

import app.theme.ThemeManager;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Picks the branch in onShow; any value without a case, including a negative one, gets the
     * positive-only default.
     */
    public final int kind;
    /**
     * The dialog whose buttons are styled; the DialogInterface passed to onShow is not consulted,
     * so the listener should be attached to this same dialog, as ClickableLinkSpan does.
     */
    public final AlertDialog dialog;

    public DialogShowListener(AlertDialog dialog, int i) {
        this.kind = i;
        this.dialog = dialog;
    }

    /**
     * Runs once the dialog is shown and its button views exist, so getButton can reach them here.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        int i = kind;
        AlertDialog dialog = this.dialog;
        Button button;
        switch (i) {
            // Kinds 0, 3, 26 and the default colour only the positive button and leave the
            // negative with its current style.
            case 0: {
                int flag = wm_EditorActivity.DEFAULT_FLAG;
                // The theme is read from ThemeManager on each show, so a theme change applies the
                // next time the dialog appears.
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 1: {
                int flag = wm_EditorActivity.DEFAULT_FLAG;
                // The negative button goes to a_2.p with the positive constant -1, and the button
                // it returns gets the accent colour.
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 2: {
                int flag = wm_EditorActivity.DEFAULT_FLAG;
                // Kind 2 swaps the roles of kind 1: the positive button is passed along with the
                // negative constant -2.
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-1), dialog, -2);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 3: {
                int flag = wm_EditorActivity.DEFAULT_FLAG;
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 4: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                // Kinds 4 through 8, 10 through 15, 17 through 24 and 27 repeat the two steps of
                // kind 1 unchanged.
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 5: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 6: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 7: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 8: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 9: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                // Kind 9 chains two calls: the button returned for the negative-and-positive pair
                // is passed on with the neutral constant -3, and only the final result gets the
                // accent colour.
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                a_2.p(ThemeManager.getInstance().theme, button, dialog, -3).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 10: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 11: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 12: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 13: {
                int flag = wm_MainActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 14: {
                int flag = wm_MuseActivity.DEFAULT_CODE;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 15: {
                int flag = wm_PasswordForgotActivity.DEFAULT_FLAG;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 16:
                // Kind 16 leaves all button styling to DialogUtils.styleButtons.
                DialogUtils.styleButtons(dialog);
                return;
            case 17: {
                int flag = wm_AccountActivity.NONE;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 18: {
                int flag = wm_AccountActivity.NONE;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 19: {
                int flag = wm_AccountActivity.NONE;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 20: {
                int flag = wm_AccountMoreActivity.NONE;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 21: {
                // Kind 21 is the kind ClickableLinkSpan attaches to its reset-folder-password
                // dialog.
                int flag = wm_ChangeLockPasswordActivity.NONE;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 22: {
                int flag = wm_ShowActivity.requestCode;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 23: {
                int flag = wm_ShowActivity.requestCode;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 24: {
                int flag = wm_ShowActivity.requestCode;
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 25: {
                int flag = wm_SubscribeActivity.defaultCode;
                // Kind 25 sets both buttons directly: the negative uses the dialog text colour
                // with alpha 128 of 255, about half opacity, and the positive takes the accent
                // colour.
                dialog.getButton(-2).setTextColor(ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.dialogTextColor(), 128));
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            }
            case 26:
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 27:
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-2), dialog, -1);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            case 28:
                // Kind 28 repeats the swapped order of kind 2.
                button = a_2.p(ThemeManager.getInstance().theme, dialog.getButton(-1), dialog, -2);
                button.setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
            default:
                // An unknown kind never fails; it only colours the positive button, as kind 0
                // does.
                dialog.getButton(-1).setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
                return;
        }
    }
}
