/*
 * Drives a fixed five-row list for the account deletion screen: a header, three checkable options
 * and a footer holding the delete button. The state of each option lives in the owning fragment's
 * items list as one string per option, and every bind reads that list, so the radio checks and the
 * button's enabled state follow it after each rebind. Taps are handed to listener objects built
 * from this adapter and the row position. All three row kinds share DeleteOptionViewHolder.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.theme.ThemeManager;

public final class DeleteAccountAdapter extends RecyclerView.Adapter {

    public final DeleteFragment fragment;

    public DeleteAccountAdapter(DeleteFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // The count is fixed at five rows, so it does not depend on the size of fragment.items.
        // Rows 1 to 3 read items indexes 0 to 2, so that list needs at least three entries.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps positions to view types: 0 is the header (type 0), 4 is the footer (type 2), and
        // positions 1 to 3 are option rows (type 1).
        if (position == 0) {
            return 0;
        } else if (position == 4) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every view type is created as DeleteOptionViewHolder, so this cast holds for all rows.
        // Header rows fall through both branches below and are left as inflated.
        DeleteOptionViewHolder viewHolder = (DeleteOptionViewHolder) holder;
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            switch (position) {
                case 1 -> viewHolder.radioView.setText(R.string.delete_account_msg2);
                case 2 -> viewHolder.radioView.setText(R.string.delete_account_msg3);
                case 3 -> viewHolder.radioView.setText(R.string.delete_account_msg4);
            }
            // Option rows are offset by one from the items list because of the header. For
            // example, position 2 reads items[1]. Only the exact string "1" checks the radio; any
            // other value leaves it unchecked.
            boolean enable = fragment.items.get(position - 1).equals("1");
            viewHolder.radioView.setChecked(enable);
            viewHolder.radioView.setButtonTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            // The listener receives this adapter and the row position, so a tap can be tied back
            // to the right entry in fragment.items.
            viewHolder.radioView.setOnClickListener(new androidx.navigation.h_2(this, position, 11));
        }
        if (viewType == 2) {
            // The button is enabled only once every option is checked
            boolean isEnable = !fragment.items.contains("0");
            // A single "0" anywhere in items disables the button. An empty list, or values other
            // than "0", leave it enabled.
            viewHolder.deleteButton.setEnabled(isEnable);
            viewHolder.deleteButton.setOnClickListener(new androidx.navigation.g_2(24, this));
            // ColorStateList uses the first state spec that matches, so the disabled spec
            // (negative state_enabled) comes first. The enabled spec then covers every enabled
            // button.
            ColorStateList backgroundColor = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            ThemeManager.getInstance().theme.disabledButtonColor(),
                            ThemeManager.getInstance().theme.buttonBackgroundColor(),
                    }
            );
            ColorStateList textColor = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            ThemeManager.getInstance().theme.foregroundDisabledColor(),
                            ThemeManager.getInstance().theme.buttonTextColor(),
                    }
            );
            viewHolder.deleteButton.setBackgroundTintList(backgroundColor);
            viewHolder.deleteButton.setTextColor(textColor);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // create a new itemView
        if (viewType == 1) {
            // onBindViewHolder only touches radioView on option rows and deleteButton on footer
            // rows, which matches the layout inflated for each type.
            itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_delete_account_item, parent, false);
        } else if (viewType == 0) {
            itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_delete_account_header, parent, false);
        } else {
            itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_delete_account_footer, parent, false);
        }
        return new DeleteOptionViewHolder(itemView);
    }
}
