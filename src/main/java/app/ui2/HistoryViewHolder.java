/*
 * Caches the three text views of one history list row, found once by id in the constructor so
 * binding does not repeat the lookups.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class HistoryViewHolder extends RecyclerView.ViewHolder {

    public final TextView timeView;
    public final TextView wordsView;
    public final TextView titleView;

    public HistoryViewHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(R.id.history_time);
        wordsView = itemView.findViewById(R.id.history_words);
        titleView = itemView.findViewById(R.id.header_title);
    }
}
