/*
 * Fills the font picker's list, one row for each key in the host fragment's fonts list. Each row
 * previews its font, marks the font currently in DisplaySettings, and hands clicks to a listener
 * that receives the row's key.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.sync.DisplaySettings;
import app.theme.ThemeManager;

public final class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final FontPickerFragment host;

    public FontListAdapter(FontPickerFragment f) {
        host = f;
    }

    @Override
    public final int getItemCount() {
        // The host's list is read on every call, so the host must notify this adapter after
        // changing it.
        return host.fonts.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder localHolder, int pos) {
        final FontItemViewHolder fontHolder = (FontItemViewHolder) localHolder;
        final String fontKey = host.fonts.get(pos);
        TextView titleView = fontHolder.titleView;
        ImageView checkView = fontHolder.checkIcon;
        // Each title is drawn in the font it names, so the list works as a preview.
        titleView.setTypeface(DisplaySettings.createTypeface(fontKey));
        fontHolder.titleView.setText(DisplaySettings.displayName(fontKey));
        // The check shows only on the row whose key equals the current fontName; other rows set it
        // to GONE so that a recycled row loses an earlier check.
        if (fontKey.equals(DisplaySettings.getInstance().fontName)) {
            checkView.setVisibility(View.VISIBLE);
            checkView.setImageTintList(ColorStateList.valueOf(
                    ThemeManager.getInstance().theme.checkmarkColor()));
        } else {
            checkView.setVisibility(View.GONE);
        }
        // The key is captured at bind time, so a click reports the font this row showed when it
        // was bound.
        fontHolder.itemView.setOnClickListener(new com.google.android.material.snackbar.RowClickListener(8, this, fontKey));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeCode) {
        View view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_font_item, parent, false);
        return new FontItemViewHolder(view);
    }
}
