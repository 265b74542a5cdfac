/*
 * Routes touch events by the mode chosen at construction. Modes 0 and 1 treat the target as a
 * wm_EditorActivity; any other mode casts it to wm_MindMapView and passes the event to its gesture
 * detector. Mode 0 never consumes the event, and mode 1 consumes it only when it moves the caret,
 * so the view's own touch handling otherwise still runs.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.mindmap.wm_MindMapView;

public final class EditorTouchListener implements View.OnTouchListener {

  /**
   * Selects the branch in onTouch; the target must be the type that branch casts to, or the cast
   * throws ClassCastException.
   */
  public final int mode;

  public final KeyEvent.Callback target;

  public EditorTouchListener(KeyEvent.Callback callback, int mode) {
    this.mode = mode;
    this.target = callback;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    switch (mode) {
      case 0:
        wm_EditorActivity activity = (wm_EditorActivity) target;
        int flag = wm_EditorActivity.DEFAULT_FLAG;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          wm_EditorActivity.updateSoftInputVisibility(activity.editor);
        }
        // Clears keepKeyboard only on the finger lifting over the editor itself; the event is
        // still left unconsumed.
        if (event.getAction() == MotionEvent.ACTION_UP
            && view == activity.editor
            && activity.keepKeyboard) {
          activity.keepKeyboard = false;
        }
        return false;
      case 1:
        activity = (wm_EditorActivity) target;
        // Tap below the text: move the caret to the end and open the keyboard
        if (view == activity.scrollView
            && event.getAction() == MotionEvent.ACTION_UP
            && event.getY() > activity.editor.getHeight()) {
          CharSequence text = activity.editor.getText();
          // In read-only mode, or when the editor returns null text, nothing happens and the event
          // falls through unconsumed.
          if (text != null && !activity.readOnly) {
            int l = text.length();
            // A selection index equal to the length puts the caret after the last character: with
            // 12 characters the caret goes to index 12.
            activity.editor.setSelection(l);
            activity.show_keyboard(activity.editor);
            return true;
          }
        }
        return false;
      default:
        wm_MindMapView mapView = (wm_MindMapView) target;
        return mapView.gestureDetector.onTouchEvent(event);
    }
  }
}
