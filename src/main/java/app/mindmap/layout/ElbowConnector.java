/*
 * Builds the connector line drawn between a parent node and this node in a mind map, plus the
 * point where a label sits and the point where this node's own outgoing connectors start. The
 * field kind picks one of four numbered routing variants or a default variant, and all three
 * public methods switch on it. buildPath starts each line at parent.getAnchorPoint() and ends it
 * on an edge of this node's bounds, so one node's anchor point is the start of the lines drawn
 * toward the nodes that name it as parent. Most corners are rounded with a quadratic curve whose
 * size is a fixed length: 16 in unscaled mode, or 8dp otherwise. The other unscaled constants (60,
 * 80, 180) are likewise double their dp counterparts (30, 40, 90).
 */
package app.mindmap.layout;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.sync.DisplayUtils;

/**
 * All three overridden methods switch on kind with the same case values 3, 2, 1 and 0 plus a
 * default, so a new routing variant needs a matching case in each of them.
 */
public final class ElbowConnector extends Connector {

    // Selects which routing variant is used for the path and anchor points.
    public final int kind;

    /**
     * The first eight arguments go to the Connector constructor unchanged, and algorithmId becomes
     * kind. Any value other than 0 to 3 falls through to the default branches.
     */
    public ElbowConnector(String sourceCardId, int anchorPosition, int arrowMode, String sourceCloneId, String targetCloneId, int connectionMode, boolean sourceOnLeft, boolean displaySource, int algorithmId) {
        super(sourceCardId, anchorPosition, arrowMode, sourceCloneId, targetCloneId, connectionMode, sourceOnLeft, displaySource);
        kind = algorithmId;
    }


