/*
 * RecyclerView holder whose image, root and title fields start out null, because the constructor
 * assigns none of them.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public ShapeableImageView image;
    public View root;
    public TextView title;

    public ItemViewHolder(View view) {
        super(view);
    }
}
