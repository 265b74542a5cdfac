package app.mindmap.layout;

import android.util.SizeF;

/**
 * A tree growing downward: every node's children stand in a row under it, levelGap apart, and
 * the node is centred over its row. The root's row is rowGap below it, deeper rows twice
 * siblingGap, so a link's horizontal run lies halfway between the rows.
 */
public final class TopDownLayout extends LayoutBase {

    @Override
    public final void layoutTree(Connector root) {
        root.bounds.offsetTo(0, 0);
        measureRow(root);
        placeDown(root, 0, 0);
        normalize(root);
    }

    /**
     * Width of a node's branch. The width of its children's row is kept in childrenSize.
     */
    public final float measureRow(Connector node) {
        float rowWidth = 0;
        if (node.children != null && !node.children.isEmpty()) {
            for (Connector child : node.children) {
                rowWidth += measureRow(child);
            }
            rowWidth += this.levelGap * (node.children.size() - 1);
        }
        node.childrenSize = new SizeF(rowWidth, 0);
        return Math.max(node.bounds.width(), rowWidth);
    }

    /**
     * Places a branch measured by measureRow in a slot starting at left, with the node's top at
     * top.
     */
    public final void placeDown(Connector node, float left, float top) {
        node.side = 1;
        float width = node.bounds.width();
        float branchWidth = Math.max(width, node.childrenSize.getWidth());
        node.bounds.offsetTo(left + (branchWidth - width) / 2f, top);
        if (node.children == null || node.children.isEmpty()) {
            return;
        }
        float x = left + (branchWidth - node.childrenSize.getWidth()) / 2f;
        float childTop = node.bounds.bottom + (node.level == 0 ? this.rowGap : this.siblingGap * 2f);
        for (Connector child : node.children) {
            placeDown(child, x, childTop);
            x += Math.max(child.bounds.width(), child.childrenSize.getWidth()) + this.levelGap;
        }
    }
}
