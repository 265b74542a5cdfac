/*
 * Feeds the keyboard view's style grid from parallel resource-id lists held by `wm_KeyboardView`.
 * The `expanded` flag selects the extra lists or the primary lists, for both the item count and
 * each bound cell. Each bind sizes the cell to `itemSize` high and full width, then sets the icon,
 * label and theme colours. It also installs a click listener tied to the bound position. Icon and
 * label lists must stay index-aligned, because the same position reads both.
 */
package app.editor;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;
import co.renbevio.android.R;
import co.renbevio.android.editor.wm_KeyboardView;

public final class KeyboardStyleAdapter extends RecyclerView.Adapter {
    public final wm_KeyboardView keyboard;

    public KeyboardStyleAdapter(wm_KeyboardView keyboardView) {
        this.keyboard = keyboardView;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public final int getItemCount() {
        wm_KeyboardView keyboardView = this.keyboard;
        // The count follows `expanded`, so the adapter must be notified whenever that flag or the
        // lists change.
        return keyboardView.expanded ? keyboardView.extraIcons.size() : keyboardView.primaryIcons.size();
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        KeyboardStyleViewHolder keyboardStyleViewHolder = (KeyboardStyleViewHolder) viewHolder;
        View view = keyboardStyleViewHolder.itemView;
        TextView textView = keyboardStyleViewHolder.title;
        ImageView imageView = keyboardStyleViewHolder.icon;
        ((GridLayoutManager.LayoutParams) view.getLayoutParams()).height = this.keyboard.itemSize;
        ((GridLayoutManager.LayoutParams) view.getLayoutParams()).width = -1;
        wm_KeyboardView keyboardView = this.keyboard;
        // The primary lists are read before `expanded` is checked, so in expanded mode they still
        // need an entry at this position.
        int iconRes = ((Integer) keyboardView.primaryIcons.get(position)).intValue();
        int labelRes = ((Integer) keyboardView.primaryLabels.get(position)).intValue();
        if (keyboardView.expanded) {
            iconRes = ((Integer) keyboardView.extraIcons.get(position)).intValue();
            labelRes = ((Integer) keyboardView.extraLabels.get(position)).intValue();
        }
        // The icon is re-tinted with the theme colour on every bind, so recycled cells pick up
        // theme changes.
        imageView.setImageResource(iconRes);
        imageView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.keyboardIconColor()));
        textView.setText(keyboardView.getResources().getString(labelRes));
        textView.setTextColor(ThemeManager.getInstance().theme.keyboardTextColor());
        ((GradientDrawable) ((RippleDrawable) keyboardStyleViewHolder.background.getBackground()).findDrawableByLayerId(R.id.keyboard_item_shape)).setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.keyboardBackgroundColor()));
        // The listener is rebuilt on each bind with this adapter and the position, so a recycled
        // view reports its latest item.
        keyboardStyleViewHolder.itemView.setOnClickListener(new androidx.navigation.h_2(this, position, 6));
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every item uses the same style item layout, whatever the view type.
        return new KeyboardStyleViewHolder(com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_keyboard_style_item, viewGroup, false));
    }
}
