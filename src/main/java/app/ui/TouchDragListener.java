package app.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui2.GroupListAdapter;
import app.ui2.SheetListAdapter;

/**
 * Touch listener of a row's drag handle: pressing the handle starts dragging the row with the
 * list's ItemTouchHelper. Kind 1 is the phone sheet list, 2 is the tag dialog list, 3 the tablet
 * group list and 4 the tablet sheet list; kind 0 is the phone group list.
 */
public final class TouchDragListener implements View.OnTouchListener {
    public final int kind;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;

    public TouchDragListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        switch (this.kind) {
            case 0:
                ((app.ui.GroupListAdapter) this.adapter).activity.dragHelper.startDrag(this.holder);
                break;
            case 1:
                ((app.ui.SheetListAdapter) this.adapter).host.touchHelper.startDrag(this.holder);
                break;
            case 2:
                ((TagListAdapter) this.adapter).sheet.touchHelper.startDrag(this.holder);
                break;
            case 3:
                ((GroupListAdapter) this.adapter).host.touchHelper.startDrag(this.holder);
                break;
            default:
                ((SheetListAdapter) this.adapter).fragment.dragHelper.startDrag(this.holder);
                break;
        }
        return false;
    }
}
