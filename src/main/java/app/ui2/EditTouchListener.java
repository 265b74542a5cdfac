package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Three touch listeners on the editor: root, keyboard-suspend and scroll
 * (tap below the text to focus).
 */
public final class EditTouchListener implements View.OnTouchListener {
    public final int mode; // 0 = ROOT, 1 = KBD, otherwise SCROLL

    public final TabletEditorFragment fragment;

    public EditTouchListener(TabletEditorFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    /**
     * Every branch returns false except the tap below the text, so other handlers still receive
     * the events.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        TabletEditorFragment f = fragment;
        switch (mode) {
            case 0:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    f.finishSuspend();
                    TabletEditorFragment.applySoftInputPolicy(f.editor);
                }
                if (v == f.editor && event.getAction() == MotionEvent.ACTION_UP) {
                    // pendingKeyboard is cleared only by an UP delivered to the editor itself.
                    if (f.pendingKeyboard) {
                        f.pendingKeyboard = false;
                    }
                }
                return false; // don't consume — let children process too
            case 1:
                // Suspend keyboard when user touches the screen (DOWN)
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // DOWN suspends the keyboard and UP schedules its restore. CANCEL ends the
                    // suspension at once, because no UP will follow.
                    f.beginSuspend();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    f.scheduleRestore();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    f.finishSuspend();
                }
                return false; // don't consume — let children process too
            default:
                // Handle single tap on the scroll area below the editor:
                // place the cursor at end of text and focus the editor.
                if (v == f.scrollView) {

                    // Finish keyboard suspension on touch
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        f.finishSuspend();
                        // Raw screen coordinates are stored so the comparison on UP is not
                        // affected by the scroll view moving.
                        f.touchStartX = event.getRawX();
                        f.touchStartY = event.getRawY();
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Tap in the empty area below the editor content
                        if (event.getY() > f.editor.getHeight()) {
                            CharSequence txt = f.editor.getText();
                            float dX = event.getRawX() - f.touchStartX;
                            float dY = event.getRawY() - f.touchStartY;
                            // Only move the caret on a tap that stays within the touch slop
                            int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                            if (txt != null && !f.readonlyMode && dX * dX + dY * dY <= (float) slop * slop) {
                                final int len = txt.length();
                                // The caret goes after the last character, for example to 12 for a
                                // 12-character text.
                                f.editor.setSelection(len);

                                f.focusViewDelayed(f.editor);
                                return true;
                            }
                        }
                    }
                }

                // Don't consume — let child views handle actions normally.
                return false;
        }
    }
}
