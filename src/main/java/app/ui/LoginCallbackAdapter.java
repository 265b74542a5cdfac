/*
 * Forwards login state changes from the email login screen to ExecutorUtil.execute2 under the name
 * "main". Kind 0 passes only the code to MainThreadAnswer, and other kinds pass both flag and code
 * to DatabaseHelper.
 */
package app.ui;

import app.sync.ExecutorUtil;
import app.sync.StateListener;

import co.renbevio.android.activities.wm_LoginEmailActivity;

public final class LoginCallbackAdapter implements StateListener {
  public final int kind;
  public final wm_LoginEmailActivity activity;

  public LoginCallbackAdapter(wm_LoginEmailActivity loginEmailActivity, int i) {
    this.kind = i;
    this.activity = loginEmailActivity;
  }

  @Override
  public void onStateChanged(int code, boolean flag) {
    switch (kind) {
      case 0:
        wm_LoginEmailActivity loginEmailActivity = this.activity;
        int codeFlag = wm_LoginEmailActivity.DEFAULT_CODE;
        // The flag argument is not used by this kind.
        ExecutorUtil.execute2("main", new androidx.core.content.res.MainThreadAnswer(loginEmailActivity, code, 3));
        return;
      default:
        wm_LoginEmailActivity loginEmailActivity2 = this.activity;
        int stateFlag = wm_LoginEmailActivity.DEFAULT_CODE;
        ExecutorUtil.execute2("main", new DatabaseHelper(loginEmailActivity2, flag, code, 0));
    }
  }
}
