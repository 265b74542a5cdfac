/*
 * Binds or changes the phone number of the logged-in account through two HTTP requests. The first
 * sends an SMS code to the trimmed phone number. The second posts the phone number and the code to
 * bind/sms. initContent wires both text fields to PhoneTextWatcher instances and editor actions,
 * and wires both buttons to onClick; onInitViews reads the change_phone, ai_running_type and
 * need_show_ai_input extras. Before sending, both request paths check in change mode that the
 * number differs from the account's current mobile, then disable buttons and show the progress
 * bar. Without a login the callback is invoked at once with (0, false) and no request goes out.
 */
package co.renbevio.android.activities;

import app.apiclient.StringUtils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.i_2;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.tencent.mm.opensdk.modelbiz.a_2;

import androidx.navigation.ui.d;

import app.api.ApiClient;

import app.sync.HttpRequest;
import app.sync.ResponseDispatcher;
import app.sync.UserAccount;

import app.theme.ThemeManager;

import app.ui.BaseActivity;
import app.ui.PhoneTextWatcher;

import java.util.HashMap;
import java.util.Objects;

/**
 * 绑定手机逻辑
 */
public class wm_AIBindPhoneActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {
    public static final int DEFAULT_FLAG = 0;
    public MaterialButton submitButton;
    public LinearLayout rootView;
    public ProgressBar progressBar;
    public TextView getCodeButton;
    public TextInputLayout phoneField;
    public TextInputLayout codeField;

    /**
     * Set from the change_phone extra. It picks the title and turns on the same-number check in
     * both onClick and submitBind.
     */
    public boolean isChangePhone = false;
    /**
     * Both are read from the intent extras in onInitViews; runningType falls back to "chat" when
     * the key is absent.
     */
    public String runningType;
    public boolean needShowAiInput;

    // 手机号 11 位且验证码 4 位时才可提交
    public static void updateSubmitEnabled(wm_AIBindPhoneActivity activity) {
        // A field with no EditText counts as empty text, so the button stays disabled. Example: an
        // 11-character phone with a 2-character code gives false, and with a 4-character code
        // gives true. Lengths are checked on the untrimmed values, unlike the get-code path in
        // onClick.
        String code = activity.codeField.getEditText() != null ? a_2.q(activity.codeField) : "";
        String phone = activity.phoneField.getEditText() != null ? a_2.q(activity.phoneField) : "";
        activity.submitButton.setEnabled(phone.length() == 11 && code.length() == 4);
    }

