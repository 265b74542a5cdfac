/*
 * Renders a sheet's revision history from the owning fragment's historyItems list as a header, a
 * spacer, and record rows divided by separators. Positions map to view types arithmetically, so no
 * list of rows is built; each record row recovers its item index from its position. A record row
 * shows either a current-version label or its formatted date, plus a word count in the default
 * locale, and hands taps to an OptionClickListener that carries the record.
 */
package app.ui2;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.controls.wm_SepView;

import app.editor2.SyncRecord;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import app.ui.OptionClickListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class HistoryAdapter extends RecyclerView.Adapter {

    public final HistoryFragment fragment;

    public HistoryAdapter(HistoryFragment fragment) {
        super();
        this.fragment = fragment;
    }

    // One header, one separator, then a separator and an item row per record
    @Override
    public int getItemCount() {

        // Worked example: 3 records give 3 * 2 + 1 = 7 rows, and an empty list gives a single row
        // holding only the header.
        return fragment.historyItems.size() * 2 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 7 rows: 0 is the header (type 3), 1 is the spacer (type 4), 2, 4 and 6 are records
        // (type 2), and 3 and 5 are separators (type 1). Parity decides the type only from
        // position 2 onward.
        if (position == 0) {
            return 3;
        } else if (position == 1) {
            return 4;
        } else if ((position & 1) != 0) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
        int viewType = getItemViewType(position);
        if (viewType == 3) {
            viewHolder.titleView.setText(Html.fromHtml(
                                                 String.format(fragment.getString(R.string.version_history_tip), "https://blog.notesapp.example/revision_history_feature/")
                                         , Html.FROM_HTML_MODE_LEGACY));
            viewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
            viewHolder.titleView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (viewType == 2) {
            // Even positions from 2 map back to list indexes, so position 6 gives (6 - 2) / 2 = 2,
            // the third record. The cast is needed because historyItems is a raw list.
            SyncRecord rev = (SyncRecord) fragment.historyItems.get((position - 2) / 2);

            // A record whose deleted flag is false shows the current-version label; every other
            // record shows its date through the fragment's formatter.
            boolean isCurrent = !rev.deleted;
            int words = rev.rank;
            if(isCurrent) {
                viewHolder.timeView.setText(fragment.getString(R.string.current_version));
            }else{
                viewHolder.timeView.setText(fragment.dateFormat.format(rev.date));
            }

            // NumberFormat.getInstance follows the default locale, so the word count picks up that
            // locale's grouping separators. The cast assumes the instance returned is a
            // DecimalFormat.
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
            format.setDecimalFormatSymbols(format.getDecimalFormatSymbols());

            // Only a count of exactly 1 uses the singular string; 0 and every larger count use the
            // plural one.
            viewHolder.wordsView.setText(format.format(words) + " " + fragment.getString(words == 1 ? R.string.statistics_1_word : R.string.statistics_words));
            viewHolder.itemView.setOnClickListener(new OptionClickListener(this, position, rev, 7));
            viewHolder.timeView.setTextColor(ThemeManager.getInstance().theme.textColor());
            viewHolder.wordsView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // create a new itemView
        if(viewType == 3){
            itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_header_item, parent, false);
        }else if(viewType == 4){
            itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false);
            wm_SepView diversView = itemView.findViewById(R.id.diver_view);
            if (diversView != null) {
                // The spacer row hides its line and is forced to a height of 20 dp. Changing the
                // height needs the LinearLayout.LayoutParams cast, and the null check skips all of
                // this when the layout has no such view.
                diversView.set_draw_line(false);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) diversView.getLayoutParams();
                param.height = DisplayUtils.dpToPx(20.0F, true);
                diversView.setLayoutParams(param);
            }
        }else if(viewType == 2){
            itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent,  R.layout.wm_layout_history_item, parent, false);
        }else{
            // Type 1 separators inflate the same layout as the spacer but keep its default line
            // and height.
            itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false);
        }
        return new HistoryViewHolder(itemView);
    }
}