    /**
     * Returns null, not an empty path, when level is 0 or there is no parent, so callers must
     * check for null. Otherwise it returns a path that starts at the parent's anchor and ends on
     * this node's edge.
     */
    @Override
    public final Path buildPath() {
        switch (kind) {
            case 3: {
                Path path = null;
                int arrowMode = this.level;
                // The local arrowMode is just the inherited level. Level 1 and all higher levels
                // take different shapes in each variant.
                if (arrowMode != 0 && this.parent != null) {
                    float segmentLength;
                    // This is the rounding radius and the minimum offset that is still worth
                    // bending for. It is 16 in unscaled mode, else 8dp.
                    if (this.unscaled) {
                        segmentLength = 16F;
                    } else {
                        segmentLength = DisplayUtils.dpToPx(8.0F, true);
                    }

                    // The target is the middle of this node's left edge, rounded to whole pixels,
                    // so the line always enters from the left in this variant.
                    PointF ptSource = parent.getAnchorPoint();
                    PointF ptTarget = new PointF(
                            Math.round(this.bounds.left),
                            Math.round(this.bounds.top + (this.bounds.height() / 2F)));

                    path = new Path();
                    path.moveTo(ptSource.x, ptSource.y);

                    // At level 1, a single straight segment joins the anchor to the target with no
                    // corner.
                    if (arrowMode == 1) {
                        path.lineTo(ptTarget.x, ptTarget.y);
                    } else if (arrowMode == 2) {
                        // The corner of the L shape lies straight above or below the source, level
                        // with the target.
                        PointF ptMeeting = new PointF(Math.round(ptSource.x), Math.round(ptTarget.y));
                        PointF ptControl1;
                        PointF ptControl2;
                        // With side 0, the vertical leg stops one segment length below the target
                        // row (larger y). Any other side stops it one segment length above. The
                        // curve therefore turns correctly only when the source is on that side of
                        // the target.
                        if (this.side == 0) {
                            ptControl1 = new PointF(Math.round(ptSource.x), Math.round(ptTarget.y + segmentLength));
                            // The curve ends one segment length past the corner toward the target.
                            // For example, with the corner at x 100, the target at x 300 and a
                            // length of 16, it ends at x 116. When the target lies within one
                            // length of the corner in x, the curve ends on the corner and no
                            // horizontal rounding happens.
                            if (ptMeeting.x < ptTarget.x - segmentLength) {
                                ptControl2 = new PointF(Math.round(ptMeeting.x + segmentLength), Math.round(ptTarget.y));
                            } else if (ptMeeting.x > ptTarget.x + segmentLength) {
                                ptControl2 = new PointF(Math.round(ptMeeting.x - segmentLength), Math.round(ptTarget.y));
                            } else {
                                ptControl2 = new PointF(ptMeeting.x, ptMeeting.y);
                            }
                        } else {
                            ptControl1 = new PointF(Math.round(ptSource.x), Math.round(ptTarget.y - segmentLength));
                            if (ptMeeting.x < ptTarget.x - segmentLength) {
                                ptControl2 = new PointF(Math.round(ptMeeting.x + segmentLength), Math.round(ptTarget.y));
                            } else if (ptMeeting.x > ptTarget.x + segmentLength) {
                                ptControl2 = new PointF(Math.round(ptMeeting.x - segmentLength), Math.round(ptTarget.y));
                            } else {
                                ptControl2 = new PointF(ptMeeting.x, ptMeeting.y);
                            }
                        }

                        // Drawn order: vertical leg, rounded corner using the meeting point as
                        // control, then the horizontal run to the target.
                        path.lineTo(ptControl1.x, ptControl1.y);
                        path.quadTo(ptMeeting.x, ptMeeting.y, ptControl2.x, ptControl2.y);
                        path.lineTo(ptTarget.x, ptTarget.y);
                    } else {
                        // For levels other than 1, the line makes a Z shape that turns at the
                        // horizontal midpoint between source and target. For example, with source
                        // (100,50), target (300,150) and a length of 16, it runs (100,50) to
                        // (200,50) to (200,134), curves through (200,150) to (216,150), then goes
                        // on to (300,150).
                        PointF ptMidSource = new PointF(Math.round(ptSource.x + ((ptTarget.x - ptSource.x) / 2F)), Math.round(ptSource.y));
                        PointF ptMidTarget = new PointF(Math.round(ptSource.x + ((ptTarget.x - ptSource.x) / 2F)), Math.round(ptTarget.y));
                        PointF ptControl5;
                        PointF ptControl6;
                        // When the rows are less than one segment length apart, no rounding is
                        // attempted. The line goes to the midpoint on the source row and then cuts
                        // straight to the target.
                        if (Math.abs(ptMidSource.y - ptMidTarget.y) < segmentLength) {
                            path.lineTo(ptMidSource.x, ptMidSource.y);
                        } else {
                            if (ptMidSource.y > ptMidTarget.y) {
                                ptControl5 = new PointF(ptMidTarget.x, ptMidTarget.y + segmentLength);
                            } else {
                                ptControl5 = new PointF(ptMidTarget.x, ptMidTarget.y - segmentLength);
                            }
                            // The curve's exit points toward the target in x. When source and
                            // target share an x, the curve ends on the corner itself.
                            if (ptSource.x < ptTarget.x) {
                                ptControl6 = new PointF(ptMidTarget.x + segmentLength, ptMidTarget.y);
                            } else if (ptSource.x > ptTarget.x) {
                                ptControl6 = new PointF(ptMidTarget.x - segmentLength, ptMidTarget.y);
                            } else {
                                ptControl6 = new PointF(ptMidTarget.x, ptMidTarget.y);

                            }
                            path.lineTo(ptMidSource.x, ptMidSource.y);
                            path.lineTo(ptControl5.x, ptControl5.y);
                            path.quadTo(ptMidTarget.x, ptMidTarget.y, ptControl6.x, ptControl6.y);
                        }
                        path.lineTo(ptTarget.x, ptTarget.y);
                    }
                    // The trailing moveTo starts a new, empty contour at the origin after the
                    // drawn segments, and every non-null path in this method ends this way.
                    path.moveTo(0F, 0F);
                }
                return path;
            }

            case 2: {
                Path path = null;
                int arrowMode = this.level;
                if (arrowMode != 0 && this.parent != null) {
                    float segmentLength;
                    if (this.unscaled) {
                        segmentLength = 16F;
                    } else {
                        segmentLength = DisplayUtils.dpToPx(8.0F, true);
                    }

                    PointF ptSource = parent.getAnchorPoint();
                    PointF ptTarget;

                    path = new Path();
                    path.moveTo(ptSource.x, ptSource.y);

                    // The target is the middle of the left edge for side 0, or of the right edge
                    // otherwise, so the line can enter from either side.
                    if (this.side == 0) {
                        ptTarget = new PointF(Math.round(this.bounds.left),
                                Math.round(this.bounds.top + (this.bounds.height() / 2F)));
                    } else {
                        ptTarget = new PointF(Math.round(this.bounds.right),
                                Math.round(this.bounds.top + (this.bounds.height() / 2F)));
                    }

                    if (arrowMode == 1) {
                        // Level 1 is one quadratic curve whose control point sits below or above
                        // the source at the target's height, which gives a smooth L without
                        // straight legs.
                        path.quadTo(ptSource.x, ptTarget.y, ptTarget.x, ptTarget.y);
                    } else {
                        // Other levels use the same midpoint Z shape as variant 3, aimed at
                        // whichever edge was chosen above.
                        PointF ptMidSource = new PointF(Math.round(ptSource.x + ((ptTarget.x - ptSource.x) / 2F)), Math.round(ptSource.y));
                        PointF ptMidTarget = new PointF(Math.round(ptSource.x + ((ptTarget.x - ptSource.x) / 2F)), Math.round(ptTarget.y));
                        PointF ptControl5;
                        PointF ptControl6;

                        if (Math.abs(ptMidSource.y - ptMidTarget.y) < segmentLength) {
                            path.lineTo(ptMidSource.x, ptMidSource.y);
                        } else {
                            if (ptMidSource.y > ptMidTarget.y) {
                                ptControl5 = new PointF(ptMidTarget.x, ptMidTarget.y + segmentLength);
                            } else {
                                ptControl5 = new PointF(ptMidTarget.x, ptMidTarget.y - segmentLength);
                            }
                            if (ptSource.x < ptTarget.x) {
                                ptControl6 = new PointF(ptMidTarget.x + segmentLength, ptMidTarget.y);
                            } else if (ptSource.x > ptTarget.x) {
                                ptControl6 = new PointF(ptMidTarget.x - segmentLength, ptMidTarget.y);
                            } else {
                                ptControl6 = new PointF(ptMidTarget.x, ptMidTarget.y);
                            }
                            path.lineTo(ptMidSource.x, ptMidSource.y);
                            path.lineTo(ptControl5.x, ptControl5.y);
                            path.quadTo(ptMidTarget.x, ptMidTarget.y, ptControl6.x, ptControl6.y);
                        }

                        path.lineTo(ptTarget.x, ptTarget.y);
                    }

                    path.moveTo(0F, 0F);

                }
                return path;
            }

            case 1: {
                Path path = null;

                int arrowMode = level;
                if (arrowMode != 0 && parent != null) {
                    float distance;
                    if (unscaled) {
                        distance = 16F;
                    } else {
                        distance = DisplayUtils.dpToPx(8.0F, true);
                    }

                    PointF ptSource = parent.getAnchorPoint();
                    path = new Path();
                    path.moveTo(ptSource.x, ptSource.y);
                    float midSegment;
                    // The horizontal run sits below the parent's bottom edge rather than at a
                    // midpoint between the two nodes.
                    float floatY = parent.bounds.bottom;

                    // Level 1 drops half of 180 (unscaled) or half of 90dp below the parent. Other
                    // levels drop 60 or 30dp. So with a parent bottom at 200, unscaled, the run is
                    // at y 290 for level 1 and y 260 otherwise.
                    if (arrowMode == 1) {
                        float value;
                        if (unscaled) {
                            value = 180F;
                        } else {
                            value = DisplayUtils.dpToPx(90F, true);
                        }
                        midSegment = Math.round(floatY + (value / 2F));
                    } else {
                        float margin;
                        if (unscaled) {
                            margin = 60F;
                        } else {
                            margin = DisplayUtils.dpToPx(30F, true);
                        }
                        midSegment = Math.round(floatY + margin);
                    }

                    // The target is the middle of this node's top edge, so the line enters from
                    // above.
                    PointF ptTarget = new PointF(
                            Math.round(bounds.left + (bounds.width() / 2F)), Math.round(bounds.top));

                    // When the node is nearly under the source, the line drops straight down at
                    // the source's x. It can end up to one length away from the true top-center.
                    if (Math.abs(ptSource.x - ptTarget.x) < distance) {
                        path.lineTo(ptSource.x, ptTarget.y);
                    } else {
                        float x1;
                        float y1;
                        float x2;
                        float y2;
                        float x3;
                        float y3;
                        float x4;
                        float y4;
                        float x5;
                        float y5;
                        float x6;
                        float y6;
                        float x7;
                        float y7;

                        // The turn at the source is a sharp corner, and the horizontal leg stops
                        // one length short of the target's x so the next corner can be rounded.
                        x1 = ptSource.x;
                        y1 = midSegment;
                        path.lineTo(x1, y1);

                        x2 = ptTarget.x;
                        y2 = midSegment;
                        if (x2 > ptSource.x) {
                            x3 = x2 - distance;
                            y3 = y2;
                        } else {
                            x3 = x2 + distance;
                            y3 = y2;
                        }
                        path.lineTo(x3, y3);

                        // The final corner is rounded only if the target lies at least one length
                        // away from the run vertically. For example, with the run at y 260, the
                        // target at (400,320) and a length of 16, the curve goes through (400,260)
                        // to (400,276), and the line then drops to (400,320).
                        if (Math.abs(ptTarget.y - midSegment) < distance) {
                            x4 = ptTarget.x;
                            y4 = midSegment;
                            path.lineTo(x4, y4);
                        } else {

                            if (ptTarget.y > midSegment) {
                                x5 = ptTarget.x;
                                y5 = midSegment;
                                x6 = x5;
                                y6 = y5 + distance;
                                path.quadTo(x5, y5, x6, y6);
                            } else {
                                x5 = ptTarget.x;
                                y5 = midSegment;
                                x6 = x5;
                                y6 = y5 - distance;
                                path.quadTo(x5, y5, x6, y6);
                            }
                        }

                        x7 = ptTarget.x;
                        y7 = ptTarget.y;
                        path.lineTo(x7, y7);

                    }

                    path.moveTo(0F, 0F);
                }
                return path;
            }

            case 0: {
                Path path = null;

                int arrowMode = level;
                if (arrowMode != 0 && parent != null) {
                    float margin;
                    if (unscaled) {
                        margin = 16F;
                    } else {
                        margin = DisplayUtils.dpToPx(8.0F, true);
                    }

                    PointF ptSource = parent.getAnchorPoint();
                    // The target is the rounded middle of the left edge. The shapes match variant
                    // 2 with side 0.
                    PointF ptTarget = new PointF(Math.round(bounds.left), Math.round(bounds.top + (bounds.height() / 2F)));

                    path = new Path();
                    path.moveTo(ptSource.x, ptSource.y);

                    if (arrowMode == 1) {
                        // Level 1 is a single smooth L curve controlled at the source's x and the
                        // target's y.
                        path.quadTo(ptSource.x, ptTarget.y, ptTarget.x, ptTarget.y);
                    } else {
                        PointF ptMidSource = new PointF(Math.round(ptSource.x + ((ptTarget.x - ptSource.x) / 2F)), Math.round(ptSource.y));
                        PointF ptMidTarget = new PointF(Math.round(ptSource.x + ((ptTarget.x - ptSource.x) / 2F)), Math.round(ptTarget.y));
                        PointF ptControl1;
                        PointF ptControl2;

                        // Other levels use the same midpoint Z shape with rounded corner as
                        // variants 2 and 3.
                        if (Math.abs(ptMidSource.y - ptMidTarget.y) < margin) {
                            path.lineTo(ptMidSource.x, ptMidSource.y);
                        } else {
                            if (ptMidSource.y > ptMidTarget.y) {
                                ptControl1 = new PointF(ptMidTarget.x, ptMidTarget.y + margin);
                            } else {
                                ptControl1 = new PointF(ptMidTarget.x, ptMidTarget.y - margin);
                            }
                            if (ptSource.x < ptTarget.x) {
                                ptControl2 = new PointF(ptMidTarget.x + margin, ptMidTarget.y);
                            } else if (ptSource.x > ptTarget.x) {
                                ptControl2 = new PointF(ptMidTarget.x - margin, ptMidTarget.y);
                            } else {
                                ptControl2 = new PointF(ptMidTarget.x, ptMidTarget.y);
                            }
                            path.lineTo(ptMidSource.x, ptMidSource.y);
                            path.lineTo(ptControl1.x, ptControl1.y);
                            path.quadTo(ptMidTarget.x, ptMidTarget.y, ptControl2.x, ptControl2.y);
                        }
                        path.lineTo(ptTarget.x, ptTarget.y);
                    }

                    path.moveTo(0F, 0F);

                }
                return path;
            }

            default: {
                Path path = null;

                int arrowMode = level;
                if (arrowMode != 0 && parent != null) {
                    float margin;
                    if (unscaled) {
                        margin = 16F;
                    } else {
                        margin = DisplayUtils.dpToPx(8.0F, true);
                    }

                    PointF ptSource = parent.getAnchorPoint();
                    path = new Path();
                    path.moveTo(ptSource.x, ptSource.y);

                    // Level 1 follows variant 1's route: a drop of half of 180 or 90dp below the
                    // parent, a horizontal run, then a rounded turn down into this node's
                    // top-center.
                    if (arrowMode == 1) {
                        float value;
                        if (unscaled) {
                            value = 180F;
                        } else {
                            value = DisplayUtils.dpToPx(90F, true);
                        }
                        float midSegment = Math.round(parent.bounds.bottom + (value / 2F));
                        // Top edge is used as is, without rounding.
                        PointF ptTarget = new PointF(
                                Math.round(bounds.left + (bounds.width() / 2F)), bounds.top);

                        // If the node is within one margin of the source in x, the line just drops
                        // vertically at the source's x.
                        if (Math.abs(ptSource.x - ptTarget.x) < margin) {
                            path.lineTo(ptSource.x, ptTarget.y);
                        } else {
                            path.lineTo(ptSource.x, midSegment);
                            if (ptTarget.x > ptSource.x) {
                                path.lineTo(ptTarget.x - margin, midSegment);
                            } else {
                                path.lineTo(ptTarget.x + margin, midSegment);
                            }
                            if (Math.abs(ptTarget.y - midSegment) < margin) {
                                path.lineTo(ptTarget.x, midSegment);
                            } else if (ptTarget.y > midSegment) {
                                path.quadTo(ptTarget.x, midSegment, ptTarget.x, midSegment + margin);
                            } else {
                                path.quadTo(ptTarget.x, midSegment, ptTarget.x, midSegment - margin);
                            }
                            path.lineTo(ptTarget.x, ptTarget.y);
                        }
                    } else {
                        // Go straight down from the source, then turn towards the left edge.
                        PointF ptCorner = new PointF(ptSource.x, Math.round(bounds.top + (bounds.height() / 2F)));
                        // The end x is the unrounded left edge, while the corner's y is the
                        // rounded vertical center of this node.
                        PointF ptTarget = new PointF(bounds.left, ptCorner.y);
                        // The vertical leg stops one margin before the corner row, on whichever
                        // side it is approached from.
                        if (ptTarget.y > ptSource.y) {
                            path.lineTo(ptCorner.x, ptCorner.y - margin);
                        } else {
                            path.lineTo(ptCorner.x, ptCorner.y + margin);
                        }
                        // The corner is rounded only when the left edge lies at least one margin
                        // away from the source's x. The curve then ends one margin toward the
                        // target.
                        if (Math.abs(ptTarget.x - ptCorner.x) < margin) {
                            path.lineTo(ptCorner.x, ptCorner.y);
                        } else if (ptTarget.x > ptCorner.x) {
                            path.quadTo(ptCorner.x, ptCorner.y, ptCorner.x + margin, ptTarget.y);
                        } else {
                            path.quadTo(ptCorner.x, ptCorner.y, ptCorner.x - margin, ptTarget.y);
                        }
                        path.lineTo(ptTarget.x, ptTarget.y);
                    }

                    path.moveTo(0F, 0F);
                }
                return path;
            }
        }
    }


