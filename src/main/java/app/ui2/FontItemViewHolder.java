/*
 * Caches the title text and check icon of one row in the font list, so that binding a row does not
 * look the views up again.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class FontItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * The adapter sets this to the font's own typeface and display name.
     */
    public final TextView titleView;
    public final ImageView checkIcon;

    public FontItemViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.font_item_title);
        checkIcon = view.findViewById(R.id.font_check);
    }
}
