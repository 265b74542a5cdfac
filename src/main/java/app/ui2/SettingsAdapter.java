/*
 * Builds and shows the main settings list in a RecyclerView. rebuildItems fills items with
 * MenuRowItem rows chosen by the user's subscription state, and getItemCount calls it on every
 * query, so each layout pass picks up the latest state. onBindViewHolder handles three row types
 * from the type field: 0 is a settings row with title, detail, icon and click handler; 2 is a
 * separator; anything else is the version row at the bottom. onCreateViewHolder picks the matching
 * layout for each type, and every row uses AboutViewHolder, whose views are checked for null
 * because each layout has only some of them.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.adapters.SettingsDelegate;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.ArrayList;
import java.util.Locale;

public final class SettingsAdapter extends RecyclerView.Adapter {
    /**
     * Holds MenuRowItem objects in display order. Only rebuildItems adds to it. RecyclerView
     * positions index it directly.
     */
    public final ArrayList items = new ArrayList();
    public final SettingsFragment owner;
    public final SettingsMenuClickListener refreshListener;

    public SettingsAdapter(SettingsFragment settingsFragment) {
        this.owner = settingsFragment;
        this.refreshListener = new SettingsMenuClickListener(this, 16);
    }

    /**
     * Clears the list and rebuilds it from scratch. Subscribed with invite items gives 7 rows, a
     * separator and row 107, then 5 common rows, 14 in all. Subscribed without items gives 13. Not
     * subscribed gives 5 rows, a separator and the 5 common rows, 11 in all.
     */
    public final void rebuildItems() {
        ArrayList arrayList = this.items;
        arrayList.clear();
        boolean subscribed = UserAccount.getInstance().isSubscribed();
        // Counts as having items only when the list exists and is not empty. Row 107 depends on
        // this, and so does its icon choice in onBindViewHolder.
        boolean hasItems = UserAccount.getInstance().getItems() != null && !UserAccount.getInstance().getItems().isEmpty();
        SettingsFragment settingsFragment = this.owner;
        // Each branch orders the rows differently and passes different listener kinds. The same
        // id, such as 101, can run a different action depending on subscription.
        if (subscribed) {
            arrayList.add(MenuRowItem.create(101, new SettingsTitles(this, 0), new SettingsTitles(this, 1), new SettingsItem(1), new SettingsMenuClickListener(this, 7)));
            arrayList.add(MenuRowItem.create(102, new SettingsTitles(this, 17), new SettingsTitles(this, 23), new SettingsItem(3), new SettingsMenuClickListener(this, 15)));
            arrayList.add(MenuRowItem.create(105, new SettingsTitles(this, 28), new SubscriptionStatusText(settingsFragment, 1), new SettingsItem(0), new SettingsMenuClickListener(this, 6)));
            arrayList.add(MenuRowItem.create(103, new SettingsTitles(this, 16), new SettingsTitles(this, 22), new SettingsItem(8), new SettingsMenuClickListener(this, 17)));
            arrayList.add(MenuRowItem.create(115, new QuickMenuTitle(this, 1), new QuickMenuTitle(this, 0), new SettingsItem(9), new SettingsMenuClickListener(this, 0)));
            arrayList.add(MenuRowItem.create(106, new SettingsTitles(this, 2), new SubscriptionStatusText(settingsFragment, 0), new SettingsDelegate(28), new SettingsMenuClickListener(this, 1)));
            arrayList.add(MenuRowItem.create(104, new SettingsTitles(this, 3), new SettingsTitles(this, 4), new SettingsDelegate(29), new SettingsMenuClickListener(this, 2)));
            // Type 2 with no providers or listener is a separator. onBindViewHolder only colours
            // its divider.
            arrayList.add(new MenuRowItem(2, 113, null, null, null, null, false));
            // The invite row is added only for subscribers with at least one item.
            if (hasItems) {
                arrayList.add(MenuRowItem.create(107, new SettingsTitles(this, 5), new SettingsTitles(this, 6), new SettingsItem(2), new SettingsMenuClickListener(this, 3)));
            }
        } else {
            arrayList.add(MenuRowItem.create(112, new SettingsTitles(this, 7), new SubscriptionStatusText(settingsFragment, 0), new SettingsDelegate(28), new SettingsMenuClickListener(this, 4)));
            arrayList.add(MenuRowItem.create(101, new SettingsTitles(this, 8), new SettingsTitles(this, 9), new SettingsItem(1), new SettingsMenuClickListener(this, 5)));
            arrayList.add(MenuRowItem.create(102, new SettingsTitles(this, 10), new SettingsTitles(this, 11), new SettingsItem(3), new SettingsMenuClickListener(this, 8)));
            arrayList.add(MenuRowItem.create(103, new SettingsTitles(this, 12), new SettingsTitles(this, 13), new SettingsItem(8), new SettingsMenuClickListener(this, 9)));
            arrayList.add(MenuRowItem.create(104, new SettingsTitles(this, 14), new SettingsTitles(this, 15), new SettingsDelegate(29), new SettingsMenuClickListener(this, 10)));
            arrayList.add(new MenuRowItem(2, 113, null, null, null, null, false));
        }
        arrayList.add(MenuRowItem.create(108, new SettingsTitles(this, 18), new SettingsTitles(this, 19), new SettingsItem(4), new SettingsMenuClickListener(this, 11)));
        arrayList.add(MenuRowItem.create(109, new SettingsTitles(this, 20), new SettingsTitles(this, 21), new SettingsItem(5), new SettingsMenuClickListener(this, 12)));
        arrayList.add(MenuRowItem.create(110, new SettingsTitles(this, 24), new SettingsTitles(this, 25), new SettingsItem(6), new SettingsMenuClickListener(this, 13)));
        SettingsTitles titleProvider = new SettingsTitles(this, 26);
        SettingsTitles detailProvider = new SettingsTitles(this, 27);
        SettingsItem iconProvider = new SettingsItem(7);
        SettingsMenuClickListener clickListener = new SettingsMenuClickListener(this, 14);
        // Built with enabled true, so onBindViewHolder always hides this row's detail text, even
        // though a detail provider is given.
        arrayList.add(new MenuRowItem(0, 111, titleProvider, detailProvider, iconProvider, clickListener, true));
        // Type 1 is the version row. It is always last, and the layout chosen for it reads none of
        // these providers.
        arrayList.add(new MenuRowItem(1, 114, null, null, null, null, false));
    }

    /**
     * Rebuilds the list on every call, because subscription or item state may have changed since
     * the last layout.
     */
    @Override
    public final int getItemCount() {
        rebuildItems();
        return this.items.size();
    }

    /**
     * Rebuilds only when the list is empty, so a type query before any count query still finds
     * rows.
     */
    @Override
    public final int getItemViewType(int i) {
        ArrayList arrayList = this.items;
        // Positions come from the count, so after a rebuild the index here falls inside the new
        // list.
        if (arrayList.isEmpty()) {
            rebuildItems();
        }
        return ((MenuRowItem) arrayList.get(i)).type;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int i2;
        AboutViewHolder aboutViewHolder = (AboutViewHolder) viewHolder;
        ArrayList arrayList = this.items;
        if (arrayList.isEmpty()) {
            rebuildItems();
        }
        MenuRowItem menuRowItem = (MenuRowItem) arrayList.get(i);
        int i3 = menuRowItem.type;
        // Any type other than 0 and 2 falls into the version row branch below.
        if (i3 != 0) {
            // Separator: colour the divider, if the layout has one, and return before the
            // settings-row code runs.
            if (i3 == 2) {
                View findViewById = aboutViewHolder.itemView.findViewById(R.id.diver_view);
                if (findViewById != null) {
                    findViewById.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
                    return;
                }
                return;
            }
            SettingsMenuClickListener settingsMenuClickListener = this.refreshListener;
            ImageView imageView = aboutViewHolder.versionLogo;
            TextView textView = aboutViewHolder.versionText;
            TextView textView2 = aboutViewHolder.copyrightText;
            SettingsFragment settingsFragment = this.owner;
            if (imageView != null) {
                imageView.setImageResource(ThemeManager.getInstance().theme.settingsLogoRes);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // New params copy only the width and height from the layout, so only the top
                // margin set below applies afterwards.
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height);
                // Subscribers see more rows above, so the logo sits 15 dp from the rows above it.
                // Non-subscribers get 55 dp.
                if (UserAccount.getInstance().isSubscribed()) {
                    layoutParams2.setMargins(0, DisplayUtils.dpToPx(15.0f, true), 0, 0);
                } else {
                    layoutParams2.setMargins(0, DisplayUtils.dpToPx(55.0f, true), 0, 0);
                }
                imageView.setLayoutParams(layoutParams2);
            }
            if (textView != null) {
                Locale.getDefault();
                // The app name plus a fixed suffix, not a translated string.
                textView.setText(settingsFragment.getString(R.string.app_name) + " \u4e2d\u56fd\u7248 6.4.0 ");
                // All three views of the version row share refreshListener instead of a per-row
                // listener.
                textView.setOnClickListener(settingsMenuClickListener);
            }
            if (textView2 != null) {
                textView2.setText(settingsFragment.getString(R.string.copyright));
                textView2.setOnClickListener(settingsMenuClickListener);
            }
            if (imageView != null) {
                imageView.setOnClickListener(settingsMenuClickListener);
                return;
            }
            return;
        }
        TextView textView3 = aboutViewHolder.titleView;
        TextView textView4 = aboutViewHolder.detailView;
        ImageView imageView2 = aboutViewHolder.imageView;
        // A row without a title provider shows an empty string. This clears any title left from
        // the row's earlier use.
        if (textView3 != null) {
            TextProvider textProvider2 = menuRowItem.first;
            textView3.setText(textProvider2 != null ? textProvider2.get() : "");
        }
        TextProvider textProvider3 = menuRowItem.second;
        if (textView4 != null) {
            // The detail line is hidden for enabled rows and for rows with no second provider.
            // Otherwise it is shown and filled.
            if (menuRowItem.enabled || textProvider3 == null) {
                textView4.setVisibility(View.GONE);
            } else {
                textView4.setVisibility(View.VISIBLE);
                textView4.setText(textProvider3.get());
            }
            textView4.setTextColor(ThemeManager.getInstance().theme.mutedForegroundColor());
        }
        int i4 = menuRowItem.titleRes;
        if (imageView2 != null) {
            // The invite row gets its own icon only while the user has items. Otherwise it falls
            // through to the row's normal icon.
            if (i4 == 107 && UserAccount.getInstance().getItems() != null && !UserAccount.getInstance().getItems().isEmpty()) {
                UserAccount userAccount = UserAccount.getInstance();
                // Shows the plain tinted icon only when neither flag is set. Either flag switches
                // to the red variant, which has a night version for dark themes.
                if (!userAccount.hasReceivedItems && !userAccount.hasMoreItems) {
                    imageView2.setImageResource(R.drawable.ic_settings_invite);
                    imageView2.setColorFilter(ThemeManager.getInstance().theme.iconColor());
                } else {
                    if (ThemeManager.getInstance().theme.isDark()) {
                        i2 = R.drawable.ic_settings_invite_red_night;
                    } else {
                        i2 = R.drawable.ic_settings_invite_red;
                    }
                    imageView2.setImageResource(i2);
                    // Clears the tint so the red drawable keeps its own colours.
                    imageView2.setColorFilter(0);
                }
            } else {
                ValueSupplier iconProvider = menuRowItem.valueSupplier;
                if (iconProvider != null) {
                    imageView2.setImageResource(iconProvider.getIconRes());
                }
                imageView2.setColorFilter(ThemeManager.getInstance().theme.iconColor());
            }
        }
        // Row 112 for non-subscribers gets the accent colour on both title and icon. This runs
        // after the icon tint above, so the accent colour replaces it. All other rows use the
        // normal title colour.
        if (UserAccount.getInstance().isSubscribed() || i4 != 112) {
            if (textView3 != null) {
                textView3.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
            }
        } else {
            if (textView3 != null) {
                textView3.setTextColor(ThemeManager.getInstance().theme.accentColor());
            }
            if (imageView2 != null) {
                imageView2.setColorFilter(ThemeManager.getInstance().theme.accentColor());
            }
        }
        // Set on every bind, so a recycled row always runs its current row's action. Separators
        // return earlier and get no listener.
        aboutViewHolder.itemView.setOnClickListener(menuRowItem.clickListener);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        int i2;
        // Must match the type values used in rebuildItems: 0 for settings rows, 2 for the
        // separator, anything else for the version layout.
        if (i == 0) {
            i2 = R.layout.wm_tablet_layout_settings_item;
        } else if (i == 2) {
            i2 = R.layout.wm_layout_sep_item;
        } else {
            i2 = R.layout.wm_layout_settings_version_item;
        }
        return new AboutViewHolder(com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, i2, viewGroup, false));
    }
}
