/*
 * Supplies ViewPager pages for the image preview screen, one ZoomableImageView for each key in the
 * activity's imageKeys list. instantiateItem loads the cached original file for the key and adds
 * the view, and destroyItem removes it again. The view itself is the page's key object, which is
 * why isViewFromObject compares by identity. setPrimaryItem records the page currently shown in
 * currentView.
 */
package app.ui;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.sync.AttachmentCache;
import co.renbevio.android.activities.wm_ImagePreviewActivity;

import java.io.File;

/**
 * ViewPager adapter for image preview.
 */
public final class ImagePagerAdapter extends PagerAdapter {

    public final wm_ImagePreviewActivity activity;
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    public ZoomableImageView currentView;

    public ImagePagerAdapter(wm_ImagePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        ((ViewPager) viewGroup).removeView((ZoomableImageView) obj);
    }

    @Override
    public int getCount() {
        // The page count follows the activity's list, so that list must not change without
        // notifying the adapter.
        return activity.imageKeys.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        wm_ImagePreviewActivity act = activity;
        String key = (String) act.imageKeys.get(i);
        File image = AttachmentCache.getInstance().getOriginal(key);
        ZoomableImageView imageView = new ZoomableImageView(act);
        // Without a cached original, the page still exists but shows no image, so page positions
        // stay aligned with the keys.
        if (image != null) {
            imageView.setImageURI(Uri.fromFile(image));
        }
        imageView.setOnViewTapListener(new androidx.fragment.app.i_2(13, this));
        viewGroup.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * A single tap on the pager outside the image; like a tap on the image (i_2 13) it closes the
     * preview when asked to.
     */
    public void singleClick(boolean close) {
        if (close) {
            activity.finish();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        this.currentView = (ZoomableImageView) object;
    }
}
