package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

public final class FragmentScrollListener extends RecyclerView.OnScrollListener {
    public final SheetFragment fragment;

    public FragmentScrollListener(SheetFragment sheetFragment_) {
        this.fragment = sheetFragment_;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int state) {
        // Acts only when the user starts dragging: the scroll target is dropped and the search
        // keyboard hidden. Idle and settling leave both alone.
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            SheetFragment fragment = this.fragment;
            fragment.clearScrollTarget();
            fragment.hideKeyboard();
        }
        super.onScrollStateChanged(recyclerView, state);
    }
}
