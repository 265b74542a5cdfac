/*
 * Presents the sign-in screen, with WeChat and Apple buttons, an email link and a checkbox for
 * accepting the privacy policy and service agreement. Each button route first calls
 * checkAgreement, which shows the privacy dialog instead of continuing while the box is unchecked.
 * Apple sign-in runs in wm_LoginAppleActivity under request code 100. onActivityResult reads the
 * result extras for codes 100 and 200 and then either calls onLoginSuccess, which stores the
 * account, returns RESULT_OK and finishes, or calls handleLoginFailure. The launching intent's
 * extras decide whether the screen opens on the account-deleted notice, a warning dialog or the
 * normal login controls.
 */
package co.renbevio.android.activities;

import app.apiclient.PrivacyCallback;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.DownloadState;
import app.sync.PrivacyPolicyDialog;
import app.sync.UserAccount;
import app.sync.WeChatLoginManager;
import app.ui.BaseActivity;
import app.ui.DialogDismissListener;
import app.ui.LoginClickListener;
import app.ui.LoginDialogClickListener;
import app.ui.LoginLinkSpan;
import app.ui.LoginLongClickListener;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.ref.WeakReference;

public class wm_LoginActivity extends BaseActivity implements View.OnClickListener
{
    public ImageView imageView;
    public View loginView;
    public ImageView appLogoView; //logo

    public TextView emailLoginView;
    public TextView lastLoginView;
    public TextView copyrightView;  //底部版权声明

    public View deleteSuccView; //删除成功
    /**
     * The stub is inflated only when the intent carries delete_account set to true.
     */
    public ViewStub deleteSuccStub; //删除成功

    public CheckBox agreeCheckBox;
    public ProgressBar loadingView;
    /**
     * Callback code passed to showErrorDialog when the privacy dialog opens automatically at
     * startup.
     */
    public static final int defaultCode = 0;
    public WeChatLoginManager wechatHelper;
    /**
     * onLoginSuccess dismisses and clears this dialog if it is still showing.
     */
    public Dialog loginDialog;

    @Override
    public final void initContent(Bundle loadingState) {
        loadingView = findViewById(R.id.loading_view);
        loginView = findViewById(R.id.login_view);
        TextView wechatBtn = findViewById(R.id.wechat_btn);
        TextView appleBtn = findViewById(R.id.apple_btn);

        wechatBtn.setOnClickListener(this);
        wechatBtn.setOnLongClickListener(new LoginLongClickListener(this, 0));
        appleBtn.setOnClickListener(this);

        appLogoView = findViewById(R.id.app_logo);
        emailLoginView = findViewById(R.id.email_text_btn);
        copyrightView = findViewById(R.id.copy_right);
        deleteSuccStub = findViewById(R.id.delete_succ_view);

        agreeCheckBox = findViewById(R.id.logo_checkbox);
        // The box always starts unchecked, so each sign-in on a new instance of this screen needs
        // fresh consent.
        agreeCheckBox.setChecked(false);
        lastLoginView = findViewById(R.id.login_type);

        wechatHelper = new WeChatLoginManager();
        // The helper reaches the activity through a WeakReference, which does not keep the
        // activity from being garbage collected.
        wechatHelper.weakListener = new WeakReference<>(this);
        agreeCheckBox.setOnClickListener(new LoginClickListener(this, 0));
    }

    @Override
    public final int getToolbarId() {
        return 0;
    }

    @Override
    public final int getLayoutId() {
        // Tablets always use the portrait layout. On phones, orientation 1
        // (Configuration.ORIENTATION_PORTRAIT) picks the same layout and any other value picks the
        // landscape one.
        if(DisplayUtils.isTablet()){
            return R.layout.wm_activity_login;
        }
        else{
            int orientation = getResources().getConfiguration().orientation;
            return orientation == 1 ? R.layout.wm_activity_login : R.layout.wm_activity_login_landspace;
        }
    }

    @Override
    public final void onInitViews() {
        //bouncing logo
        AnimationDrawable frameAnimation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.wm_logo_animation, null);
        // The resource must be an animation list for the cast; a null drawable just leaves the
        // logo view unchanged.
        if(frameAnimation != null){
            appLogoView.setImageDrawable(frameAnimation);
            frameAnimation.start();
        }

