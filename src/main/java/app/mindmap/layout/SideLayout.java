package app.mindmap.layout;

import android.util.SizeF;

/**
 * Side 0: a logic chart growing to the right. Each node's children stand in a column to its
 * right, and the node is centred on that column. Side 1: an organisation chart. The root's
 * children stand in a row under it, and every deeper node lists its children under itself,
 * indented, like an outline.
 */
public final class SideLayout extends LayoutBase {
    public final int side;

    public SideLayout(int side) {
        this.side = side;
    }

    @Override
    public final void layoutTree(Connector root) {
        root.bounds.offsetTo(0, 0);
        if (this.side == 0) {
            measureColumn(root, this.verticalPadding);
            placeRight(root, 0, 0, this.rootGap, this.horizontalPadding, this.verticalPadding);
        } else {
            layoutRows(root);
        }
        normalize(root);
    }

    /**
     * Height of a node's branch when its children stand in a column with the given gap. The
     * height of the children's column is kept in childrenSize.
     */
    public static float measureColumn(Connector node, float gap) {
        float columnHeight = 0;
        if (node.children != null && !node.children.isEmpty()) {
            for (Connector child : node.children) {
                columnHeight += measureColumn(child, gap);
            }
            columnHeight += gap * (node.children.size() - 1);
        }
        node.childrenSize = new SizeF(0, columnHeight);
        return Math.max(node.bounds.height(), columnHeight);
    }

    /**
     * Places a branch measured by measureColumn: the node at x, centred in a slot starting at top,
     * and its children in a column firstGap (then gap) to the right. Needs measureColumn first.
     */
    public static void placeRight(Connector node, float x, float top, float firstGap, float gap, float verticalGap) {
        node.side = 0;
        float height = node.bounds.height();
        float branchHeight = Math.max(height, node.childrenSize.getHeight());
        node.bounds.offsetTo(x, top + (branchHeight - height) / 2f);
        if (node.children == null || node.children.isEmpty()) {
            return;
        }
        float y = top + (branchHeight - node.childrenSize.getHeight()) / 2f;
        float childX = node.bounds.right + firstGap;
        for (Connector child : node.children) {
            float childBranch = Math.max(child.bounds.height(), child.childrenSize.getHeight());
            placeRight(child, childX, y, gap, gap, verticalGap);
            y += childBranch + verticalGap;
        }
    }

    /**
     * Mirror of placeRight: the node's right edge at right, children to its left.
     */
    public static void placeLeft(Connector node, float right, float top, float firstGap, float gap, float verticalGap) {
        node.side = 1;
        float height = node.bounds.height();
        float branchHeight = Math.max(height, node.childrenSize.getHeight());
        node.bounds.offsetTo(right - node.bounds.width(), top + (branchHeight - height) / 2f);
        if (node.children == null || node.children.isEmpty()) {
            return;
        }
        float y = top + (branchHeight - node.childrenSize.getHeight()) / 2f;
        float childRight = node.bounds.left - firstGap;
        for (Connector child : node.children) {
            float childBranch = Math.max(child.bounds.height(), child.childrenSize.getHeight());
            placeLeft(child, childRight, y, gap, gap, verticalGap);
            y += childBranch + verticalGap;
        }
    }

    /**
     * The root's children in a row rowGap under it, levelGap apart, each with its branch listed
     * under it; the root is centred over the row.
     */
    public final void layoutRows(Connector root) {
        if (root.children == null || root.children.isEmpty()) {
            return;
        }
        float x = 0;
        float top = root.bounds.bottom + this.rowGap;
        for (Connector child : root.children) {
            placeList(child, x, top);
            float[] extent = {child.bounds.left, child.bounds.top, child.bounds.right, child.bounds.bottom};
            collectExtent(child, extent);
            x = extent[2] + this.levelGap;
        }
        float rowWidth = x - this.levelGap;
        root.bounds.offsetTo((rowWidth - root.bounds.width()) / 2f, 0);
    }

    /**
     * Places a node at (x, top) and its descendants under it, each level indented by
     * horizontalPadding and siblingGap apart. Returns the bottom of the branch.
     */
    public final float placeList(Connector node, float x, float top) {
        node.side = 1;
        node.bounds.offsetTo(x, top);
        float bottom = node.bounds.bottom;
        if (node.children != null) {
            for (Connector child : node.children) {
                bottom = placeList(child, x + this.horizontalPadding, bottom + this.siblingGap);
            }
        }
        return bottom;
    }
}
