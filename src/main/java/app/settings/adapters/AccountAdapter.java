/*
 * Builds and shows the rows of the account screen in a RecyclerView. buildItems turns the shared
 * UserAccount state (login type, bound email, mobile flag) into a list of AccountRow entries. Each
 * entry pairs a view type with an optional label provider and an optional click listener.
 * onCreateViewHolder maps the view type to a layout and wraps it in an AccountViewHolder, and
 * onBindViewHolder fills only that type's views and applies ThemeManager colours. Clicks go to
 * AccountClickListener instances, whose action ids decide what the activity does.
 */
package app.settings.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.OptionClickListener;

public final class AccountAdapter extends RecyclerView.Adapter {
    /**
     * Owning screen; it supplies the Context for strings and is the target of every click action.
     */
    public final wm_AccountActivity activity;
    /**
     * Raw list of AccountRow, shared by all adapter callbacks and refilled in place by buildItems.
     */
    public final ArrayList items;

    public AccountAdapter(wm_AccountActivity activity) {
        super();
        this.items = new ArrayList<>();
        this.activity = activity;
    }

    // Rebuilds the rows according to the login type, the bound email and the mobile state
    public final void buildItems() {
        ArrayList items = this.items;
        // Clearing first makes each rebuild start from scratch, so repeated calls never stack
        // duplicate rows.
        items.clear();
        int loginType = UserAccount.getInstance().loginType;
        String email = UserAccount.getInstance().email;
        // A null email is treated like an empty one, so emailEmpty is true for both.
        if (email == null) {
            email = "";
        }
        boolean emailEmpty = TextUtils.isEmpty(email);
        boolean hasMobile = UserAccount.getInstance().hasMobile();
        // Every layout begins with the profile row (type 1) and a divider (type 2).
        items.add(new AccountRow(1, null, null));
        items.add(new AccountRow(2, null, null));
        // These providers are built once and shared by whichever rows below use them; the header
        // provider receives the email and whether it is set.
        androidx.navigation.ui.c headerProvider = new androidx.navigation.ui.c(3, this, email, !emailEmpty);
        EmailTextProvider sectionProvider = new EmailTextProvider(this, 0);
        androidx.constraintlayout.core.state.b actionProvider = new androidx.constraintlayout.core.state.b(20);
        // Login types 1, 2 and 4 skip this block and take the branch at the end. Type 3 is the one
        // labelled as email login in onBindViewHolder.
        if (loginType != 1 && loginType != 2 && loginType != 4) {
            // Not an email login and no bound email, so only the optional mobile section and the
            // sign-out button follow. Example: loginType 0, email null and no mobile give rows 1,
            // 2, 3.
            if (loginType != 3 && emailEmpty) {
                if (hasMobile) {
                    items.add(new AccountRow(2, null, null));
                    items.add(new AccountRow(7, sectionProvider, null));
                    items.add(new AccountRow(8, actionProvider, new AccountClickListener(this, 9)));
                }
                // Listener id 10 has no case of its own in AccountClickListener, so it reaches the
                // default, which signs out.
                items.add(new AccountRow(3, null, new AccountClickListener(this, 10)));
                return;
            }
            // Email login, or another type with an email set: a header plus one email row whose
            // click (id 6) opens the modify-email dialog.
            items.add(new AccountRow(5, headerProvider, null));
            items.add(new AccountRow(6, new EmailTextProvider(this, 3), new AccountClickListener(this, 6)));
            if (hasMobile) {
                items.add(new AccountRow(2, null, null));
                items.add(new AccountRow(7, sectionProvider, null));
                items.add(new AccountRow(8, actionProvider, new AccountClickListener(this, 7)));
            }
            items.add(new AccountRow(3, null, new AccountClickListener(this, 8)));
            return;
        }
        // Login types 1, 2 and 4. A bound email gets a modify row (id 0) and an unbind row (id 1);
        // without one, a bind row (type 4, id 2) opens the email bind screen. Example: type 1, no
        // email and mobile set give rows 1, 2, 5, 4, 2, 7, 8, 3.
        items.add(new AccountRow(5, headerProvider, null));
        if (!emailEmpty) {
            items.add(new AccountRow(6, new EmailTextProvider(this, 1), new AccountClickListener(this, 0)));
            items.add(new AccountRow(6, new EmailTextProvider(this, 2), new AccountClickListener(this, 1)));
        } else {
            items.add(new AccountRow(4, null, new AccountClickListener(this, 2)));
        }
        // The divider separates the bind row or the mobile section from what comes before it; with
        // an email set and no mobile it is left out.
        if (hasMobile || emailEmpty) {
            items.add(new AccountRow(2, null, null));
        }
        if (hasMobile) {
            items.add(new AccountRow(7, sectionProvider, null));
            items.add(new AccountRow(8, actionProvider, new AccountClickListener(this, 3)));
        }
        items.add(new AccountRow(3, null, new AccountClickListener(this, 4)));
    }

