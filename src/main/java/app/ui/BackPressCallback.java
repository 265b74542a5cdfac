package app.ui;

import androidx.activity.OnBackPressedCallback;

/**
 * A back-press interceptor that delegates handling back navigation back to
 * the owning fragment.
 */
public final class BackPressCallback extends OnBackPressedCallback {

    public final TagDialogFragment fragment;

    public BackPressCallback(TagDialogFragment fragment) {
        // Enabled from construction, so every back press reaches the fragment until this callback
        // is disabled or removed.
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        fragment.handleBack();
    }
}
