/*
 * Cloud storage page that shows the account's used and total space as text and as a progress bar.
 * setupViews reads space and usedSpace from the user account, formats the total into one string
 * and sets the bar to the used percentage. It builds the used text from a value and unit pair,
 * with defaults when either is empty. applyTheme recolours each view that has been found and skips
 * any that is still null.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.apiclient.StringUtils;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.ScreenClickListener;
import app.ui.ScreenEnumUtil;
import co.renbevio.android.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.HashMap;

public class StorageFragment extends BaseFragment {
    public TextView usedText;
    public TextView totalText;
    public LinearProgressIndicator progressBar;
    public ImageView backButton;
    public TextView titleView;
    public TextView subtitleView;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_storage;
    }

    @Override
    public final void initViews(View view) {
        this.usedText = (TextView) view.findViewById(R.id.used_space);
        this.totalText = (TextView) view.findViewById(R.id.total_space);
        this.progressBar = (LinearProgressIndicator) view.findViewById(R.id.storage_progress);
        this.titleView = (TextView) view.findViewById(R.id.title_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.back_btn);
        this.backButton = imageView;
        imageView.setOnClickListener(new ActionClickListener(7, this));
        this.subtitleView = (TextView) view.findViewById(R.id.storage_sub_title);
        view.findViewById(R.id.root_view).setOnClickListener(new ScreenClickListener(1));
    }

    @Override
    public final void setupViews() {
        Object[] sizeArgs = {DisplayUtils.formatSize(UserAccount.getInstance().space)};
        String unusedSpace = getString(R.string.cloud_space_unused);
        this.totalText.setText(String.format(unusedSpace, sizeArgs));
        long currentUsedSpace = UserAccount.getInstance().usedSpace;
        long totalSpace = UserAccount.getInstance().space;
        // Example: 250 used of 1000 gives 0.25 and a bar of 25, and the cast truncates, so 999 of
        // 1000 shows 99. A total of 0 does not throw: double division gives NaN for 0 used, which
        // casts to 0, and Infinity for any positive used, which casts to Integer.MAX_VALUE.
        double usedRatio = (currentUsedSpace * 1.0d) / totalSpace;
        LinearProgressIndicator progressIndicator = this.progressBar;
        progressIndicator.setProgress((int) (usedRatio * 100.0d));

        // The map's "value" and "unit" entries fall back to 0 and B when empty, so an empty split
        // gives the text "0 B".
        HashMap usedMap = DisplayUtils.splitSize(UserAccount.getInstance().usedSpace);
        String usedValue = (String) usedMap.get("value");
        String usedUnit = (String) usedMap.get("unit");
        String fixedValue;
        if (TextUtils.isEmpty(usedValue)) {
            fixedValue = "0";
        } else {
            fixedValue = usedValue;
        }
        String fixedUnit;
        if (TextUtils.isEmpty(usedUnit)) {
            fixedUnit = "B";
        } else {
            fixedUnit = usedUnit;
        }
        String usedTemplate = getString(R.string.cloud_space_used);
        // Value and unit are joined with one space before they go into the used-space template.
        String usedString = String.format(usedTemplate, StringUtils.concat(fixedValue, " ", fixedUnit));
        this.usedText.setText(usedString);
    }

    @Override
    public final void applyTheme() {
        // Each view is null-checked, so applyTheme skips views that initViews has not yet found.
        TextView title = this.titleView;
        if (title != null) {
            title.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
        ImageView back = this.backButton;
        if (back != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, back);
        }
        TextView total = this.totalText;
        if (total != null) {
            total.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        }
        TextView used = this.usedText;
        if (used != null) {
            used.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        }
        LinearProgressIndicator progress = this.progressBar;
        if (progress != null) {
            progress.setTrackColor(ThemeManager.getInstance().theme.progressTrackColor());
            // Track and indicator colours both come from the current theme.
            this.progressBar.setIndicatorColor(ThemeManager.getInstance().theme.progressColor());
        }
        TextView subtitle = this.subtitleView;
        if (subtitle != null) {
            subtitle.setTextColor(ThemeManager.getInstance().theme.subtitleTextColor());
        }
    }
}
