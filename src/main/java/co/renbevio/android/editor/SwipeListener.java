package co.renbevio.android.editor;

import android.view.View;

/**
 * Told of an action on the image pager (wm_ViewPager.set_listener), such as a single tap.
 */
public interface SwipeListener {
    void onAction(View widget, int action);
}
