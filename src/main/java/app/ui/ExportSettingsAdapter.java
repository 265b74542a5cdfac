/*
 * Builds the list on the export-image settings screen: two toggles, and for accounts without a
 * subscription also a separator, a header hint and a subscribe button. getItemCount and
 * getItemViewType both ask UserAccount for the subscription state on each call, so they must
 * agree: subscribed users get two rows of type 1, others get five rows typed 1, 1, 4, 2, 3.
 * onCreateViewHolder maps each type to a layout wrapped in a SheetSwitchViewHolder, and
 * onBindViewHolder fills in colours, texts and listeners by type and position.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_ExportImageSettingsActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.tencent.mm.opensdk.modelbiz.a_2;

import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;

public final class ExportSettingsAdapter extends RecyclerView.Adapter {
    public final wm_ExportImageSettingsActivity activity;

    public ExportSettingsAdapter(wm_ExportImageSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int i) {
        if (UserAccount.getInstance().isSubscribed()) {
            return 1;
        }
        // Positions 0 and 1 are always switches; for a non-subscriber, position 2 gives type 4, 3
        // gives 2 and 4 gives 3.
        return i == 0 || i == 1 ? 1 : i == 2 ? 4 : i == 3 ? 2 : 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        // Type 2 is the header, 1 the switch and 4 the separator; any other type, which from
        // getItemViewType can only be 3, gets the subscriber layout.
        if (i == 2) {
            v = a_2.o(viewGroup, R.layout.wm_layout_header_item, viewGroup, false);
        } else if (i == 1) {
            v = a_2.o(viewGroup, R.layout.wm_layout_show_switch_item, viewGroup, false);
        } else if (i != 4) {
            v = a_2.o(viewGroup, R.layout.wm_layout_subscriber_item, viewGroup, false);
        } else {
            v = a_2.o(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false);
        }
        return new SheetSwitchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = getItemViewType(i);
        SheetSwitchViewHolder sheetSwitchViewHolder = (SheetSwitchViewHolder) viewHolder;
        final wm_ExportImageSettingsActivity activity = this.activity;
        if (viewType == 2) {
            sheetSwitchViewHolder.titleView.setText(activity.getString(R.string.settings_pay_hint));
            sheetSwitchViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
            return;
        }
        if (viewType == 1) {
            // ColorStateList uses the first state set that matches, so a checked switch takes the
            // first colour and the empty set catches every unchecked one.
            int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked}, new int[] {}
            };
            int[] thumbColors = new int[] {
                ThemeManager.getInstance().theme.switchThumbColor(), ThemeManager.getInstance().theme.mutedForegroundColor()
            };
            ColorStateList thumbStateList = new ColorStateList(states, thumbColors);
            int[] trackColors = new int[] {
                ThemeManager.getInstance().theme.switchTrackColor(), ThemeManager.getInstance().theme.switchTrackOffColor()
            };
            final ColorStateList trackStateList = new ColorStateList(states, trackColors);
            final SwitchMaterial switchView = sheetSwitchViewHolder.switchView;
            final TextView switchTitle = sheetSwitchViewHolder.switchItemTitle;
            switchView.setThumbTintList(thumbStateList);
            switchView.setTrackTintList(trackStateList);
            // For non-subscribers both switches and their rows are disabled and the titles greyed,
            // but they still show their stored values.
            switchView.setEnabled(UserAccount.getInstance().isSubscribed());
            sheetSwitchViewHolder.itemView.setEnabled(UserAccount.getInstance().isSubscribed());
            if (UserAccount.getInstance().isSubscribed()) {
                switchTitle.setTextColor(ThemeManager.getInstance().theme.foregroundColor());
            } else {
                switchTitle.setTextColor(ThemeManager.getInstance().theme.foregroundDisabledColor());
            }

            boolean showAvatar = true;

            // Position 0 is the avatar switch and position 1 the skip-empty-lines switch.
            if (i == 0) {
                switchTitle.setText(activity.getString(R.string.show_avatar_export2));
            } else {
                switchTitle.setText(activity.getString(R.string.export_ignore_empty));
            }

            // Reads the activity's static field; the value is not used.
            int s = wm_ExportImageSettingsActivity.DEFAULT_FLAG;
            if (i == 0) {
                // Only the stored value 2 unchecks the avatar switch; any other value leaves it
                // checked.
                if (DisplaySettings.getInstance().avatarWhenExport == 2) {
                    showAvatar = false;
                }
                // The checked state is set before the new AttachmentCallback is attached, so this
                // setChecked does not call it; the callback gets the same index as the position.
                switchView.setChecked(showAvatar);
                switchView.setOnCheckedChangeListener(new AttachmentCallback(activity, 0));
            } else if (i == 1) {
                switchView.setChecked(DisplaySettings.getInstance().exportIgnoreEmptyLine);
                switchView.setOnCheckedChangeListener(new AttachmentCallback(activity, 1));
            }
        } else if (viewType == 3) {
            LinearLayout.LayoutParams layoutParams;
            // Chinese text gets a fixed 130 by 60 dp button; other languages get -2, WRAP_CONTENT,
            // as the width, with the same 60 dp height.
            if (activity.getString(R.string.lang).equals("zh")) {
                layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130.0F, true), DisplayUtils.dpToPx(60.0F, true));
            } else {
                layoutParams = new LinearLayout.LayoutParams(-2, DisplayUtils.dpToPx(60.0F, true));
            }
            MaterialButton materialButton = sheetSwitchViewHolder.subscribeButton;
            materialButton.setLayoutParams(layoutParams);
            materialButton.setOnClickListener(new androidx.navigation.g_2(3, this));
            // The negated attribute matches the not-enabled state, so a disabled button takes
            // disabledButtonColor and an enabled one buttonBackgroundColor.
            int[][] states = new int[][] {
                    new int[] {-android.R.attr.state_enabled},
                    new int[] {android.R.attr.state_enabled}
            };
            int[] colors = new int[] {
                    ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()
            };
            materialButton.setBackgroundTintList(new ColorStateList(states, colors));
        }
    }

    @Override
    public int getItemCount() {
        // Must stay in step with getItemViewType: 2 rows when subscribed, 5 otherwise.
        if (UserAccount.getInstance().isSubscribed()) {
            return 2;
        } else {
            return 5;
        }
    }
}
