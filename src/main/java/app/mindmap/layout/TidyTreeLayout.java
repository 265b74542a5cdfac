/*
 * Places a tree with the root at the origin and its top-level children in a row to its right, each
 * vertically centered on the one before it. Even-index children (side 0) grow their subtrees
 * upward through layoutLeftBranch; odd-index children (side 1) grow downward through
 * layoutRightBranch. Each call records a band size per node, and later siblings read it to keep
 * clear of earlier branches. minTop and maxBottom gather the vertical extent across all these
 * recursive calls. At the end, the whole tree is shifted so its highest edge sits at y 0. Only the
 * incoming width and height of each node's bounds are used; every position is overwritten.
 */
package app.mindmap.layout;

import android.graphics.RectF;
import android.util.SizeF;

public final class TidyTreeLayout extends LayoutBase {

	/**
	 * Smallest top edge seen so far. It starts at 0, upward branches lower it, and at the end it
	 * sets how far the tree moves down.
	 */
	public float minTop;
	/**
	 * Largest bottom edge seen so far; with minTop it gives the root's total height.
	 */
	public float maxBottom;

	/**
	 * Moves a node and every descendant vertically by dy, keeping each height and leaving x
	 * unchanged; recursion goes as deep as the subtree.
	 */
	public static void shiftSubtree(Connector node, float dy) {
		float height = node.bounds.height();
		node.bounds.top += dy;
		node.bounds.bottom = node.bounds.top + height;
		if (node.children != null && !node.children.isEmpty()) {
			for (Connector child : node.children) {
				shiftSubtree(child, dy);
			}
		}
	}

