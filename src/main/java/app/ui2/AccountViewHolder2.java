/*
 * Holds the views of one account row in a RecyclerView: the constructor looks up the title button,
 * avatar, name, type and init text views once, and the final fields let an adapter bind each row
 * without calling findViewById again.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.makeramen.roundedimageview.RoundedImageView;

public final class AccountViewHolder2 extends RecyclerView.ViewHolder {
    public final Button titleButton;

    public final RoundedImageView avatar;

    public final TextView nameView;

    public final TextView typeView;

    public final TextView initView;

    public AccountViewHolder2(View view) {
        super(view);
        this.titleButton = (Button) view.findViewById(R.id.more_item_title);
        this.avatar = (RoundedImageView) view.findViewById(R.id.account_avatar);
        this.nameView = (TextView) view.findViewById(R.id.account_name);
        this.typeView = (TextView) view.findViewById(R.id.account_type);
        this.initView = (TextView) view.findViewById(R.id.init_user);
    }
}
