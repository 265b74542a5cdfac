package app.mindmap.layout;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A classic mind map: the root in the middle, the first half of its children in a column to its
 * right and the rest in a column to its left, read clockwise. Each branch grows away from the
 * root, and both columns are centred on the root.
 */
public final class BalancedLayout extends LayoutBase {

    @Override
    public final void layoutTree(Connector root) {
        root.bounds.offsetTo(0, 0);
        if (root.children != null && !root.children.isEmpty()) {
            int rightCount = (root.children.size() + 1) / 2;
            ArrayList<Connector> right = new ArrayList<>(root.children.subList(0, rightCount));
            ArrayList<Connector> left = new ArrayList<>(root.children.subList(rightCount, root.children.size()));
            // Clockwise: the left column lists its nodes from the bottom up.
            Collections.reverse(left);
            float centre = root.bounds.top + root.bounds.height() / 2f;

            float y = centre - columnHeight(right) / 2f;
            for (Connector child : right) {
                SideLayout.placeRight(child, root.bounds.right + this.rootGap, y, this.horizontalPadding, this.horizontalPadding, this.verticalPadding);
                y += Math.max(child.bounds.height(), child.childrenSize.getHeight()) + this.verticalPadding;
            }
            y = centre - columnHeight(left) / 2f;
            for (Connector child : left) {
                SideLayout.placeLeft(child, root.bounds.left - this.rootGap, y, this.horizontalPadding, this.horizontalPadding, this.verticalPadding);
                y += Math.max(child.bounds.height(), child.childrenSize.getHeight()) + this.verticalPadding;
            }
        }
        normalize(root);
    }

    /**
     * Measures the branches of one column and returns its height.
     */
    public final float columnHeight(ArrayList<Connector> column) {
        float height = 0;
        for (Connector child : column) {
            height += SideLayout.measureColumn(child, this.verticalPadding);
        }
        if (!column.isEmpty()) {
            height += this.verticalPadding * (column.size() - 1);
        }
        return height;
    }
}
