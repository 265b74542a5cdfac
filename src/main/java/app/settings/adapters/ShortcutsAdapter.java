/*
 * Shows the pinned sheet shortcuts as rows with a title, a folder path and an unpin button. The
 * rows come from the items list, which this adapter owns but callers fill, so any change has to be
 * followed by a notify call. Each bind reads colors from the current theme and attaches a listener
 * carrying that row's item.
 */
package app.settings.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SheetShortcutsActivity;

import java.util.ArrayList;

import app.sync.SheetItem;
import app.theme.ThemeManager;

public final class ShortcutsAdapter extends RecyclerView.Adapter<ShortcutViewHolder>
{
    /**
     * A callers' mutable list; getItemCount and onBindViewHolder read it directly and never copy
     * it.
     */
    public final ArrayList<SheetItem> items = new ArrayList<>();
    public final wm_SheetShortcutsActivity activity;

    public ShortcutsAdapter(wm_SheetShortcutsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getItemCount() 
    {
        return items.size();
    }

    @NonNull
    @Override
    public ShortcutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_item_sheet_shortcut, parent, false);
        return new ShortcutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShortcutViewHolder holder, int position)
    {
        SheetItem item = items.get(position);
        
        TextView titleView = holder.titleView;
        ImageView unpinButton = holder.unpinButton;
        TextView folderPathView = holder.folderPathView;
        
        String title = item.title;
        // An item with no title shows the no-title string instead of an empty row.
        if (title == null)
        {
            title = activity.getString(R.string.no_title);
        }
        
        titleView.setText(title);
        // The title uses the main text color and the path the secondary one, both read from the
        // theme at bind time.
        titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        
        String subTitle = item.folderPath;
        // A null path is shown as empty text, which also clears any path left over from a reused
        // holder.
        folderPathView.setText((subTitle != null) ? subTitle : "");
        folderPathView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        
        // The folder icon is tinted with the same secondary color as the path text.
        holder.folderIconView.setColorFilter(ThemeManager.getInstance().theme.secondaryTextColor());
        
        unpinButton.setColorFilter(ThemeManager.getInstance().theme.textColor());
        // The unpin listener gets code 5, this adapter and the row's item.
        unpinButton.setOnClickListener(new com.google.android.material.snackbar.RowClickListener(5, this, item));
    }
}
