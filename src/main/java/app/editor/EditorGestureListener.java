/*
 * Routes gesture callbacks to one of four targets, chosen by the kind value given at construction:
 * a scroll bar, a zoomable image, a mind-map view or the tablet main activity. Each override
 * switches on kind, casts target to the matching class and acts on it; any kind without a case
 * falls back to the default behaviour. The scroll bar uses onDown and onScroll together: onDown
 * resets the drag state, and the first scroll event of the gesture decides whether the drag
 * started on the thumb.
 */
package app.editor;

import android.view.GestureDetector;
import android.view.MotionEvent;

import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import app.ui.ZoomableImageView;

public final class EditorGestureListener extends GestureDetector.SimpleOnGestureListener {

    public static final int SCROLLBAR = 0;
    public static final int ZOOMABLE = 1;
    public static final int MINDMAP = 2;
    public static final int MAINACTIVITY = 3;

    public final int kind;
    /**
     * Must be an instance of the class that matches kind; otherwise the casts in the handlers
     * fail.
     */
    public final Object target;

    public EditorGestureListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public boolean onDown(MotionEvent e) {
        switch (kind) {
            case SCROLLBAR -> {
                // Resets the stored drag offset and the on-thumb decision at the start of each
                // gesture, so every new drag is judged again. onDown returns true for the scroll
                // bar so that the detector goes on to deliver scroll events.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    wm_ScrollBar v = (wm_ScrollBar) target;
                    v.thumbOffset = 0.0F;
                    v.tag = null;
                }
                return true;
            }
            default -> {
                return super.onDown(e);
            }
        }
    }

    @Override public void onLongPress(MotionEvent e) {
        switch (kind) {
            case MINDMAP -> {
                // Long press and single tap pass false to handleTap; only onDoubleTap passes true.
                wm_MindMapView.handleTap((wm_MindMapView) target, e.getX(), e.getY(), false);
                super.onLongPress(e);
                return;
            }
            case ZOOMABLE -> {
                ZoomableImageView v = (ZoomableImageView) target;
                // A zoomable image with no long-click listener ignores the long press.
                if (v.longClickListener != null) {
                    v.longClickListener.onLongClick(v.anchor);
                }
                return;
            }
            default -> super.onLongPress(e);
        }
    }

    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                      float distanceY) {
        switch (kind) {
            case SCROLLBAR -> {
                wm_ScrollBar v = (wm_ScrollBar) target;
                if (v.delegateRef != null && v.delegateRef.get() != null) {
                    v.delegateRef.get()
                            .refreshData();
                }
                boolean done = false;
                // The tag is computed once per gesture from the starting point: "YES" if the drag
                // began inside the thumb, "NO" otherwise. Later scroll events reuse it.
                if (v.tag == null) {
                    v.tag = v.thumbRegion.contains((int) e1.getX(),
                            (int) e1.getY()) ? "YES" : "NO";
                }
                if ("YES".equals(v.tag)) {
                    done = true;
                    if (v.scrollView != null) {
                        int scrollableViewHeight = v.getHeight();
                        int thumbHeight = v.thumbRegion.getBounds()
                                .height();
                        // The usable track is the view height minus the thumb height. A zero track
                        // is skipped, which avoids dividing by zero.
                        scrollableViewHeight -= thumbHeight;
                        if (scrollableViewHeight != 0) {
                            float direction = e2.getY() - e1.getY();
                            // The offset is the total drag as a fraction of the track, and only
                            // the change since the last event is applied. For example, a track of
                            // 400, a drag of 100 and a previous offset of 0.2 give delta 0.05;
                            // with a max scroll of 2000, that scrolls by 100 pixels.
                            float offsetPercentage = direction / scrollableViewHeight;
                            float delta = offsetPercentage - v.thumbOffset;
                            float maxDistance = 0;
                            if (v.scrollView != null)
                                maxDistance = (v.scrollView.computeVerticalScrollRange()) - v.scrollView.getHeight();
                            if (v.scrollView != null)
                                v.scrollView.scrollBy(0, (int) (maxDistance * delta));
                            v.thumbOffset = offsetPercentage;
                        }
                    }
                }
                // Consumes the scroll only when the drag began on the thumb.
                return done;
            }
            default -> {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        }
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                     float velocityY) {
        switch (kind) {
            case ZOOMABLE -> {
                ((ZoomableImageView) target).getClass();
                return false;
            }
            case MAINACTIVITY -> {
                wm_Tablet_MainActivity v = (wm_Tablet_MainActivity) target;
                // A locked panel or a missing start event ends the fling without any effect.
                if (v.panelLocked) {
                    return false;
                }
                if (e1 == null) {
                    return false;
                }
                // A swipe counts when the horizontal travel exceeds 300 pixels and the vertical
                // drift stays under 100 pixels. A leftward swipe moves the mode down (3 to 2, 2 to
                // 1), and a rightward swipe moves it up (1 to 2, 2 to 3). At either end, the swipe
                // is consumed with no change.
                float yDiff = Math.abs(e1.getRawY() - e2.getRawY());
                // horizontal swipes step the pane state between 1 and 3
                if (e1.getRawX() - e2.getRawX() > 300.0F && yDiff < 100.0F) {
                    if (v.panelMode == 3) {
                        if (v.editorFragment != null)
                            v.editorFragment.refreshUi();
                        v.setPanelMode(2);
                    } else if (v.panelMode == 2) {
                        v.setPanelMode(1);
                    }
                    return true;
                }
                if (e2.getRawX() - e1.getRawX() > 300.0F && yDiff < 100.0F) {
                    // A rightward swipe refreshes the editor fragment before any mode check, even
                    // when the mode does not change.
                    if (v.editorFragment != null)
                        v.editorFragment.refreshUi();
                    if (v.panelMode == 1) {
                        v.setPanelMode(2);
                    } else {
                        if (v.panelMode == 2) {
                            v.setPanelMode(3);
                        }
                    }
                    return true;
                }
                return false;
            }
            default -> {
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        }
    }

    @Override public boolean onSingleTapUp(MotionEvent e) {
        switch (kind) {
            case MINDMAP -> {
                wm_MindMapView.handleTap((wm_MindMapView) target, e.getX(), e.getY(), false);
                return super.onSingleTapUp(e);
            }
            case SCROLLBAR -> {
                wm_ScrollBar v = (wm_ScrollBar) target;
                // The tap reaches the delegate only while the scroll bar's alpha is at least 0.4.
                if (v.delegateRef != null && v.delegateRef.get() != null &&
                        v.getAlpha() >= 0.4f)
                    v.delegateRef.get()
                            .onTap();
                return super.onSingleTapUp(e);
            }
            default -> {
                return super.onSingleTapUp(e);
            }
        }
    }

    @Override public boolean onDoubleTap(MotionEvent e) {
        switch (kind) {
            case MINDMAP -> {
                wm_MindMapView.handleTap((wm_MindMapView) target, e.getX(), e.getY(), true);
                return super.onDoubleTap(e);
            }
            default -> {
                return super.onDoubleTap(e);
            }
        }
    }
}
