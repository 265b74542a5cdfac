/*
 * Long-click handler shared by two hosts. Mode 0 uses a wm_LoginActivity and runs its access-token
 * check when checkAgreement(3) passes. Any other mode uses a wm_Editor and consumes one long click
 * after ignoreInput was set.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.editor.wm_Editor;

public final class LoginLongClickListener implements View.OnLongClickListener {
    public final int mode;

    public final KeyEvent.Callback target;

    public LoginLongClickListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }


    @Override
    public final boolean onLongClick(View view) {
        boolean handled;
        KeyEvent.Callback target = this.target;
        switch (mode) {
            case 0:
                wm_LoginActivity loginActivity = (wm_LoginActivity) target;
                if (loginActivity.checkAgreement(3)) {
                    loginActivity.wechatHelper.checkAccessToken();
                }
                // Mode 0 always reports the long click as handled, even when the agreement check
                // fails.
                handled = true;
                return handled;
            default:
                wm_Editor editor = (wm_Editor) target;
                // ignoreInput acts once: it is cleared here and returning true stops the default
                // long-click handling; when unset, false lets that handling proceed.
                if (editor.ignoreInput) {
                    editor.ignoreInput = false;
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
        }
    }


}
