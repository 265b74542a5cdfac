/*
 * Shows the style settings screen as a RecyclerView list whose rows are fixed in the constructor.
 * Each SettingsItem carries a view type that drives both onCreateViewHolder, which picks the
 * layout, and onBindViewHolder, which fills the views. View type 2 is a title and detail row, 3
 * the reset button, 4 a section header and 5 a divider. Text comes from suppliers and colors from
 * ThemeManager at each bind, so notifyItemChanged on a row refreshes both its values and its
 * theme.
 */
package app.settings.adapters;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_StyleActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import app.theme.ThemeManager;

public final class SettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> {

    public final wm_StyleActivity activity;
    /**
     * The order of this list is the adapter position order. Inserting or removing an entry shifts
     * the positions that click listeners and notifyItemChanged rely on.
     */
    public final ArrayList<SettingsItem> items = new ArrayList<>();

    public SettingsAdapter(wm_StyleActivity activity) {
        this.activity = activity;

        items.clear();

        // The numbers for each row's title supplier, detail delegate and click listener are chosen
        // separately, so they need not match. For example, the font row below pairs title 6 with
        // delegate 10 (font name) and listener 6.
        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 0),
                new StyleTitleSupplier(this, 2),
                new StyleClickListener(SettingsAdapter.this, 3)));

        // Divider rows carry no text and no listener.
        items.add(new SettingsItem(5, null, null, null));

        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 6),
                new SettingsDelegate(10),
                new StyleClickListener(SettingsAdapter.this, 6)));

        items.add(new SettingsItem(5, null, null, null));

        // Delegates 11, 8 and 12 show line height, paragraph spacing and auto indent as detail
        // text.
        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 7),
                new SettingsDelegate(11),
                new StyleClickListener(SettingsAdapter.this, 8)));

        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 8),
                new SettingsDelegate(8),
                new StyleClickListener(SettingsAdapter.this, 7)));

        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 9),
                new SettingsDelegate(12),
                new StyleClickListener(SettingsAdapter.this, 9)));

        items.add(new SettingsItem(5, null, null, null));

        TextSupplier advSupplier = new StyleTitleSupplier(this, 10);

        // Section header row: binding reads only its primary supplier.
        items.add(new SettingsItem(4, advSupplier, null, null));

        // Delegate 13 has no case in SettingsDelegate.get, so this row shows heading1Size.
        // Delegates 5, 6, 7 and 9 below show heading2, heading3, body and table sizes.
        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 11),
                new SettingsDelegate(13),
                new StyleClickListener(SettingsAdapter.this, 10)));

        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 1),
                new SettingsDelegate(5),
                new StyleClickListener(SettingsAdapter.this, 0)));

        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 3),
                new SettingsDelegate(6),
                new StyleClickListener(SettingsAdapter.this, 1)));

        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 4),
                new SettingsDelegate(7),
                new StyleClickListener(SettingsAdapter.this, 2)));

        items.add(SettingsItem.create(
                new StyleTitleSupplier(this, 5),
                new SettingsDelegate(9),
                new StyleClickListener(SettingsAdapter.this, 4)));


        View.OnClickListener listener = new StyleClickListener(SettingsAdapter.this, 5);

        // The reset button row. Its label is set in onBindViewHolder, so only the listener is
        // given here.
        items.add(new SettingsItem(3, null, null, listener));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        SettingsItem item = items.get(position);
        return item.viewType;
    }

    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int position) {

        SettingsItem item = items.get(position);
        int viewType = item.viewType;

        View.OnClickListener clickListener = item.listener;

        TextSupplier primary = item.primary;

        View itemView = holder.itemView;
        TextView headerTitle = holder.headerTitle;
        TextView showDetail = holder.showDetail;
        TextView showTitle = holder.showTitle;

        // Holders of the same view type are reused across positions, so both listeners are reset
        // first. Otherwise a row without a listener would keep the previous row's listener.
        itemView.setOnClickListener(null);

        MaterialButton actionButton = holder.actionButton;

        if (actionButton != null) {
            actionButton.setOnClickListener(null);
        }

        if (viewType == 2) {
            if (showTitle != null) {
                // A null supplier shows an empty string instead of leaving stale text from an
                // earlier row.
                showTitle.setText(primary != null ? primary.get() : "");
                showTitle.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
            }

            if (showDetail != null) {
                TextSupplier secondary = item.secondary;
                showDetail.setText(secondary != null ? secondary.get() : "");
                showDetail.setTextColor(ThemeManager.getInstance().theme.mutedForegroundColor());
            }

            if (clickListener != null) {
                holder.itemView.setOnClickListener(clickListener);
            }
        } else if (viewType == 3) {
            // Disabled buttons get the disabled color and enabled ones the normal button color.
            // The text color list below follows the same two states.
            ColorStateList stateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            ThemeManager.getInstance().theme.disabledButtonColor(),
                            ThemeManager.getInstance().theme.buttonBackgroundColor()
                    }
            );

            ColorStateList stateList1 = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            ThemeManager.getInstance().theme.foregroundDisabledColor(),
                            ThemeManager.getInstance().theme.buttonTextColor()
                    }
            );

            if (actionButton != null) {
                actionButton.setBackgroundTintList(stateList);
                actionButton.setTextColor(stateList1);

                actionButton.setText(R.string.reset_settings);
                actionButton.setOnClickListener(clickListener);
            }
        } else if (viewType == 4) {
            if (headerTitle != null) {
                headerTitle.setText(primary != null ? primary.get() : "");
                headerTitle.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
            }
        } else if (viewType == 5) {
            // Only divider rows use this view; in other layouts the holder's divider is null.
            View divideView = holder.divider;
            if (divideView != null) {
                divideView.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
            }
        }
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any view type other than 2, 5 or 4, including 3, gets the bottom button layout.
        if (viewType == 2) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_show_item, parent, false);
        } else if (viewType == 5) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false);
        } else if (viewType == 4) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_header_item, parent, false);
        } else {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_settings_bottom_button_item,
                    parent, false);
        }

        return new SettingsViewHolder(view);
    }
}
