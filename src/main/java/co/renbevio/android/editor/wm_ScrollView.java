package co.renbevio.android.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * Scroll view that wraps the editor. Touch scrolling can be switched off while the editor is
 * disabled (loading, no sheet, locked folder); scrolling from code still works.
 */
public class wm_ScrollView extends NestedScrollView {

	public boolean scrollingEnabled = true;

	public wm_ScrollView(Context context) {
		super(context);
	}

	public wm_ScrollView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_scrolling_enabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollingEnabled && super.onTouchEvent(event);
	}
}
