/*
 * Shows a desktop download page with a title, subtitle, tips text and two buttons, all recolored
 * from the theme in refreshChrome. Both buttons use the DownloadClickListener type. They differ
 * only in the number passed, 0 for copy and 1 for share, and that number is what tells the two
 * apart.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;

import app.ui.BaseActivity;

import app.settings.adapters.DownloadClickListener;

import app.theme.ThemeManager;

public class wm_DownloadActivity extends BaseActivity {
    public static final int NONE = 0;
    public LinearLayout rootView;
    public MaterialButton copyButton;
    public MaterialButton shareButton;
    public TextView tipsView;
    public TextView titleView;
    public TextView subTitleView;
    @Override
    public final String getTitleText() {
        return getResources().getString(R.string.settings_desktop);
    }
    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_download;
    }
    @Override
    public final void initContent(Bundle savedInstanceState) {
        rootView = findViewById(R.id.root_view);
        titleView = findViewById(R.id.download_title);
        subTitleView = findViewById(R.id.download_sub_title);
        tipsView = findViewById(R.id.download_tips);
        copyButton = findViewById(R.id.copy_btn);
        shareButton = findViewById(R.id.share_btn);
        copyButton.setOnClickListener(new DownloadClickListener(this, 0));
        shareButton.setOnClickListener(new DownloadClickListener(this, 1));
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public final boolean isAccountScreen() {
        // Returns true, as the other account settings screens here do.
        return true;
    }
    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        rootView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        // Title and tips use the main text color; the subtitle uses the secondary text color.
        tipsView.setTextColor(ThemeManager.getInstance().theme.textColor());
        titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        subTitleView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        // Each button gets a single background and text color with no disabled-state variant,
        // unlike the state lists on the commit button in wm_ChangeLockPasswordActivity.
        copyButton.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
        copyButton.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        shareButton.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
        shareButton.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
    }
}