	@Override
	public final void layoutTree(Connector root) {
		// Both extents restart from the root's own box, so a previous layout does not carry into
		// this one.
		this.minTop = 0;
		this.maxBottom = root.bounds.height();
		float maxRight = 0;
		float width = root.bounds.width();
		float height = root.bounds.height();
		// Only the root's width and height are kept; it is pinned at the origin, and every other
		// position derives from it.
		root.bounds = new RectF(0, 0, width, height);
		if (root.children == null || root.children.isEmpty()) {
			root.size = new SizeF(root.bounds.width(), root.bounds.height());
		} else {
			Connector prevNode = null;
			Connector prevPrevNode = null;
			for (int i = 0; i < root.children.size(); i++) {
				Connector node = root.children.get(i);
				Connector nextNode = i < root.children.size() - 1 ? root.children.get(i + 1) : null;
				if ((i & 1) == 0) { // even index: children are stacked upward
					node.side = 0;
					float x = 0;
					float y = 0;
					// The first child sits rootGap right of the root and the second levelGap right
					// of the first. Each later one goes right of whichever ends further right: the
					// previous node, or the whole branch two places back on the same side. Each is
					// centered on the previous node, so a 30-high child after a 40-high root at
					// top 0 gets top 5.
					if (prevNode == null) {
						x = root.bounds.right + rootGap;
						y = root.bounds.top + (root.bounds.height() - node.bounds.height()) / 2f;
					} else if (prevPrevNode == null) {
						x = prevNode.bounds.right + levelGap;
						y = prevNode.bounds.top + (prevNode.bounds.height() - node.bounds.height()) / 2f;
					} else {
						float pos1 = prevNode.bounds.right + levelGap;
						float pos2 = prevPrevNode.bounds.left + prevPrevNode.size.getWidth() + levelGap;
						x = Math.max(pos1, pos2);
						y = prevNode.bounds.top + (prevNode.bounds.height() - node.bounds.height()) / 2f;
					}
					// The upward stack has to clear both this node and the next sibling, which
					// will be centered on this node. The higher of the two tops, minus siblingGap,
					// is where the lowest child's band ends. This local shadows the field.
					float minTop = y;
					if (nextNode != null) {
						float y2 = y + (node.bounds.height() - nextNode.bounds.height()) / 2f;
						minTop = Math.min(y, y2);
					}
					node.bounds = new RectF(x, y, x + node.bounds.width(), y + node.bounds.height());
					// Each child's left edge goes at this node's horizontal center plus half a
					// levelGap.
					float x2 = node.bounds.left + (node.bounds.width() / 2f) + (levelGap / 2f);
					float y2 = minTop - siblingGap;
					if (node.children != null && !node.children.isEmpty()) {
						float childRight = 0;
						// Walking backwards puts the last child lowest and the first child at the
						// top; y2 moves up by each child's band height.
						for (int j = node.children.size() - 1; j >= 0; j--) {
							Connector child = node.children.get(j);
							layoutLeftBranch(child, x2, y2);
							if (child.bounds.left + child.size.getWidth() > childRight) {
								childRight = child.bounds.left + child.size.getWidth();
							}
							y2 -= child.size.getHeight();
						}
						float branchRight = Math.max(childRight, node.bounds.right);
						// Width reaches the furthest child band or the node itself, whichever ends
						// further right. Height is the node plus the distance from its top to the
						// top of the stack.
						node.size = new SizeF(branchRight - node.bounds.left, node.bounds.height() + (y - y2));
					} else {
						// A leaf reserves one levelGap past its right edge, which the rule above
						// uses to space the branch two places on.
						node.size = new SizeF(node.bounds.width() + levelGap, node.bounds.height());
					}
					node.size = applyMinimumSize(node);
					if (node.bounds.top < this.minTop) {
						this.minTop = node.bounds.top;
					}
					if (node.bounds.bottom > this.maxBottom) {
						this.maxBottom = node.bounds.bottom;
					}
				} else { // odd index: children are stacked downward
					node.side = 1;
					float x = 0;
					float y = 0;
					if (prevNode == null) {
						x = root.bounds.right + rootGap;
						y = root.bounds.top + (root.bounds.height() - node.bounds.height()) / 2f;
					} else if (prevPrevNode == null) {
						x = prevNode.bounds.right + levelGap;
						y = prevNode.bounds.top + (prevNode.bounds.height() - node.bounds.height()) / 2f;
					} else {
						float pos1 = prevNode.bounds.right + levelGap;
						float pos2 = prevPrevNode.bounds.left + prevPrevNode.size.getWidth() + levelGap;
						x = Math.max(pos1, pos2);
						y = prevNode.bounds.top + (prevNode.bounds.height() - node.bounds.height()) / 2f;
					}
					// Mirror of the upward case: the stack starts siblingGap below the lower of
					// this node's bottom and the next sibling's bottom when centered here.
					float maxBottom = y + node.bounds.height();
					if (nextNode != null) {
						float y2 = y + (node.bounds.height() - nextNode.bounds.height()) / 2f;
						maxBottom = Math.max(maxBottom, y2 + nextNode.bounds.height());
					}
					node.bounds = new RectF(x, y, x + node.bounds.width(), y + node.bounds.height());
					float x2 = node.bounds.left + (node.bounds.width() / 2f) + (levelGap / 2f);
					float y2 = maxBottom + siblingGap;
					if (node.children != null && !node.children.isEmpty()) {
						float childRight = 0;
						// Children go in list order, each band directly below the previous one.
						for (Connector child : node.children) {
							layoutRightBranch(child, x2, y2);
							if (child.bounds.left + child.size.getWidth() > childRight) {
								childRight = child.bounds.left + child.size.getWidth();
							}
							y2 += child.size.getHeight();
						}
						float branchRight = Math.max(childRight, node.bounds.right);
						// Height runs from this node's top to the end of the last child band.
						node.size = new SizeF(branchRight - node.bounds.left, y2 - y);
					} else {
						node.size = new SizeF(node.bounds.width() + levelGap, node.bounds.height());
					}
					node.size = applyMinimumSize(node);
					if (node.bounds.top < this.minTop) {
						this.minTop = node.bounds.top;
					}
					if (node.bounds.bottom > this.maxBottom) {
						this.maxBottom = node.bounds.bottom;
					}
				}
				if (node.bounds.left + node.size.getWidth() > maxRight) {
					maxRight = node.bounds.left + node.size.getWidth();
				}
				// prevPrevNode is set only from the third child on, which is what selects the max
				// rule above.
				if (prevNode != null) {
					prevPrevNode = prevNode;
				}
				prevNode = node;
			}
			float branchRight = Math.max(maxRight, root.bounds.right);
			// Root width is measured from x 0, where the root sits; height spans every recorded
			// top and bottom.
			root.size = new SizeF(branchRight, this.maxBottom - this.minTop);
		}
		root.size = applyMinimumSize(root);
		// minTop is at most 0, so this moves everything down by the overhang. A top of -120, for
		// example, shifts every node 120 down and puts the highest edge at 0.
		shiftSubtree(root, -this.minTop);
	}

