/*
 * Holds one grid cell's icon image and check-mark image, looked up once so GroupIconAdapter can
 * set the drawable, tint and check visibility on each bind.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class IconViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;


    public final ImageView checkIcon;

    public IconViewHolder(View view) {
        super(view);

        this.icon = (ImageView) view.findViewById(R.id.icon_item);
        this.checkIcon = (ImageView) view.findViewById(R.id.icon_check_item);
    }
}
