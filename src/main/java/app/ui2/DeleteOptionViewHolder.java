/*
 * Holds the two views an account-deletion row can bind: a radio option and the delete button. The
 * constructor looks up both ids on every row, and findViewById returns null for any id the
 * inflated layout lacks, so each field is only usable on the rows that contain it.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class DeleteOptionViewHolder extends RecyclerView.ViewHolder {

    public final RadioButton radioView;
    public final Button deleteButton;

    public DeleteOptionViewHolder(View itemView) {
        super(itemView);
        radioView = (RadioButton) itemView.findViewById(R.id.radio_view);
        deleteButton = (Button) itemView.findViewById(R.id.delete_btn);

    }
}
