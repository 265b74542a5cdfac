/*
 * Caches the views a settings row may hold, looked up by id once for each created holder. Each
 * layout holds only some of these views, so the rest are null, and SettingsAdapter checks for null
 * before using them.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;

public final class SettingsViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerTitle;
    public final TextView showTitle;
    public final TextView showDetail;

    public final View divider;
    public final MaterialButton actionButton;

    public SettingsViewHolder(View itemView) {
        super(itemView);
        headerTitle = itemView.findViewById(R.id.header_title);
        showTitle = itemView.findViewById(R.id.show_item_title);
        showDetail = itemView.findViewById(R.id.show_item_detail);
        actionButton = itemView.findViewById(R.id.button);
        divider = itemView.findViewById(R.id.diver_view);
    }
}
