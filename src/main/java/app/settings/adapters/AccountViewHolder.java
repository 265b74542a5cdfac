/*
 * Looks up every view that any of the account adapter's layouts might contain, so one holder class
 * serves all row types.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

public final class AccountViewHolder extends RecyclerView.ViewHolder {
    /**
     * Clicking it launches the image picker through AccountClickListener id 5.
     */
    public final RoundedImageView avatar;
    public final MaterialButton button;
    public final TextView bindDetail;
    public final TextView bindText;
    public final TextView defaultItem;
    public final View divider;
    public final TextView headerTitle;
    /**
     * Shown or hidden on each bind from the initialContributedUser flag.
     */
    public final TextView initUser;
    public final TextView name;
    /**
     * Its click handler is an OptionClickListener, set again on each profile-row bind.
     */
    public final RelativeLayout nameArea;
    public final TextView tips;
    public final TextView type;
    public final TextView typeLabel;

    /**
     * Each lookup runs against whichever layout was inflated. Ids that the layout lacks give null
     * fields, so AccountAdapter reads only the fields that belong to the row's view type.
     */
    public AccountViewHolder(View itemView) {
        super(itemView);
        this.avatar = (RoundedImageView) itemView.findViewById(R.id.account_avatar);
        this.name = (TextView) itemView.findViewById(R.id.account_name);
        this.type = (TextView) itemView.findViewById(R.id.account_type);
        this.defaultItem = (TextView) itemView.findViewById(R.id.account_default_item);
        this.headerTitle = (TextView) itemView.findViewById(R.id.header_title);
        this.button = (MaterialButton) itemView.findViewById(R.id.button);
        this.typeLabel = (TextView) itemView.findViewById(R.id.type);
        this.tips = (TextView) itemView.findViewById(R.id.account_tips);
        this.divider = itemView.findViewById(R.id.diver_view);
        this.bindText = (TextView) itemView.findViewById(R.id.accunt_bind_text);
        this.bindDetail = (TextView) itemView.findViewById(R.id.accunt_bind_detail);
        this.nameArea = (RelativeLayout) itemView.findViewById(R.id.account_name_area);
        this.initUser = (TextView) itemView.findViewById(R.id.init_user);
    }
}
