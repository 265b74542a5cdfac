/*
 * Supplies the rows of the privacy settings list. Subscribed users see a single lock folder row;
 * others see four rows: the lock folder row, a divider, a pay hint header and a subscribe button.
 * getItemViewType maps each position to a type, onCreateViewHolder picks the layout for that type,
 * and onBindViewHolder fills the shared SettingsItemHolder by type. Binding reads subscription and
 * lock password state from UserAccount each time it runs. Clicks go to SettingsClickListener, with
 * code 0 for the lock row and 1 for the subscribe button.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;

public final class PrivacyAdapter extends RecyclerView.Adapter {
    public final PrivacySettingsFragment fragment;

    public PrivacyAdapter(PrivacySettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getItemCount() {
        // Count and view types both read isSubscribed at call time, so when that state changes the
        // adapter has to be notified or count and types can disagree.
        return UserAccount.getInstance().isSubscribed() ? 1 : 4;
    }

    @Override
    public final int getItemViewType(int position) {
        if (UserAccount.getInstance().isSubscribed()) {
            return 1;
        }
        // For a non-subscriber, position 0 gives type 1 (lock row), 1 gives 3 (divider), 2 gives 4
        // (header) and 3 gives 2 (subscribe button).
        if (position == 1) {
            return 3;
        }
        if (position == 2) {
            return 4;
        }
        return position == 3 ? 2 : 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsItemHolder settingsHolder = (SettingsItemHolder) holder;
        // The type is recomputed from the position, not read from the holder.
        int itemViewType = getItemViewType(position);
        PrivacySettingsFragment fragment = this.fragment;
        if (itemViewType == 1) {
            // A stored lock password hash switches the detail text from the not-set label to the
            // modify label.
            if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5())) {
                settingsHolder.detailView.setText(fragment.getString(R.string.modify_email_password));
            } else {
                settingsHolder.detailView.setText(fragment.getString(R.string.notset));
            }
            TextView titleView = settingsHolder.titleView;
            TextView detailView = settingsHolder.detailView;
            titleView.setText(fragment.getString(R.string.lock_folder));
            // The lock row is always shown, but it is enabled and uses the normal colors only for
            // subscribers; others get the disabled colors.
            settingsHolder.itemView.setEnabled(UserAccount.getInstance().isSubscribed());
            if (UserAccount.getInstance().isSubscribed()) {
                titleView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
                detailView.setTextColor(ThemeManager.getInstance().theme.mutedForegroundColor());
            } else {
                titleView.setTextColor(ThemeManager.getInstance().theme.foregroundDisabledColor());
                detailView.setTextColor(ThemeManager.getInstance().theme.mutedForegroundDisabledColor());
            }
            settingsHolder.itemView.setOnClickListener(new SettingsClickListener(this, 0));
            return;
        }
        if (itemViewType == 2) {
            // When the lang resource is zh the button gets a fixed 130dp width, while other
            // languages wrap their content; the height is 60dp either way.
            LinearLayout.LayoutParams params = fragment.getString(R.string.lang).equals("zh") ?
                    new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130.0f, true), DisplayUtils.dpToPx(60.0f, true)) :
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(60.0f, true));
            MaterialButton subscribeButton = settingsHolder.subscribeButton;
            subscribeButton.setLayoutParams(params);
            subscribeButton.setOnClickListener(new SettingsClickListener(this, 1));
            // The tint list gives the disabled state one color and the enabled state another; the
            // negated attribute id matches views that are not enabled.
            subscribeButton.setBackgroundTintList(new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}},
                    new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()}
            ));
            return;
        }
        if (itemViewType == 4) {
            settingsHolder.headerTitle.setText(fragment.getResources().getString(R.string.settings_pay_hint));
            settingsHolder.headerTitle.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
            return;
        }
        if (itemViewType == 3) {
            // A divider row only needs its background color.
            settingsHolder.divider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        View view;
        // Types 2, 3 and 4 each have their own layout, and type 1 or any unknown type uses the
        // privacy item layout. All of them are wrapped in SettingsItemHolder, so each layout has
        // to supply the views its bind branch reads.
        if (viewType == 2) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(group, R.layout.wm_layout_subscriber_item, group, false);
        } else if (viewType == 3) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(group, R.layout.wm_layout_sep_item, group, false);
        } else if (viewType == 4) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(group, R.layout.wm_layout_header_item, group, false);
        } else {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(group, R.layout.wm_layout_settings_privacy_item, group, false);
        }
        return new SettingsItemHolder(view);
    }
}
