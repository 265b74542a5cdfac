/*
 * Shows a fixed-width popup holding a RecyclerView of 44 dp text rows, one per entry in levels.
 * Subclasses fill levels in their constructor and implement onItemClicked. RowAdapter reads levels
 * and selectedIndex from the popup each time a row is bound. showAtLocation works out the popup's
 * height from the number of rows.
 */
package app.mindmap.layout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sync.DisplayUtils;
import app.theme.ThemeManager;

/**
 * A popup list for the mind map toolbar, opened above its button. The row at selectedIndex is
 * drawn in the accent colour; a tap on a row calls onItemClicked.
 */
public abstract class ListPopup extends PopupWindow {
    public final Context context;
    /**
     * Titles of the rows, from the top.
     */
    public final ArrayList<String> levels = new ArrayList<>();
    /**
     * -1 highlights no row, because adapter positions start at 0.
     */
    public int selectedIndex = -1;
    public final RecyclerView.Adapter adapter;

    public ListPopup(Context context) {
        super(context);
        this.context = context;
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        this.adapter = new RowAdapter(this);
        list.setAdapter(this.adapter);
        setContentView(list);
        // The width is fixed at 220 dp. The height wraps the rows.
        setWidth(DisplayUtils.dpToPx(220.0f, true));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setElevation(10.0f);
        // The background colour is read from the theme once, here, so a later theme change does
        // not recolour this popup.
        setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
    }

    public abstract void onItemClicked(int position);

    /**
     * Shows the popup just above parent; when it already shows, it is moved there.
     */
    @Override
    public final void showAtLocation(View parent, int gravity, int x, int y) {
        // Each row is 44 dp tall, so three rows give 132 dp, converted to pixels. A y offset of
        // minus the parent's height minus this height puts the popup's bottom edge at the parent's
        // top edge.
        int height = DisplayUtils.dpToPx(44.0f, true) * this.levels.size();
        if (isShowing()) {
            update(parent, x, -parent.getHeight() - height, getWidth(), height);
        } else {
            // The first show uses the caller's gravity and coordinates as given. The computed
            // height is only used when the popup is already showing.
            super.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * One text row per title.
     */
    public static final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ListPopup popup;

        public RowAdapter(ListPopup popup) {
            this.popup = popup;
        }

        @Override
        public final int getItemCount() {
            return this.popup.levels.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(44.0f, true)));
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int padding = DisplayUtils.dpToPx(16.0f, true);
            row.setPadding(padding, 0, padding, 0);
            row.setTextSize(16.0f);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView row = (TextView) holder.itemView;
            row.setText(this.popup.levels.get(position));
            row.setTextColor(position == this.popup.selectedIndex ? ThemeManager.getInstance().theme.accentColor() : ThemeManager.getInstance().theme.textColor());
            // The position is read at tap time, not bind time, so it can be negative while the row
            // is being removed. onItemClicked must handle that.
            row.setOnClickListener(v -> this.popup.onItemClicked(holder.getAdapterPosition()));
        }
    }
}
