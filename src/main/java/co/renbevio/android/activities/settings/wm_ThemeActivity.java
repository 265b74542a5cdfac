/*
 * Shows the appearance screen, a grid of themes with 2 columns in portrait and 4 otherwise.
 * onInitViews fills the themes list from ThemeManager according to DisplaySettings.themeMode (0
 * default, 1 light, anything else dark) and refreshes ThemeAdapter. Static helpers called with the
 * activity switch the mode and rebuild the list, or store a theme as the light or dark choice. For
 * premium themes, users without a subscription go to the subscribe screen instead.
 */
package co.renbevio.android.activities.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.ThemeAdapter;

import java.util.ArrayList;

import app.sync.DisplaySettings;
import app.sync.UserAccount;

import app.theme.ThemeColors;
import app.theme.ThemeManager;

public class wm_ThemeActivity extends BaseActivity
{
	public static final int noAction=0;
	
	public static void setThemeMode(wm_ThemeActivity self,int mode)
	{
		// Only a real change rebuilds the list, so picking the current mode does nothing.
		if(DisplaySettings.getInstance().themeMode!=mode)
		{
			DisplaySettings.getInstance().setThemeMode(mode);
			self.onInitViews();
		}
	}
	
	public static void applyThemeAction(wm_ThemeActivity self,ThemeColors theme,int action)
	{
		if(theme.isPremium())
		{
			// Unsubscribed users picking a premium theme are sent to subscribe, and nothing is
			// stored.
			if(!UserAccount.getInstance().isSubscribed())
			{
				self.launchActivity(self,wm_SubscribeActivity.class,0);
				return;
			}
		}
		// Action 1 stores the light theme and 2 the dark theme; any other action changes nothing.
		if(action==1)
		{
			DisplaySettings.getInstance().setLightTheme(theme.themeKey());
			self.adapter.notifyDataSetChanged();
		}
		else if(action==2)
		{
			DisplaySettings.getInstance().setDarkTheme(theme.themeKey());
			self.adapter.notifyDataSetChanged();
		}
	}
	
	public RecyclerView themeView;
	public ThemeAdapter adapter;
	/**
	 * Final, so onInitViews clears and refills this same list in place rather than replacing it.
	 */
	public final ArrayList themes=new ArrayList();
	public int spanCount;
	
	@Override
	public final String getTitleText()
	{
		return getString(R.string.appearance);
	}@Override public final int getLayoutId(){return R.layout.wm_activity_theme;}

	@Override
	public final void initContent(Bundle savedInstanceState)
	{
		themeView=findViewById(R.id.theme_view);
		themeView.setHasFixedSize(true);
		
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
			spanCount=2;
		else spanCount=4;
		
		GridLayoutManager manager=new GridLayoutManager(this,spanCount);
		themeView.setLayoutManager(manager);
		adapter=new ThemeAdapter(this);
		themeView.setAdapter(adapter);
		
	}
	
	@Override
	public final void onInitViews()
	{
		int index=DisplaySettings.getInstance().themeMode;
		themes.clear();
		if(index==0)
			themes.addAll(new ArrayList(ThemeManager.getInstance().defaultThemes));
		else if(index==1)
			themes.addAll(new ArrayList(ThemeManager.getInstance().lightThemes));
		else themes.addAll(new ArrayList(ThemeManager.getInstance().darkThemes));
		// Skips the refresh when the adapter does not exist yet.
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void refreshChrome()
	{
		super.refreshChrome();
		themeView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
		// Redrawing all items lets each cell pick up the new theme colours.
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		
	}@Override public final boolean isAccountScreen(){return true;}
}
