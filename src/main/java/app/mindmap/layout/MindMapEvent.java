package app.mindmap.layout;

import android.graphics.RectF;

/**
 * A button drawn on the map in the last frame, for hit testing: type 1 runs the AI again for the
 * label data, type 2 keeps its result.
 */
public final class MindMapEvent {
    public final String data;
    public final RectF rect;
    public final int type;

    public MindMapEvent(String data, RectF rect, int type) {
        this.data = data;
        this.rect = rect;
        this.type = type;
    }
}
