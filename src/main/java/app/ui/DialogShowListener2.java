/*
 * Applies a show-time change to a dialog chosen by kind: 0 colors both buttons of a
 * SheetListFragment's subscription dialog with the theme's secondary accent, any other kind
 * replaces the click listener of a PrivacyPolicyDialog's negative button. Both run in the show
 * callback, when the dialog's buttons exist.
 */
package app.ui;

import android.content.DialogInterface;

import app.sync.PrivacyPolicyDialog;
import app.theme.ThemeManager;

public final class DialogShowListener2 implements
    DialogInterface.OnShowListener {
  public final int kind;
  public final Object target;

  public DialogShowListener2(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  private void onShowInternal(DialogInterface dialog) {
      SheetListFragment fragment = (SheetListFragment) target;
      fragment.subscriptionDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
          .setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
      fragment.subscriptionDialog.getButton(DialogInterface.BUTTON_POSITIVE)
          .setTextColor(ThemeManager.getInstance().theme.secondaryAccentColor());
  }

  private void onShowInternal2(DialogInterface dialog) {
      PrivacyPolicyDialog policy = (PrivacyPolicyDialog) target;
      // A listener set on the button view replaces the dialog's own handling for that button, so
      // tapping it no longer dismisses the dialog by itself.
      policy.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
          .setOnClickListener(new androidx.navigation.g_2(14, policy));
  }

  @Override
  public void onShow(DialogInterface dialog) {
    switch (kind) {
      case 0:
        onShowInternal(dialog);
        break;
      default:
        onShowInternal2(dialog);
    }
  }
}
