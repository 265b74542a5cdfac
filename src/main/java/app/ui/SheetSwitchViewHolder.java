/*
 * Holds the views of one list row with a header title, a labelled switch and a subscribe button.
 * The views are looked up by id once, when the holder is made, so binding code can reuse them. An
 * id missing from the row's layout leaves its field null.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class SheetSwitchViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView, switchItemTitle;
    public final SwitchMaterial switchView;
    public final MaterialButton subscribeButton;

    public SheetSwitchViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.header_title);
        switchItemTitle = itemView.findViewById(R.id.show_switch_item_title);
        switchView = itemView.findViewById(R.id.show_switch_view);
        subscribeButton = itemView.findViewById(R.id.subscribe_title);
    }
}
