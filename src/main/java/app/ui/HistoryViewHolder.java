package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

/** Holds references to the views inside a single item row in the history list. */
public final class HistoryViewHolder extends RecyclerView.ViewHolder {
  public final TextView timeView;
  public final TextView wordsView;
  public final TextView titleView;

  /**
   * Each ID must exist in the row layout; otherwise findViewById returns null and the final field
   * stays null.
   */
  public HistoryViewHolder(View root) {
    super(root);
    timeView = root.findViewById(R.id.history_time);
    wordsView = root.findViewById(R.id.history_words);
    titleView = root.findViewById(R.id.header_title);
  }
}
