/*
 * Builds the two-row list on the account settings screen: a card with the user's name, avatar,
 * subscription label and initials badge, and a button row for deleting the account. The row count
 * is fixed at two, and the view type for each position decides which layout is inflated and which
 * branch of onBindViewHolder runs. Every value shown is read from the UserAccount and ThemeManager
 * singletons at bind time, so rebinding a row reflects their current state.
 */
package app.settings.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;

import com.google.android.material.button.MaterialButton;

import app.sync.UserAccount;
import app.theme.ThemeManager;

public final class AccountMoreAdapter extends RecyclerView.Adapter<AccountViewHolder2>
{
    /**
     * Serves as the Context for string lookups and is handed to nothing else here.
     */
    public final wm_AccountMoreActivity activity;

    public AccountMoreAdapter(wm_AccountMoreActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 1 gets type 1 (the button row); every other position, which with two rows means
        // position 0, gets type 2 (the account card).
        return (position == 1) ? 1 : 2;
    }

    @NonNull
    @Override
    public AccountViewHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Type 1 inflates the button layout and any other type inflates the account layout, so the
        // holder's button fields or account fields exist only for their own row.
        View view = (viewType == 1) ? 
            com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_more_item, parent, false) :
            com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_more_account_item, parent, false);
            
        return new AccountViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountViewHolder2 holder, int position)
    {
        Context context = activity;
        // The button row returns early so that the account fields, absent from its layout, are
        // never touched.
        if (position == 1)
        {
            MaterialButton moreButton = holder.moreButton;
            moreButton.setText(context.getString(R.string.delete_account));
            // The listener gets code 10 and this adapter.
            moreButton.setOnClickListener(new androidx.navigation.g_2(10, this));
            // Colors are read from the current theme on every bind, so a rebind after a theme
            // change picks up the new colors.
            moreButton.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
            moreButton.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
            return;
        }

        TextView nameView = holder.name;
        View initials = holder.initials;
        
        nameView.setText(UserAccount.getInstance().getName());
        holder.avatar.setImageBitmap(UserAccount.getInstance().getAvatarBitmap());

        TextView typeView = holder.type;
        boolean subscribed = UserAccount.getInstance().isSubscribed();
        boolean aiSubscribed = UserAccount.getInstance().hasAiEnd();
        // The AI flag is tested before the plain subscription, so a user with both gets the
        // combined label; for example subscribed true and aiSubscribed false skips the first two
        // branches and shows the plain subscribed label, and both false gives the trial text.
        typeView.setText(subscribed && aiSubscribed ? context.getString(R.string.subscribed) + ": Quill Pro AI"
                : aiSubscribed ? context.getString(R.string.subscribed) + ": Quill AI"
                : subscribed ? context.getString(R.string.subscribed) + ": Quill Pro"
                : context.getString(R.string.trial_user));
        
        holder.name.setTextColor(ThemeManager.getInstance().theme.textColor());
        
        // Both branches set visibility, so a reused holder never keeps the badge state of an
        // earlier bind.
        if (UserAccount.getInstance().initialContributedUser == true)
        {
            initials.setVisibility(View.VISIBLE);
        }
        else
        {
            initials.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        // Fixed at two to match the two positions handled in getItemViewType and onBindViewHolder.
        return 2;
    }
}
