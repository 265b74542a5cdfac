/*
 * Despite its name, a RecyclerView view holder that looks up, once, the views a settings row can
 * show: a header title, a switch title and switch, an item title and detail, a subscribe button
 * and a divider.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class GroupsFragment extends RecyclerView.ViewHolder {
    public final TextView headerTitle;
    public final TextView switchItemTitle;
    public final SwitchMaterial switchView;
    public final TextView itemTitle, itemDetail;
    public final MaterialButton subscribeButton;
    public final View divider;

    /**
     * Any id missing from the inflated layout leaves its field null, so binding code should touch
     * only the views that this row's layout has.
     */
    public GroupsFragment(View itemView) {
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