        //邮箱登录
        String emailString = getResources().getString(R.string.email_login);
        SpannableString spannable = new SpannableString(emailString);
        LoginLinkSpan emailLink = new LoginLinkSpan(this, 0);
        // The whole email string is one clickable span shown in gray, and LinkMovementMethod is
        // needed for taps to reach that span.
        spannable.setSpan(emailLink, 0, emailString.length(),  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GRAY);
        spannable.setSpan(fcs, 0, emailString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        emailLoginView.setMovementMethod(LinkMovementMethod.getInstance());
        emailLoginView.setText(spannable);

        //协议doc
        String privacy = getResources().getString(R.string.privacy);
        String serviceAg = getResources().getString(R.string.service_agreement);
        String agreeString = String.format(getResources().getString(R.string.service_doc2), privacy, serviceAg);
        // The link ranges come from indexOf on the formatted text, so both names must appear in it
        // and only their first occurrence is linked; for example, "Privacy" found at index 11 is
        // linked over 11 to 18.
        int privaceIndex = agreeString.indexOf(privacy);
        int agreementIndex = agreeString.indexOf(serviceAg);

        SpannableString agreementSpannable = new SpannableString(agreeString);
        LoginLinkSpan privacySpan = new LoginLinkSpan(this, 1);
        LoginLinkSpan agreeMentSpan = new LoginLinkSpan(this, 2);
        agreementSpannable.setSpan(privacySpan, privaceIndex, privaceIndex + privacy.length(),  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        agreementSpannable.setSpan(agreeMentSpan, agreementIndex, agreementIndex + serviceAg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan colorPrivacy = new ForegroundColorSpan(Color.BLUE);
        agreementSpannable.setSpan(colorPrivacy, privaceIndex, privaceIndex + privacy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan colorAgree = new ForegroundColorSpan(Color.BLUE);
        agreementSpannable.setSpan(colorAgree, agreementIndex, agreementIndex + serviceAg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        agreeCheckBox.setText(agreementSpannable);
        // The checkbox text needs its own LinkMovementMethod so that tapping a link opens it
        // instead of only toggling the box.
        agreeCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        copyrightView.setText(getResources().getString(R.string.copyright));

        //申请删除帐号后返回
        Bundle extras = this.getIntent().getExtras();
        if(extras != null){
            boolean deleteSuccess = extras.getBoolean("delete_account", false);
            if(deleteSuccess){
                // ViewStub.inflate throws once the stub has already been replaced, and the
                // fallback then only makes the stub visible.
                loginView.setVisibility(View.GONE);
                try{
                    deleteSuccView = deleteSuccStub.inflate();
                    if(deleteSuccView != null){
                        MaterialButton okbtn = deleteSuccView.findViewById(R.id.ok_btn);
                        okbtn.setOnClickListener(new LoginClickListener(this, 1));
                    }
                }
                catch (Exception e){//viewstub报错
                    deleteSuccStub.setVisibility(View.VISIBLE);
                }
            }
            else if(DownloadState.getInstance().isMeizu){ //错误
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(R.string.mz_warning);
                builder.setPositiveButton(R.string.ok, new LoginDialogClickListener(this, 1));
                builder.show();
            }
            else{
                loginView.setVisibility(View.VISIBLE);

                boolean userAgree = UserAccount.getInstance().showPrivacy;
                // When the stored consent flag is false, the privacy dialog opens at once using
                // defaultCode.
                if(!userAgree){
                    showErrorDialog(defaultCode);
                }
            }

        }

        // A missing or non-numeric stored value fails to parse and leaves iType at 0, which falls
        // outside the switch and shows an empty label.
        String loginType = Database.getInstance().getValue("login_type");
        int iType = 0;
        try{
            iType = Integer.parseInt(loginType);
        }
        catch (Exception ignored){
        }
        String last_login = "";
        switch (iType){
            case 3:
                last_login = getString(R.string.last_login_email);
                break;
            case 2:
                last_login = getString(R.string.last_login_apple);
                break;
            case 1:
                last_login = getString(R.string.last_login_wechat);
                break;
            case 4:
                last_login = getString(R.string.last_login_google);
                break;
        }
        lastLoginView.setText(last_login);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.wechat_btn){
            loginWithWechat();
        }
        else if(v.getId() == R.id.apple_btn){
            // Apple checks the agreement here with code 2 before launching; WeChat does its own
            // check inside loginWithWechat with code 1.
            boolean canLogin = checkAgreement(2);
            if(!canLogin){return;}
            launchActivity(this,  wm_LoginAppleActivity.class, 100);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if(requestCode == 100 || requestCode == 200){
            // A cancelled result or missing data is ignored silently; a login counts as successful
            // only when "succ" is exactly "1".
            if(resultCode != RESULT_OK || result == null){return;}
            String succ = result.getStringExtra("succ");
            String accessToken = result.getStringExtra("token");
            String accountType = result.getStringExtra("from");
            String maUserId = result.getStringExtra("user_id");
            String deviceOverStr = result.getStringExtra("device_over");
            if("1".equals(succ)){
                onLoginSuccess(accessToken, maUserId);
            }else{
                // Failure reasons other than a "1" in device_over, including a missing extra, fall
                // to the generic error toast.
                boolean deviceOver =  "1".equals(deviceOverStr);
                handleLoginFailure(deviceOver);
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back sends the user to the home screen and ends the process, rather than returning
            // to the screen that opened this one.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void applySystemBarColors() {
        getWindow().setNavigationBarColor(android.graphics.Color.WHITE);  // 状态栏和导航栏底色
        getWindow().setStatusBarColor(android.graphics.Color.WHITE);
        // 状态栏文字颜色改黑色。要用这个前提是背景和toolbar的图标是white.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    public final void showErrorDialog(int callback){
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, new PrivacyCallback(this, callback));
        if(privacyPolicyDialog.dialog != null){
            // show() has to run before getButton, because an AlertDialog's buttons only exist once
            // the dialog has been created. Both buttons are then hidden.
            privacyPolicyDialog.dialog.show();
            final Button negative = privacyPolicyDialog.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negative.setVisibility(View.GONE);

            final Button positive = privacyPolicyDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the checkbox state. When it is unchecked the privacy dialog opens, and the caller's
     * code is passed on to PrivacyCallback.
     */
    public final boolean checkAgreement(int callback){
        boolean checked = agreeCheckBox.isChecked();
        if(!checked){
            showErrorDialog(callback);
        }
        return checked;
    }

    public final void handleLoginFailure(boolean deviceOver){
        // The device-limit dialog offers a manage button (LoginDialogClickListener code 0) and a
        // cancel button; any other failure shows a long toast.
        if(deviceOver){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
            builder.setMessage(R.string.device_over);
            builder.setPositiveButton(R.string.device_over_mgr, new LoginDialogClickListener(this, 0));
            builder.setNegativeButton(R.string.cancel, new DialogDismissListener(11));
            builder.show();
        }
        else{ //其他错误
            Toast.makeText(this, this.getResources().getString(R.string.auth_err), Toast.LENGTH_LONG).show();
        }
    }

    public final void onLoginSuccess(String token, String userId){
        if(loginDialog != null && loginDialog.isShowing()){
            loginDialog.dismiss();
            loginDialog = null;
        }
        // The token and user id are stored before the RESULT_OK intent with login_succ set is
        // returned, and loginShown is reset before the activity finishes.
        UserAccount.getInstance().login(token, userId);
        Intent intent = new Intent(this, wm_MainActivity.class);
        intent.putExtra("login_succ", true);
        setResult(RESULT_OK, intent);
        DownloadState.getInstance().loginShown = false;
        finish();
    }

    public final void loginWithWechat(){
        boolean checked = checkAgreement(1);
        if(!checked){
            return;
        }

        boolean installed = wechatHelper.api.isWXAppInstalled();
        // With WeChat installed, an auth request with the snsapi_userinfo scope and a fixed state
        // string goes to the WeChat app.
        if(installed){
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "sampleapp_wechat_sdk";
            wechatHelper.api.sendReq(req);
        }
        else{
            // Without the app, sign-in goes through the QR code, once an access token is held.
            wechatHelper.checkAccessToken();
        }
    }
}
