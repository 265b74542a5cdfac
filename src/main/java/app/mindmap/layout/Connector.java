package app.mindmap.layout;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SizeF;

import java.util.ArrayList;

/**
 * One node of a mind map: a heading or list item of the sheet, with its place in the text, its
 * measured content and the box the layout gives it. A parsed outline holds plain connectors;
 * OutlineLayout.buildRootNode turns them into ElbowConnector nodes that draw their links.
 */
public class Connector {
    /**
     * Tag of the indent span the node comes from, the key the editor finds the block by.
     */
    public final String id;
    /**
     * Start and end offsets of the node's line in the sheet text.
     */
    public final int start;
    public final int end;
    public final String originalText;
    public String text;
    /**
     * Depth in the map: 0 for the root, 1 for its children, and so on.
     */
    public final int level;
    public boolean collapsed;
    /**
     * Set for the wide variant, which uses raw pixel sizes instead of dp.
     */
    public final boolean unscaled;
    /**
     * Only nodes that stand for a line of the sheet can be edited.
     */
    public boolean editable = false;
    public boolean isAi = false;
    /**
     * Set on a source item whose line is folded away in the sheet; buildChildren then folds its
     * parent and stops at it.
     */
    public boolean overflow = false;

    public Connector parent = null;
    public ArrayList<Connector> children = null;
    /**
     * 0 or 1: the side of its parent, or the direction of its branch, that the layout chose.
     */
    public int side = 0;

    /**
     * The node's box in map units, placed by the layout.
     */
    public RectF bounds = new RectF();
    /**
     * The node's own size after measuring; the layout widens it to the whole branch, and for the
     * root to the whole map.
     */
    public SizeF size = new SizeF(0, 0);
    public SizeF childrenSize = new SizeF(0, 0);
    public int contentWidth = 0;
    public int contentHeight = 0;
    /**
     * Inline tokens of the text and the text and image items they are drawn as.
     */
    public final ArrayList tokens = new ArrayList();
    public final ArrayList items = new ArrayList();
    /**
     * Where the fold button was last drawn, in map units; null when it has none.
     */
    public RectF toggleRect = null;

    public Connector(String id, int start, int end, String originalText, String text, int level, boolean overflow, boolean unscaled) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.originalText = originalText;
        this.text = text;
        this.level = level;
        this.overflow = overflow;
        this.unscaled = unscaled;
    }

    /**
     * The link from the parent to this node, or null for the root. A plain connector joins the
     * parent's anchor to the middle of its left edge with a straight line.
     */
    public Path buildPath() {
        if (this.level == 0 || this.parent == null) {
            return null;
        }
        PointF source = this.parent.getAnchorPoint();
        Path path = new Path();
        path.moveTo(source.x, source.y);
        path.lineTo(this.bounds.left, this.bounds.top + this.bounds.height() / 2f);
        return path;
    }

    /**
     * The point the links to this node's children start from: the middle of its right edge.
     */
    public PointF getAnchorPoint() {
        return new PointF(Math.round(this.bounds.right), Math.round(this.bounds.top + this.bounds.height() / 2f));
    }

    /**
     * Centre of the fold button.
     */
    public PointF getLabelPosition() {
        return getAnchorPoint();
    }
}
