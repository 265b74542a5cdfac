package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

public final class FragmentScrollListener extends RecyclerView.OnScrollListener {
    public final SheetFragment fragment;

    public FragmentScrollListener(SheetFragment sheetFragment_) {
        this.fragment = sheetFragment_;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int state) {
        // Acts only when the user starts dragging; idle and settling leave the scroll target
        // alone.
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            SheetFragment fragment = this.fragment;
            fragment.clearScrollTarget();
            fragment.updateScrollState();
        }
        super.onScrollStateChanged(recyclerView, state);
    }
}
