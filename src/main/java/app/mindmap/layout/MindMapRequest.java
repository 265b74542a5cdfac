package app.mindmap.layout;

import app.editor.NotifyingSpannableBuilder;

/**
 * The outline the editor asked to show as a mind map, kept until the map view exists: the
 * offset of the heading or list item (type), the tag of its indent span (key), the sheet's id
 * (text) and the sheet's text (node).
 */
public final class MindMapRequest {
    public final int type;
    public final String key;
    public final String text;
    public final NotifyingSpannableBuilder node;

    public MindMapRequest(int type, String key, String text, NotifyingSpannableBuilder node) {
        this.type = type;
        this.key = key;
        this.text = text;
        this.node = node;
    }
}
