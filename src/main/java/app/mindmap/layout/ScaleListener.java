/*
 * Handles pinch gestures by multiplying the view's scale by each gesture factor and clamping the
 * result to 0.25 to 4. It applies the result through a task on the main executor.
 */
package app.mindmap.layout;

import android.view.ScaleGestureDetector;

import co.renbevio.android.mindmap.wm_MindMapView;

import app.sync.ExecutorUtil;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	public final wm_MindMapView view;

	public ScaleListener(wm_MindMapView view) {
		this.view = view;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		float newScale = this.view.scale;
		newScale *= detector.getScaleFactor();
		if (newScale < 0.25) {
			newScale = 0.25f;
		} else if (newScale > 4.0) {
			newScale = 4.0f;
		}
		// For example, 3.5 times 1.2 gives 4.2, which is clamped to 4.0; if the scale was already
		// 4.0, nothing is posted.
		if (newScale != this.view.scale) {
			ExecutorUtil.execute2("main", new ScaleUpdateTask(this, newScale));
			this.view.invalidate();
		}
		return true;
	}
}
