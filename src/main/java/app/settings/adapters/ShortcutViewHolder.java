/*
 * Caches the title, folder path, folder icon and unpin button of a shortcut row, looking them up
 * once per holder so that ShortcutsAdapter can set text, colors and the unpin listener on each
 * bind without searching the view tree again.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class ShortcutViewHolder extends RecyclerView.ViewHolder
{
    public final TextView titleView;
    public final TextView folderPathView;
    public final ImageView folderIconView;
    /**
     * Carries the per-row unpin listener set by ShortcutsAdapter.
     */
    public final ImageView unpinButton;

    public ShortcutViewHolder(@NonNull View itemView)
    {
        super(itemView);
        
        titleView = itemView.findViewById(R.id.shortcut_title);
        folderPathView = itemView.findViewById(R.id.shortcut_folder_path);
        folderIconView = itemView.findViewById(R.id.shortcut_folder_icon);
        unpinButton = itemView.findViewById(R.id.shortcut_unpin_btn);
    }
}
