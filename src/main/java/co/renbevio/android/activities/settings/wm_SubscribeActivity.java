/*
 * Runs the subscription payment screen. onInitViews extracts a bundled pay-page zip into the cache
 * directory and writes subscription, AI-plan, theme and locale values into its script. It then
 * loads the pay-page URL into a WebView that has JavaScript and file access on. The WeChat and
 * Alipay payment entry points start ApiClient calls that report to SubscribeCallback, but only
 * once isSubscribed is true; until then they show the privacy agreement dialog instead. The
 * options menu also opens a payment-code dialog. The WeChat API object lives on the PaymentService
 * singleton and is created only on the first visit.
 */
package co.renbevio.android.activities.settings;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.g_2;


import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.webview.client.ChromeClient;
import app.webview.client.DispatchingWebViewClient;

import app.ui.BaseActivity;
import app.ui.DialogShowListener;
import app.ui.DialogDismissListener2;
import app.ui.DialogClickListener3;
import app.ui.DialogActionListener;

import app.settings.adapters.InputValidationListener;
import app.settings.adapters.NonBlankTextWatcher;
import app.settings.adapters.SubscribeCallback;
import app.settings.adapters.SubscribeLinkSpan;

import app.apiclient.StringUtils;

import app.api.ApiClient;

import java.io.File;
import java.util.HashSet;
import java.util.Timer;

import app.sync.SyncScheduler;
import app.sync.DisplayUtils;
import app.sync.UserAccount;

import app.theme.ThemeManager;
import app.sync.FileCache;
import app.pay.PaymentService;

public class wm_SubscribeActivity extends BaseActivity
{
    // Read by callers before launching this screen; it carries no data.
    public static final int DEFAULT_FLAG = 0;
    public static final int requestCode = 0;

	/**
	 * Both clients are created with the activity and attached to the WebView in initContent.
	 */
	public final ChromeClient chromeClient=new ChromeClient(this,2);
	public final DispatchingWebViewClient webClient=new DispatchingWebViewClient(4,this);
	public static final int defaultCode=0;
	public LinearLayout paymentRoot;
	public LinearLayout privacyLayout;
	public ProgressBar progressBar;
	public WebView webView;
	public ImageView privacyCheck;
	public ImageView iconView;
	public File indexFile;
	public Menu menu;
	public HashSet pendingSet;
	public String currentUrl;
	public String lastUrl;
	/**
	 * 1 makes onPaySuccess stop after the toast instead of opening the help screen; onInitViews
	 * resets it to 0.
	 */
	public int mode;
	public Dialog dialog;
	/**
	 * Gates openPayUrl and openWechatPay: while false, they show the privacy dialog and start no
	 * payment.
	 */
	public boolean isSubscribed;
	public int state,flags;
	/**
	 * Cancelled and cleared in onDestroy if set.
	 */
	public Timer timer;
	
	
	
	@Override
	public final String getTitleText()
	{
		return getResources().getString(R.string.settings_subscribe);
	}@Override public final int getLayoutId(){return R.layout.wm_activity_subscribe;}

