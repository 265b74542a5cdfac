/*
 * Builds and binds the rows of a settings list owned by a ShowFragment. rebuildItems lays out a
 * fixed sequence of section headers, action rows, title-and-detail rows and separators. The
 * sequence ends with one closing item for subscribers, or with a separator, a header and a
 * subscribe button for everyone else. onCreateViewHolder picks a layout by item type and
 * onBindViewHolder fills it, with subscription state deciding whether switch and detail rows are
 * enabled and shown in active colours. The view types used are 1 switch, 2 header, 3 separator, 4
 * title with detail, and 6 subscribe button.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

import app.sync.DisplayUtils;
import app.sync.FileCache;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.api.ApiClient;
import app.ui.OptionClickListener;

public final class SettingsAdapter2 extends RecyclerView.Adapter {
    /**
     * Rebuilt from scratch by rebuildItems; RecyclerView positions index straight into it.
     */
    public final ArrayList<SettingsItem2> items = new ArrayList<>();
    public final ShowFragment owner;

    public SettingsAdapter2(ShowFragment owner) {
        this.owner = owner;
    }

    /**
     * Clearing first keeps repeated calls from appending duplicates. Counting the adds, the list
     * holds 25 entries for a subscriber and 27 otherwise.
     */
    public void rebuildItems() {
        items.clear();
        // Read once, so a single rebuild uses one consistent subscription state for every branch.
        boolean isSubscribed = UserAccount.getInstance().isSubscribed();
        items.add(SettingsItem2.forSection(new SettingsLabelProvider(this, 19)));
        items.add(SettingsItem2.withAction(new SettingsLabelProvider(this, 4), new ApiClient(16)));
        items.add(SettingsItem2.withAction(new SettingsLabelProvider(this, 12), new ApiClient(17)));
        items.add(SettingsItem2.withAction(new SettingsLabelProvider(this, 13), new ApiClient(18)));
        items.add(SettingsItem2.withAction(new SettingsLabelProvider(this, 14), new ApiClient(19)));
        items.add(SettingsItem2.separator());
        items.add(SettingsItem2.forSection(new SettingsLabelProvider(this, 15)));
        items.add(new SettingsItem2(4, new SettingsLabelProvider(this, 16), new SettingsLabelProvider(this, 17), new SettingsRow(owner, 2), null));
        items.add(SettingsItem2.separator());
        items.add(SettingsItem2.forSection(new SettingsLabelProvider(this, 18)));
        items.add(new SettingsItem2(4, new SettingsLabelProvider(this, 20), new SettingsLabelProvider(this, 21), new SettingsRow(owner, 3), null));
        items.add(new SettingsItem2(4, new SettingsLabelProvider(this, 22), new SettingsLabelProvider(this, 23), new SettingsRow(owner, 4), null));
        items.add(SettingsItem2.separator());
        items.add(SettingsItem2.forSection(new SettingsLabelProvider(this, 0)));
        items.add(SettingsItem2.withAction(new SettingsLabelProvider(this, 1), new ApiClient(20)));
        items.add(SettingsItem2.separator());
        items.add(SettingsItem2.forSection(new SettingsLabelProvider(this, 2)));
        items.add(SettingsItem2.withAction(new SettingsLabelProvider(this, 3), new ApiClient(21)));
        items.add(new SettingsItem2(4, new SettingsLabelProvider(this, 5), new SettingsLabelProvider(this, 6), new SettingsRow(owner, 0), null));
        items.add(SettingsItem2.separator());
        items.add(SettingsItem2.forSection(new SettingsLabelProvider(this, 7)));
        items.add(SettingsItem2.withAction(new SettingsLabelProvider(this, 8), new FileCache(this)));
        items.add(SettingsItem2.separator());
        items.add(new SettingsItem2(4, new SettingsLabelProvider(this, 9), new SettingsLabelProvider(this, 10), new SettingsRow(owner, 1), null));
        // Subscribers get a single closing entry; everyone else gets a separator, a header and the
        // subscribe button row.
        if (isSubscribed)
            items.add(SettingsItem2.forSection(new SettingsItem(11)));
        else {
            items.add(SettingsItem2.separator());
            items.add(SettingsItem2.forSection(new SettingsLabelProvider(this, 11)));
            // Type 6 needs no label or action sources; binding only sizes, themes and wires its
            // button.
            items.add(new SettingsItem2(6, null, null, null, null));
        }
    }

    /**
     * Rebuilds the items and returns their count.
     */
    @Override
    public int getItemCount() {
        // Rebuilding on every count query keeps the count in step with subscription state, e.g. 27
        // before subscribing and 25 after.
        rebuildItems();
        return items.size();
    }

    /**
     * Returns the view type of the item at position for the purposes of view recycling.
     */
    @Override
    public int getItemViewType(int position) {
        // Rebuilds only when empty, so it normally reads the list built by the latest getItemCount
        // call.
        if (items.isEmpty()) rebuildItems();
        return items.get(position).type;
    }

    /**
     * Called by RecyclerView to bind a view holder to a view.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SettingsItemViewHolder itemViewHolder = (SettingsItemViewHolder) holder;
        if (items.isEmpty()) rebuildItems();
        SettingsItem2 item = items.get(position);

        // Read fresh at bind time, so rows bound after a subscription change show the new enabled
        // state.
        boolean isSubscribed = UserAccount.getInstance().isSubscribed();

        if (item.type == 2) {
            itemViewHolder.headerTitle.setText(item.titleSource != null ? item.titleSource.get() : "");
            itemViewHolder.headerTitle.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
        } else if (item.type == 1) {
            // Switch rows are enabled, and their titles use the normal foreground colour, only for
            // subscribers.
            SwitchMaterial switchItem = itemViewHolder.switchView;
            TextView switchItemTitle = itemViewHolder.switchItemTitle;
            switchItem.setEnabled(isSubscribed);
            itemViewHolder.itemView.setEnabled(isSubscribed);
            if (isSubscribed) {
                switchItemTitle.setTextColor(ThemeManager.getInstance().theme.foregroundColor());
            } else {
                switchItemTitle.setTextColor(ThemeManager.getInstance().theme.foregroundDisabledColor());
            }
            // Both state entries use the same colour, so the thumb and track look the same checked
            // or not; the empty state set matches any state.
            ColorStateList p = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            }, new int[]{ThemeManager.getInstance().theme.switchThumbColor(), ThemeManager.getInstance().theme.switchThumbColor()});
            ColorStateList t = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            }, new int[]{ThemeManager.getInstance().theme.switchTrackColor(), ThemeManager.getInstance().theme.switchTrackColor()});
            switchItem.setThumbTintList(p);
            switchItem.setTrackTintList(t);
            switchItemTitle.setText(item.titleSource != null ? item.titleSource.get() : "");
            if (item.actionSource != null) {
                // The listener is removed before setChecked so that updating a recycled switch
                // doesn't fire the listener left by the item previously bound to this holder.
                switchItem.setOnCheckedChangeListener(null);
                switchItem.setChecked(item.actionSource.isChecked());
                switchItem.setOnCheckedChangeListener(new com.google.android.material.chip.SwitchChangeListener(4, item));
            } else {
                switchItem.setOnCheckedChangeListener(null);
                switchItem.setChecked(false);
            }
        } else if (item.type == 4) {
            TextView itemTitle = itemViewHolder.itemTitle;
            TextView itemDetail = itemViewHolder.itemDetail;
            itemTitle.setText(item.titleSource != null ? item.titleSource.get() : "");
            itemDetail.setText(item.subtitleSource != null ? item.subtitleSource.get() : "");

            // Non-subscribers see the row disabled, greyed and without a click listener.
            // Subscribers get a click listener only when the item has a valueSource.
            itemViewHolder.itemView.setEnabled(isSubscribed);
            if (isSubscribed) {
                itemTitle.setTextColor(ThemeManager.getInstance().theme.foregroundColor());
                itemDetail.setTextColor(ThemeManager.getInstance().theme.mutedForegroundColor());
                if (item.valueSource != null)
                    itemViewHolder.itemView.setOnClickListener(new OptionClickListener(position, itemViewHolder, 8, item));
                else itemViewHolder.itemView.setOnClickListener(null);
            } else {
                itemTitle.setTextColor(ThemeManager.getInstance().theme.foregroundDisabledColor());
                itemDetail.setTextColor(ThemeManager.getInstance().theme.mutedForegroundDisabledColor());
                itemViewHolder.itemView.setOnClickListener(null);
            }
        } else if (item.type == 6) {
            // The button is a fixed 130 by 60 dp when the lang string resource is "zh"; otherwise
            // it wraps its content at 60 dp high.
            LinearLayout.LayoutParams buttonParams = owner.getString(R.string.lang).equals("zh") ? new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130, true), DisplayUtils.dpToPx(60, true)) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(60, true));
            MaterialButton subscribeButton = itemViewHolder.subscribeButton;
            subscribeButton.setLayoutParams(buttonParams);
            subscribeButton.setOnClickListener(new ActionClickListener(6, this));
            // A negated attribute in a state set matches when that state is absent, so the first
            // entry covers the disabled button and the second the enabled one; the first matching
            // entry wins.
            subscribeButton.setBackgroundTintList(new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}
            }, new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()}));
        } else if (item.type == 3) {
            itemViewHolder.divider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        }
    }

    /**
     * Called by RecyclerView to instantiate a new view holder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Each view type gets its own row layout, and all are inflated without attaching to the
        // parent.
        if (viewType == 2) {
            v = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_header_item, parent, false);
        } else if (viewType == 1) {
            v = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_show_switch_item, parent, false);
        } else if (viewType == 3) {
            v = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false);
        } else if (viewType == 6) {
            v = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_subscriber_item, parent, false);
        } else {
            v = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_show_item, parent, false);
        }
        return new SettingsItemViewHolder(v);
    }
}
