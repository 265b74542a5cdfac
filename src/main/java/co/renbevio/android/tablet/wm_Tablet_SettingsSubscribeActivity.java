/*
 * Shows a centered subscription panel whose WebView loads the pay page, with the theme key,
 * language and account token in the query, and starts payments through the payAlipay, payApp or
 * queryPayment requests. Before the page loads, setupContent copies the bundled page zip into the
 * cache, unpacks it and patches its index-legacy.js with subscription dates, theme and locale.
 * initViews must run before setupContent and applyToolbarStyle, because both use views it looks
 * up. Both pay entry points check the consent flags and agreed first. onPaySuccess sets sync flags
 * and, unless paymentType is 1, opens a browser tab.
 */
package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;


import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.webview.client.ChromeClient;
import app.webview.client.DispatchingWebViewClient;

import app.ui.ScreenEnumUtil;
import app.ui.DialogClickListener3;

import app.api.ApiClient;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;

import app.sync.DownloadState;
import app.sync.SyncScheduler;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.sync.UiHandler;
import app.sync.FileCache;

import app.apiclient.StringUtils;

import app.ui2.BaseActivity;
import app.ui2.SubscribeToggleListener;
import app.ui2.PurchaseResultCallback;
import app.ui2.DialogDismissListener;
import app.ui2.TopMarginAnimatorListener;
import app.ui2.SubscribeStartTask;
import app.ui2.SubscribeAnimatorListener;
import app.ui2.AgreementLinkSpan;
import app.ui2.DialogButtonColorizer;

import app.theme.ThemeManager;
import app.pay.PaymentService;

public class wm_Tablet_SettingsSubscribeActivity extends BaseActivity {
    // Read by callers before launching this screen; it carries no data.
    public static final int DEFAULT_CODE = 0;

    public WebView webView;
    public ProgressBar progressBar;
    public Timer timer;
    public ImageView closeImage;
    /**
     * Both pay methods check this: while it is false and either consent flag is set, they show the
     * privacy dialog instead of paying.
     */
    public boolean agreed;
    public LinearLayout privacyLayout;
    public ImageView privacyCheck;
    public String cachedUrl;
    /**
     * Reset to 0 in setupContent; onPaySuccess skips its browser tab only when this is 1.
     */
    public int paymentType;
    /**
     * Set only when the unzip succeeds, so it stays null after a failed unpack.
     */
    public File indexFile;
    /**
     * Theme key used by the last loadPayPage; applyToolbarStyle compares against it to decide on a
     * reload.
     */
    public String currentTheme;
    /**
     * Created in setupContent and cleared in onDestroy, so onDestroy relies on setupContent having
     * run.
     */
    public HashSet pendingTasks;
    public FrameLayout containerLayout;
    public int mode;
    public ImageView backButton;
    public Dialog dialog;
    public String pendingUrl;
    public int retryCount;

    public static final int MODE_DEFAULT = 0;


    /**
     * Both clients are built with this activity when the object is constructed, and initViews
     * attaches them to the WebView.
     */
    public final ChromeClient chromeClient = new ChromeClient(this, 4);
    public final DispatchingWebViewClient webClient = new DispatchingWebViewClient(9, this);

    @Override
    public int getLayoutResId() {
        return R.layout.wm_tablet_activity_subscribe;
    }