    /**
     * Starts from this node's own anchor and shifts it by a variant-specific offset. Several
     * offsets use dp units even in unscaled mode.
     */
    @Override
    public final PointF getLabelPosition() {
        PointF ptMiddle;
        switch (kind) {
            case 3: {
                // getAnchorPoint builds a new PointF on every call, so changing its fields here
                // leaves no shared state altered.
                ptMiddle = getAnchorPoint();
                // For levels above 1, the label sits half of 40dp to the right of the anchor x,
                // level with this node's vertical center. The unscaled flag is not consulted.
                if (level > 1) {
                    float width = DisplayUtils.dpToPx(40F, true);
                    ptMiddle.x = Math.round(ptMiddle.x + (width / 2F));
                    ptMiddle.y = Math.round(bounds.top + (bounds.height() / 2F));
                } else {
                    ptMiddle.x = Math.round(ptMiddle.x);
                    // For levels up to 1, the label keeps the anchor's x. It is placed half of
                    // 30dp above the top edge for side 0, else the same distance below the bottom
                    // edge.
                    if (side == 0) {
                        ptMiddle.y = Math.round(bounds.top - DisplayUtils.dpToPx(30F, true) / 2F);
                    } else {
                        ptMiddle.y = Math.round(bounds.bottom + DisplayUtils.dpToPx(30F, true) / 2F);
                    }
                }

                break;
            }

            case 2: {
                ptMiddle = getAnchorPoint();
                // Both level branches give the same result: half of 40dp right of the anchor for
                // side 0, left otherwise, at the node's vertical center.
                float width = DisplayUtils.dpToPx(40F, true);
                if (side == 0) {
                    if (level > 1) {
                        ptMiddle.x = Math.round(ptMiddle.x + (width / 2F));
                        ptMiddle.y = Math.round(bounds.top + (bounds.height() / 2F));
                    } else {
                        ptMiddle.x = Math.round(ptMiddle.x + (width / 2F));
                        ptMiddle.y = Math.round(bounds.top + (bounds.height() / 2F));
                    }
                } else {
                    if (level > 1) {
                        ptMiddle.x = Math.round(ptMiddle.x - (width / 2F));
                        ptMiddle.y = Math.round(bounds.top + (bounds.height() / 2F));
                    } else {
                        ptMiddle.x = Math.round(ptMiddle.x - (width / 2F));
                        ptMiddle.y = Math.round(bounds.top + (bounds.height() / 2F));
                    }
                }
                break;
            }

            case 1: {
                ptMiddle = getAnchorPoint();
                // The label moves down a full 30dp from the anchor (bottom-center in this
                // variant), not half of it.
                float height = DisplayUtils.dpToPx(30F, true);
                ptMiddle.y = ptMiddle.y + height;
                break;
            }

            case 0: {
                ptMiddle = getAnchorPoint();
                // Here the shift does follow unscaled: half of 80 when unscaled, else half of
                // 40dp, to the right, at the vertical center. Both level branches compute the same
                // point.
                float width = 80F;
                if (level > 1) {
                    width = ((!unscaled) ? DisplayUtils.dpToPx(40F, true) : 80F);
                    ptMiddle.x = Math.round(ptMiddle.x + (width / 2F));
                    ptMiddle.y = Math.round(bounds.top + (bounds.height() / 2F));
                } else {
                    width = ((!unscaled) ? DisplayUtils.dpToPx(40F, true) : 80F);
                    ptMiddle.x = Math.round(ptMiddle.x + (width / 2F));
                    ptMiddle.y = Math.round(bounds.top + (bounds.height() / 2F));
                }

                break;
            }

            default: {
                ptMiddle = getAnchorPoint();
                float height;

                if (level == 1) {
                    // Both branches move the label down by half of 30dp, rounded, from the anchor.
                    height = Math.round(DisplayUtils.dpToPx(30F, true) / 2F);
                    ptMiddle.y = ptMiddle.y + height;
                } else {
                    height = Math.round(DisplayUtils.dpToPx(30F, true) / 2F);
                    ptMiddle.y = ptMiddle.y + height;
                }
                break;
            }
        }
        return ptMiddle;
    }


