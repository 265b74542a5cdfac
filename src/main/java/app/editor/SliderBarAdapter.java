/*
 * RecyclerView adapter over wm_SliderBar.items, where each item is a HashMap with a "title" String
 * and an Integer "level". Binding shows the bitmap stored in bar.numberBitmaps under the level's
 * decimal string, shows the title in the theme text color, and attaches a RowClickListener for the
 * item.
 */
package app.editor;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_SliderBar;

import app.theme.ThemeManager;

import java.util.HashMap;

public final class SliderBarAdapter extends RecyclerView.Adapter {
    public final wm_SliderBar bar;

    public SliderBarAdapter(wm_SliderBar bar) {
        this.bar = bar;
    }

    @Override
    public final int getItemCount() {
        // The count is read live from bar.items. Changes to that list must be reported to the
        // adapter through RecyclerView's notify calls.
        return this.bar.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_silder_bar_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        HashMap item = (HashMap) this.bar.items.get(position);
        String title = (String) item.get("title");
        // Unboxing throws if "level" is missing or not an Integer.
        int level = (Integer) item.get("level");

        // The key is the level as a string, so level 2 looks up "2". A missing entry yields null,
        // and the image is cleared.
        Bitmap bitmap = (Bitmap) this.bar.numberBitmaps.get(level + "");
        itemHolder.imageView.setImageBitmap(bitmap);

        itemHolder.titleView.setText(title);
        itemHolder.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        // Each bind creates a new listener with code 7, this adapter and the bound item map.
        itemHolder.itemView.setOnClickListener(new com.google.android.material.snackbar.RowClickListener(7, this, item));
    }
}
