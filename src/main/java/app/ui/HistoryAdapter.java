/*
 * Shows the versions in wm_HistoryActivity.versions as a list. Position 0 holds a header with a
 * link and position 1 a spacer. After that, each version sits at an even position, with a
 * separator between consecutive versions. Version rows show a date or the current-version label
 * plus a localized word count, and their clicks go to OptionClickListener with the position and
 * record.
 */
package app.ui;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.editor2.SyncRecord;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.controls.wm_SepView;
import co.renbevio.android.activities.wm_HistoryActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class HistoryAdapter extends RecyclerView.Adapter {
  public final wm_HistoryActivity activity;

  public HistoryAdapter(wm_HistoryActivity activity) {
    this.activity = activity;
  }

  @Override
  public int getItemCount() {
    // Two rows per version plus the header: with 3 versions there are 7 rows, with versions at 2,
    // 4 and 6 and separators at 3 and 5; with no versions, only the header shows.
    return 2 * this.activity.versions.size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return 3;
    }

    if (position == 1) {
      return 4;
    }

    // Odd positions from 3 on are separators, and even positions from 2 on are versions.
    if ((position & 1) != 0) {
      return 1;
    }

    return 2;
  }

  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    HistoryViewHolder historyViewHolder = (HistoryViewHolder) viewHolder;
    int itemViewType = getItemViewType(position);
    final wm_HistoryActivity act = this.activity;
    if (itemViewType == 3) {
      // The tip string is formatted with the link and parsed as HTML; LinkMovementMethod is what
      // makes the link respond to taps.
      historyViewHolder.titleView.setText(Html.fromHtml(String.format(
        act.getString(R.string.version_history_tip),
        "https://blog.notes.example/revision_history_feature/"
      ), Html.FROM_HTML_MODE_LEGACY));
      historyViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
      historyViewHolder.titleView.setMovementMethod(LinkMovementMethod.getInstance());
      return;
    }

    if (itemViewType == 2) {
      // Maps a row back to its version: position 6 gives index 2.
      SyncRecord syncRecord = (SyncRecord) act.versions.get((position - 2) / 2);
      boolean deleted = syncRecord.deleted;
      int rank = syncRecord.rank;
      // Deleted records show their formatted date; any other record shows the current-version
      // label.
      if (deleted) {
        historyViewHolder.timeView.setText(act.dateFormat.format(syncRecord.date));
      } else {
        historyViewHolder.timeView.setText(act.getString(R.string.current_version));
      }

      // Uses the default-locale number format, so 1234 words may read as "1,234".
      DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
      decimalFormat.setDecimalFormatSymbols(decimalFormat.getDecimalFormatSymbols());
      int wordsLabelRes = R.string.statistics_words;
      // A rank of exactly 1 takes the singular label.
      if (rank == 1) {
        wordsLabelRes = R.string.statistics_1_word;
      }

      historyViewHolder.wordsView.setText(decimalFormat.format(rank) + " " + act.getString(wordsLabelRes));
      historyViewHolder.itemView.setOnClickListener(new OptionClickListener(this, position, syncRecord, 2));
      historyViewHolder.timeView.setTextColor(ThemeManager.getInstance().theme.timestampTextColor());
      historyViewHolder.wordsView.setTextColor(ThemeManager.getInstance().theme.textColor());
    }
  }

  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView;
    // Type 4 reuses the separator layout with its line turned off and its height set to 20 dp,
    // making a blank spacer. Type 1 and any unknown type get the plain separator.
    if (viewType == 3) {
      itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(
              parent,
              R.layout.wm_layout_header_item,
              parent,
              false
      );
    } else if (viewType == 4) {
      itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(
              parent,
              R.layout.wm_layout_sep_item,
              parent,
              false
      );
      wm_SepView sepView = itemView.findViewById(R.id.diver_view);
      if (sepView != null) {
        sepView.set_draw_line(false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sepView.getLayoutParams();
        params.height = DisplayUtils.dp(20.0F, true);
        sepView.setLayoutParams(params);
      }
    } else if (viewType == 2) {
      itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(
              parent,
              R.layout.wm_layout_history_item,
              parent,
              false
      );
    } else {
      itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false);
    }
    return new HistoryViewHolder(itemView);
  }
}
