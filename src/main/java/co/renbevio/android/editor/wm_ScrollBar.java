/*
 * Draws a draggable thumb bitmap whose vertical position follows the scroll offset of an attached
 * NestedScrollView, and sends touches on that thumb to a GestureDetector. Each draw recomputes the
 * thumb rectangle and stores it in thumbRegion for hit-testing. It also makes the bar fully opaque
 * and restarts a two-second hideTask on UiHandler. The thumb image comes from the current theme,
 * and 40 dp is used for any dimension the image does not give.
 */
package co.renbevio.android.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.a_2;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import app.sync.DisplayUtils;
import app.sync.UiHandler;

import app.editor.EditorGestureListener;
import app.editor.ScrollBarListener;

import app.theme.ThemeManager;

public class wm_ScrollBar extends View {

	public static final int INITIAL_VALUE = 0;
	public float thumbOffset = 0;
	public NestedScrollView scrollView;
	public String tag = null;
	public final a_2 hideTask = new a_2(27, this);
	public final Paint thumbPaint = new Paint();
	public float thumbWidth;
	public float thumbHeight;
	public final Region thumbRegion = new Region();
	public final GestureDetector gestureDetector;
	public WeakReference<ScrollBarListener> delegateRef;

	public wm_ScrollBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		thumbPaint.setStyle(Paint.Style.FILL);
		thumbPaint.setColor(-1);

		// The theme drawable must be a BitmapDrawable, or this cast throws.
		final BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(),
				ThemeManager.getInstance().theme.dragBarRes, null);
		if (drawable != null) {
			thumbBitmap = drawable.getBitmap();
			thumbWidth = thumbBitmap.getWidth();
			thumbHeight = thumbBitmap.getHeight();
		}

		gestureDetector = new GestureDetector(context, new EditorGestureListener(0, this));
		gestureDetector.setIsLongpressEnabled(false);
		// Let the gesture detector react to the smallest drag.
		try {
			Field field = GestureDetector.class.getDeclaredField("mTouchSlopSquare");
			field.setAccessible(true);
			field.set(gestureDetector, 0);
		} catch (NoSuchFieldException | IllegalAccessException ignored) {
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (thumbWidth <= 0) {
			thumbWidth = DisplayUtils.dpToPx(40f, true);
		}
		if (thumbHeight <= 0) {
			thumbHeight = DisplayUtils.dpToPx(40f, true);
		}
		float position;
		// The fraction is offset / (range − extent), scaled to the free track of height −
		// thumbHeight. For example, offset 300, range 1300 and extent 500 give 0.375; with a 600
		// px view and a 40 px thumb the top lands at 210. With no scroll view, or nothing to
		// scroll, the fraction is 0.
		if (scrollView == null || (scrollView == null ? 0
				: scrollView.computeVerticalScrollRange() - scrollView.computeVerticalScrollExtent()) <= 0) {
			position = 0;
		} else {
			position = ((scrollView == null ? 0 : scrollView.computeVerticalScrollOffset()) * 1.0f)
					/ ((scrollView == null ? 0 : scrollView.computeVerticalScrollRange())
							- (scrollView == null ? 0 : scrollView.computeVerticalScrollExtent()));
			position = position * (getHeight() - thumbHeight);
		}
		// A thumb at the top is inset 4 px. A thumb that would reach the bottom is pinned there
		// instead, and its bottom edge is kept 4 px above the view's end.
		float top = position == 0 ? 4 : position;
		float bottom = top + thumbHeight;
		if (bottom >= getHeight()) {
			top = getHeight() - thumbHeight;
			bottom = getHeight() - 4;
		}
		RectF rect = new RectF(0, top, thumbWidth, bottom);
		Rect at = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
		// Stored so that onTouchEvent tests touches against the rectangle actually drawn.
		thumbRegion.set(at);
		if (thumbBitmap != null && thumbPaint != null) {
			final Rect rect2 = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
			canvas.drawBitmap(thumbBitmap, rect2, rect, thumbPaint);
		}
		setAlpha(1);
		// Cancelling before posting means hideTask runs only 2 s after the latest draw.
		UiHandler.cancel(hideTask);
		UiHandler.postDelayed(hideTask, 2000);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		Rect bounds = thumbRegion.getBounds();
		boolean insideThumb = x >= bounds.left && x <= bounds.right && y >= bounds.top && y <= bounds.bottom;

		// Moves are forwarded even outside the thumb, so a drag continues after the finger leaves
		// it.
		if (insideThumb || event.getAction() == MotionEvent.ACTION_MOVE) {
			return gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	public Bitmap thumbBitmap;

	public void set_delegate(@NonNull ScrollBarListener listener) {
		delegateRef= new WeakReference<>(listener);
	}

	public final void updateVisibility() {
		// The bar is GONE when there is no scroll view or when it cannot scroll in either
		// direction.
		if (scrollView != null && (scrollView.canScrollVertically(1) || scrollView.canScrollVertically(-1))) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}
}
