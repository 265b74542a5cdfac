/*
 * Caches the child views of one account settings row, looked up by id once in the constructor so
 * binding code can set text, images and buttons without searching the view tree again.
 * findViewById returns null for any id the inflated row lacks, so a field whose view is absent
 * from a given layout stays null and must be checked or avoided by the binder.
 */
package app.ui2;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

public final class AccountViewHolder extends RecyclerView.ViewHolder {

    public final RoundedImageView avatarView;

    public final TextView typeLabelView;

    public final RelativeLayout nameArea;
    public final TextView nameView;
    public final TextView typeView;
    public final TextView defaultItemView;

    public final TextView headerTitleView;

    public final MaterialButton button;

    public final TextView initUserView;

    public final TextView tipsView;

    public final TextView bindTextView;
    public final TextView bindDetailView;

    public final View dividerView;

    public AccountViewHolder(View itemView) {
        super(itemView);

        avatarView = itemView.findViewById(R.id.account_avatar);

        nameView = itemView.findViewById(R.id.account_name);
        typeView = itemView.findViewById(R.id.account_type);
        defaultItemView = itemView.findViewById(R.id.account_default_item);

        headerTitleView = itemView.findViewById(R.id.header_title);
        button = itemView.findViewById(R.id.button);

        typeLabelView = itemView.findViewById(R.id.type);
        tipsView = itemView.findViewById(R.id.account_tips);

        // The divider and header ids are shared with the group and settings row holders in this
        // package, so the same id resolves in several row layouts.
        dividerView = itemView.findViewById(R.id.diver_view);

        bindTextView = itemView.findViewById(R.id.accunt_bind_text);
        bindDetailView = itemView.findViewById(R.id.accunt_bind_detail);

        nameArea = itemView.findViewById(R.id.account_name_area);
        initUserView = itemView.findViewById(R.id.init_user);
    }

}
