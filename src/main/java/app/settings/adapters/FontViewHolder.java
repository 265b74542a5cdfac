/*
 * Holds the title and check-mark views of a font row, looked up once when the holder is created so
 * that each bind reuses them.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class FontViewHolder extends RecyclerView.ViewHolder 
{
    public final TextView titleView;
    public final ImageView checkView;

    public FontViewHolder(@NonNull View itemView)
    {
        super(itemView);
        
        titleView = itemView.findViewById(R.id.font_item_title);
        checkView = itemView.findViewById(R.id.font_check);
    }
}
