package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import android.text.Spanned;

/**
 * Rows of the phone sheet list. Like the tablet list it reads SheetStore directly, so count and
 * contents are those of the store at each call. In sort mode the rows show their drag handle, and
 * while the action menu is open the selected (closed) sheets are highlighted.
 */
public final class SheetListAdapter extends RecyclerView.Adapter {

    public final SheetListFragment host;
    // Row count the RecyclerView was last told about; applyChanges checks change sets against it.
    public int itemCount;

    public SheetListAdapter(SheetListFragment host) {
        this.host = host;
        setHasStableIds(true);
        this.itemCount = getItemCount();
    }

    /**
     * Redraws every row and takes the store's count as the new baseline, then updates the add
     * button, lock view and subscription card of the group.
     */
    public final void refresh() {
        reload();
        host.updateGroupState();
    }

    /**
     * Redraws every row from the store as it is now.
     */
    public final void reload() {
        notifyDataSetChanged();
        this.itemCount = getItemCount();
    }

    /**
     * Sorts the store's list again; the moves come back as a SheetEvent.
     */
    public final void resort() {
        SheetStore.getInstance().sortSheets();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_sheet_item, viewGroup, false);
        return new SheetViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SheetViewHolder holder = (SheetViewHolder) viewHolder;
        Sheet sheet = SheetStore.getInstance().getSheetAt(position);
        holder.itemView.setTag(position);
        // As on the tablet, a sheet that is neither pending sync nor holds content shows the
        // download icon instead of text.
        if (sheet.pendingSync || !TextUtils.isEmpty(sheet.getContent())) {
            holder.readyIcon.setVisibility(View.GONE);
            if (sheet.isEmpty()) {
                SpannableString string = new SpannableString(host.getString(R.string.empty_sheet));
                string.setSpan(new RelativeSizeSpan(0.8f), 0, string.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.title.setText(string);
                holder.title.setTextColor(ThemeManager.getInstance().theme.hintTextColor());
            } else {
                holder.title.setTextColor(ThemeManager.getInstance().theme.textColor());
                SpannableStringBuilder builder = sheet.getStyledAbstract();
                // In search the query is the store's key; every occurrence is highlighted.
                String query = SheetStore.getInstance().syncKey;
                if (host.searchSheet && !TextUtils.isEmpty(query)) {
                    String text = builder.toString();
                    int i = app.ui2.SheetListAdapter.indexOfIgnoreCase(text, query, 0);
                    while (i >= 0) {
                        builder.setSpan(new ForegroundColorSpan(host.getResources().getColor(R.color.color_primary, null)), i, query.length() + i, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        builder.setSpan(new BackgroundColorSpan(Color.parseColor("#DBE5EF")), i, query.length() + i, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        i = app.ui2.SheetListAdapter.indexOfIgnoreCase(text, query, i + 1);
                    }
                }
                holder.title.setText(builder);
            }
        } else {
            holder.readyIcon.setVisibility(View.VISIBLE);
            holder.title.setText(null);
            holder.readyIcon.setImageAlpha(128);
            holder.readyIcon.setImageResource(ThemeManager.getInstance().theme.isDark() ? R.mipmap.sheet_download_gray : R.mipmap.sheet_download);
        }
        holder.favIcon.setVisibility(sheet.favorite ? View.VISIBLE : View.GONE);
        // The pin marker shows only for subscribers, and never in the "all" or "search" lists.
        boolean showPin = sheet.pinned && UserAccount.getInstance().isSubscribed() && !"all".equals(host.groupId) && !"search".equals(host.groupId);
        holder.pinIcon.setVisibility(showPin ? View.VISIBLE : View.GONE);
        DisplayUtils.bindMetadata(host.requireContext(), sheet, holder.meta, holder.creationDate, holder.tagDots, holder.tagOverflow);
        holder.creationDate.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        holder.tagOverflow.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        // The drag handle is shown only in sort mode; selected sheets take the selection colour.
        holder.sortIcon.setVisibility(host.selectionMode ? View.VISIBLE : View.GONE);
        holder.card.setCardBackgroundColor(sheet.closed && host.actionMenuOpen
                ? ThemeManager.getInstance().theme.selectionColor()
                : ThemeManager.getInstance().theme.cardBackgroundColor());
        holder.favIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        holder.pinIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        holder.sortIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        // Listeners are rebuilt on every bind, so each one captures the current holder.
        holder.itemView.setOnClickListener(new com.google.android.material.snackbar.RowClickListener(11, this, holder));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, 1));
        holder.sortIcon.setOnTouchListener(new TouchDragListener(this, holder, 1));
    }

    @Override
    public final int getItemCount() {
        return SheetStore.getInstance().sheets.size();
    }

    @Override
    public final long getItemId(int position) {
        // Same polynomial hash of the guid as the tablet list; a missing sheet is NO_ID.
        Sheet sheet = SheetStore.getInstance().getSheetAt(position);
        if (sheet == null) {
            return -1L;
        }
        String guid = sheet.guid;
        long hash = 1125899906842597L;
        for (int i = 0; i < guid.length(); ++i) {
            hash = 31L * hash + guid.charAt(i);
        }
        return hash;
    }
}
