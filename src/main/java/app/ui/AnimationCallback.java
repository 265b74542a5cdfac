package app.ui;

/** Told by AnimatorEndListener when a fade started by BaseActivity has ended. */
public interface AnimationCallback {
    void onFinished();
}
