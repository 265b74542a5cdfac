/*
 * An image-preview pager that closes its activity when a touch ends while the current page's image
 * is zoomed below half scale. It also turns an IllegalArgumentException from ViewPager's touch
 * handling into an unhandled touch.
 */
package co.renbevio.android.editor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import co.renbevio.android.activities.wm_ImagePreviewActivity;

import app.ui.ImagePagerAdapter;

import app.ui.ZoomableImageView;

public class wm_ViewPager extends ViewPager {
	// action passed to the listener for a single tap
	public static final int SINGLE_CLICK_ADDON = 1;

	public wm_ViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListener listener;

	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent ev) {
		int catchAction =  ev.getAction() & MotionEvent.ACTION_MASK; 
		// The check runs only on ACTION_UP and only while a listener is set. The context must be a
		// wm_ImagePreviewActivity and the adapter an ImagePagerAdapter, or the casts throw. A
		// scale of 0.4 finishes the activity; a scale of exactly 0.5 does not.
		if (catchAction == MotionEvent.ACTION_UP) {
			SwipeListener listener = this.listener;
			if (listener != null) {
				// Closes the preview when the image was zoomed out below half size. The pager sits
				// in the preview activity and shows its ImagePagerAdapter.
				Activity activity = (wm_ImagePreviewActivity) getContext();
				ImagePagerAdapter page = (ImagePagerAdapter) getAdapter();
				ZoomableImageView imageView = page == null ? null : page.currentView;
				if (imageView != null && imageView.getScale() < 0.5) {
					activity.finish();
				}
			}
		}
		try {
			// If the superclass throws, the exception is swallowed and the touch is reported as
			// not intercepted.
			return super.onInterceptTouchEvent(ev);
		} catch (final IllegalArgumentException ignored) {
			return false;
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		try {
			// Likewise, an exception from the pager's own touch handling is reported as an
			// unconsumed event.
			return super.onTouchEvent(ev);
		} catch (final IllegalArgumentException ignored) {
			return false;
		}
	}

	public void set_listener(SwipeListener swipeListener) {
		listener = swipeListener;
	}
}
