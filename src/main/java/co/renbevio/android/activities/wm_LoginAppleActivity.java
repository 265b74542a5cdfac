/*
 * Runs Sign in with Apple inside a WebView and reports the outcome back to wm_LoginActivity.
 * onInitViews builds Apple's authorize URL, whose redirect_uri points at the app server's
 * endpoint, and loads it. The page flow is handled by DispatchingWebViewClient, and page scripts
 * can reach AppleLoginJsBridge under the name java_obj. finishWithResult packs the outcome into
 * the extras that wm_LoginActivity.onActivityResult reads, and both back and home end with
 * RESULT_CANCELED.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.sync.DisplayUtils;
import app.ui.AppleLoginJsBridge;
import app.ui.BaseActivity;
import app.webview.client.DispatchingWebViewClient;

import co.renbevio.android.R;

public class wm_LoginAppleActivity extends BaseActivity
{
    public static final int defaultCode = 0;
    public WebView webView;
    public String targetUrl;

    @Override
    public final void applyToolbarColors() {
        // White toolbar with a black title, to match the white system bars set in
        // applySystemBarColors.
        toolbar.setBackgroundColor(getResources().getColor(R.color.white, null));
        toolbar.setTitleTextColor(getResources().getColor(R.color.black, null));
    }

    @Override
    public final void initContent(Bundle loadingState) {
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources whenever they exist, even when they have
        // expired, and goes to the network only on a miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        DispatchingWebViewClient client = new DispatchingWebViewClient(1, this);
        webView.setWebViewClient(client);
        // Exposes the bridge to scripts on every page the WebView loads, under the name java_obj.
        webView.addJavascriptInterface(new AppleLoginJsBridge(this), "java_obj");
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_apple_login;
    }

    @Override
    public final String getTitleText(){
        return getResources().getString(R.string.apple_signin);
    }

    @Override
    public final int defaultOrientation(){
        // Phones are locked to portrait, while tablets leave the orientation for the system to
        // choose.
        if(DisplayUtils.isTablet()){
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        else{
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public final void onInitViews(){
        //Step1.申请验证码
        targetUrl = "https://api.sampleapp.example/api/v1/login/web/apple";
        StringBuilder link = new StringBuilder("https://appleid.apple.com/auth/authorize?client_id=");
        link.append("YOUR_APPLE_CLIENT_ID");
        link.append("&redirect_uri=").append(targetUrl);
        // With response_mode=form_post, Apple posts the code and id_token to targetUrl; %20
        // separates the two response types and the two scope values.
        link.append("&response_type=code%20id_token&scope=name%20email&response_mode=form_post&state=");
        link.append("sampleapp");
        link.append("&m=").append("22");
        link.append("&v=").append("1.5.3");
        // A new generated id is appended on each load.
        link.append("&frame_id=").append(DisplayUtils.generateId());
        webView.loadUrl(link.toString());
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // wm_LoginActivity ignores any result other than RESULT_OK, so backing out leaves the
            // login screen as it was.
            finishWithResult("", RESULT_CANCELED, "", false, false);  //返回
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){  //返回键
            finishWithResult("", RESULT_CANCELED, "", false, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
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

    /**
     * The booleans become "1" or "0" because wm_LoginActivity compares the "succ" and
     * "device_over" extras against "1"; "from" is always "apple".
     */
    public final void finishWithResult(String token, int resultCode, String userId, boolean success, boolean deviceOver){
        Intent intent = new Intent(this, wm_LoginActivity.class);
        intent.putExtra("succ", success?"1":"0");
        intent.putExtra("token", token);
        intent.putExtra("from", "apple");
        intent.putExtra("user_id", userId);
        intent.putExtra("device_over", deviceOver?"1":"0");
        setResult(resultCode, intent);
        finish();
    }
}
