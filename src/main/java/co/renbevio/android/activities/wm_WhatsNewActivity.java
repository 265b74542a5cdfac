/*
 * Shows a "what's new" image with up to two buttons whose size and position come from the launch
 * extras. initContent wires the more, close and background views to WhatsNewClickListener, and
 * onInitViews then sets the image and lays out each button.
 */
package co.renbevio.android.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.renbevio.android.R;

import app.sync.DisplayUtils;
import app.ui.BaseActivity;
import app.ui.WhatsNewClickListener;

public class wm_WhatsNewActivity  extends BaseActivity {

    public static final int NO_FLAGS = 0;

    public TextView moreButton;

    public TextView closeButton;

    public ImageView whatsNewImage;

    @Override
    public final int defaultOrientation() {
        // Tablets follow any orientation; other devices are locked to portrait.
        if (DisplayUtils.isTablet()) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_whats_new;
    }

    @Override
    public final int getToolbarId() {
        return 0;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        moreButton = findViewById(R.id.more_btn);
        closeButton = findViewById(R.id.close_btn);
        whatsNewImage = findViewById(R.id.whats_new_image);
        // The int tells the shared listener which view was tapped: 0 for more, 1 for close, 2 for
        // the background.
        moreButton.setOnClickListener(new WhatsNewClickListener(this, 0));
        closeButton.setOnClickListener(new WhatsNewClickListener(this, 1));
        LinearLayout backgroundView = findViewById(R.id.background_view);
        backgroundView.setOnClickListener(new WhatsNewClickListener(this, 2));
    }

    @Override
    public final void onInitViews() {
        Bundle bundle = getIntent().getExtras();
        // Without extras the layout keeps its defaults. getInt gives 0 for an absent key, so a
        // missing height hides that button.
        if (bundle != null) {
            int imageId = bundle.getInt("image_id");
            int buttonWidth = bundle.getInt("btn_w");
            int moreBtnHeight = bundle.getInt("more_btn_h");
            int moreBtnY = bundle.getInt("more_btn_top");
            int closeBtnHeight = bundle.getInt("close_btn_h");
            int closeBtnY = bundle.getInt("close_btn_top");
            String moreTil = bundle.getString("more_btn_title");
            String closeTil = bundle.getString("close_btn_title");

            whatsNewImage.setImageResource(imageId);

            // A height of zero or less hides the button. Otherwise, with more_btn_h 48 and
            // more_btn_top 600, it becomes buttonWidth by 48 pixels, 600 pixels from the top and
            // centred.
            if (moreBtnHeight <= 0) {
                moreButton.setVisibility(View.GONE);
            } else {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setText(moreTil);
                FrameLayout.LayoutParams wLp = new FrameLayout.LayoutParams(buttonWidth, moreBtnHeight);
                wLp.topMargin = moreBtnY;
                wLp.gravity = Gravity.CENTER_HORIZONTAL;
                moreButton.setLayoutParams(wLp);
            }

            // Same rule for the close button, which shares buttonWidth with the more button.
            if (closeBtnHeight <= 0) {
                closeButton.setVisibility(View.GONE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setText(closeTil);
                FrameLayout.LayoutParams wLp = new FrameLayout.LayoutParams(buttonWidth, closeBtnHeight);
                wLp.topMargin = closeBtnY;
                wLp.gravity = Gravity.CENTER_HORIZONTAL;
                closeButton.setLayoutParams(wLp);
            }

        }
    }

}
