/*
 * Builds and binds the display settings list as a flat list of typed rows: section titles,
 * switches, option rows that open a target screen, dividers and a subscribe button. buildItems
 * rebuilds the rows from scratch, and getItemCount calls it on every query, so the list follows
 * the current subscription state. getItemViewType and onBindViewHolder rebuild only when the list
 * is empty. Each row's type picks its layout in onCreateViewHolder and its binding branch in
 * onBindViewHolder. Switch and option rows are greyed out and disabled without a subscription.
 */
package app.settings.adapters;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_ShowActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.api.ApiClient;
import app.theme.ThemeManager;
import app.ui.OptionClickListener;
import app.data.DatabaseLock;

public final class ShowSettingsAdapter extends RecyclerView.Adapter {
    public final wm_ShowActivity activity;
    /**
     * Rebuilt in place by buildItems; positions passed in by RecyclerView index this list.
     */
    public final ArrayList<ShowListItem> items = new ArrayList<>();

    public ShowSettingsAdapter(wm_ShowActivity activity) {
        this.activity = activity;
    }

    public final void buildItems() {
        // Cleared first so that repeated calls, one per getItemCount, never duplicate rows.
        items.clear();

        boolean subscribe = UserAccount.getInstance().isSubscribed();
        items.add(ShowListItem.ofTitle(new SettingLabelProvider(this, 0)));
        items.add(ShowListItem.ofSwitch(new SettingLabelProvider(this, 2), new ApiClient(16)));
        items.add(ShowListItem.ofSwitch(new SettingLabelProvider(this, 7), new ApiClient(17)));
        items.add(ShowListItem.ofSwitch(new SettingLabelProvider(this, 8), new ApiClient(18)));
        items.add(ShowListItem.ofSwitch(new SettingLabelProvider(this, 10), new ApiClient(19)));
        items.add(ShowListItem.ofDivider());

        items.add(ShowListItem.ofTitle(new SettingLabelProvider(this, 11)));
        // Type 4 rows carry a title, a detail label and a ShowActivityTarget index. The type 4
        // bind uses the target to decide whether the row is clickable.
        items.add(new ShowListItem(4, new SettingLabelProvider(this, 12), new SettingLabelProvider(this, 13), new ShowActivityTarget(this.activity, 1), null));
        items.add(new ShowListItem(4, new SettingLabelProvider(this, 14), new SettingLabelProvider(this, 9), new ShowActivityTarget(this.activity, 2), null));
        items.add(ShowListItem.ofDivider());

        items.add(ShowListItem.ofTitle(new SettingLabelProvider(this, 15)));
        items.add(ShowListItem.ofSwitch(new SettingLabelProvider(this, 16), new ApiClient(20)));
        items.add(ShowListItem.ofDivider());

        items.add(ShowListItem.ofTitle(new SettingLabelProvider(this, 17)));
        items.add(ShowListItem.ofSwitch(new SettingLabelProvider(this, 18), new ApiClient(21)));
        items.add(new ShowListItem(4, new SettingLabelProvider(this, 19), new SettingLabelProvider(this, 20), new ShowActivityTarget(this.activity, 3), null));
        items.add(ShowListItem.ofDivider());

        items.add(ShowListItem.ofTitle(new SettingLabelProvider(this, 1)));
        // This switch is backed by a DatabaseLock tied to this adapter rather than by an
        // ApiClient.
        items.add(ShowListItem.ofSwitch(new SettingLabelProvider(this, 3), new DatabaseLock(this)));
        items.add(ShowListItem.ofDivider());
        items.add(new ShowListItem(4, new SettingLabelProvider(this, 4), new SettingLabelProvider(this, 5), new ShowActivityTarget(this.activity, 0), null));

        // Subscribers end the list with one more title row. Others get a divider, a title and a
        // type 6 subscribe-button row with no labels or target.
        if (subscribe) {
            items.add(ShowListItem.ofTitle(new SettingsDelegate(4)));
            return;
        }

        items.add(ShowListItem.ofDivider());
        items.add(ShowListItem.ofTitle(new SettingLabelProvider(this, 6)));
        items.add(new ShowListItem(6, null, null, null, null));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        // Types 2, 1, 3 and 6 have their own layouts; any other type, 4 included, uses the generic
        // option layout.
        if (viewType == 2) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_header_item, parent, false);
        } else if (viewType == 1) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_show_switch_item, parent, false);
        } else if (viewType == 3) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false);
        } else if (viewType == 6) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_subscriber_item, parent, false);
        } else {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_show_item, parent, false);
        }
        return new GroupsFragment(view);
    }

    @Override
    public final int getItemViewType(int position) {
        // Filled on demand when empty, so a type query never reads an unbuilt list.
        if (items.isEmpty()) {
            buildItems();
        }
        return items.get(position).type;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final GroupsFragment holder = (GroupsFragment) viewHolder;
        if (items.isEmpty()) {
            buildItems();
        }
        final var item = items.get(position);
        final boolean subscribe = UserAccount.getInstance().isSubscribed();
        final int type = item.type;
        final Checkable checkable = item.switchListener;
        final StringSupplier title = item.titleSupplier;
        String empty = "";

        if (type == 2) {
            holder.headerTitle.setText(title != null ? title.get() : empty);
            holder.headerTitle.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
        } else if (type == 1) {
            final SwitchMaterial switchTextView = holder.switchView;
            final TextView textView = holder.switchItemTitle;
            // Switch rows stay visible without a subscription, but they cannot be toggled and
            // their titles use the disabled color.
            switchTextView.setEnabled(subscribe);
            holder.itemView.setEnabled(subscribe);
            if (subscribe) {
                textView.setTextColor(ThemeManager.getInstance().theme.textColor());
            } else {
                textView.setTextColor(ThemeManager.getInstance().theme.foregroundDisabledColor());
            }

            // The state lists match in order: checked first, then the empty set, which matches any
            // other state. Unchecked switches therefore get the muted thumb and the off track.
            final ColorStateList thumb = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{ThemeManager.getInstance().theme.switchThumbColor(), ThemeManager.getInstance().theme.mutedForegroundColor()});
            final ColorStateList track = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{ThemeManager.getInstance().theme.switchTrackColor(), ThemeManager.getInstance().theme.switchTrackOffColor()});
            switchTextView.setThumbTintList(thumb);
            switchTextView.setTrackTintList(track);
            textView.setText(title != null ? title.get() : empty);
            if (checkable != null) {
                // The old listener is removed before setChecked so that restoring a recycled row's
                // state does not fire it; the new listener is attached afterwards.
                switchTextView.setOnCheckedChangeListener(null);
                switchTextView.setChecked(checkable.isChecked());
                switchTextView.setOnCheckedChangeListener(new com.google.android.material.chip.SwitchChangeListener(1, item));
            } else {
                switchTextView.setOnCheckedChangeListener(null);
                switchTextView.setChecked(false);
            }
        } else if (type == 4) {
            final TextView titleTextView = holder.itemTitle;
            final TextView detailTextView = holder.itemDetail;
            titleTextView.setText(title != null ? title.get() : "");

            final SettingLabelProvider detail = item.payload;
            detailTextView.setText(detail != null ? detail.get() : empty);
            // Option rows respond to taps only when the user is subscribed and a target exists.
            // Otherwise the listener is cleared, so a recycled view cannot keep one from an
            // earlier row.
            holder.itemView.setEnabled(subscribe);
            if (subscribe) {
                titleTextView.setTextColor(ThemeManager.getInstance().theme.textColor());
                detailTextView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
                if (item.activityTarget != null) {
                    holder.itemView.setOnClickListener(new OptionClickListener(position, holder, 4, item));
                } else {
                    holder.itemView.setOnClickListener(null);
                }
            } else {
                titleTextView.setTextColor(ThemeManager.getInstance().theme.foregroundDisabledColor());
                detailTextView.setTextColor(ThemeManager.getInstance().theme.mutedForegroundDisabledColor());
                holder.itemView.setOnClickListener(null);
            }
        } else if (type == 6) {
            final LinearLayout.LayoutParams layoutParams;
            final String lang = activity.getString(R.string.lang);
            // Chinese gets a fixed 130dp width; other languages use -2 (wrap content). The height
            // is 60dp in both cases.
            if (lang.equals("zh")) {
                layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130.0f, true), DisplayUtils.dpToPx(60.0f, true));
            } else {
                layoutParams = new LinearLayout.LayoutParams(-2, DisplayUtils.dpToPx(60.0f, true));
            }
            MaterialButton subscriberButton = holder.subscribeButton;
            subscriberButton.setLayoutParams(layoutParams);
            subscriberButton.setOnClickListener(new androidx.navigation.g_2(12, this));
            // The first state is the negated enabled attribute, that is disabled, which takes the
            // disabled color; enabled buttons take the normal background color.
            subscriberButton.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()}));
        } else if (type == 3) {
            holder.divider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        }
    }

    @Override
    public final int getItemCount() {
        // Rebuilding here makes each count reflect the subscription state at that moment, at the
        // cost of a full rebuild on every call.
        buildItems();
        return items.size();
    }
}
