package app.ui;

import androidx.viewpager.widget.ViewPager;

import co.renbevio.android.activities.wm_ImagePreviewActivity;

// Updates the "(position/total)" label of the image preview
public final class ImagePreviewPageListener implements ViewPager.OnPageChangeListener {

    public final wm_ImagePreviewActivity activity;

    public ImagePreviewPageListener(final wm_ImagePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrollStateChanged(final int state) { }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // At rest, on the first layout or once a drag has settled, the page at position is shown.
        if (positionOffset == 0f) {
            onPageSelected(position);
        }
    }

    @Override
    public final void onPageSelected(final int position) {
        wm_ImagePreviewActivity activity = this.activity;
        activity.imageCountView.setText("(" + (position + 1) + "/" + activity.imageKeys.size() + ")");
    }
}
