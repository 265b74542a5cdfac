package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

/**
 * ViewHolder for sheet shortcut items. Holds references to the shortcut's
 * title, folder path, icon, and unpin button views.
 */
public final class ShortcutViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView path;
    public final ImageView icon;
    public final ImageView unpinButton;

    /**
     * Views are found once here so binding does not search again. The item layout must contain all
     * four ids, or the fields are null.
     */
    public ShortcutViewHolder(@NonNull View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.shortcut_title);
        this.path = itemView.findViewById(R.id.shortcut_folder_path);
        this.icon = itemView.findViewById(R.id.shortcut_folder_icon);
        this.unpinButton = itemView.findViewById(R.id.shortcut_unpin_btn);
    }
}