	@Override
	public final void initContent(Bundle savedInstanceState)
	{
		paymentRoot=findViewById(R.id.payment_root);
		webView=findViewById(R.id.pay_webview);
		progressBar=findViewById(R.id.progree);
		privacyLayout=findViewById(R.id.pay_privacy_layout);
		privacyCheck=findViewById(R.id.pay_privacy_check);
		TextView privacyText=findViewById(R.id.pay_privacy_text);
		WebSettings webSettings=webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// LOAD_NO_CACHE together with clearCache(true) below makes every load skip the WebView
		// cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webView.clearCache(true);
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webClient);
		privacyCheck.setOnClickListener(new g_2(13, this));
		// The same spannable built by buildPrivacyText is also used in showPrivacyDialog, so both
		// show identical linked terms.
		privacyText.setText(buildPrivacyText());
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public final void onInitViews()
	{
		pendingSet=new HashSet();
		PaymentService payment=PaymentService.getInstance();
		// The API object is created only when none exists yet and is reused later; registerApp
		// runs on every init.
		if(payment.wxApi==null)
			payment.wxApi=WXAPIFactory.createWXAPI(wm_Application.instance,"YOUR_WECHAT_APP_ID",false);
		((IWXAPI)payment.wxApi).registerApp("YOUR_WECHAT_APP_ID");
		mode=0;
		
		// unpack the bundled pay page and fill its placeholders
		File appDir=FileCache.getCacheDirectory();
		// The pay directory is created under the cache directory, the zip asset is written beside
		// it and then extracted into it.
		File paypageDir=new File(appDir,DisplayUtils.getPayDirName());
		paypageDir.mkdirs();
		byte[] paypageBytes=wm_Application.loadAssetBytes("paypage.zip");
		File paypageZip=new File(appDir,"paypage.zip");
		FileCache.writeBytes(paypageZip,paypageBytes);
		// If extraction fails, no substitution happens, but loadPayPage below still runs.
		if(DisplayUtils.unzip(paypageZip,paypageDir,null))
		{
			indexFile=new File(paypageDir,"index.html");
			File assetsDir=new File(paypageDir,"assets");
			File indexJsFile=new File(assetsDir,"index-legacy.js");
			String indexJs=FileCache.readText(indexJsFile);
			// An empty script skips every replacement and is not written back.
			if(!TextUtils.isEmpty(indexJs))
			{
				boolean hasSubscribed=UserAccount.getInstance().isSubscribed();
				// Unsubscribed accounts get an empty string, so the placeholder is removed rather
				// than left visible.
				String subcriptinfo=hasSubscribed?String.format(getString(R.string.subscription_date),UserAccount.getInstance().getSubscriptionInfo()):"";
				String aiSetpInfo=TextUtils.isEmpty(UserAccount.getInstance().aiEndAt)?"":String.format(getString(R.string.subscription_date),UserAccount.getInstance().aiEndAt);
				if(indexJs.contains("{*renbevio_subscription*}"))
					indexJs=indexJs.replace("{*renbevio_subscription*}",subcriptinfo);
				
				if(indexJs.contains("{*effie_ai*}"))
					indexJs=indexJs.replace("{*effie_ai*}",aiSetpInfo);
				
				// The script's theme read is replaced by a quoted literal of the current theme
				// key, so a key k becomes "k";.
				if(indexJs.contains("e.theme;"))
					indexJs=indexJs.replace("e.theme;","\""+ThemeManager.getInstance().theme.themeKey()+"\";");
				
				if(indexJs.contains("e.locale;"))
				{
					String lang=getString(R.string.lang);
					// Any language other than zh is sent as en, here and in loadPayPage.
					lang=lang.equals("zh")?lang:"en";
					indexJs=indexJs.replaceAll("e.locale;","\""+lang+"\";");
				}FileCache.writeText(indexJsFile,indexJs);
			}
		}loadPayPage();
	}
	
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The menu is kept so refreshChrome can retint it later; before this runs, menu is null
		// and updateMenuIcons does nothing.
		this.menu=menu;
		getMenuInflater().inflate(R.menu.wm_subscribe_menu,menu);
		updateMenuIcons();
		return true;
	}
	
	public void onDestroy()
	{
		// pendingSet is created in onInitViews, so this assumes onInitViews ran before the
		// activity is destroyed.
		pendingSet.clear();
		currentUrl=null;
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}super.onDestroy();
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
				
			case R.id.code_item:
				MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(this);
				builder.setTitle(getResources().getString(R.string.enter_payment_code));
				View view=getLayoutInflater().inflate(R.layout.wm_layout_payout_code,null);
				final EditText code_edit=(EditText)view.findViewById(R.id.payout_code_value);
				code_edit.setPadding(10,0,10,0);
				builder.setView(view);
				code_edit.setSingleLine();
				code_edit.setTextSize(14.0F);
				// The OK handler receives the code field to read its text; the show listener and
				// text watcher both receive the dialog.
				builder.setPositiveButton(getResources().getString(R.string.ok),new DialogActionListener(5,this,code_edit));
				builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogDismissListener2(16));
				AlertDialog dialog=builder.create();
				dialog.setOnShowListener(new InputValidationListener(code_edit,dialog,1));
				// 添加输入变化监听器
				code_edit.addTextChangedListener(new NonBlankTextWatcher(dialog,1));
				dialog.getWindow().setWindowAnimations(R.style.dialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
				// On non-tablets the dialog is anchored to the top of the window, 300 pixels down,
				// instead of being centred.
				if(!DisplayUtils.isTablet())
				{
					dialog.getWindow().setGravity(Gravity.TOP);
					WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
					lp.y=300;
					dialog.getWindow().setAttributes(lp);
				}
				dialog.show();
				// The keyboard is requested after show so that the field is already attached to a
				// window.
				show_keyboard(code_edit);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void refreshChrome()
	{
		super.refreshChrome();
		paymentRoot.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor()));
		updateMenuIcons();
		if(privacyCheck!=null)
			privacyCheck.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
		
	}@Override public final boolean isAccountScreen(){return true;}
	
	public final void updateMenuIcons()
	{                            
		if(menu!=null)
		{
			for(int i=0;i<menu.size();i++)
			{
				MenuItem item=menu.getItem(i);
				android.graphics.drawable.Drawable icon=item.getIcon();
				if(icon!=null)
				{
					// Every icon gets the theme's progress colour. The overflow icon is replaced
					// by each tinted icon in turn, so it ends as the last menu item that has an
					// icon.
					androidx.core.graphics.drawable.DrawableCompat.setTint(icon,ThemeManager.getInstance().theme.progressColor());
					
					// 特别处理溢出菜单图标
					if(toolbar!=null)
						toolbar.setOverflowIcon(icon);
					
				}
			}
		}
	}
	
	public final void openPayUrl(String url)
	{
		// A null or empty url starts nothing and shows no dialog.
		if(TextUtils.isEmpty(url))
			return;
		
		if(!isSubscribed)
			showPrivacyDialog();
		else
		{
			showProgress(true);
			ApiClient.getInstance().payAlipay(url,new SubscribeCallback(this, 5));
		}
	}
	
	public final void openWechatPay(String url)
	{
		if(TextUtils.isEmpty(url))
			return;
		
		if(!isSubscribed)
			showPrivacyDialog();
		else
		{
			// With the WeChat app installed, payApp is used; otherwise queryPayment. Both show the
			// progress bar first, and the callback's selector, 3 or 4, tells the two paths apart.
			if(((IWXAPI)PaymentService.getInstance().wxApi).isWXAppInstalled())
			{
				showProgress(true);
				ApiClient.getInstance().payApp(url,new SubscribeCallback(this, 3));
			}
			else
			{
				showProgress(true);
				ApiClient.getInstance().queryPayment(url,new SubscribeCallback(this, 4));
			}
		}
	}
	
	public final void loadPayPage()
	{
		String url=DisplayUtils.getPayPageUrl()+"?";
		String lang=getString(R.string.lang);
		lang=lang.equals("zh")?lang:"en";
		// The v parameter is the current time in milliseconds, so each load requests a distinct
		// URL. The token comes from UserAccount.
		url+="theme="+ThemeManager.getInstance().theme.themeKey()+"&locale="+lang+"&tk="+UserAccount.getInstance().getToken()+"&v="+System.currentTimeMillis();
		webView.loadUrl(url);
	}
	
	// 支付成功
	public final void onPaySuccess()
	{
		// Three SyncScheduler singleton flags are set before the toast, whatever the value of
		// mode.
		SyncScheduler.getInstance().backupPaused=true;
		SyncScheduler.getInstance().lockedPaused=true;
		SyncScheduler.getInstance().pendingDeletes=true;
		Toast.makeText(this,R.string.paysucc,Toast.LENGTH_SHORT).show();
		if(mode==1)
			return;
		
		Bundle bundle=new Bundle();
		bundle.putString("link","https://www.vendor.example/privilege/");
		bundle.putString("title",getString(R.string.settings_invitation));
		// The help screen receives the link and title as extras, with request code 0.
		launchActivityWithExtras(this,wm_HelpActivity.class,bundle,0);
		
	}
	
	public final void showProgress(boolean show)
	{
		if(show)
			progressBar.setVisibility(View.VISIBLE);
		else progressBar.setVisibility(View.GONE);
		
	}
	
	public final void showPrivacyDialog()
	{
        AlertDialog.Builder builder=new AlertDialog.Builder(this,R.style.alert_dialog_theme);
        TextView tv=new TextView(this);
		SpannableString spannableString=buildPrivacyText();
		tv.setText(spannableString);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setPadding(DisplayUtils.dpToPx(10,true),DisplayUtils.dpToPx(20,true),DisplayUtils.dpToPx(10,true),0);
        builder.setView(tv);
        // Agreeing is handled by DialogClickListener3 with this activity; cancel only dismisses.
        builder.setPositiveButton(R.string.pay_privacy_agree,new DialogClickListener3(6,this));
		builder.setNegativeButton(R.string.cancel,new DialogDismissListener2(17));
        AlertDialog menuDialog=builder.create();
        menuDialog.setOnShowListener(new DialogShowListener(menuDialog,25));
		// The dialog background follows the current theme's dialog colour each time it is shown.
		menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        menuDialog.show();
    }
	
	
	/**
	 * Builds text1 followed by pro_service_doc2 formatted with text2 and text3. The first link
	 * span assumes the formatted template begins with text2 and the second assumes it ends with
	 * text3. For example, with lengths 5, 4 and 6 and content length 30, the spans cover 5 to 9
	 * and 24 to 30.
	 */
	public final SpannableString buildPrivacyText()
	{
		String text1=getResources().getString(R.string.pay_privacy1);
		String text2=getResources().getString(R.string.pay_privacy2);
		String text3=getResources().getString(R.string.pay_privacy3);
		
		String content=getString(R.string.pro_service_doc2); // 协议中的{0}和{1}
		content=StringUtils.toBuilder(text1).append(String.format(content,text2,text3)).toString();
		SpannableString spannableString=new SpannableString(content);
		
		// 设置点击事件
		SubscribeLinkSpan clickableSpan1=new SubscribeLinkSpan(this,0);
		SubscribeLinkSpan clickableSpan2=new SubscribeLinkSpan(this,1);
		// SPAN_EXCLUSIVE_INCLUSIVE means text inserted at a span's end joins the span. Link
		// indexes 0 and 1 tell SubscribeLinkSpan which document each part opens.
		spannableString.setSpan(clickableSpan1,text1.length(),text1.length()+text2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(clickableSpan2,content.length()-text3.length(),content.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		// 设置自定义颜色
		ForegroundColorSpan colorSpan1=new ForegroundColorSpan(ThemeManager.getInstance().theme.linkColor());
		ForegroundColorSpan colorSpan2=new ForegroundColorSpan(ThemeManager.getInstance().theme.linkColor());
		spannableString.setSpan(colorSpan1,text1.length(),text1.length()+text2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(colorSpan2,content.length()-text3.length(),content.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		return spannableString;
	}
}
