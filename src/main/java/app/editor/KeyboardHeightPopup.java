/*
 * Measures the soft keyboard with a zero-width popup over the activity window, comparing visible
 * display frames on each layout pass. The constructor makes the popup its own content view's
 * global layout listener. showWhenFocused posts work to the decor view once the window has focus.
 * onGlobalLayout reports the measured height to heightListener.
 */
package app.editor;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.sync.ExportRunnable;
import app.ui.BaseActivity;

public final class KeyboardHeightPopup extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Activity reference for window access.
     */
    public final BaseActivity activity;
    /**
     * Content view used for height measurement.
     */
    public final View contentView;
    /**
     * This is null until assigned, and onGlobalLayout reports nothing while it is null.
     */
    public KeyboardHeightListener heightListener;

	/**
	 * Sets up the popup window with full-height input mode.
	 */
	public KeyboardHeightPopup(final BaseActivity activity) {
        super(activity);
        this.activity = activity;
        this.setContentView(this.contentView = new View(activity));
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setWidth(0);
        this.setHeight(-1);
        this.setSoftInputMode(16);
        this.setInputMethodMode(1);
	}

	/**
	 * Shows the popup when a window is focused.
	 */
	public final void showWhenFocused() {
        // Nothing happens when the popup already shows or the window lacks focus, so callers must
        // call again later.
        if (!this.isShowing()) {
            final BaseActivity baseActivity = this.activity;
            final View decorView = baseActivity.getWindow().getDecorView();
            if (baseActivity.hasWindowFocus()) {
                decorView.post(new ExportRunnable(9, this, decorView));
            }
        }
    }

    @Override
	/**
	 * Calculates keyboard visibility and height.
	 */
	public final void onGlobalLayout() {
        final Rect rect = new Rect();
        final Rect contentRect = new Rect();
        final View contentView = this.contentView;
        final boolean hasHardwareKeyboard = contentView.getContext().getResources().getConfiguration().keyboard == 2;
        final BaseActivity activity = this.activity;
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        contentView.getWindowVisibleDisplayFrame(contentRect);
        // The height is how far the popup's visible frame ends above the window's. Example: a
        // decor bottom of 2000 and a content bottom of 1200 give 800.
        final int heightDiff = rect.bottom - contentRect.bottom;
        final WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(contentView);
        final boolean imeVisible = rootWindowInsets != null && rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime());
        // If the IME is visible but the frames match, 5 is reported so the listener still sees a
        // nonzero height. Negative differences become 0 below.
        final int height = imeVisible ? ((heightDiff == 0) ? 5 : heightDiff) : heightDiff;
        final boolean inMultiWindowMode = activity.isInMultiWindowMode();
        final KeyboardHeightListener heightListener = this.heightListener;
        // Multi-window mode suppresses reports. The second argument comes from the configuration's
        // keyboard field, not from IME visibility.
        if (heightListener != null && !inMultiWindowMode) {
            heightListener.onHeightChanged(Math.max(0, height), hasHardwareKeyboard);
        }
    }
}
