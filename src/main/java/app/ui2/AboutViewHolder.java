/*
 * Caches the child views of one about or settings row so a RecyclerView adapter can fill them
 * without looking them up again on each bind.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class AboutViewHolder extends RecyclerView.ViewHolder {

    public final ImageView imageView;

    public final TextView titleView;

    public final TextView detailView;

    public final TextView versionText;

    public final ImageView versionLogo;

    public final TextView copyrightText;

    public AboutViewHolder(View view) {
        // Each lookup runs once per holder, and findViewById returns null for any id the inflated
        // layout lacks, so a row layout without the version views leaves those fields null.
        super(view);
        this.imageView = (ImageView) view.findViewById(R.id.settings_item_image);
        this.titleView = (TextView) view.findViewById(R.id.settings_item_title);
        this.detailView = (TextView) view.findViewById(R.id.settings_item_detail);
        this.versionText = (TextView) view.findViewById(R.id.version_text);
        this.versionLogo = (ImageView) view.findViewById(R.id.version_logo);
        this.copyrightText = (TextView) view.findViewById(R.id.version_copy_right);
    }
}
