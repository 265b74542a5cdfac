/*
 * Two-row list for the more screen: row 0 shows the user account's name, avatar and subscription
 * label, and row 1 shows a delete-account button. Position decides both the view type and the
 * layout inflated, and both rows use AccountViewHolder2. Each bind reads text from UserAccount and
 * colours from the current theme.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.UserAccount;
import app.theme.ThemeManager;
import co.renbevio.android.R;

public final class MoreListAdapter extends RecyclerView.Adapter {
    public final MoreFragment fragment;

    public MoreListAdapter(MoreFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // Fixed count, so the only positions are 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 maps to type 1, the button layout; any other position maps to type 2, the
        // account layout.
        if (position == 1) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns an AccountViewHolder2 for every view
        // type.
        AccountViewHolder2 vh = (AccountViewHolder2) holder;
        Fragment fragment = this.fragment;

        // Button row: its clicks go to ActionClickListener mode 1, and it takes the theme's button
        // colours.
        if (position == 1) {
            Button valueView = vh.titleButton;
            valueView.setText(fragment.getString(R.string.delete_account));
            valueView.setOnClickListener(new ActionClickListener(1, this));
            valueView.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
            valueView.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
            return;
        }

        TextView nameView = vh.nameView;
        TextView typeView = vh.typeView;
        View initView = vh.initView;
        nameView.setText(UserAccount.getInstance().getName());
        vh.avatar.setImageBitmap(UserAccount.getInstance().getAvatarBitmap());
        boolean subscribed = UserAccount.getInstance().isSubscribed();
        boolean hasAi = UserAccount.getInstance().hasAiEnd();
        // Label priority: subscribed with AI gives "Pro AI", AI alone gives "AI", subscribed alone
        // gives "Pro", and neither gives the trial text. For example, subscribed=true and
        // hasAi=false yields "<subscribed>: Renbevio Pro".
        typeView.setText(subscribed && hasAi ? fragment.getString(R.string.subscribed) + ": Renbevio Pro AI" : hasAi ? fragment.getString(R.string.subscribed) + ": Renbevio AI" : subscribed ? fragment.getString(R.string.subscribed) + ": Renbevio Pro" : fragment.getString(R.string.trial_user));
        nameView.setTextColor(ThemeManager.getInstance().theme.textColor());
        // initView is visible only for accounts flagged initialContributedUser.
        if (UserAccount.getInstance().initialContributedUser) {
            initView.setVisibility(View.VISIBLE);
        } else {
            initView.setVisibility(View.GONE);
        }

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_more_item, parent, false);
        } else {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_more_account_item, parent, false);
        }
        return new AccountViewHolder2(view);
    }
}
