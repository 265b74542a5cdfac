package app.mindmap.layout;

import android.util.SizeF;

/**
 * Places the nodes of a measured tree. Each node comes in with its own box at the origin
 * (bounds) and its size; layoutTree moves every box to its place, with the map's top-left at
 * (0, 0), and leaves the size of the whole map in the root's size. OutlineLayout sets the gaps
 * before calling it.
 */
public abstract class LayoutBase {
    /**
     * Gap between the root and its children.
     */
    public float rootGap;
    /**
     * Gap between neighbouring top-level nodes placed side by side.
     */
    public float levelGap;
    /**
     * Horizontal gap between a node and its children.
     */
    public float horizontalPadding;
    /**
     * Vertical gap between the root and the row of its children in a top-down layout.
     */
    public float rowGap;
    /**
     * Vertical gap between a node and the children stacked under it.
     */
    public float siblingGap;
    /**
     * Vertical gap between siblings.
     */
    public float verticalPadding;

    public abstract void layoutTree(Connector root);

    /**
     * The node's size, grown where needed so it is never smaller than the node's own box.
     */
    public final SizeF applyMinimumSize(Connector node) {
        return new SizeF(Math.max(node.size.getWidth(), node.bounds.width()), Math.max(node.size.getHeight(), node.bounds.height()));
    }

    /**
     * Moves a node and its whole branch by dx, dy.
     */
    public static void moveSubtree(Connector node, float dx, float dy) {
        node.bounds.offset(dx, dy);
        if (node.children != null) {
            for (Connector child : node.children) {
                moveSubtree(child, dx, dy);
            }
        }
    }

    /**
     * Grows extent (left, top, right, bottom) to cover every box of the branch.
     */
    public static void collectExtent(Connector node, float[] extent) {
        extent[0] = Math.min(extent[0], node.bounds.left);
        extent[1] = Math.min(extent[1], node.bounds.top);
        extent[2] = Math.max(extent[2], node.bounds.right);
        extent[3] = Math.max(extent[3], node.bounds.bottom);
        if (node.children != null) {
            for (Connector child : node.children) {
                collectExtent(child, extent);
            }
        }
    }

    /**
     * Moves the whole map so its top-left box edge is at (0, 0) and stores the map's size in
     * the root.
     */
    public final void normalize(Connector root) {
        float[] extent = {root.bounds.left, root.bounds.top, root.bounds.right, root.bounds.bottom};
        collectExtent(root, extent);
        moveSubtree(root, -extent[0], -extent[1]);
        root.size = new SizeF(extent[2] - extent[0], extent[3] - extent[1]);
    }
}
