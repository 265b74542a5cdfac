package app.mindmap.layout;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Layout;

/**
 * One piece of a node's content, drawn in order from the top: a line of text ("text") or a
 * picture ("image", text then holds the file path). wm_MindMapView caches the text layout here
 * with the paint and width it was made for.
 */
public final class RenderItem {
    public final String type;
    public final CharSequence text;
    public final Bitmap image;
    public final float height;
    public final float width;
    public Layout layout = null;
    public Paint layoutPaint = null;
    public int layoutWidth = 0;

    public RenderItem(String type, String text, Bitmap image, int height, int width) {
        this.type = type;
        this.text = text;
        this.image = image;
        this.height = height;
        this.width = width;
    }
}
