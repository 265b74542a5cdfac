/*
 * Switches a floating action button's visibility whenever onFinished is called, with the direction
 * fixed by the kind given at construction.
 */
package app.ui;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Kind 0 shows the button; any other kind hides it whenever onFinished runs.
 */
public final class FabVisibilityAction2 implements AnimationCallback {
    public final FloatingActionButton button;
    public final int kind;

    public FabVisibilityAction2(FloatingActionButton button, int kind) {
        this.kind = kind;
        this.button = button;
    }

    /**
     * Every call repeats the same action; nothing records earlier calls.
     */
    @Override
    public final void onFinished() {
        switch (kind) {
            case 0:
                button.show();
                break;
            default:
                button.hide();
                break;
        }
    }
}