    @Override
    public void initViews(final Bundle savedInstanceState) {
        containerLayout = findViewById(R.id.container_layout);
        int height;
        int width;
        // Landscape gives 77% of height and 49% of width, portrait the reverse; for a 1600x2560
        // portrait screen that is height (int)1254.4 = 1254 and width 1232, so the panel stays
        // near square.
        if (isLandscape) {
            height = (int) (wm_Application.getScreenHeight() * 0.77);
            width = (int) (wm_Application.getScreenWidth() * 0.49);
        } else {
            height = (int) (wm_Application.getScreenHeight() * 0.49);
            width = (int) (wm_Application.getScreenWidth() * 0.77);
        }

        // The cast needs the container to sit in a FrameLayout, whose params carry gravity; CENTER
        // keeps the resized panel in the middle.
        FrameLayout.LayoutParams parmas = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        parmas.width = width;
        parmas.height = height;
        parmas.gravity = Gravity.CENTER;
        containerLayout.setLayoutParams(parmas);

        progressBar = findViewById(R.id.progree);
        webView = findViewById(R.id.pay_webview);
        privacyLayout = findViewById(R.id.pay_privacy_layout);
        privacyCheck = findViewById(R.id.pay_privacy_check);

        TextView privacyText = findViewById(R.id.pay_privacy_text);

        // Scripts and script-opened windows are enabled for the pay page; LOAD_NO_CACHE together
        // with clearCache(true) below makes each load fetch again instead of reusing stored
        // responses.
        WebSettings accessibilitySettings = webView.getSettings();
        accessibilitySettings.setJavaScriptEnabled(true);
        accessibilitySettings.setUseWideViewPort(true);
        accessibilitySettings.setLoadWithOverviewMode(true);
        accessibilitySettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置 缓存模式
        accessibilitySettings.setAllowFileAccess(true); // 设置可以访问文件
        accessibilitySettings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置支持多窗口
        accessibilitySettings.setLoadsImagesAutomatically(true); // 支持自动加载图片

        accessibilitySettings.setDefaultTextEncodingName("utf-8");// 设置编码格式
        webView.clearCache(true);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webClient);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new SubscribeToggleListener(this, 0));

        // The panel starts hidden, and the start task is posted 100 ms later, after every view
        // above is set up.
        containerLayout.setVisibility(View.GONE);
        UiHandler.postDelayed(new SubscribeStartTask(this, 1), 100);

        View rootView = findViewById(R.id.root_layout);
        // Back, root and checkbox taps share SubscribeToggleListener and are told apart by the
        // index 0, 1 or 2.
        rootView.setOnClickListener(new SubscribeToggleListener(this, 1));
        privacyCheck.setOnClickListener(new SubscribeToggleListener(this, 2));
        // The consent row is shown only when either flag is set; with both false it is hidden and
        // the pay methods skip the consent check.
        if (DownloadState.getInstance().consentRequired || DownloadState.getInstance().policyConsentRequired) {
            privacyText.setText(buildPrivacyText());
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            privacyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupContent() {
        pendingTasks = new HashSet<>();

        PaymentService paymentService = PaymentService.getInstance();
        // The API object is created once and kept in the PaymentService singleton for
        // openPayUrlWithWeChat; registerApp still runs on every setupContent call.
        if ((IWXAPI) paymentService.wxApi == null) {
            paymentService.wxApi = WXAPIFactory.createWXAPI(wm_Application.instance, "YOUR_WECHAT_APP_ID", false);
        }
        ((IWXAPI) paymentService.wxApi).registerApp("YOUR_WECHAT_APP_ID");

        paymentType = 0;

        //加载html
        File cacheDirectory = FileCache.getCacheDirectory();
        // The asset zip is written to the cache root and then extracted into the pay-page
        // directory; mkdirs just returns false when the directory already exists.
        String dirName = DisplayUtils.getPayPageDirName();
        File outDirectory = new File(cacheDirectory, dirName);
        outDirectory.mkdirs();
        byte[] payZipBytes = wm_Application.loadAssetBytes("paypage_tablet.zip");
        File saveFile = new File(cacheDirectory, "paypage_tablet.zip");
        FileCache.writeBytes(saveFile, payZipBytes);
        // On a failed unzip the patching below is skipped, but loadPayPage at the end still runs.
        boolean success = DisplayUtils.unzip(saveFile, outDirectory, null);
        if (success) {
            indexFile = new File(outDirectory, "index.html");
            File assetsDir = new File(outDirectory, "assets");
            File indexLegacyFile = new File(assetsDir, "index-legacy.js");
            String fileContent = FileCache.readText(indexLegacyFile);
            // A missing or empty script leaves the file unpatched.
            if (!TextUtils.isEmpty(fileContent)) {
                // A copy of the configuration is set to Chinese, so subscription_date resolves
                // from Chinese resources whatever the device language is, and the activity's own
                // configuration is left unchanged.
                Configuration configuration = new Configuration(getResources().getConfiguration());
                Locale locale = Locale.CHINESE;
                configuration.setLocale(locale);


                String text1 = "";
                // text1 stays empty unless the account is subscribed, so the placeholder is then
                // replaced by nothing; text2 follows the same rule for aiEndAt.
                if (UserAccount.getInstance().isSubscribed()) {
                    String createContext = String.format(createConfigurationContext(configuration).getString(R.string.subscription_date), UserAccount.getInstance().getSubscriptionInfo());
                    text1 = createContext;
                }
                String text2 = "";
                if (!TextUtils.isEmpty(UserAccount.getInstance().aiEndAt)) {
                    String createContext = String.format(createConfigurationContext(configuration).getString(R.string.subscription_date), UserAccount.getInstance().aiEndAt);
                    text2 = createContext;
                }


                if (fileContent.contains("{*renbevio_subscription*}")) {
                    fileContent = fileContent.replace("{*renbevio_subscription*}", text1);
                }
                if (fileContent.contains("{*effie_ai*}")) {
                    fileContent = fileContent.replace("{*effie_ai*}", text2);
                }
                // The script's theme read is replaced by a string literal of the current key, so a
                // key K turns the statement into "K"; followed by the semicolon.
                if (fileContent.contains("e.theme;")) {
                    fileContent = fileContent.replace("e.theme;", "\"" + ThemeManager.getInstance().theme.themeKey() + "\";");
                }
                // Any language other than "zh" maps to "en"; a "fr" build, for example, injects
                // "en".
                if (fileContent.contains("e.locale;")) {
                    String lang = getString(R.string.lang);
                    String langRef = "en";
                    if (lang.equals("zh")) {
                        langRef = lang;
                    }
                    fileContent = fileContent.replaceAll("e.locale;", "\"" + langRef + "\";");
                }
                // The patched text overwrites the unpacked script in place.
                FileCache.writeText(indexLegacyFile, fileContent);
            }
        }

        loadPayPage();
    }


    @Override
    public void applyToolbarStyle() {
        super.applyToolbarStyle();

        ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor()));
        // Reloads whenever getCurrentThemeName() differs from the key stored by the last
        // loadPayPage.
        if (!ThemeManager.getInstance().getCurrentThemeName().equals(currentTheme)) {
            loadPayPage();
        }
    }

    public void openPayUrl(String url) {
        // A null or empty url is ignored without feedback.
        if (TextUtils.isEmpty(url)) return;
        if ((DownloadState.getInstance().consentRequired || DownloadState.getInstance().policyConsentRequired) && !agreed) {
            showPrivacyDialog();
        } else {
            // The spinner is shown before the request and is not hidden here.
            setLoading(true);
            ApiClient.getInstance().payAlipay(url, new PurchaseResultCallback(this, 0));
        }
    }

    public void openPayUrlWithWeChat(String url) {
        if (TextUtils.isEmpty(url)) return;
        if ((DownloadState.getInstance().consentRequired || DownloadState.getInstance().policyConsentRequired) && !agreed) {
            showPrivacyDialog();
        } else {
            // Relies on setupContent having created wxApi. With the app installed, payApp runs
            // with callback index 4; otherwise queryPayment runs with index 3.
            IWXAPI api = (IWXAPI) PaymentService.getInstance().wxApi;
            if (api.isWXAppInstalled()) {
                setLoading(true);
                ApiClient.getInstance().payApp(url, new PurchaseResultCallback(this, 4));
            } else {
                setLoading(true);
                ApiClient.getInstance().queryPayment(url, new PurchaseResultCallback(this, 3));
            }
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled as well as nulled, so no scheduled task runs on it after the
        // activity is gone.
        pendingTasks.clear();
        cachedUrl = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity at once and consumes the event; every other key goes to the
        // base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void animateReveal() {
        // Drives an int from 0 to the screen height in 100 ms; each frame value goes to
        // TopMarginAnimatorListener, and SubscribeAnimatorListener receives the animation events.
        ValueAnimator animator = ValueAnimator.ofInt(0, wm_Application.getScreenHeight()).setDuration(100);
        animator.addUpdateListener(new TopMarginAnimatorListener(this, 0));
        animator.addListener(new SubscribeAnimatorListener(this, 1));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(animator);
        animatorSet.start();
    }

    public SpannableString buildPrivacyText() {
        String pre = getResources().getString(R.string.pay_privacy1);
        String text1 = getResources().getString(R.string.pay_privacy2);
        String text2 = getResources().getString(R.string.pay_privacy3);
        String mid;
        // The span ranges assume the format puts text1 first and text2 last: with pre length 5,
        // text1 length 4, text2 length 6 and format "%s & %s", content has length 18, and the
        // spans cover [5,9) and [12,18).
        String format = getString(R.string.pro_service_doc2);
        mid = String.format(format, text1, text2);
        String content = StringUtils.newBuilder(pre).append(mid).toString();
        SpannableString builder = new SpannableString(content);

        //设置第一个span
        AgreementLinkSpan agreeTermsSpan = new AgreementLinkSpan(this, 0);
        int startIndex = pre.length();
        int endIndex = startIndex + text1.length();
        builder.setSpan(agreeTermsSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 设置第二个可点击的 span
        AgreementLinkSpan agreePrivacyPolicySpan = new AgreementLinkSpan(this, 1);
        // The second range is counted back from the end, so it stays right even when the text
        // between the two links changes length.
        int startIndex2 = content.length() - text2.length();
        int endIndex2 = content.length();
        builder.setSpan(agreePrivacyPolicySpan, startIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 设置前景色的 span
        ForegroundColorSpan blueSpan1 = new ForegroundColorSpan(Color.BLUE);
        int startIndex3 = pre.length();
        int endIndex3 = startIndex3 + text1.length();
        builder.setSpan(blueSpan1, startIndex3, endIndex3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan blueSpan2 = new ForegroundColorSpan(Color.BLUE);
        int startIndex4 = content.length() - text2.length();
        int endIndex4 = content.length();
        builder.setSpan(blueSpan2, startIndex4, endIndex4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    public void loadPayPage() {
        StringBuilder buffer = new StringBuilder();
        // Builds a URL of the form base?theme=K&locale=zh&tk=token&v=millis; the millisecond value
        // makes each URL distinct.
        buffer.append(DisplayUtils.getPayPageUrl()).append("?");
        String theme = ThemeManager.getInstance().theme.themeKey();
        String lang = getString(R.string.lang);
        String langRef = "en";
        if (lang.equals("zh")) {
            langRef = lang;
        }
        // Recorded before loading so that applyToolbarStyle can detect a later theme change.
        currentTheme = theme;
        String url = buffer.append("theme=" + theme + "&locale=" + langRef + "&tk=" + UserAccount.getInstance().getToken() + "&v=" + System.currentTimeMillis()).toString();
        webView.loadUrl(url);
    }

    public void onPaySuccess() {
        // All three scheduler flags are set to true before the toast shows.
        SyncScheduler.getInstance().backupPaused = true;
        SyncScheduler.getInstance().lockedPaused = true;
        SyncScheduler.getInstance().pendingDeletes = true;

        Toast.makeText(this, R.string.paysucc, Toast.LENGTH_SHORT).show();

        // With paymentType 1 the method ends after the toast; otherwise the tab starts with
        // NEW_TASK in its own task.
        if (paymentType == 1) {
            return;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabsIntent.launchUrl(this, Uri.parse("https://www.notes-app.example/privilege/"));
    }


    public void setLoading(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showPrivacyDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);

        TextView label = new TextView(this);
        label.setText(buildPrivacyText());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        label.setMovementMethod(LinkMovementMethod.getInstance());
        // Sides get 10 dp, the top 20 dp and the bottom none, all converted to pixels by
        // DisplayUtils.
        label.setPadding(DisplayUtils.dpToPx(10, true), DisplayUtils.dpToPx(20, true), DisplayUtils.dpToPx(10, true), 0);

        alertDialogBuilder.setView(label);
        // The agree button goes to DialogClickListener3, and cancel goes to DialogDismissListener.
        alertDialogBuilder.setPositiveButton(R.string.pay_privacy_agree, new DialogClickListener3(12, this));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogDismissListener(24));

        AlertDialog dialog = alertDialogBuilder.create();
        // Button colors are applied in the show listener, because the dialog's buttons exist only
        // once it is shown.
        dialog.setOnShowListener(new DialogButtonColorizer(dialog, 26));
        Window window = dialog.getWindow();
        // The window is filled with the theme's dialog color; requireNonNull throws if the dialog
        // has no window.
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        dialog.show();
    }

}
