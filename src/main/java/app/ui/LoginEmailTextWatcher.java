/*
 * Watches text fields on the email login screen. For kind 0, after each edit it trims the email,
 * enables the login button only when the email matches the pattern, resets emailRegistered, hides
 * the code button, code field and forgot-password view, and restores the login label. For every
 * kind, each change clears the helper text under the email and code fields; beforeTextChanged does
 * nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_LoginEmailActivity;

import java.util.regex.Pattern;

public final class LoginEmailTextWatcher implements TextWatcher {
  public final int kind;
  public final wm_LoginEmailActivity activity;

  public LoginEmailTextWatcher(wm_LoginEmailActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  private void onEmailTextChangedInternal(Editable s) {
      wm_LoginEmailActivity activity = this.activity;
      int start = 0;
      activity.emailRegistered = false;
      String input = s.toString();
      // trim Unicode whitespace from both ends
      int end = input.length();
      int codePointAt;
      for (; start < end; start += Character.charCount(codePointAt)) {
        codePointAt = input.codePointAt(start);
        if (!Character.isWhitespace(codePointAt)) {
          break;
        }
      }
      int codePointBefore;
      for (; end > start; end -= Character.charCount(codePointBefore)) {
        codePointBefore = Character.codePointBefore(input, end);
        if (!Character.isWhitespace(codePointBefore)) {
          break;
        }
      }
      String email = input.substring(start, end);
      String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
      boolean match = Pattern.compile(regex).matcher(email).matches();
      activity.loginButton.setEnabled(match);
      activity.getCodeButton.setVisibility(View.GONE);
      activity.codeLayout.setVisibility(View.GONE);
      activity.forgetPasswordView.setVisibility(View.GONE);
      activity.loginButton.setText(activity.getResources().getString(R.string.email_login));
  }

  private void onTextChangedInternal(CharSequence s, int start, int before, int count) {
    wm_LoginEmailActivity activity = this.activity;
    activity.emailLayout.setHelperText(null);
    activity.codeLayout.setHelperText(null);
  }

  private void onBeforeTextChangedInternal(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Only kind 0 reacts after a change; other kinds do nothing here.
    switch (kind) {
      case 0:
      this.onEmailTextChangedInternal(s);
      break;
      default:
      break;
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    switch (kind) {
      case 0:
      this.onBeforeTextChangedInternal(s, start, before, count);
      break;
      default:
      this.onBeforeTextChangedInternal(s, start, before, count);
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    switch (kind) {
      case 0:
      this.onTextChangedInternal(s, start, before, count);
      break;
      default:
      this.onTextChangedInternal(s, start, before, count);
    }
  }
}
