/*
 * Shows a fixed five-row list for account deletion: a header at position 0, three radio-button
 * reasons at positions 1 to 3, and a footer with the delete button at position 4. Each reason row
 * reads its checked state from the activity's items list, where position i maps to entry i - 1 and
 * "1" means checked. The footer's button is enabled only when no entry in that list equals "0", so
 * the activity's items list is the state that ties the rows and the button together.
 */
package app.settings.adapters;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.navigation.g_2;
import androidx.navigation.h_2;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;

import com.google.android.material.button.MaterialButton;
import com.tencent.mm.opensdk.modelbiz.a_2;

import app.theme.ThemeManager;

public final class DeleteAccountAdapter extends RecyclerView.Adapter {
    public final wm_AccountDeleteActivity activity;

    public DeleteAccountAdapter(wm_AccountDeleteActivity wm_accountdeleteactivity) {
        super();
        activity = wm_accountdeleteactivity;
    }

    @Override
    public final int getItemCount() {
        // The count is fixed, so the activity's items list must hold at least three entries,
        // because positions 1 to 3 read entries 0 to 2.
        return 5;
    }

    @Override
    public final int getItemViewType(int i) {
        // View types are 0 for the header, 2 for the footer at position 4, and 1 for every other
        // position; onCreateViewHolder picks layouts by these same values.
        if (i == 0) {
            return 0;
        }
        if (i == 4) {
            return 2;
        }
        return 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DeleteAccountViewHolder holder = (DeleteAccountViewHolder) viewHolder;
        int itemViewType = getItemViewType(i);
        if (itemViewType == 1) {
            if (i == 1) {
                holder.radioButton.setText(activity.getResources().getString(R.string.delete_account_msg2));
            } else if (i == 2) {
                holder.radioButton.setText(activity.getResources().getString(R.string.delete_account_msg3));
            } else if (i == 3) {
                holder.radioButton.setText(activity.getResources().getString(R.string.delete_account_msg4));
            }
            // Example: binding position 2 reads items.get(1); if that entry is "1" the button
            // shows checked, and any other value shows unchecked.
            boolean checked = ((String) activity.items.get(i - 1)).equals("1");
            RadioButton radioButton = holder.radioButton;
            radioButton.setChecked(checked);
            radioButton.setButtonTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            radioButton.setOnClickListener(new h_2(this, i, 5));
        }
        if (itemViewType == 2) {
            int none = wm_AccountDeleteActivity.NONE;
            // Example: with items ["1", "1", "0"] the button stays disabled, and once no entry
            // equals "0" it is enabled.
            boolean enabled = !activity.items.contains("0");
            MaterialButton deleteButton = holder.deleteButton;
            deleteButton.setEnabled(enabled);
            deleteButton.setOnClickListener(new g_2(9, this));
            // Both color lists put the disabled state first, so a disabled button takes the
            // theme's disabled colors and an enabled one takes the normal button colors.
            final ColorStateList backgroundLists = new ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_enabled}},
                    new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()});
            final ColorStateList colorStateList = new ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_enabled}},
                    new int[]{ThemeManager.getInstance().theme.foregroundDisabledColor(), ThemeManager.getInstance().theme.buttonTextColor()});
            deleteButton.setBackgroundTintList(backgroundLists);
            deleteButton.setTextColor(colorStateList);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // Type 1 gets the reason-row layout and 0 the header; any other type, in practice 2, gets
        // the footer. All three use the same holder class.
        if (i == 1) {
            view = a_2.o(viewGroup, R.layout.wm_layout_delete_account_item, viewGroup, false);
        } else if (i == 0) {
            view = a_2.o(viewGroup, R.layout.wm_layout_delete_account_header, viewGroup, false);
        } else {
            view = a_2.o(viewGroup, R.layout.wm_layout_delete_account_footer, viewGroup, false);
        }
        return new DeleteAccountViewHolder(view);
    }
}
