/*
 * Holds one style cell's icon, title and background container, found by id once per holder so that
 * binds reuse them. The adapter expects the background's drawable to be a `RippleDrawable` with a
 * `keyboard_item_shape` layer.
 */
package app.editor;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class KeyboardStyleViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout background;
    public final ImageView icon;
    public final TextView title;

    public KeyboardStyleViewHolder(View view) {
        super(view);
        this.icon = (ImageView) view.findViewById(R.id.kb_style_icon_item);
        this.title = (TextView) view.findViewById(R.id.kb_style_title_item);
        this.background = (LinearLayout) view.findViewById(R.id.style_item_bg);
    }
}
