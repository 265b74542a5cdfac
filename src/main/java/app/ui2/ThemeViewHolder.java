/*
 * One holder shape for every ThemeAdapter row type, caching views from whichever of the header,
 * appearance, separator or theme tile layouts was inflated.
 */
package app.ui2;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.imageview.ShapeableImageView;

public final class ThemeViewHolder extends RecyclerView.ViewHolder {

    public final FrameLayout borderFrame;

    public final ShapeableImageView themeImage;

    public final TextView badgeText;

    public final ImageView moonIcon;

    public final ImageView sunIcon;

    public final TextView headerTitle;

    public final CheckedTextView darkOption;

    public final CheckedTextView lightOption;

    public final CheckedTextView systemOption;

    public final View dividerView;

    public ThemeViewHolder(View view) {
        // Every id is looked up whatever the layout. findViewById returns null for ids the layout
        // lacks, so only the fields of the inflated row type are non-null, and the adapter reads
        // only those.
        super(view);
        this.headerTitle = (TextView) view.findViewById(R.id.header_title);
        this.systemOption = (CheckedTextView) view.findViewById(R.id.system_apparence);
        this.lightOption = (CheckedTextView) view.findViewById(R.id.light_apparence);
        this.darkOption = (CheckedTextView) view.findViewById(R.id.dark_apparence);
        this.borderFrame = (FrameLayout) view.findViewById(R.id.theme_border_item);
        this.themeImage = (ShapeableImageView) view.findViewById(R.id.theme_image_item);
        this.sunIcon = (ImageView) view.findViewById(R.id.theme_sun);
        this.moonIcon = (ImageView) view.findViewById(R.id.theme_moon);
        this.badgeText = (TextView) view.findViewById(R.id.theme_badge_item);
        // Kept as a plain View, since only its background color is set.
        this.dividerView = view.findViewById(R.id.diver_view);
    }
}