	/**
	 * Places a node and its descendants in a band that starts at y and grows downward, with the
	 * node's left edge at x. Children are placed first, because the node's own position depends on
	 * the band height they produce.
	 */
	public final void layoutRightBranch(Connector node, float x, float y) {
		node.side = 1;
		// The node's box plus padding; children start at its padded right edge.
		SizeF nodeSize = new SizeF(node.bounds.width() + horizontalPadding, node.bounds.height() + verticalPadding);
		SizeF branchSize = new SizeF(0, 0);

		if (node.children != null && !node.children.isEmpty()) {
			float childY = y;
			for (int i = 0; i < node.children.size(); i++) {
				Connector child = node.children.get(i);
				float childX = x;
				layoutRightBranch(child, nodeSize.getWidth() + childX, childY);
				// Band height is the sum of the child band heights; band width is the widest child
				// band.
				branchSize = new SizeF(branchSize.getWidth(), branchSize.getHeight() + child.size.getHeight());
				if (child.size.getWidth() > branchSize.getWidth()) {
					branchSize = new SizeF(child.size.getWidth(), branchSize.getHeight());
				}
				childY+= child.size.getHeight();
			}
		}
		node.childrenSize = branchSize;
		node.size = new SizeF(nodeSize.getWidth() + branchSize.getWidth(),
				Math.max(nodeSize.getHeight(), branchSize.getHeight()));
		node.size = applyMinimumSize(node);
		// The node is centered vertically in its band: with band height 100 and node height 30,
		// its top is y + 35.
		node.bounds = new RectF(x, y + (node.size.getHeight() - node.bounds.height()) / 2f,
				x + node.bounds.width(), y + (node.size.getHeight() - node.bounds.height()) / 2f + node.bounds.height());

		// A single child is moved so its vertical center matches the node's, with the target top
		// being the node's top plus half their height difference.
		if (node.children != null && node.children.size() == 1) {
			Connector child = node.children.get(0);
			float maxBottom = node.bounds.bottom - (node.bounds.height() - child.bounds.height()) / 2f - child.bounds.height();
			float shiftDelta = child.bounds.top - maxBottom;
			shiftSubtree(child, -shiftDelta);
		} else if (node.children != null && !node.children.isEmpty()) {
			// Several children are moved together only when the node is taller than their combined
			// band. The first child's top is then set from the node's bottom, its padded height
			// and that combined height, and the rest keep their spacing.
			if (node.bounds.height() > node.childrenSize.getHeight()) {
				Connector child = node.children.get(0);
				float maxBottom = node.bounds.bottom - (node.bounds.height() + this.verticalPadding - node.childrenSize.getHeight()) / 2f - child.bounds.height();
				float shiftDelta = child.bounds.top - maxBottom;
				for (Connector child2 : node.children) {
					shiftSubtree(child2, -shiftDelta);
				}
			}
		}
		// Recorded on the shared fields so layoutTree can compute the total height and the final
		// shift.
		if (node.bounds.top < this.minTop) {
			this.minTop = node.bounds.top;
		}
		if (node.bounds.bottom > this.maxBottom) {
			this.maxBottom = node.bounds.bottom;
		}
	}

	/**
	 * Mirror of layoutRightBranch for the upward side. Here y is the band's bottom, and children
	 * are placed last to first so the first ends on top, with childY moving up.
	 */
	public final void layoutLeftBranch(Connector node, float x, float y) {
		node.side = 0;
		SizeF nodeSize = new SizeF(node.bounds.width() + horizontalPadding, node.bounds.height() + verticalPadding);
		SizeF branchSize = new SizeF(0, 0);
		if (node.children != null && !node.children.isEmpty()) {
			float childY = y;
			for (int i = node.children.size() - 1; i >= 0; i--) {
				Connector child = node.children.get(i);
				float childX = x;
				layoutLeftBranch(child, nodeSize.getWidth() + childX, childY);
				branchSize = new SizeF(branchSize.getWidth(), branchSize.getHeight() + child.size.getHeight());
				if (child.size.getWidth() > branchSize.getWidth()) {
					branchSize = new SizeF(child.size.getWidth(), branchSize.getHeight());
				}
				childY-= child.size.getHeight();
			}
		}
		node.childrenSize = branchSize;
		node.size = new SizeF(nodeSize.getWidth() + branchSize.getWidth(),
				Math.max(nodeSize.getHeight(), branchSize.getHeight()));
		node.size = applyMinimumSize(node);
		// The node is centered in the band ending at y: with band height 100, node height 30 and y
		// 500, it spans 435 to 465.
		node.bounds = new RectF(x, y - (node.size.getHeight() - node.bounds.height()) / 2f - node.bounds.height(),
				x + node.bounds.width(), y - (node.size.getHeight() - node.bounds.height()) / 2f - node.bounds.height() + node.bounds.height());
		// Same single-child and multi-child alignment as the downward case.
		if (node.children != null && node.children.size() == 1) {
			Connector child = node.children.get(0);
			float maxBottom = node.bounds.bottom - (node.bounds.height() - child.bounds.height()) / 2f - child.bounds.height();
			float shiftDelta = child.bounds.top - maxBottom;
			shiftSubtree(child, -shiftDelta);
		} else if (node.children != null && !node.children.isEmpty()) {
			if (node.bounds.height() > node.childrenSize.getHeight()) {
				Connector child = node.children.get(0);
				float maxBottom = node.bounds.bottom - (node.bounds.height() + this.verticalPadding - node.childrenSize.getHeight()) / 2f - child.bounds.height();
				float shiftDelta = child.bounds.top - maxBottom;
				for (Connector child2 : node.children) {
					shiftSubtree(child2, -shiftDelta);
				}
			}
		}
		if (node.bounds.top < this.minTop) {
			this.minTop = node.bounds.top;
		}
		if (node.bounds.bottom > this.maxBottom) {
			this.maxBottom = node.bounds.bottom;
		}
	}
}
