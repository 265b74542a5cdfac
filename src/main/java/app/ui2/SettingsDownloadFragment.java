/*
 * Settings page showing download information with copy and share buttons. initViews finds the
 * views and routes the back, copy and share clicks to ShareClickListener as modes 0, 1 and 2.
 * applyTheme colours the page from the current theme.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;
import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;

public class SettingsDownloadFragment extends BaseFragment {
    public TextView titleView;
    public ImageView backButton;

    public TextView downloadTitle;
    public TextView downloadSubTitle;
    public TextView downloadTips;

    public MaterialButton copyButton;
    public MaterialButton shareButton;

    @Override
    public int getLayoutId() {
        return R.layout.wm_tablet_fragment_settings_download;
    }

    @Override
    public void initViews(View rootView) {
        titleView = rootView.findViewById(R.id.title_view);

        backButton = rootView.findViewById(R.id.back_btn);
        // One listener class serves all three buttons; the mode number decides the action.
        backButton.setOnClickListener(new ShareClickListener(this, 0));

        downloadTitle = rootView.findViewById(R.id.download_title);
        downloadSubTitle = rootView.findViewById(R.id.download_sub_title);
        downloadTips = rootView.findViewById(R.id.download_tips);
        copyButton = rootView.findViewById(R.id.copy_btn);
        shareButton = rootView.findViewById(R.id.share_btn);

        copyButton.setOnClickListener(new ShareClickListener(this, 1));
        shareButton.setOnClickListener(new ShareClickListener(this, 2));

    }

    @Override
    public void applyTheme() {
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
        if (backButton != null) {
            // The back icon is tinted through ScreenEnumUtil instead of taking a text colour.
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        }

        // Tips and title take the main text colour; the subtitle takes the separate subtitle
        // colour.
        if (downloadTips != null) {
            downloadTips.setTextColor(ThemeManager.getInstance().theme.textColor());
        }
        if (downloadTitle != null) {
            downloadTitle.setTextColor(ThemeManager.getInstance().theme.textColor());
        }
        if (downloadSubTitle != null) {
            downloadSubTitle.setTextColor(ThemeManager.getInstance().theme.subtitleTextColor());
        }
        // Both buttons take the same theme button colours, so calling applyTheme again after a
        // theme switch recolours them together.
        if (copyButton != null) {
            copyButton.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
            copyButton.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        }
        if (shareButton != null) {
            shareButton.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
            shareButton.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        }

    }
}
