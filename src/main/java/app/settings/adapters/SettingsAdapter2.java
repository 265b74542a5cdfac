package app.settings.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.core.state.b;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SettingsActivity;

import com.tencent.mm.opensdk.modelbiz.a_2;

import java.util.ArrayList;
import java.util.Locale;

import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;

public final class SettingsAdapter2 extends RecyclerView.Adapter {
    /**
     * Refilled from scratch by rebuildItems; the type and bind methods rebuild it themselves if
     * they find it empty.
     */
    public final ArrayList<ListItem> items = new ArrayList<>();
    public final wm_SettingsActivity activity;
    public final SettingsClickListener listener = new SettingsClickListener(this, 0);

    public SettingsAdapter2(wm_SettingsActivity wm_settingsactivity) {
        super();
        activity = wm_settingsactivity;
    }

    /**
     * Example: a subscriber gets seven rows, a separator and, only when the account's items list
     * is non-empty, the 207 entry; a non-subscriber gets five rows and a separator. Both then end
     * with four more rows and the footer, giving 13 or 14 entries for a subscriber and 11 for a
     * non-subscriber.
     */
    public final void rebuildItems() {
        items.clear();
        boolean subscribed = UserAccount.getInstance().isSubscribed();
        int requestCode = wm_SettingsActivity.requestCode;
        // i is 1 only when getItems() is non-null and non-empty, and it decides whether the 207
        // entry is added.
        int i = UserAccount.getInstance().getItems() != null && !UserAccount.getInstance().getItems().isEmpty() ? 1 : 0;
        if (subscribed) {
            items.add(ListItem.create(201, new SettingsTitleProvider(this, 4), new SettingsTitleProvider(this, 0), new b(25), new SettingsClickListener(this, 7)));
            items.add(ListItem.create(202, new SettingsTitleProvider(this, 16), new SettingsTitleProvider(this, 22), new b(28), new SettingsClickListener(this, 16)));
            items.add(ListItem.create(205, new SettingsTitleProvider(this, 28), new SettingsSummaryProvider(activity, 1), new b(27), new SettingsClickListener(this, 10)));
            items.add(ListItem.create(203, new SettingsTitleProvider(this, 21), new SettingsTitleProvider(this, 27), new SettingsDelegate(3), new SettingsClickListener(this, 17)));
            items.add(ListItem.create(215, new QuickMenuTitleProvider(this, 1), new QuickMenuTitleProvider(this, 0), new b(22), new SettingsClickListener(this, 1)));
            items.add(ListItem.create(206, new SettingsTitleProvider(this, 1), new SettingsSummaryProvider(activity, 0), new b(23), new SettingsClickListener(this, 2)));
            items.add(ListItem.create(204, new SettingsTitleProvider(this, 2), new SettingsTitleProvider(this, 3), new b(24), new SettingsClickListener(this, 3)));
            items.add(new ListItem(2, 213, null, null, null, null, false));
            if (i != 0) {
                items.add(ListItem.create(207, new SettingsTitleProvider(this, 5), new SettingsTitleProvider(this, 6), new b(26), new SettingsClickListener(this, 4)));
            }
        } else {
            items.add(ListItem.create(212, new SettingsTitleProvider(this, 7), new SettingsSummaryProvider(activity, 0), new b(23), new SettingsClickListener(this, 5)));
            items.add(ListItem.create(201, new SettingsTitleProvider(this, 8), new SettingsTitleProvider(this, 9), new b(25), new SettingsClickListener(this, 6)));
            items.add(ListItem.create(202, new SettingsTitleProvider(this, 10), new SettingsTitleProvider(this, 11), new b(28), new SettingsClickListener(this, 8)));
            items.add(ListItem.create(203, new SettingsTitleProvider(this, 12), new SettingsTitleProvider(this, 13), new SettingsDelegate(3), new SettingsClickListener(this, 9)));
            items.add(ListItem.create(204, new SettingsTitleProvider(this, 14), new SettingsTitleProvider(this, 15), new b(24), new SettingsClickListener(this, 11)));
            items.add(new ListItem(2, 213, null, null, null, null, false));
        }
        items.add(ListItem.create(208, new SettingsTitleProvider(this, 17), new SettingsTitleProvider(this, 18), new b(29), new SettingsClickListener(this, 12)));
        items.add(ListItem.create(209, new SettingsTitleProvider(this, 19), new SettingsTitleProvider(this, 20), new SettingsDelegate(0), new SettingsClickListener(this, 13)));
        items.add(ListItem.create(210, new SettingsTitleProvider(this, 23), new SettingsTitleProvider(this, 24), new SettingsDelegate(1), new SettingsClickListener(this, 14)));
        SettingsTitleProvider titleProvider = new SettingsTitleProvider(this, 25);
        SettingsTitleProvider detailProvider = new SettingsTitleProvider(this, 26);
        SettingsDelegate iconDelegate = new SettingsDelegate(2);
        SettingsClickListener clickListener = new SettingsClickListener(this, 15);
        // Built with the constructor rather than create, with view type 0 and the enabled flag
        // true, so binding hides its detail line.
        items.add(new ListItem(0, 211, titleProvider, detailProvider, iconDelegate, clickListener, true));
        // Footer entry of view type 1 with no providers; binding fills it from the theme and the
        // account instead.
        items.add(new ListItem(1, 214, null, null, null, null, false));
    }

    @Override
    public final int getItemCount() {
        // Rebuilding here makes each count reflect the current state; getItemViewType and
        // onBindViewHolder then index the list this call built.
        rebuildItems();
        return items.size();
    }

