/*
 * Holds the views of one settings row. They are looked up by id once, when the holder is created,
 * so binding does not search the layout again. A field is null when the row's layout lacks that
 * id, so a binder must check it before use.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;

public final class SettingsItemHolder extends RecyclerView.ViewHolder {
    
    public final TextView titleView;
    public final TextView detailView;
    public final MaterialButton subscribeButton;
    public final TextView headerTitle;
    public final View divider;
    
    public SettingsItemHolder(View itemView) {
        super(itemView);
        this.titleView = (TextView) itemView.findViewById(R.id.privacy_item_title);
        this.detailView = (TextView) itemView.findViewById(R.id.privacy_item_detail);
        this.subscribeButton = (MaterialButton) itemView.findViewById(R.id.subscribe_title);
        this.headerTitle = (TextView) itemView.findViewById(R.id.header_title);
        this.divider = itemView.findViewById(R.id.diver_view);
    }
}
