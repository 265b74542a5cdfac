package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads the view by the status bar at the top and the navigation bar at the bottom.
 */
public final class WindowInsetsPaddingListener implements OnApplyWindowInsetsListener {

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(
                WindowInsetsCompat.Type.statusBars()
        );
        Insets navBarInsets = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars()
        );
        // Left and right padding are forced to zero, replacing any padding from the layout.
        view.setPadding(0, statusBarInsets.top, 0, navBarInsets.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