    @Override
    public final int getItemViewType(int i) {
        ArrayList<ListItem> items = this.items;
        // The fallback covers a call that arrives before any count. The local reference stays
        // valid because rebuildItems clears and refills the same list object.
        if (items.isEmpty()) {
            rebuildItems();
        }
        return items.get(i).viewType;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AboutViewHolder holder = (AboutViewHolder) viewHolder;
        ArrayList<ListItem> items = this.items;
        if (items.isEmpty()) {
            rebuildItems();
        }

        ListItem item = items.get(i);

        int viewType = item.viewType;
        int labelRes = item.labelRes;
        LabelProvider secondaryLabel = item.secondaryLabel;

        if (viewType == 0) {
            TextView title = holder.title;
            TextView detail = holder.detail;
            ImageView icon = holder.icon;

            if (title != null) {
                LabelProvider primaryLabel = item.primaryLabel;
                title.setText(primaryLabel != null ? primaryLabel.get() : "");
            }

            if (detail != null) {
                // The detail line shows only when the enabled flag is false and a detail provider
                // exists; otherwise GONE removes it from the layout.
                if (!item.enabled && secondaryLabel != null) {
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(secondaryLabel.get());
                } else {
                    detail.setVisibility(View.GONE);
                }
                detail.setTextColor(ThemeManager.getInstance().theme.textColor());
            }

            iconBlock:
            if (icon != null) {
                // The invite entry picks its icon from the account state instead of the item's provider
                if (labelRes == 207) {
                    int requestCode = wm_SettingsActivity.requestCode;
                    // Example: with a non-empty items list and both hasReceivedItems and
                    // hasMoreItems false, the plain invite icon gets the icon tint; if either flag
                    // is set, the red variant for the dark or light theme is shown without tint.
                    if (UserAccount.getInstance().getItems() != null && !UserAccount.getInstance().getItems().isEmpty()) {
                        UserAccount account = UserAccount.getInstance();
                        if (!account.hasReceivedItems && !account.hasMoreItems) {
                            icon.setImageResource(R.drawable.ic_settings_invite);
                            icon.setColorFilter(ThemeManager.getInstance().theme.iconColor());
                            // Leaving the labeled block skips the provider icon and tint below,
                            // which would otherwise replace this choice.
                            break iconBlock;
                        }
                        icon.setImageResource(ThemeManager.getInstance().theme.isDark() ? R.drawable.ic_settings_invite_red_night : R.drawable.ic_settings_invite_red);
                        // A fully transparent tint leaves the red artwork in its own colors.
                        icon.setColorFilter(0);
                        break iconBlock;
                    }
                }

                // With a null icon provider, a recycled view keeps the image from its previous
                // binding, but the tint is still reset.
                IntProvider valueProvider = item.valueProvider;
                if (valueProvider != null) {
                    icon.setImageResource(valueProvider.getValue());
                }
                icon.setColorFilter(ThemeManager.getInstance().theme.iconColor());
            }

            // For a non-subscriber the 212 entry is greyed in both title and icon, and its click
            // listener is still set below.
            if (!UserAccount.getInstance().isSubscribed() && labelRes == 212) {
                if (title != null) {
                    title.setTextColor(ThemeManager.getInstance().theme.disabledColor());
                }
                if (icon != null) {
                    icon.setColorFilter(ThemeManager.getInstance().theme.disabledColor());
                }
            } else if (title != null) {
                title.setTextColor(ThemeManager.getInstance().theme.foregroundColor());
            }
            holder.itemView.setOnClickListener(item.clickListener);
            return;
        }
        if (viewType == 2) {
            View divider = holder.divider;
            // Separator rows only recolor their divider; if the layout lacks one, nothing is
            // bound.
            if (divider != null) {
                divider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
                return;
            }
        } else {
            // Every type other than 0 and 2 is bound as the footer.
            ImageView logo = holder.logo;
            TextView copyright = holder.copyright;
            TextView version = holder.version;

            if (logo != null) {
                logo.setImageResource(ThemeManager.getInstance().theme.settingsLogoRes);
                LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
                // The new params copy only the logo's width and height, which assumes the parent
                // is a LinearLayout. The top margin is rebuilt on each bind: 15dp for subscribers
                // and 55dp otherwise.
                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(logoParams.width, logoParams.height);
                if (UserAccount.getInstance().isSubscribed()) {
                    layoutParams.setMargins(0, DisplayUtils.dpToPx(15.0f, true), 0, 0);
                } else {
                    layoutParams.setMargins(0, DisplayUtils.dpToPx(55.0f, true), 0, 0);
                }
                logo.setLayoutParams(layoutParams);
            }

            if (version != null) {
                int requestCode = wm_SettingsActivity.requestCode;
                Locale.getDefault();
                version.setText((activity.getString(R.string.app_name) + " " + "中国版" + " " + "6.4.0" + " "));
                version.setTextColor(ThemeManager.getInstance().theme.linkColor());
                version.setOnClickListener(listener);
            }

            if (copyright != null) {
                int requestCode = wm_SettingsActivity.requestCode;
                copyright.setText(activity.getResources().getString(R.string.copyright));
                copyright.setTextColor(ThemeManager.getInstance().theme.linkColor());
                copyright.setOnClickListener(listener);
            }

            if (logo != null) {
                logo.setOnClickListener(listener);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // Type 0 gets the settings row layout, 2 the separator, and every other type the version
        // footer, matching the branches in onBindViewHolder.
        if (i == 0) {
            view = a_2.o(viewGroup, R.layout.wm_layout_settings_item, viewGroup, false);
        } else if (i == 2) {
            view = a_2.o(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false);
        } else {
            view = a_2.o(viewGroup, R.layout.wm_layout_settings_version_item, viewGroup, false);
        }
        return new AboutViewHolder(view);
    }
}
