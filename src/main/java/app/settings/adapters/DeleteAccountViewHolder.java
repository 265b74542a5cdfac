/*
 * Caches the radio button and delete button of a deletion-list row; the same holder serves the
 * header, reason and footer layouts, so a field is null when its id is absent from that row's
 * layout.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;

public final class DeleteAccountViewHolder extends RecyclerView.ViewHolder {

    public final RadioButton radioButton;
    public final MaterialButton deleteButton;

    public DeleteAccountViewHolder(View view) {
        super(view);
        radioButton = view.findViewById(R.id.radio_view);
        deleteButton = view.findViewById(R.id.delete_btn);
    }

}
