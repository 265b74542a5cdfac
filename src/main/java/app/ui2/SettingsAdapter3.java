/*
 * Builds the fixed row list of the text style settings screen and binds it into four layouts
 * chosen by each row's type. Rows are created once, in the constructor. Each row holds up to two
 * text suppliers and a click listener that point back to this adapter, and TextSupplier.get is
 * called on every bind, so the shown text is read afresh each time. Type 2 rows show a title and a
 * value, type 4 a section header, type 5 a divider and type 3 a reset button.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.ArrayList;

public final class SettingsAdapter3 extends RecyclerView.Adapter {
    public final StyleFragment fragment;
    /**
     * This is a raw list of ListRowModel entries. A row's position in this list is its adapter
     * position, so the list order is the on-screen order.
     */
    public final ArrayList items = new ArrayList();

    public SettingsAdapter3(StyleFragment styleFragment) {
        this.fragment = styleFragment;
        this.items.clear();

        ArrayList<ListRowModel> items = this.items;
        items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 0), new TextStyleLabelProvider(this, 2), new FormatOptionClickListener(this, 3)));
        // Type 5 rows carry nothing and render as dividers between groups.
        this.items.add(new ListRowModel(5, null, null, null));
        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 6), new SettingsItem(17), new FormatOptionClickListener(this, 6)));

        this.items.add(new ListRowModel(5, null, null, null));

        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 7), new SettingsItem(18), new FormatOptionClickListener(this, 8)));
        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 8), new SettingsItem(15), new FormatOptionClickListener(this, 7)));
        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 9), new SettingsItem(19), new FormatOptionClickListener(this, 9)));
        this.items.add(new ListRowModel(5, null, null, null));
        // A type 4 row shows only its first supplier, as a section header.
        this.items.add(new ListRowModel(4, new TextStyleLabelProvider(this, 10), null, null));


        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 11), new SettingsItem(20), new FormatOptionClickListener(this, 10)));
        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 1), new SettingsItem(12), new FormatOptionClickListener(this, 0)));
        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 3), new SettingsItem(13), new FormatOptionClickListener(this, 1)));
        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 4), new SettingsItem(14), new FormatOptionClickListener(this, 2)));
        this.items.add(ListRowModel.createRow(new TextStyleLabelProvider(this, 5), new SettingsItem(16), new FormatOptionClickListener(this, 4)));
        // The final type 3 row has no text suppliers; its listener goes on the reset button.
        this.items.add(new ListRowModel(3, null, null, new FormatOptionClickListener(this, 5)));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the row's own type value, so onCreateViewHolder receives that same
        // value.
        ListRowModel rowModel = (ListRowModel) this.items.get(position);
        return rowModel.type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        HistoryItemViewHolder holder = (HistoryItemViewHolder) viewHolder;

        ListRowModel rowModel = (ListRowModel) this.items.get(index);
        int rowType = rowModel.type;
        View.OnClickListener onclickListener = rowModel.listener;

        TextSupplier source = rowModel.leftOption;

        View contentView = holder.itemView;
        TextView bodyView = holder.headerTitle;
        TextView subtitleView = holder.itemDetail;
        TextView titleView = holder.itemTitle;
        Button tmpButton = holder.button;
        // This is cleared first because holders are recycled; without it, a header or divider that
        // reuses a text row's view would keep that row's click listener.
        contentView.setOnClickListener(null);

        if (rowType == 2) {
            // Every view is null-checked because one holder class serves all four layouts, and a
            // layout may lack a given view.
            if (titleView != null) {

                titleView.setTextColor(ThemeManager.getInstance().theme.foregroundColor());
                // A missing supplier shows an empty string rather than stale text from a recycled
                // view.
                titleView.setText(source != null ? source.get() : "");
            }
            if (subtitleView != null) {

                subtitleView.setTextColor(ThemeManager.getInstance().theme.mutedForegroundColor());
                TextSupplier rightOption = rowModel.rightOption;
                String value2 = "";
                subtitleView.setText(rightOption != null ? rightOption.get() : value2);
            }
            if (onclickListener != null)
                holder.itemView.setOnClickListener(onclickListener);
        } else {
            if (rowType == 3) {
                // ColorStateList uses the first spec that matches. The first spec, not enabled,
                // gives the disabled colours, and the second, enabled, gives the normal ones. For
                // an enabled button, the first spec fails and the second matches.
                ColorStateList backgroundTint = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()});
                ColorStateList textColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{ThemeManager.getInstance().theme.foregroundDisabledColor(), ThemeManager.getInstance().theme.buttonTextColor()});
                if (tmpButton != null) {
                    tmpButton.setBackgroundTintList(backgroundTint);
                    tmpButton.setTextColor(textColor);
                    tmpButton.setText(R.string.reset_settings);
                    // The listener goes on the button rather than on the row, so taps elsewhere on
                    // this row do nothing.
                    tmpButton.setOnClickListener(onclickListener);
                }

            } else {
                if (rowType == 4) {
                    if (bodyView != null) {
                        String value3 = "";
                        String outputText = source != null ? source.get() : value3;
                        bodyView.setText(outputText);
                        bodyView.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
                    }
                } else if (rowType == 5) {
                    View divider = holder.divider;
                    if (divider != null)
                        divider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
                }

            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int rowType) {
        // Any type other than 2, 5 and 4, such as 3, gets the bottom button layout.
        View view = rowType == 2
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_show_item, viewGroup, false)
                : rowType == 5
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false)
                : rowType == 4
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_header_item, viewGroup, false)
                : com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_settings_bottom_button_item, viewGroup, false);
        return new HistoryItemViewHolder(view);
    }
}
