/*
 * Watches a RecyclerView's scroll state and clears the owner's attached flag once a fling starts
 * settling; every other state change leaves the flag as it is.
 */
package app.settings.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollStateListener extends RecyclerView.OnScrollListener 
{
    public final JsBridge owner;

    public ScrollStateListener(JsBridge owner)
    {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int SCROLL_STATE)
    {
        // The superclass call runs before the check, as is usual for an override.
        super.onScrollStateChanged(recyclerView, SCROLL_STATE);

        JsBridge helper = owner;
        if (SCROLL_STATE == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING)
        {
            helper.attached = false;
        }
    }
}