    @Override
    public final int getItemCount() {
        // Rebuilds on every count query, so the list follows the latest UserAccount state each
        // time RecyclerView asks for its size.
        this.buildItems();
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Rebuilds only when the list is empty, which covers a type query made before any count;
        // otherwise the list from the last count is used.
        if (this.items.isEmpty()) {
            this.buildItems();
        }
        return ((AccountRow) this.items.get(position)).viewType;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AccountViewHolder viewHolder = (AccountViewHolder) holder;
        if (this.items.isEmpty()) {
            this.buildItems();
        }
        AccountRow row = (AccountRow) this.items.get(position);
        int viewType = row.viewType;
        TextProvider label = row.label;
        View.OnClickListener clickListener = row.clickListener;
        String emptyText = "";
        // Each view type touches only the views its layout holds, because the other holder fields
        // are null for that layout.
        switch (viewType) {
            case 1: {
                TextView name = viewHolder.name;
                View initUser = viewHolder.initUser;
                TextView typeLabel = viewHolder.typeLabel;
                TextView type = viewHolder.type;
                RoundedImageView avatar = viewHolder.avatar;
                name.setText(UserAccount.getInstance().getName());
                avatar.setImageBitmap(UserAccount.getInstance().getAvatarBitmap());
                boolean proSubscribed = UserAccount.getInstance().isSubscribed();
                boolean aiSubscribed = UserAccount.getInstance().hasAiEnd();
                Context context = this.activity;
                // Both flags show the subscribed prefix with the combined plan suffix, then the AI
                // flag alone, then the Pro flag alone; with neither flag set the trial label is
                // shown.
                type.setText(proSubscribed && aiSubscribed
                        ? context.getString(R.string.subscribed) + ": Quillpad Pro AI"
                        : aiSubscribed ? context.getString(R.string.subscribed) + ": Quillpad AI"
                        : proSubscribed ? context.getString(R.string.subscribed) + ": Quillpad Pro"
                        : context.getString(R.string.trial_user));
                // Types 1 to 4 each map to their own login label; any other value shows the
                // unknown label.
                int loginType = UserAccount.getInstance().loginType;
                String str;
                if (loginType == 1) {
                    str = context.getString(R.string.login_type_wechat);
                } else {
                    if (loginType == 2) {
                        str = context.getString(R.string.login_type_apple);
                    } else {
                        if (loginType == 3) {
                            str = context.getString(R.string.login_type_email);
                        } else {
                            if (loginType == 4) {
                                str = context.getString(R.string.login_type_google);
                            } else {
                                str = context.getString(R.string.login_type_unknown);
                            }
                        }
                    }
                }
                typeLabel.setText(str);
                viewHolder.tips.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
                typeLabel.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
                viewHolder.name.setTextColor(ThemeManager.getInstance().theme.textColor());
                type.setTextColor(ThemeManager.getInstance().theme.textColor());
                // Both branches set visibility, so a recycled holder never keeps the state of an
                // earlier binding.
                if (UserAccount.getInstance().initialContributedUser) {
                    initUser.setVisibility(View.VISIBLE);
                } else {
                    initUser.setVisibility(View.GONE);
                }
                // Tapping the avatar uses action id 5, which starts an image-only media picker.
                avatar.setOnClickListener(new AccountClickListener(this, 5));
                viewHolder.nameArea.setOnClickListener(new OptionClickListener(position, this, 3, viewHolder));
                break;
            }
            case 2: {
                viewHolder.divider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
                break;
            }
            // The button takes the listener stored on its row, which differs between the branches
            // of buildItems (ids 4, 8 or 10) but always ends in signOut.
            case 3: {
                MaterialButton button = viewHolder.button;
                button.setText(R.string.signout);
                button.setOnClickListener(clickListener);
                button.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
                button.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
                break;
            }
            case 4: {
                viewHolder.bindText.setTextColor(ThemeManager.getInstance().theme.textColor());
                viewHolder.bindDetail.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
                viewHolder.itemView.setOnClickListener(clickListener);
                break;
            }
            // Section headers show the empty string instead of calling a null label provider.
            case 5:
            case 7: {
                viewHolder.headerTitle.setText(label != null ? label.get() : emptyText);
                viewHolder.headerTitle.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
                break;
            }
            // Text rows attach the row listener to the whole item; type 8 rows carry id 3, 7 or 9,
            // all of which open account settings.
            case 6:
            case 8: {
                viewHolder.defaultItem.setText(label != null ? label.get() : emptyText);
                viewHolder.defaultItem.setTextColor(ThemeManager.getInstance().theme.textColor());
                viewHolder.itemView.setOnClickListener(clickListener);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 5 and 7 share the header layout, and types 6 and 8 share the text layout. Type 3
        // and any unlisted type get the bottom button layout.
        View view = viewType == 2
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false)
                : viewType == 1
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_account_item, parent, false)
                : viewType == 4
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_account_bind_item, parent, false)
                : viewType == 5
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_header_item, parent, false)
                : viewType == 6
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_account_text_item, parent, false)
                : viewType == 7
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_header_item, parent, false)
                : viewType == 8
                ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_account_text_item, parent, false)
                : com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_settings_bottom_button_item,
                        parent, false);
        return new AccountViewHolder(view);
    }
}
