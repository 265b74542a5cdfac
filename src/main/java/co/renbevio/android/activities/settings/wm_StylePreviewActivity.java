/*
 * Lets the user tune one display setting with a slider while a read-only editor shows demo text
 * laid out with the new value. The intent's "type" extra picks the setting. onInitViews loads the
 * demo page, reads the extras and calls setupSlider with that setting's range and current value.
 * Each slider move reaches onValueChange, which scales the value back from tenths and writes it to
 * the shared DisplaySettings singleton. Line height and paragraph spacing are written to fields
 * and applied by a delayed task and again in onStop; the other settings go through their setters.
 */
package co.renbevio.android.activities.settings;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_Editor;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import app.ui.BaseActivity;

import app.editor2.Sheet;

import java.util.Locale;

import app.sync.SettingTask;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.UiHandler;

import app.theme.ThemeManager;

public class wm_StylePreviewActivity extends BaseActivity implements Slider.OnChangeListener, View.OnTouchListener
{
	public wm_Editor editor;
	public LinearLayout adjustArea;
	public RelativeLayout previewRoot;
	public TextView valueText;
	public TextView minSizeText;
	public TextView maxSizeText;
	public Slider seekBar;
	public String title;
	/**
	 * Selects the setting: 1 line height, 7 paragraph spacing, 2 auto indent, 3 to 5 heading
	 * sizes, 6 font size, 8 table font size; any other value leaves the slider unconfigured and
	 * onValueChange does nothing.
	 */
	public int type;
	/**
	 * 1 routes formatValue through DisplayUtils.formatFloat; 0 prints whole numbers.
	 */
	public int decimalMode;
	
	@Override
	public final String getTitleText()
	{
		return title;
	}@Override public final int getLayoutId(){return R.layout.wm_activity_style_preview;}

	@Override
	public final void initContent(Bundle savedInstanceState)
	{
		previewRoot=findViewById(R.id.preview_root);
		adjustArea=findViewById(R.id.adjust_area);
		// readOnly plus the null key listeners here and below keep the demo text from being
		// edited, so the editor only previews.
		editor = findViewById(R.id.edit_text);
		editor.readOnly=true;
		editor.savedKeyListener=null;
		valueText = findViewById(R.id.text_value);
		minSizeText = findViewById(R.id.min_size_text);  
		maxSizeText = findViewById(R.id.max_size_text);
		seekBar=findViewById(R.id.seek_bar);
		seekBar.addOnChangeListener(this);
		seekBar.setLabelBehavior(LabelFormatter.LABEL_GONE);
		editor.setKeyListener(null);
		editor.setOnTouchListener(this);
	}
	
