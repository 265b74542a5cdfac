/*
 * Hosts a web page in a full-size panel below the status bar and links it to the editor through a
 * weakly held TabletEditorFragment. That link lets the panel change the main activity's panel mode
 * and send the sheet list to a query. The constructor sets up the WebView, stores account and
 * connectivity state as "1"/"0" flags, stamps DownloadState.museRefreshTime and registers a
 * default network callback. Attach and detach register and remove that callback again, guarded by
 * networkCallbackRegistered so it is never registered twice or removed when absent. Showing the
 * view calls refreshVisibility once more than three hours have passed since the last stamp.
 */
package co.renbevio.android.tablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.g_2;

import co.renbevio.android.R;

import app.webview.client.DispatchingWebViewClient;

import app.ui.NetworkStateCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ai.CategoryStore;
import app.ai.QueryParam;

import app.sync.DownloadState;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.sync.ExecutorUtil;

import app.mindmap.layout.ActionTask;

import app.ui2.TabletEditorFragment;
import app.ui2.GroupFragment;
import app.ui2.SheetFragment;

import app.editor2.Group;
import app.editor2.GroupManager;

public class wm_Tablet_EditorMuseView extends FrameLayout
{
	public static final int DEFAULT_MODE = 0;

	public final Context context;
	public String url;
	public WeakReference delegate;
	
	public final View contentview;
	public final WebView webView;
	public File cacheFile;
	public final ProgressBar progressBar;
	public final ImageView fullButton;
	public boolean loaded;
	
	public String themeFlag;
	public String langFlag;
	public String networkFlag;
	public String userId;
	/**
	 * Theme name the page was last loaded with; the editor fragment reloads the page when the theme
	 * changes.
	 */
	public String themeKey;

	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * True while networkCallback is registered. Unregistering a callback that is not registered
	 * makes ConnectivityManager throw IllegalArgumentException, which this flag prevents.
	 */
	private boolean networkCallbackRegistered;
	
