/*
 * Shows or hides an ExtendedFloatingActionButton once an animation reports it has finished.
 */
package app.ui;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

// Shows (mode 0) or hides the floating action button
public final class FabVisibilityAction implements AnimationCallback {
  public final int mode;
  public final ExtendedFloatingActionButton button;

  public FabVisibilityAction(final ExtendedFloatingActionButton button, final int mode) {
    this.mode = mode;
    this.button = button;
  }

  @Override
  public final void onFinished() {
    // Any mode other than 0, negative values included, hides the button.
    switch (this.mode) {
      case 0: {
        this.button.show();
        return;
      }
      default: {
        this.button.hide();
        return;
      }
    }
  }
}
