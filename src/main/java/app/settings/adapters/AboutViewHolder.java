/*
 * Caches the views of one settings row, including a version block and a divider, so an adapter can
 * bind them without looking them up again.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class AboutViewHolder extends RecyclerView.ViewHolder {
    public final View divider;
    public final TextView copyright;
    public final TextView detail;
    public final ImageView icon;
    public final ImageView logo;
    public final TextView title;
    public final TextView version;

    /**
     * Each field comes from one findViewById on the inflated row. An id that the layout lacks
     * leaves its field null, so a binder should only touch the views its layout provides.
     */
    public AboutViewHolder(View itemView) {
        super(itemView);
        this.icon = (ImageView) itemView.findViewById(R.id.settings_item_image);
        this.title = (TextView) itemView.findViewById(R.id.settings_item_title);
        this.detail = (TextView) itemView.findViewById(R.id.settings_item_detail);
        this.version = (TextView) itemView.findViewById(R.id.version_text);
        this.logo = (ImageView) itemView.findViewById(R.id.version_logo);
        this.copyright = (TextView) itemView.findViewById(R.id.version_copy_right);
        this.divider = itemView.findViewById(R.id.diver_view);
    }
}
