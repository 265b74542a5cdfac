/*
 * Turns off change animations on the group list once an animation finishes or is cancelled, so
 * later item updates redraw without the change animation. It reaches the RecyclerView through
 * owner.host.groupList and ignores the start and repeat callbacks.
 */
package app.ui2;

import android.animation.Animator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Objects;

/**
 * Meant to be attached to an Animator. The end and cancel callbacks do the same thing, so the flag
 * is cleared whichever way the animation stops.
 */
public final class ChangeAnimationListener implements Animator.AnimatorListener {
    public final GroupListAdapter owner;

    public ChangeAnimationListener(GroupListAdapter groupListAdapter) {
        this.owner = groupListAdapter;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        // requireNonNull throws if the list has no item animator, and the cast fails unless that
        // animator is a SimpleItemAnimator.
        RecyclerView.ItemAnimator itemAnimator = this.owner.host.groupList.getItemAnimator();
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The same reset as in onAnimationCancel, so a normally finished animation also leaves
        // change animations disabled.
        RecyclerView.ItemAnimator itemAnimator = this.owner.host.groupList.getItemAnimator();
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }
}
