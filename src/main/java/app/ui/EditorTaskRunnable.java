package app.ui;

import co.renbevio.android.activities.wm_EditorActivity;

/**
 * Posted with a value. Kind 0 switches the keyboard view to that AI mode (the widget type); any
 * other kind lays the editor out again for that keyboard height.
 */
public final class EditorTaskRunnable implements Runnable {
  public final int kind;
  public final wm_EditorActivity activity;
  public final int position;

  public EditorTaskRunnable(wm_EditorActivity activity, int position, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.position = position;
  }

  private void runInternal() {
    // Read-only editors never scroll here.
    if (activity.readOnly) {
      return;
    }
    activity.keyboardView.applyAiMode(position);
  }

  private void runInternal2() {
      wm_EditorActivity editorActivity = activity;
      int pos = position;
      int defaultFlag = wm_EditorActivity.DEFAULT_FLAG;
      editorActivity.updateKeyboardState(pos, editorActivity.hardKeyboardAttached);
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
      this.runInternal();
      break;
      default:
      this.runInternal2();
    }
  }
}
