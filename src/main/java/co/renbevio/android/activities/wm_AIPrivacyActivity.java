/*
 * Shows the AI privacy consent page and themes it. initContent looks up the views and attaches
 * four PrivacyClickListener instances with modes 0 to 3 to the check text, agree button, link and
 * close image. onInitViews reads the ai_running_type, need_show_ai_input and muse extras, then
 * calls updateCheckBox. isAgreed drives the agree button: updateCheckBox enables it and shows the
 * checked box only when isAgreed is true. Orientation is locked to portrait except on large
 * screens.
 */
package co.renbevio.android.activities;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import co.renbevio.android.R;

import app.sync.DisplayUtils;

import app.theme.ThemeColors;
import app.theme.ThemeManager;

import app.ui.BaseActivity;
import app.ui.PrivacyClickListener;

/**
 * AI 隐私协议页
 */
public class wm_AIPrivacyActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    public RelativeLayout backgroundLayout;
    public ProgressBar loadingView;
    public ImageView logoImage;
    public TextView titleView;
    public TextView privacyMsg1View;
    public TextView privacyMsg2View;
    public TextView privacyMsg3View;
    public TextView privacyMsg4View;
    public ImageView closeImage;
    public TextView privacyTipsView;
    public TextView privacyCheckView;
    public TextView privacyLinkView;
    public TextView agreeButton;


    public String runningType;
    public boolean needShowAiInput;
    public boolean isMuseMode;
    /**
     * Starts false, so the agree button begins disabled. updateCheckBox has to be called again
     * after this changes for the views to follow.
     */
    public boolean isAgreed = false;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_aiprivacy;
    }

    @Override
    public final int getToolbarId() {
        // 0 is never a valid resource id, so no toolbar view is named for this page.
        return 0;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        backgroundLayout = findViewById(R.id.ai_privacy_background);
        loadingView = findViewById(R.id.loading_view);
        logoImage = findViewById(R.id.logo_image);
        titleView = findViewById(R.id.ai_title_view);
        privacyMsg1View = findViewById(R.id.ai_privacy_msg1);
        privacyMsg2View = findViewById(R.id.ai_privacy_msg2);
        privacyMsg3View = findViewById(R.id.ai_privacy_msg3);
        privacyMsg4View = findViewById(R.id.ai_privacy_msg4);
        privacyTipsView = findViewById(R.id.ai_privacy_tips);
        privacyCheckView = findViewById(R.id.ai_privacy_check);
        privacyLinkView = findViewById(R.id.ai_privacy);
        agreeButton = findViewById(R.id.ai_agree_btn);
        closeImage = findViewById(R.id.ai_privacy_colse);

        // Each listener gets this activity and a mode: 0 for the check text, 1 for the agree
        // button, 2 for the link, 3 for the close image.
        privacyCheckView.setOnClickListener(new PrivacyClickListener(this, 0));
        agreeButton.setOnClickListener(new PrivacyClickListener(this, 1));
        privacyLinkView.setOnClickListener(new PrivacyClickListener(this, 2));
        closeImage.setOnClickListener(new PrivacyClickListener(this, 3));
    }

    @Override
    public final void onInitViews() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            runningType = bundle.getString("ai_running_type", "chat");
            needShowAiInput = bundle.getBoolean("need_show_ai_input", false);
            isMuseMode = bundle.getBoolean("muse", false);
        }
        // Runs after the extras are read so the check box and agree button start in step with
        // isAgreed.
        updateCheckBox();
    }

    // 大屏不限制方向，其余固定竖屏
    @Override
    public final int defaultOrientation() {
        if (DisplayUtils.isLargeScreen()) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        ThemeManager theme = ThemeManager.getInstance();
        // The background is recolored in place. The cast throws ClassCastException if the layout
        // supplies another drawable type; a null background is skipped.
        GradientDrawable gradientDrawable = (GradientDrawable) backgroundLayout.getBackground();
        if (gradientDrawable != null){
            gradientDrawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        }
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(theme.theme.progressColor()));
        titleView.setTextColor(theme.theme.textColor());
        // Message lines alternate colors: 1 and 3 use textColor, while 2 and 4 use
        // secondaryTextColor.
        privacyMsg1View.setTextColor(theme.theme.textColor());
        privacyMsg2View.setTextColor(theme.theme.secondaryTextColor());
        privacyMsg3View.setTextColor(theme.theme.textColor());
        privacyMsg4View.setTextColor(theme.theme.secondaryTextColor());
        privacyTipsView.setTextColor(theme.theme.textColor());
        privacyCheckView.setTextColor(theme.theme.textColor());
        privacyLinkView.setTextColor(ThemeManager.getInstance().theme.accentColor());
        // The logo comes from the theme's settingsLogoRes, so it changes along with the theme.
        logoImage.setImageResource(ThemeManager.getInstance().theme.settingsLogoRes);

        // Enabled, the agree button takes the accent color with inverse text; disabled, it takes
        // disabledButtonColor with foregroundDisabledColor. The state updateCheckBox sets picks
        // between them.
        ColorStateList agreeButtonEnabled = new ColorStateList(new int[][] {
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        }, new int[] {ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.accentColor() });

        ColorStateList agreeTextButtonEnabled = new ColorStateList(new int[][] {
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        }, new int[] {ThemeManager.getInstance().theme.foregroundDisabledColor(), ThemeManager.getInstance().theme.inverseTextColor() });
        agreeButton.setBackgroundTintList(agreeButtonEnabled);
        agreeButton.setTextColor(agreeTextButtonEnabled);
        closeImage.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.textColor()));
    }

    public final void updateCheckBox(){
        Drawable drawable;
        if(isAgreed){
            agreeButton.setEnabled(true);
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_box, null);
        }else {
            agreeButton.setEnabled(false);
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_uncheck_box, null);
        }
        if (drawable != null){
            // setCompoundDrawables draws nothing useful without bounds, so the box is first sized
            // to 20 dp square and then placed at the start of the check text.
            drawable.setBounds(0, 0, DisplayUtils.dpToPx(20.0F, true),
                    DisplayUtils.dpToPx(20.0F, true));
            privacyCheckView.setCompoundDrawables(drawable, null, null, null);
        }
    }
}
