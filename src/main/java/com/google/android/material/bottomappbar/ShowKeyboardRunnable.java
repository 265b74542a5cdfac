package com.google.android.material.bottomappbar;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard for a view that has just asked for focus. Posted with a delay by
 * show_keyboard (1 app.ui.BaseActivity, 2 app.ui2.BaseActivity) and focusViewDelayed (3
 * app.ui2.BaseFragment), once the view can take input.
 */
public final class ShowKeyboardRunnable implements Runnable {
    public final View view;
    public final int id;

    public ShowKeyboardRunnable(View view, int id) {
        this.view = view;
        this.id = id;
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
