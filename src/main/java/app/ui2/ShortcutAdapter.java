/*
 * Lists sheet shortcuts for the shortcuts sheet fragment. Items are SheetItem objects kept in an
 * untyped list that other code fills. Each bind draws the title and folder path in the current
 * theme colours and attaches an unpin click handler built with this adapter and the item.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.SheetItem;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.ArrayList;

/**
 * RecyclerView.Adapter for sheet shortcuts. Displays each shortcut with
 * title, folder path, and unpin button.
 */
public final class ShortcutAdapter extends RecyclerView.Adapter {
    public final ShortcutsSheetFragment host;
    /**
     * A raw list that is read back as SheetItem on bind; after it changes, the matching notify
     * call is needed before the rows refresh.
     */
    public final ArrayList items = new ArrayList();

    public ShortcutAdapter(ShortcutsSheetFragment targetFragment) {
        this.host = targetFragment;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShortcutViewHolder vh = (ShortcutViewHolder) holder;
        SheetItem item = (SheetItem) items.get(position);
        TextView title = vh.title;
        ImageView unpinButton = vh.unpinButton;
        TextView path = vh.path;

        String itemTitle = item.title;
        // A sheet with no title shows the no_title placeholder.
        if (itemTitle == null) {
            itemTitle = host.getString(R.string.no_title);
        }
        title.setText(itemTitle);
        // Colours are set on every bind, so a theme change appears on rows as they are rebound.
        title.setTextColor(ThemeManager.getInstance().theme.textColor());

        String folderPath = item.folderPath;
        if (folderPath == null) {
            folderPath = "";
        }
        path.setText(folderPath);
        path.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());

        vh.icon.setColorFilter(ThemeManager.getInstance().theme.secondaryTextColor());
        unpinButton.setColorFilter(ThemeManager.getInstance().theme.textColor());

        // The listener captures the item itself rather than the position, so it still refers to
        // the same shortcut after rows move.
        unpinButton.setOnClickListener(new com.google.android.material.snackbar.RowClickListener(9, this, item));
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_item_sheet_shortcut, parent, false);
        // ShortcutViewHolder looks up its four child views once here, so binding only sets values.
        return new ShortcutViewHolder(view);
    }
}
