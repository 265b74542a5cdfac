/*
 * Caches the child views of one settings row by id at construction: header title, switch row title
 * and switch, item title and detail, subscribe button and divider. Views missing from the inflated
 * row come back null, so the binder must only use those its row type contains.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class SettingsItemViewHolder extends RecyclerView.ViewHolder{

    public final TextView headerTitle;

    public final TextView switchItemTitle;
    public final SwitchMaterial switchView;

    public final TextView itemTitle;

    public final MaterialButton subscribeButton;

    public final TextView itemDetail;

    public final View divider;

    public SettingsItemViewHolder(View itemView) {
        super(itemView);

        headerTitle = itemView.findViewById(R.id.header_title);
        switchItemTitle = itemView.findViewById(R.id.show_switch_item_title);
        switchView = itemView.findViewById(R.id.show_switch_view);

        itemTitle = itemView.findViewById(R.id.show_item_title);
        itemDetail = itemView.findViewById(R.id.show_item_detail);
        subscribeButton = itemView.findViewById(R.id.subscribe_title);
        divider = itemView.findViewById(R.id.diver_view);
    }

}
