/*
 * Handles a dialog button click by mode: it either calls cancel, which also runs the dialog's
 * cancel listener, or calls dismiss, or makes no call at all.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener
{
  /**
   * Modes 0, 4, 5, 9, 13 to 17, 20, 21, 23 and 25 to 27 cancel. Modes 1 to 3, 6, 18, 19, 22 and 24
   * dismiss, as does every value above 28 or below 0.
   */
  public final int mode;

  public DialogDismissListener(final int mode) {
    this.mode = mode;
  }

  private void ignoreClick(final DialogInterface dialogInterface, final int n) {}

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int n) {
    // Modes 7, 8, 10, 11, 12 and 28 make no call, so the click does nothing beyond what the dialog
    // does on its own. Modes 10 and 11 leave the switch by break and simply reach the end of the
    // method.
    switch (this.mode) {
      case 0:
        dialogInterface.cancel();
        return;
      case 1:
        dialogInterface.dismiss();
        return;
      case 2:
        dialogInterface.dismiss();
        return;
      case 3:
        dialogInterface.dismiss();
        return;
      case 4:
        dialogInterface.cancel();
        return;
      case 5:
        dialogInterface.cancel();
        return;
      case 6:
        dialogInterface.dismiss();
        return;
      case 7:
        return;
      case 8:
        return;
      case 9:
        dialogInterface.cancel();
        return;
      case 10:
        break;
      case 11:
        break;
      case 12:
        return;
      case 13:
        dialogInterface.cancel();
        return;
      case 14:
        dialogInterface.cancel();
        return;
      case 15:
        dialogInterface.cancel();
        return;
      case 16:
        dialogInterface.cancel();
        return;
      case 17:
        dialogInterface.cancel();
        return;
      case 18:
        dialogInterface.dismiss();
        return;
      case 19:
        dialogInterface.dismiss();
        return;
      case 20:
        dialogInterface.cancel();
        return;
      case 21:
        dialogInterface.cancel();
        return;
      case 22:
        dialogInterface.dismiss();
        return;
      case 23:
        dialogInterface.cancel();
        return;
      case 24:
        dialogInterface.dismiss();
        return;
      case 25:
        dialogInterface.cancel();
        return;
      case 26:
        dialogInterface.cancel();
        return;
      case 27:
        dialogInterface.cancel();
        return;
      case 28:
        return;
      default:
        dialogInterface.dismiss();
        return;
    }
  }
}
