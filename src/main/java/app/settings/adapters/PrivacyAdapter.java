/*
 * Lists the privacy settings, with rows that depend on the subscription state. A subscriber sees
 * only the lock-folder row, while a non-subscriber sees four rows: the lock-folder entry, then a
 * separator, a hint header and a subscribe button. Each binding reads the account and theme
 * singletons anew, so rebinding after the subscription or lock password changes picks up the new
 * text and colors. Clicks go through PrivacyClickListener, whose kind selects the screen to open.
 */
package app.settings.adapters;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SettingsPrivacyActivity;

import com.tencent.mm.opensdk.modelbiz.a_2;

import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;

public final class PrivacyAdapter extends RecyclerView.Adapter {

    public final wm_SettingsPrivacyActivity activity;

    public PrivacyAdapter(wm_SettingsPrivacyActivity wm_settingsprivacyactivity) {
        super();
        activity = wm_settingsprivacyactivity;
    }

    @Override
    public final int getItemCount() {
        if (UserAccount.getInstance().isSubscribed()) {
            return 1;
        }
        return 4;
    }

    @Override
    public final int getItemViewType(int i) {
        // View types are 1 for the lock-folder row, 3 for the separator, 4 for the hint header and
        // 2 for the subscribe button; for a non-subscriber, positions 0 to 3 map to 1, 3, 4, 2.
        if (UserAccount.getInstance().isSubscribed()) {
            return 1;
        }
        if (i == 1) {
            return 3;
        }
        if (i == 2) {
            return 4;
        }
        return i != 3 ? 1 : 2;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PrivacyViewHolder holder = (PrivacyViewHolder) viewHolder;
        int itemViewType = getItemViewType(i);

        if (itemViewType == 1) {
            holder.itemTitle.setText(activity.getString(R.string.lock_folder));
            // The detail shows the modify text when a lock password hash is stored, and the
            // not-set text when it is null or empty.
            if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5())) {
                holder.itemDetail.setText(activity.getString(R.string.modify_email_password));
            } else {
                holder.itemDetail.setText(activity.getString(R.string.notset));
            }
            // The row is enabled only for subscribers; for others it is disabled and drawn in the
            // hint and muted colors.
            holder.itemView.setEnabled(UserAccount.getInstance().isSubscribed());
            if (UserAccount.getInstance().isSubscribed()) {
                holder.itemTitle.setTextColor(ThemeManager.getInstance().theme.foregroundColor());
                holder.itemDetail.setTextColor(ThemeManager.getInstance().theme.textColor());
            } else {
                holder.itemTitle.setTextColor(ThemeManager.getInstance().theme.hintTextColor());
                holder.itemDetail.setTextColor(ThemeManager.getInstance().theme.mutedForegroundColor());
            }
            holder.itemView.setOnClickListener(new PrivacyClickListener(this, 0));
        }
        if (itemViewType == 2) {
            LinearLayout.LayoutParams params;
            // When the lang string resource equals "zh", the button gets a fixed 130dp width,
            // otherwise it wraps its content; the height is 60dp either way.
            if (activity.getString(R.string.lang).equals("zh")) {
                params = new LinearLayout.LayoutParams(DisplayUtils.dpToPx((float) 130.0, true), DisplayUtils.dpToPx((float) 60.0, true));
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx((float) 60.0, true));
            }
            holder.subscribeButton.setLayoutParams(params);
            holder.subscribeButton.setOnClickListener(new PrivacyClickListener(this, 1));
            // The disabled state is listed first, so a disabled button takes the theme's disabled
            // color.
            holder.subscribeButton.setBackgroundTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_enabled}},
                    new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()}));
        }
        if (itemViewType == 4) {
            holder.headerTitle.setText(activity.getResources().getString(R.string.settings_pay_hint));
            holder.headerTitle.setTextColor(ThemeManager.getInstance().theme.hintTextColor());
        }
        if (itemViewType == 3) {
            holder.divider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // Layouts follow getItemViewType; type 1 and any unlisted value fall through to the plain
        // privacy row layout.
        if (i == 2) {
            view = a_2.o(viewGroup, R.layout.wm_layout_subscriber_item, viewGroup, false);
        } else if (i == 3) {
            view = a_2.o(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false);
        } else if (i == 4) {
            view = a_2.o(viewGroup, R.layout.wm_layout_header_item, viewGroup, false);
        } else
        {
            view = a_2.o(viewGroup, R.layout.wm_layout_settings_privacy_item, viewGroup, false);
        }
        return new PrivacyViewHolder(view);
    }
}
