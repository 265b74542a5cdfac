/*
 * Builds the account settings list from the shared UserAccount: its login type, its email and
 * whether it has a mobile number decide how many rows there are and what kind each one is.
 * getItemCount and getItemViewType read those three inputs again on every call and split them
 * along the same branches. The row count and the type at each position therefore stay in step only
 * if both methods are changed together. onCreateViewHolder picks a layout for each view type and
 * wraps it in an AccountViewHolder. onBindViewHolder works out the type again from the position,
 * then fills and styles the row with colors from ThemeManager's current theme.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.h_2;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.mm.opensdk.modelbiz.a_2;

import app.sync.Database;
import app.sync.UserAccount;
import app.theme.ThemeManager;

/**
 * The adapter stores no row data of its own; each answer is computed from the UserAccount
 * singleton at the moment RecyclerView asks for it.
 */
public final class AccountSettingsAdapter extends RecyclerView.Adapter {

    /**
     * Supplies the string resources and localized labels that the rows show.
     */
    public final AccountFragment fragment;

    public AccountSettingsAdapter(AccountFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Login types 1, 2 and 4 with an email show header, separator, email header, two email rows,
     * separator and sign-out, which makes 7 rows, or 9 with a phone header and number. With no
     * email, the two email rows become one bind row, which gives 6 rows, or 8 with a phone.
     */
    @Override
    public int getItemCount() {
        int loginType = UserAccount.getInstance().loginType;
        String email = UserAccount.getInstance().email;
        if (email == null) {
            email = "";
        }
        String str = Database.tag;
        boolean hasMobile = UserAccount.getInstance().hasMobile();
        if (loginType == 1 || loginType == 2 || loginType == 4) {
            if (!TextUtils.isEmpty(email)) {
                if (hasMobile) {
                    return 9;
                }
                return 7;
            }
            if (hasMobile) {
                return 8;
            }
            return 6;
        }
        // Login type 3, or any other type that has an email, gets a single email action row: 5
        // rows in all, or 8 once a separator, the phone header and the number are added.
        if (loginType == 3 || !TextUtils.isEmpty(email)) {
            if (hasMobile) {
                return 8;
            }
            return 5;
        }
        // What is left is no email and not type 3: just the header and sign-out (2 rows), or
        // header, separator, phone header, phone number and sign-out (5 rows).
        if (hasMobile) {
            return 5;
        }
        return 2;
    }

    // View types: 1 account header, 2 separator, 3 sign-out button, 4 bind account,
    // 5 email header, 6 email action, 7 phone header, 8 phone number
    @Override
    public int getItemViewType(int position) {
        // Mirrors getItemCount branch for branch, so each position below the count maps to a type,
        // and the last position in each layout falls through to 3. Example: login type 1 with an
        // email and a phone gives 6 at position 4 and 3 at position 8.
        int loginType = UserAccount.getInstance().loginType;
        String email = UserAccount.getInstance().email;
        if (email == null) {
            email = "";
        }
        String str = Database.tag;
        boolean hasMobile = UserAccount.getInstance().hasMobile();
        if (loginType == 1 || loginType == 2 || loginType == 4) {
            if (!TextUtils.isEmpty(email)) {
                if (hasMobile) {
                    if (position == 0) {
                        return 1;
                    }
                    if (position == 1) {
                        return 2;
                    }
                    if (position == 2) {
                        return 5;
                    }
                    if (position == 3 || position == 4) {
                        return 6;
                    }
                    if (position == 5) {
                        return 2;
                    }
                    if (position == 6) {
                        return 7;
                    }
                    if (position == 7) {
                        return 8;
                    }
                    return 3;
                }
                if (position == 0) {
                    return 1;
                }
                if (position == 1) {
                    return 2;
                }
                if (position == 2) {
                    return 5;
                }
                if (position == 3 || position == 4) {
                    return 6;
                }
                if (position == 5) {
                    return 2;
                }
                return 3;
            }
            // Without an email, position 3 holds the bind row (4) in place of the two email
            // actions, so the second separator moves up to position 4.
            if (hasMobile) {
                if (position == 0) {
                    return 1;
                }
                if (position == 1) {
                    return 2;
                }
                if (position == 2) {
                    return 5;
                }
                if (position == 3) {
                    return 4;
                }
                if (position == 4) {
                    return 2;
                }
                if (position == 5) {
                    return 7;
                }
                if (position == 6) {
                    return 8;
                }
                return 3;
            }
            // No email and no phone gives six rows; position 5 is not matched here and reaches the
            // final return of 3.
            if (position == 0) {
                return 1;
            }
            if (position == 1) {
                return 2;
            }
            if (position == 2) {
                return 5;
            }
            if (position == 3) {
                return 4;
            }
            if (position == 4) {
                return 2;
            }
        } else if (loginType != 3 && TextUtils.isEmpty(email)) {
            // This branch has no email section, so the phone header sits right after the first
            // separator, at position 2.
            if (hasMobile) {
                if (position == 0) {
                    return 1;
                }
                if (position == 1) {
                    return 2;
                }
                if (position == 2) {
                    return 7;
                }
                if (position == 3) {
                    return 8;
                }
                return 3;
            }
            // With only two rows, position 1 falls through to type 3.
            if (position == 0) {
                return 1;
            }
        } else {
            // Here there is one email action row (6), at position 3, in place of two.
            if (hasMobile) {
                if (position == 0) {
                    return 1;
                }
                if (position == 1) {
                    return 2;
                }
                if (position == 2) {
                    return 5;
                }
                if (position == 3) {
                    return 6;
                }
                if (position == 4) {
                    return 2;
                }
                if (position == 5) {
                    return 7;
                }
                if (position == 6) {
                    return 8;
                }
                return 3;
            }
            if (position == 0) {
                return 1;
            }
            if (position == 1) {
                return 2;
            }
            if (position == 2) {
                return 5;
            }
            if (position == 3) {
                return 6;
            }
        }
        return 3;
    }

    /**
     * The type comes from the position again and not from the holder, so binding relies on the
     * account having the same shape it had when the holder's layout was chosen. Each case except 2
     * returns early; only separators leave the switch and reach the divider coloring below.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AccountViewHolder viewHolder = (AccountViewHolder) holder;
        int itemViewType = getItemViewType(position);
        // Read once here for the email action rows in case 6.
        int loginType = UserAccount.getInstance().loginType;
        switch (itemViewType) {
            case 1:
                TextView textView = viewHolder.nameView;
                View view = viewHolder.initUserView;
                TextView textView2 = viewHolder.typeLabelView;
                RoundedImageView roundedImageView = viewHolder.avatarView;
                textView.setText(UserAccount.getInstance().getName());
                roundedImageView.setImageBitmap(UserAccount.getInstance().getAvatarBitmap());
                TextView textView3 = viewHolder.typeView;
                boolean isSubscribed = UserAccount.getInstance().isSubscribed();
                boolean hasAiEnd = UserAccount.getInstance().hasAiEnd();
                String string;
                // Both flags, only hasAiEnd, or only isSubscribed each add a different suffix to
                // the subscribed string; with neither flag the row shows trial_user.
                if (isSubscribed && hasAiEnd) {
                    string = fragment.getString(R.string.subscribed) + ": Acme Pro AI";
                } else if (hasAiEnd) {
                    string = fragment.getString(R.string.subscribed) + ": Acme AI";
                } else if (isSubscribed) {
                    string = fragment.getString(R.string.subscribed) + ": Acme Pro";
                } else {
                    string = fragment.getString(R.string.trial_user);
                }
                textView3.setText(string);
                viewHolder.nameArea.setOnClickListener(new h_2(this, position, 10));
                // The avatar's listener carries action code 0; each other control below gets its
                // own code, from 1 to 6.
                roundedImageView.setOnClickListener(new SettingsActionClickListener(this, 0));
                int loginType2 = UserAccount.getInstance().loginType;
                // Login type codes 1 to 4 each pick their own login_type_* string; any other
                // value, including 0, shows login_type_unknown.
                String string2 = loginType2 == 1 ? fragment.getString(R.string.login_type_wechat) : loginType2 == 2 ? fragment.getString(R.string.login_type_apple) : loginType2 == 3 ? fragment.getString(R.string.login_type_email) : loginType2 == 4 ? fragment.getString(R.string.login_type_google) : fragment.getString(R.string.login_type_unknown);
                textView2.setText(string2);
                viewHolder.tipsView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
                textView2.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
                // For other users the view is gone and takes no space.
                if (UserAccount.getInstance().initialContributedUser) {
                    view.setVisibility(View.VISIBLE);
                    return;
                } else {
                    view.setVisibility(View.GONE);
                    return;
                }
            case 2:
                // Separators have nothing to fill in; the break leads to the divider coloring
                // after the switch.
                break;
            case 3:
                MaterialButton materialButton = viewHolder.button;
                materialButton.setText(R.string.signout);
                // Sign-out uses action code 5 and the theme's button background and text colors.
                materialButton.setOnClickListener(new SettingsActionClickListener(this, 5));
                materialButton.setBackgroundColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
                materialButton.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
                return;
            case 4:
                viewHolder.bindTextView.setTextColor(ThemeManager.getInstance().theme.textColor());
                viewHolder.bindDetailView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
                // The whole bind row is clickable and uses action code 4.
                viewHolder.itemView.setOnClickListener(new SettingsActionClickListener(this, 4));
                return;
            case 5:
                String email = UserAccount.getInstance().email;
                String tag = Database.tag;
                if (email == null) {
                    email = "";
                }
                if (!TextUtils.isEmpty(email)) {
                    viewHolder.headerTitleView.setText(fragment.getResources().getString(R.string.email) + " (" + email + ")");
                } else {
                    viewHolder.headerTitleView.setText(fragment.getResources().getString(R.string.email));
                }
                viewHolder.headerTitleView.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
                return;
            case 6:
                // Only login types 1, 2 and 4 have two email rows, told apart by position:
                // position 3 modifies with code 1, and position 4 unbinds with code 2. Other types
                // have one row, at position 3, that modifies with code 3.
                if (loginType != 1 && loginType != 2 && loginType != 4) {
                    viewHolder.defaultItemView.setText(fragment.getResources().getString(R.string.modify_email_password));
                    viewHolder.itemView.setOnClickListener(new SettingsActionClickListener(this, 3));
                } else if (position == 3) {
                    viewHolder.defaultItemView.setText(fragment.getResources().getString(R.string.modify_email_password));
                    viewHolder.itemView.setOnClickListener(new SettingsActionClickListener(this, 1));
                } else {
                    viewHolder.defaultItemView.setText(fragment.getResources().getString(R.string.email_unbind));
                    viewHolder.itemView.setOnClickListener(new SettingsActionClickListener(this, 2));
                }
                viewHolder.defaultItemView.setTextColor(ThemeManager.getInstance().theme.textColor());
                return;
            case 7:
                viewHolder.headerTitleView.setText(fragment.getResources().getString(R.string.change_phone_title));
                viewHolder.headerTitleView.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
                return;
            case 8:
                // isEmpty covers a null number, and the length check keeps substring(7) in range.
                // Example: 13812345678 becomes 138****5678, while a number of 7 characters or
                // fewer is shown unmasked.
                String str = UserAccount.getInstance().mobile;
                // Mask the middle digits of the phone number
                if (!TextUtils.isEmpty(str) && str.length() > 7) {
                    str = str.substring(0, 3) + "****" + str.substring(7);
                }
                viewHolder.defaultItemView.setText(str);
                viewHolder.defaultItemView.setTextColor(ThemeManager.getInstance().theme.textColor());
                // The phone number row uses action code 6.
                viewHolder.itemView.setOnClickListener(new SettingsActionClickListener(this, 6));
                return;
            default:
                return;
        }
        // Reached only by separator rows (type 2).
        viewHolder.dividerView.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
    }

    /**
     * The int argument is the view type that getItemViewType returned, whatever its name says.
     * Types 5 and 7 share the header layout, and types 6 and 8 share the text-item layout; that is
     * why binding writes to the same headerTitleView and defaultItemView fields.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view;
        if (position == 2) {
            view = a_2.o(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false);
        } else if (position == 1) {
            view = a_2.o(viewGroup, R.layout.wm_layout_account_item, viewGroup, false);
        } else if (position == 4) {
            view = a_2.o(viewGroup, R.layout.wm_layout_account_bind_item, viewGroup, false);
        } else if (position == 5) {
            view = a_2.o(viewGroup, R.layout.wm_layout_header_item, viewGroup, false);
        } else if (position == 6) {
            view = a_2.o(viewGroup, R.layout.wm_layout_account_text_item, viewGroup, false);
        } else if (position == 7) {
            view = a_2.o(viewGroup, R.layout.wm_layout_header_item, viewGroup, false);
        } else if (position == 8) {
            view = a_2.o(viewGroup, R.layout.wm_layout_account_text_item, viewGroup, false);
        } else {
            // Type 3, and any type not listed above, gets the bottom button layout.
            view = a_2.o(viewGroup, R.layout.wm_layout_settings_bottom_button_item, viewGroup, false);
        }
        return new AccountViewHolder(view);
    }
}