	public wm_Tablet_EditorMuseView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		final DispatchingWebViewClient webViewClient = new DispatchingWebViewClient(8, this);
		this.context = context;
		setClickable(true);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentview = inflater.inflate(R.layout.wm_tablet_layout_muse, null);
		// FrameLayout.addView turns these LinearLayout params into FrameLayout.LayoutParams,
		// because FrameLayout accepts no other type. The cast to FrameLayout.LayoutParams below
		// works only because it runs after addView.
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentview.setLayoutParams(contentParams);
		addView(contentview);
		webView = contentview.findViewById(R.id.webview);
		progressBar = contentview.findViewById(R.id.progree);
		fullButton = contentview.findViewById(R.id.full_btn);
		fullButton.setOnClickListener(new g_2(16, this));
		((FrameLayout.LayoutParams) contentview.getLayoutParams()).topMargin = get_statusbar_height();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowFileAccess(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setDefaultTextEncodingName("utf-8");
		webView.clearCache(true);
		webView.setWebViewClient(webViewClient);
		userId = UserAccount.getInstance().getName();
		// Each flag is a "1" or "0" string; networkFlag is "1" only when an active network exists
		// and reports connected.
		themeFlag= UserAccount.getInstance().isSubscribed() ? "1" : "0";
		langFlag= UserAccount.getInstance().hasAiEnd() ? "1" : "0";
		DownloadState access = DownloadState.getInstance();
		access.museRefreshTime = System.currentTimeMillis();
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnected())
			this.networkFlag = "1";
		else
			networkFlag = "0";
		networkCallback = new NetworkStateCallback(this, 1);
		cm.registerDefaultNetworkCallback(networkCallback);
		networkCallbackRegistered = true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(!networkCallbackRegistered)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			cm.registerDefaultNetworkCallback(networkCallback);
			networkCallbackRegistered = true;
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(networkCallbackRegistered)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			cm.unregisterNetworkCallback(networkCallback);
			networkCallbackRegistered = false;
		}
	}

	/**
	 * Does nothing unless the delegate fragment is still alive and added. Otherwise it switches
	 * the hosting wm_Tablet_MainActivity to panel mode 1 when it is in another mode; the cast
	 * fails under any other activity.
	 */
	public static void openMainScreen(wm_Tablet_EditorMuseView museView)
	{
		if(museView.delegate != null && museView.delegate.get() != null)
		{
			TabletEditorFragment editorFragment = (TabletEditorFragment) museView.delegate.get();
			if(editorFragment.isAdded())
			{
				if(((wm_Tablet_MainActivity)editorFragment.requireActivity()).panelMode != 1)
				{
					((wm_Tablet_MainActivity)editorFragment.requireActivity()).setPanelMode(1);
				}
			}
		}
	}

	/**
	 * A logged-out user gets the view hidden at once; otherwise ActionTask code 9 runs on the
	 * executor named "main".
	 */
	public final void refreshVisibility()
	{
		if(!UserAccount.getInstance().isLoggedIn())
		{
			setVisibility(View.GONE);
			return;
		}
		ExecutorUtil.execute2("main", new ActionTask(9, this));
	}

	/**
	 * Builds a tag of the form ![ait:<code>?<params>] plus a newline, with the single parameter
	 * user set to topic, and passes it to resetAndNotify. An empty tag code means nothing is sent.
	 */
	public final void insertAiTag(String topic, String style)
	{
		String tagCode = CategoryStore.getInstance().buildTagCode(topic, null, style);
		if(!TextUtils.isEmpty(tagCode)) {
			String tag_data = CategoryStore.encodeParams(new ArrayList<QueryParam>(){
				{
					add(new QueryParam("user", topic));
				}
			});
			String tag_string = "![ait:" + tagCode + "?" + tag_data + "]\n";
			resetAndNotify(tag_string);
		}
	}

	/**
	 * With a live delegate, collapses the opened groups and selects group "0", recording it as
	 * DownloadState.currentGroup. It then refreshes the group list, hands selectString to the
	 * sheet list through switchToQuery and re-checks visibility. Without a delegate the call is
	 * ignored.
	 */
	public final void resetAndNotify(String selectString)
	{
		if(delegate != null && delegate.get() != null)
		{
			TabletEditorFragment editorFragment = (TabletEditorFragment) delegate.get();
			Group sysGroup = GroupManager.getInstance().findItem("0");
			GroupManager.getInstance().collapseOpened();
			sysGroup.setSelected(true);
			DownloadState.getInstance().currentGroup = "0";
			GroupFragment groupFragment = ((wm_Tablet_MainActivity)editorFragment.requireActivity()).groupFragment;
			if(groupFragment != null)
				groupFragment.onDataChanged(null);
			SheetFragment sheetFragment = ((wm_Tablet_MainActivity)editorFragment.requireActivity()).sheetFragment;
			if(sheetFragment != null)
				sheetFragment.switchToQuery(1, "0", selectString);
			refreshVisibility();
		}
	}

	/**
	 * Falls back to 24 dp when the platform dimension status_bar_height is not found, which
	 * getIdentifier reports by returning 0.
	 */
	@SuppressLint("InternalInsetResource")
	public int get_statusbar_height()
	{
		int height = DisplayUtils.dp2px(24.0F, true);
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
			height = res.getDimensionPixelSize(resourceId);
		return height;
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		// Going VISIBLE more than 3 h (10,800,000 ms) after museRefreshTime refreshes and restamps
		// the time. refreshVisibility may call setVisibility(GONE), which does not enter this
		// branch again.
		if(visibility == View.VISIBLE)
		{
			DownloadState access = DownloadState.getInstance();
			if(System.currentTimeMillis() - access.museRefreshTime > 3 * 60 * 60 * 1000)
			{
				refreshVisibility();
				DownloadState access2 = DownloadState.getInstance();
				access2.museRefreshTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Held weakly so the view does not keep a destroyed fragment in memory; both methods above
	 * check get() before using it.
	 */
	public void set_delegate(@NonNull TabletEditorFragment fragment)
	{
		this.delegate = new WeakReference (fragment);
	}
}