    @Override
    public final String getTitleText() {
        if (isChangePhone){
            return getResources().getString(R.string.change_phone_title);
        }else {
            return getResources().getString(R.string.phone_title);
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_ai_bind_phone;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        rootView = findViewById(R.id.root_view);
        progressBar = findViewById(R.id.loading_view);
        phoneField = findViewById(R.id.phone_text_field);
        codeField = findViewById(R.id.verification_text_field);
        submitButton = findViewById(R.id.bind_phone_btn);
        getCodeButton = findViewById(R.id.get_code_btn);
        // Each PhoneTextWatcher gets this activity and a mode argument: 0 for the phone field and
        // 1 for the code field.
        if (phoneField.getEditText() != null){
            phoneField.getEditText().addTextChangedListener(new PhoneTextWatcher(this, 0));
        }
        if (codeField.getEditText() != null){
            codeField.getEditText().addTextChangedListener(new PhoneTextWatcher(this, 1));
        }

        phoneField.getEditText().setOnEditorActionListener(this);
        codeField.getEditText().setOnEditorActionListener(this);

        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // The keyboard opens on the phone field first; onEditorAction then moves it on to the code
        // field.
        show_keyboard(phoneField.getEditText());

        // The get-code button starts disabled, and each path in this class that touches it only
        // disables it again.
        getCodeButton.setEnabled(false);
    }

    @Override
    public final void onInitViews() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isChangePhone = bundle.getBoolean("change_phone", false);
            runningType = bundle.getString("ai_running_type", "chat");
            needShowAiInput = bundle.getBoolean("need_show_ai_input", false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.get_code_btn) {
            // 获取验证码操作
            if (codeField.getEditText() != null){
                // Clearing the old code empties the field, so submitBind's 4-character check fails
                // until a new code is typed for the new request.
                codeField.getEditText().setText(null);
            }
            codeField.setHelperText(null);
            String phone = "";
            if (phoneField.getEditText() != null){
                String text = a_2.q(phoneField);
                int end = text.length();
                // Trims leading and trailing whitespace one code point at a time, so supplementary
                // characters are stepped over whole. Example: "  13800000000 " (14 chars) ends
                // with start 2 and end 13, leaving the 11 digits.
                int start = 0;
                // 去掉首尾空白字符
                while (start < end) {
                    int codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    start += Character.charCount(codePoint);
                }
                while (end > start) {
                    int codePoint = Character.codePointBefore(text, end);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    end -= Character.charCount(codePoint);
                }
                phone = text.substring(start, end);
            }
            // An empty or all-whitespace phone makes the click do nothing after the code field has
            // been cleared.
            if (!TextUtils.isEmpty(phone)){
                // In change mode, entering the account's current number shows the same_phone
                // helper text and sends no request.
                if (isChangePhone && UserAccount.getInstance().mobile.equals(phone)){
                    phoneField.setHelperText(getResources().getString(R.string.same_phone));
                    return;
                }
                getCodeButton.setEnabled(false);
                postToMainLooper();
                setProgressVisible(true);
                ApiClient apiClient = ApiClient.getInstance();
                i_2 callback = new i_2(7, this);
                if (!UserAccount.getInstance().isLoggedIn()) {
                    callback.c(0, false);
                    return;
                }
                // The path is "sms/" followed by the trimmed phone, sent with the account token
                // and no parameters; ResponseDispatcher gets 12 here, while submitBind passes 13.
                new HttpRequest(StringUtils.concat("sms/", phone), UserAccount.getInstance().getToken(), null,
                        new ResponseDispatcher(apiClient, callback, 12)).requestV1();
            }
        } else if (view.getId() == R.id.bind_phone_btn) {
            // 提交按钮操作
            submitBind();
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the phone field moves the keyboard to the code field; Done on the code field
        // submits. Returning false leaves the event unconsumed, so default editor handling still
        // runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == phoneField.getEditText()) {
                EditText editText = codeField.getEditText();
                // Throws NullPointerException when the code field has no EditText.
                Objects.requireNonNull(editText);
                show_keyboard(editText);
            }else if (v == codeField.getEditText()){
                submitBind();
            }
        }
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads untrimmed values, so a phone with surrounding spaces fails the 11-character check and
     * the method returns without any message. The length checks repeat updateSubmitEnabled because
     * Done on the code field reaches here even while the submit button is disabled.
     */
    public final void submitBind(){
        String code = "";
        if (codeField.getEditText() != null){
            code = a_2.q(codeField);
        }
        String phone = "";
        if (phoneField.getEditText() != null){
            phone = a_2.q(phoneField);
        }
        if (phone.length() != 11 || code.length() != 4){
            return;
        }
        // The same-number guard is repeated because this method can be reached from the keyboard
        // without going through onClick.
        if(isChangePhone && UserAccount.getInstance().mobile.equals(phone)){
            phoneField.setHelperText(getResources().getString(R.string.same_phone));
            return;
        }

        // Both buttons are disabled and the progress bar is shown before the request, so a second
        // tap or Done press can't send a duplicate.
        submitButton.setEnabled(false);
        getCodeButton.setEnabled(false);
        postToMainLooper();
        setProgressVisible(true);

        ApiClient apiClient = ApiClient.getInstance();
        // Unlike the get-code callback, this one is also given the phone number.
        d callback = new d(1, this, phone);
        if (!UserAccount.getInstance().isLoggedIn()) {
            callback.c(0, false);
            return;
        }
        // The request body carries mobile and code keys, with the token sent alongside.
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("code", code);
        new HttpRequest("bind/sms", UserAccount.getInstance().getToken(), params,
                new ResponseDispatcher(apiClient, callback, 13)).requestV1();
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        ThemeManager theme = ThemeManager.getInstance();
        rootView.setBackgroundColor(ThemeManager.getInstance().theme.pageBackgroundColor());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(theme.theme.progressColor()));
        // Two-state lists: the negated state_enabled entry matches disabled views, so the submit
        // button takes the disabled colors whenever it is turned off.
        ColorStateList enableBgColorList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{theme.theme.disabledButtonColor(), theme.theme.buttonBackgroundColor()});
        ColorStateList enableTextColorList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{theme.theme.foregroundDisabledColor(), theme.theme.buttonTextColor()});
        if (submitButton != null){
            submitButton.setBackgroundTintList(enableBgColorList);
            submitButton.setTextColor(enableTextColorList);
        }
        // The field outline switches from borderColor to focusColor while that field has focus.
        ColorStateList textFieldStrokeColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_focused}, new int[]{android.R.attr.state_focused}}, new int[]{theme.theme.borderColor(), theme.theme.focusColor()});
        if (phoneField != null){
            phoneField.setBoxStrokeColorStateList(textFieldStrokeColor);
            phoneField.setHintTextColor(ColorStateList.valueOf(theme.theme.hintTextColor()));
        }
        if (codeField != null){
            codeField.setBoxStrokeColorStateList(textFieldStrokeColor);
            codeField.setHintTextColor(ColorStateList.valueOf(theme.theme.hintTextColor()));
        }
        if (getCodeButton != null){
            // When enabled, the get-code text uses hintTextColor over a transparent background.
            ColorStateList getCodeTextColorList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{theme.theme.foregroundDisabledColor(), theme.theme.hintTextColor()});
            getCodeButton.setBackgroundColor(Color.TRANSPARENT);
            getCodeButton.setTextColor(getCodeTextColorList);
        }
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the bar keeps its space and the layout does not
     * shift.
     */
    public final void setProgressVisible(boolean visible){
        if (visible){
            progressBar.setVisibility(View.VISIBLE);
        }else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
