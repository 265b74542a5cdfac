/*
 * Applies a scale already clamped by ScaleListener to that listener's view once the executor runs
 * it.
 */
package app.mindmap.layout;

public final class ScaleUpdateTask implements Runnable {
	public final ScaleListener listener;
	public final float scale;

	public ScaleUpdateTask(ScaleListener listener, float scale) {
		this.listener = listener;
		this.scale = scale;
	}

	@Override
	public final void run() {
		float newScale = this.scale;
		listener.view.setScale(newScale);
	}
}
