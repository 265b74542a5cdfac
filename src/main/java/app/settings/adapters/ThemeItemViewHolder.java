/*
 * Holds the views for every row type of ThemeAdapter, namely header, mode selector, divider and
 * theme tile, in one class. Every id is looked up in each inflated layout, and since findViewById
 * returns null for an id the layout lacks, most fields are null for any given row. ThemeAdapter
 * reads only the fields that belong to the row's view type.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.imageview.ShapeableImageView;

public final class ThemeItemViewHolder extends RecyclerView.ViewHolder
{
    /**
     * The theme preview image, whose stroke color marks the active theme.
     */
    public final ShapeableImageView imageView;
    public final CheckedTextView darkOption;
    public final CheckedTextView lightOption;
    public final CheckedTextView systemOption;
    /**
     * ThemeAdapter clears the background of this frame on each tile bind.
     */
    public final FrameLayout borderView;
    public final ImageView sunIcon;
    public final ImageView moonIcon;
    public final TextView badgeView;
    public final View dividerView;
    public final TextView headerTitle;
    
    public ThemeItemViewHolder(@NonNull View v)
    {
        super(v);
        
        // Set only for the header rows.
        headerTitle = v.findViewById(R.id.header_title);
        // The three mode options exist only in the appearance layout.
        systemOption = v.findViewById(R.id.system_apparence);
        lightOption = v.findViewById(R.id.light_apparence);
        darkOption = v.findViewById(R.id.dark_apparence);
        
        borderView = v.findViewById(R.id.theme_border_item);
        imageView = v.findViewById(R.id.theme_image_item);
        sunIcon = v.findViewById(R.id.theme_sun);
        moonIcon = v.findViewById(R.id.theme_moon);
        badgeView = v.findViewById(R.id.theme_badge_item);
        
        // Set only for the divider row, whose background takes the theme's divider color.
        dividerView = v.findViewById(R.id.diver_view);
    }
}
