/*
 * Recolours the two action buttons of one of the main activity's dialogs when that dialog is
 * shown, using the button text colour of the current theme from the ThemeManager singleton. The
 * int mode fixed at construction picks which dialog field of the activity is touched. So the
 * listener must be attached to the same dialog that field refers to, and that field must be set
 * before show is called. Mode 3 also trims the group name input and enables the positive button
 * only when something non-blank remains.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemeManager;
import co.renbevio.android.activities.wm_MainActivity;

public final class ButtonColorListener implements DialogInterface.OnShowListener {

  public final wm_MainActivity activity;
  /**
   * Picks the dialog: 0, 4 and 5 use subscribeDialog, 1 uses noticeDialog, 2 expiredDialog, 3
   * groupEditDialog and 6 warningDialog; any other value uses unlockDialog.
   */
  public final int mode;

  public ButtonColorListener(wm_MainActivity activity, int mode) {
    this.mode=mode;
    this.activity=activity;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    switch (this.mode){
      case 0:{
        activity.subscribeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.subscribeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      case 1:{
        activity.noticeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.noticeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      case 2:{
        activity.expiredDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.expiredDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      case 3:{
        // Trims leading and trailing whitespace by code point with Character.isWhitespace, so a
        // name made only of spaces or tabs counts as empty. Example: "  Work " gives start 2 and
        // end 6, which yields "Work".
        String mName = activity.nameInput.getText().toString();
        int mStart = 0;
        int mEnd = mName.length();
        while (mStart < mEnd) {
          int cp = mName.codePointAt(mStart);
          if (!Character.isWhitespace(cp)) break;
          // charCount steps over a surrogate pair as one unit, so a supplementary character is
          // never split by the trim.
          mStart += Character.charCount(cp);
        }
        while (mEnd > mStart) {
          int cp = Character.codePointBefore(mName, mEnd);
          if (!Character.isWhitespace(cp)) break;
          mEnd -= Character.charCount(cp);
        }
        String mD = mName.substring(mStart, mEnd);
        // Sets only the starting enabled state: the positive button begins disabled when the name
        // shown in the input is blank.
        activity.groupEditDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!mD.isEmpty());
        activity.groupEditDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.groupEditDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      case 4:{
        activity.subscribeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.subscribeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      case 5:{
        activity.subscribeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.subscribeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      case 6:{
        activity.warningDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.warningDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      // Any mode outside 0 to 6 lands here, negative values included.
      default:{
        activity.unlockDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        activity.unlockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
      }
    }
  }
}
