/*
 * Holds the avatar, initials, name, type label and more button of one account row, each looked up
 * once by resource id when the holder is created so that binding code can reuse them.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

public final class AccountViewHolder2 extends RecyclerView.ViewHolder {

    public final RoundedImageView avatar;
    public final TextView initials;
    public final TextView name;
    public final MaterialButton moreButton;
    public final TextView type;

    public AccountViewHolder2(View view) {
        super(view);
        // Each cast assumes the layout has a view of that type under the id; an id the layout
        // lacks leaves the field null.
        moreButton = (MaterialButton)view.findViewById(R.id.more_item_title);
        avatar = (RoundedImageView)view.findViewById(R.id.account_avatar);
        name = (TextView)view.findViewById(R.id.account_name);
        type = (TextView)view.findViewById(R.id.account_type);
        initials = (TextView)view.findViewById(R.id.init_user);
    }
}