	@Override
	public final void onInitViews()
	{
		String content=getString(R.string.demo_text);
		// The demo page is built only from the demo_text string and attached before the slider is
		// set up, so the first relayout already has content.
		Sheet page=new Sheet("demo","demo","",0,0,null,null,0,false,false,false);
		page.pendingSync=true;
		page.restoreContent(content);
		editor.setPage(page);
		
		Bundle bundle=getIntent().getExtras();
		// Without extras, title stays null and type keeps its default 0, so no case below matches
		// and the slider keeps its layout defaults.
		if(bundle!=null)
		{
			title=bundle.getString("title");
			type=bundle.getInt("type",1);
			// line height and paragraph spacing show one decimal place
			decimalMode=(type==1||type==7)?1:0;
		}
		
		switch(type)
		{
			case 1:
				// For example, a stored line height of 1.5 gives slider bounds 12 to 40, step 1
				// and value 15.
				setupSlider(1.2f,4.0f,0.1f,DisplaySettings.getInstance().lineHeight);
				break;
			
			case 7:
				setupSlider(0.0f,2.0f,0.1f,DisplaySettings.getInstance().paraSpacing);
				break;
			
			case 2:
				setupSlider(0.0f,15.0f,1.0f,DisplaySettings.getInstance().autoIndent);
				break;
			
			case 3:
				// Heading and font sizes share the range 14 to 30 in whole steps, i.e. slider
				// bounds 140 to 300 with step 10.
				setupSlider(14,30f,1.0f,DisplaySettings.getInstance().heading1Size);
				break;
			
			case 4:
				setupSlider(14,30f,1.0f,DisplaySettings.getInstance().heading2Size);
				break;
			
			case 5:
				setupSlider(14,30f,1.0f,DisplaySettings.getInstance().heading3Size);
				break;
			
			case 6:
				setupSlider(14,30f,1.0f,DisplaySettings.getInstance().fontSize);
				break;
			
			case 8:
				setupSlider(14,30f,1.0f,DisplaySettings.getInstance().tableFontSize);
				break;
		}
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
	
	/**
	 * Only line height and paragraph spacing are written straight to fields in onValueChange, so
	 * their apply methods run here to commit the final value when the screen stops; the other
	 * settings were already set through setters.
	 */
	public void onStop()
	{
		switch(type)
		{
			case 1:
				DisplaySettings.getInstance().applyLineHeight();
				break;
			
			case 7:
				DisplaySettings.getInstance().applyParaSpacing();
				break;
		}
		
		super.onStop();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// While a finger is down on the editor, the parent is told not to intercept, so it cannot
		// take over the gesture; ACTION_UP lifts the block. Returning false lets the editor still
		// handle the event.
		if(v==editor)
		{
			v.getParent().requestDisallowInterceptTouchEvent(true);
			if(event.getAction()==MotionEvent.ACTION_UP)
				v.getParent().requestDisallowInterceptTouchEvent(false);
			
		}return false;
	}
	
	@Override
	public void refreshChrome()
	{
		super.refreshChrome();
		previewRoot.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
		adjustArea.setBackgroundColor(ThemeManager.getInstance().theme.panelBackgroundColor());
		seekBar.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
		seekBar.setTrackTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.sliderTrackColor()));
		seekBar.setTrackActiveTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.sliderTrackColor()));
		seekBar.setTrackInactiveTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.dividerColor()));
		seekBar.setTickTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.mutedForegroundColor()));
        getWindow().setNavigationBarColor(ThemeManager.getInstance().theme.panelBackgroundColor());
	}@Override public final boolean isAccountScreen(){return true;}
	
	/**
	 * In mode 0, 18.0 prints as "18"; the default locale decides digit characters.
	 */
	public final String formatValue(float value){
    if (decimalMode == 1) {
        return DisplayUtils.formatFloat(value);
    }
    return String.format(Locale.getDefault(), "%.0f", value);
}

	// the slider works in tenths so that one-decimal steps stay exact
	public final void setupSlider(float from,float to,float step,float currentValue)
	{
		minSizeText.setText(formatValue(from));
		maxSizeText.setText(formatValue(to));
		seekBar.setValueFrom(from*10);
		seekBar.setValueTo(to*10);
		seekBar.setStepSize(step*10);
		seekBar.setValue(currentValue*10);
		valueText.setText(formatValue(currentValue));
	}

	@Override
	public void onValueChange(Slider slider, float value, boolean fromUser)
	{
		// The slider reports tenths, so 15.0 becomes 1.5.
		value=(value/10);
		valueText.setText(formatValue(value));
		switch(type)
		{
			case 1:
			{
				DisplaySettings settings=DisplaySettings.getInstance();
				// Rounding to one decimal removes float drift from the division, e.g. 1.5000001
				// becomes 1.5, before clamping to 1.2 to 4.0.
				float rounded=Math.round(value*10)/10.0f;
				SettingTask task=settings.lineHeightTask;
				if(rounded<1.2f)
					rounded=1.2f;
				else if(rounded>4.0f)
					rounded=4.0f;
				// An unchanged value returns early, so the delayed task is not rescheduled and no
				// relayout happens.
				if(Float.compare(settings.lineHeight,rounded)==0)
					return;
				settings.lineHeight=rounded;
				// Cancelling before posting means a fast drag keeps pushing the task back; it runs
				// once, 400 ms after the last change.
				UiHandler.cancel(task);
				UiHandler.postDelayed(task,400L);
				editor.relayoutWhenNeeded();
				break;
			}
			
			case 7:
			{
				DisplaySettings settings=DisplaySettings.getInstance();
				float rounded=Math.round(value*10)/10.0f;
				SettingTask task=settings.paraSpacingTask;
				// Any rounded value below 0.05, which after rounding means 0.0 or less, becomes
				// exactly 0.0.
				if(rounded<0.05f)
					rounded=0.0f;
				else if(rounded>2.0f)
					rounded=2.0f;
				if(Float.compare(settings.paraSpacing,rounded)==0)
					return;
				settings.paraSpacing=rounded;
				UiHandler.cancel(task);
				UiHandler.postDelayed(task,400L);
				editor.relayoutWhenNeeded();
				break;
			}
			
			case 2:
				// Integer settings are rounded to the nearest whole number, e.g. 18.0 becomes 18.
				DisplaySettings.getInstance().setAutoIndent(Math.round(value));
				break;
			
			case 3:
				DisplaySettings.getInstance().setHeading1Size(Math.round(value));
				break;
			
			case 4:
				DisplaySettings.getInstance().setHeading2Size(Math.round(value));
				break;
			
			case 5:
				DisplaySettings.getInstance().setHeading3Size(Math.round(value));
				break;
			
			case 6:
				DisplaySettings.getInstance().setFontSize(Math.round(value));
				break;
			
			case 8:
				DisplaySettings.getInstance().setTableFontSize(Math.round(value));
				break;
		}
	}
}