    /**
     * Computes where connectors that start at this node begin. It always returns a new PointF
     * derived from bounds, level and side. The coordinates are rounded except where noted.
     */
    @Override
    public final PointF getAnchorPoint() {
        PointF ptAnchor;

        float floatY;
        float x_t;

        switch (kind) {
            case 3: {
                // Level 0 and any level above 1 both anchor at the middle of the right edge.
                if (level == 0) {
                    float floatX = bounds.right;
                    floatY = bounds.top + (bounds.height() / 2F);
                    ptAnchor = new PointF(Math.round(floatX), Math.round(floatY));
                } else if (level == 1) {
                    // Top and bottom edges are used as is, without rounding.
                    if (side == 0) {
                        x_t = bounds.left + (bounds.width() / 2F);
                        floatY = bounds.top;
                        ptAnchor = new PointF(Math.round(x_t), floatY);
                    } else {
                        x_t = bounds.left + (bounds.width() / 2F);
                        floatY = bounds.bottom;
                        ptAnchor = new PointF(Math.round(x_t), floatY);
                    }
                } else {
                    float floatX = bounds.right;
                    floatY = bounds.top + (bounds.height() / 2F);
                    ptAnchor = new PointF(Math.round(floatX), Math.round(floatY));
                }

                break;
            }

            case 2: {
                // Level 0 anchors at the center of the bounds. Other levels anchor at the
                // right-edge middle for side 0, else at the left-edge middle, facing the target
                // edge that buildPath picks for this variant.
                if (level == 0) {
                    x_t = bounds.left + (bounds.width() / 2F);
                    floatY = bounds.top + (bounds.height() / 2F);
                    ptAnchor = new PointF(Math.round(x_t), Math.round(floatY));
                } else if (side == 0) {
                    float floatX = bounds.right;
                    floatY = bounds.top + (bounds.height() / 2F);
                    ptAnchor = new PointF(Math.round(floatX), Math.round(floatY));
                } else {
                    float floatX = bounds.left;
                    floatY = bounds.top + (bounds.height() / 2F);
                    ptAnchor = new PointF(Math.round(floatX), Math.round(floatY));
                }

                break;
            }

            // Every level anchors at the bottom-center, matching the downward routes of variant 1.
            case 1: {
                x_t = bounds.left + (bounds.width() / 2F);
                floatY = bounds.bottom;
                ptAnchor = new PointF(Math.round(x_t), Math.round(floatY));
                break;
            }

            case 0:
                // Level 0 anchors at the center, and every other level at the middle of the right
                // edge.
                if (level == 0) {
                    x_t = bounds.left + (bounds.width() / 2F);
                    floatY = bounds.top + (bounds.height() / 2F);
                    ptAnchor = new PointF(Math.round(x_t), Math.round(floatY));
                } else {
                    float floatX = bounds.right;
                    floatY = bounds.top + (bounds.height() / 2F);
                    ptAnchor = new PointF(Math.round(floatX), Math.round(floatY));
                }

                break;

            default:
                // Level 0 anchors at the bottom-center.
                if (level == 0) {
                    x_t = bounds.left + (bounds.width() / 2F);
                    floatY = bounds.bottom;
                    ptAnchor = new PointF(Math.round(x_t), Math.round(floatY));
                } else {
                    // For other levels, the point's x is the left edge plus half of 80 (unscaled)
                    // or 40dp, and its y is the bottom edge. The variables named floatY and x_t
                    // hold the x and y here.
                    floatY = bounds.left + ((!unscaled) ? DisplayUtils.dpToPx(40F, true) : 80F) / 2F;
                    x_t = bounds.bottom;
                    ptAnchor = new PointF(Math.round(floatY), Math.round(x_t));
                }
                break;
        }
        return ptAnchor;
    }
}
