package com.google.android.material.bottomappbar;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard for a view that has just asked for focus. Posted with a delay by
 * show_keyboard (1 app.ui.BaseActivity, 2 app.ui2.BaseActivity) and focusViewDelayed (3
 * app.ui2.BaseFragment), once the view can take input.
 */
public final class a_2 implements Runnable {
    public final View a;
    public final int b;

    public a_2(View view, int id) {
        this.a = view;
        this.b = id;
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) this.a.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.a, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
