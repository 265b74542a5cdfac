/*
 * Lists the fonts from the font screen, showing each name in its own typeface with a check mark on
 * the font currently chosen in DisplaySettings. The list is activity.fonts, read live on each
 * count and bind, so the activity has to notify this adapter after it changes that list. Each row
 * gets a click listener that carries its font name.
 */
package app.settings.adapters;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_FontActivity;

import app.sync.DisplaySettings;
import app.theme.ThemeManager;

public final class FontAdapter extends RecyclerView.Adapter<FontViewHolder>
{
    public final wm_FontActivity activity;

    public FontAdapter(wm_FontActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getItemCount()
    {
        // The count follows activity.fonts directly, so the list and this count never disagree.
        return activity.fonts.size();
    }

    @NonNull
    @Override
    public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) 
    {
        View view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_font_item, parent, false);
        return new FontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FontViewHolder holder, int position)
    {
        // The list holds the names as plain objects, so each one is cast to String here.
        String fontName = (String) activity.fonts.get(position);
        // A typeface is built on every bind so each title previews the font it names.
        Typeface t = DisplaySettings.createTypeface(fontName);
        
        TextView titleView = holder.titleView;
        ImageView checkView = holder.checkView;
        
        titleView.setTypeface(t);
        titleView.setText(DisplaySettings.displayName(fontName));
        
        // equals is called on the row's name, so a null current font name just leaves every row
        // unchecked.
        if (fontName.equals(DisplaySettings.getInstance().fontName) == true)
        {
            checkView.setVisibility(View.VISIBLE);
            
            // The check is tinted with the theme's accent color each time it is shown.
            int color = ThemeManager.getInstance().theme.accentColor();
            checkView.setImageTintList(ColorStateList.valueOf(color));
        }
        else
        {
            // Cleared on the other rows so a reused holder does not keep a stale check.
            checkView.setVisibility(View.GONE);
        }
        
        // The listener gets code 4, this adapter and the row's font name.
        holder.itemView.setOnClickListener(new com.google.android.material.snackbar.RowClickListener(4, this, fontName));
    }
}
