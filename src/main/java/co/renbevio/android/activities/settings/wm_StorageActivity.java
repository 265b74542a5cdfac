/*
 * Shows the account's cloud storage use as a total-space line, a used-space line and a progress
 * bar filled to the used share. onInitViews reads all values from UserAccount once, so the screen
 * does not change if the account figures change while it is open. refreshChrome only recolors the
 * views that initContent looked up.
 */
package co.renbevio.android.activities.settings;

import app.apiclient.StringUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.renbevio.android.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.ui.BaseActivity;

import java.util.HashMap;

import app.sync.DisplayUtils;
import app.sync.UserAccount;

import app.theme.ThemeManager;

public class wm_StorageActivity extends BaseActivity {

    public LinearLayout rootLayout;
    public TextView totalSpaceText;
    public TextView usedSpaceText;
    public LinearProgressIndicator progressBar;
    public TextView subtitleText;

    @Override
    public final String getTitleText() {
        return getResources().getString(R.string.settings_space);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_storage;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        rootLayout = findViewById(R.id.storage_root);

        usedSpaceText = findViewById(R.id.used_space);
        totalSpaceText = findViewById(R.id.total_space);
        progressBar = findViewById(R.id.storage_progress);
        // subtitleText is recolored in refreshChrome but never given text in this class.
        subtitleText = findViewById(R.id.storage_sub_title);
    }

    @Override
    public final void onInitViews() {
        // The formatted account space fills the cloud_space_unused template.
        String spaceString = DisplayUtils.formatSize(UserAccount.getInstance().space);
        String totalSpace = String.format(getString(R.string.cloud_space_unused),
                spaceString);

        totalSpaceText.setText(totalSpace);

        // Calculate progress percentage
        double usedSpace = UserAccount.getInstance().usedSpace;
        double totalSpaceL = UserAccount.getInstance().space;
        // Example: 512 used of 2048 gives 25.0 and a bar at 25. The int cast truncates, so 33.9
        // shows as 33.
        double percentage = (usedSpace * 1.0 / totalSpaceL) * 100;
        progressBar.setProgress((int) percentage);

        // Only the "value" and "unit" entries of the returned map are read.
        HashMap<String, String> result = DisplayUtils.splitSize(UserAccount.getInstance().usedSpace);

        String value = result.get("value");
        String unit = result.get("unit");

        // A missing or empty entry falls back to "0" or "B", so the label reads "0 B" when both
        // are absent.
        if (TextUtils.isEmpty(value))value = "0";
        if (TextUtils.isEmpty(unit))unit = "B";

        String usedSpaceLabel = String.format(getString(R.string.cloud_space_used),
                StringUtils.concat(value, " ", unit));
        usedSpaceText.setText(usedSpaceLabel);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        rootLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        totalSpaceText.setTextColor(ThemeManager.getInstance().theme.textColor());
        usedSpaceText.setTextColor(ThemeManager.getInstance().theme.textColor());
        progressBar.setTrackColor(ThemeManager.getInstance().theme.progressTrackColor());
        progressBar.setIndicatorColor(ThemeManager.getInstance().theme.progressColor());
        subtitleText.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }
}
