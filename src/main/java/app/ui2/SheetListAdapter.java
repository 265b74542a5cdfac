/*
 * Binds the sheets held in SheetStore to tablet sheet cards in a RecyclerView, and decides whether
 * the fragment shows the sheet list or its add, lock or favourite card. Adapter position n is
 * SheetStore's nth sheet. Stable ids come from hashing the sheet guid, so a row keeps its identity
 * when the data is refreshed. Binding reads the fragment's editing, search, current-query and
 * dense-screen state and the current theme to pick colours and tints. It highlights SheetStore's
 * syncKey in the abstract and attaches click, long-click and drag listeners that point back to
 * this adapter. refresh() is the call to make after the store changes.
 */
package app.ui2;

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

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.ItemLongClickListener;
import app.ui.ScreenEnumUtil;
import app.ui.TouchDragListener;

import co.renbevio.android.R;
import android.text.Spanned;

public final class SheetListAdapter extends RecyclerView.Adapter {
    
    public final SheetFragment fragment;
    /**
     * Cached count, taken at construction and on refresh(). getItemCount reads the store live, so
     * the two can differ after the store changes until refresh runs.
     */
    public int itemCount;
    
    public SheetListAdapter(final SheetFragment fragment) {
        this.fragment = fragment;
        // Stable ids have to be turned on before the adapter is attached; getItemId supplies them.
        this.setHasStableIds(true);
        this.itemCount = this.getItemCount();
    }
    
    public final void refresh() {
        this.notifyDataSetChanged();
        this.itemCount = this.getItemCount();
        this.updateEmptyState();
    }
    
    /**
     * Checks cases in order of priority. In search, only the list shows. Otherwise, a query
     * GroupManager.canExpand accepts shows only the lock card. Otherwise, the fav query or a tag
     * view for a non-subscriber shows only the favourite card. In every other case the list shows,
     * and the add card appears only when the store is empty.
     */
    public final void updateEmptyState() {
        if (this.fragment.inSearch) {
            this.fragment.addCard.setVisibility(View.GONE);
            this.fragment.lockCard.setVisibility(View.GONE);
            this.fragment.favCard.setVisibility(View.GONE);
            this.fragment.sheetsView.setVisibility(View.VISIBLE);
            return;
        }
        if (GroupManager.getInstance().canExpand(this.fragment.currentQuery)) {
            this.fragment.addCard.setVisibility(View.GONE);
            this.fragment.sheetsView.setVisibility(View.GONE);
            this.fragment.favCard.setVisibility(View.GONE);
            this.fragment.lockCard.setVisibility(View.VISIBLE);
            return;
        }
        if (("fav".equals(this.fragment.currentQuery) || this.fragment.isTagView()) && !UserAccount.getInstance().isSubscribed()) {
            this.fragment.addCard.setVisibility(View.GONE);
            this.fragment.sheetsView.setVisibility(View.GONE);
            this.fragment.lockCard.setVisibility(View.GONE);
            this.fragment.favCard.setVisibility(View.VISIBLE);
            // subscriptionLockText can be null, so the hint is set only when it exists. Tag views
            // get tag_sub_alert and the fav query gets fav_sub_hint.
            if (this.fragment.subscriptionLockText != null) {
                this.fragment.subscriptionLockText.setText(this.fragment.isTagView() ? R.string.tag_sub_alert : R.string.fav_sub_hint);
            }
        }
        else {
            this.fragment.sheetsView.setVisibility(View.VISIBLE);
            this.fragment.lockCard.setVisibility(View.GONE);
            this.fragment.favCard.setVisibility(View.GONE);
            if (this.getItemCount() > 0) {
                this.fragment.addCard.setVisibility(View.GONE);
            }
            else {
                this.fragment.addCard.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        final View view = com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_tablet_layout_sheet_item, viewGroup, false);
        return new SheetViewHolder(view);
    }
    
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int n) {
        final SheetViewHolder sheetViewHolder = (SheetViewHolder)viewHolder;
        // The position is used directly as the store index and is also stored as the item view's
        // tag.
        final Sheet sheet = SheetStore.getInstance().getSheetAt(n);
        sheetViewHolder.itemView.setTag((Object)n);
        // There are three title states. A sheet with pending sync or content that isEmpty reports
        // as empty shows the placeholder. A sheet with content shows its styled abstract. A sheet
        // with neither shows no title and a download icon at alpha 128 of 255.
        if (sheet.pendingSync || !TextUtils.isEmpty(sheet.getContent())) {
            if (sheet.isEmpty()) {
                sheetViewHolder.readyView.setVisibility(View.GONE);
                final SpannableString string = new SpannableString(this.fragment.getString(R.string.empty_sheet));
                // The empty-sheet placeholder is drawn at 80% size and centred (alignment 1
                // follows gravity, and gravity 17 is CENTER).
                string.setSpan(new RelativeSizeSpan(0.8f), 0, string.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                sheetViewHolder.titleView.setText(string);
                sheetViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.hintTextColor());
                sheetViewHolder.titleView.setTextAlignment(1);
                sheetViewHolder.titleView.setGravity(17);
            }
            else {
                sheetViewHolder.readyView.setVisibility(View.GONE);
                sheetViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
                sheetViewHolder.titleView.setTextAlignment(1);
                sheetViewHolder.titleView.setGravity(0);
                final SpannableStringBuilder builder = sheet.getStyledAbstract();
                final String query = SheetStore.getInstance().syncKey;
                // On dense screens the whole abstract is shrunk to 90%, but only when it is
                // non-empty.
                if (this.fragment.denseScreen && builder.length() > 0) {
                    builder.setSpan(new RelativeSizeSpan(0.9f), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                if (!TextUtils.isEmpty(query)) {
                    // Matching ignores case char by char on the original text, so the spans use
                    // indices into that same text. For example, "ab"
                    // in "xAbab" marks ranges 1–3 and 3–5.
                    final String text = builder.toString();
                    int i = indexOfIgnoreCase(text, query, 0);
                    // highlight every occurrence of the query in the abstract
                    while (i >= 0) {
                        // Each match gets the primary colour and a fixed background. The next
                        // search starts one past the current match's start, so overlapping matches
                        // are all marked: "aa" in "aaa" marks 0–2 and 1–3.
                        builder.setSpan(new ForegroundColorSpan(this.fragment.getResources().getColor(R.color.color_primary, null)), i, query.length() + i, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        builder.setSpan(new BackgroundColorSpan(Color.parseColor("#DBE5EF")), i, query.length() + i, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        i = indexOfIgnoreCase(text, query, i + 1);
                    }
                    sheetViewHolder.titleView.setText(builder);
                }
                else {
                    sheetViewHolder.titleView.setText(builder);
                }
            }
        }
        else {
            sheetViewHolder.readyView.setVisibility(View.VISIBLE);
            sheetViewHolder.titleView.setText((CharSequence)null);
            sheetViewHolder.readyView.setImageAlpha(128);
            if (ThemeManager.getInstance().theme.isDark()) {
                sheetViewHolder.readyView.setImageResource(R.mipmap.sheet_download_gray);
            }
            else {
                sheetViewHolder.readyView.setImageResource(R.mipmap.sheet_download);
            }
        }
        if (sheet.favorite) {
            sheetViewHolder.favView.setVisibility(View.VISIBLE);
        }
        else {
            sheetViewHolder.favView.setVisibility(View.GONE);
        }
        // The pin marker shows only for subscribers, and never in the all or search lists, even
        // for a pinned sheet.
        if (sheet.pinned && UserAccount.getInstance().isSubscribed() && !"all".equals(this.fragment.currentQuery) && !"search".equals(this.fragment.currentQuery)) {
            sheetViewHolder.pinView.setVisibility(View.VISIBLE);
        }
        else {
            sheetViewHolder.pinView.setVisibility(View.GONE);
        }
        // When bindMetadata returns true the taller with_metadata card height is used. Layout
        // params are reapplied only when the height actually changes.
        final boolean d = DisplayUtils.bindMetadata(this.fragment.requireContext(), sheet, sheetViewHolder.metaView, sheetViewHolder.creationDateView, sheetViewHolder.tagDotsLayout, sheetViewHolder.tagOverflowView);
        final ViewGroup.LayoutParams layoutParams = sheetViewHolder.cardView.getLayoutParams();
        int dimensionPixelSize;
        if (d) {
            dimensionPixelSize = this.fragment.getResources().getDimensionPixelSize(R.dimen.tablet_sheet_card_height_with_metadata);
        }
        else {
            dimensionPixelSize = this.fragment.getResources().getDimensionPixelSize(R.dimen.tablet_sheet_card_height);
        }
        if (layoutParams.height != dimensionPixelSize) {
            layoutParams.height = dimensionPixelSize;
            sheetViewHolder.cardView.setLayoutParams(layoutParams);
        }
        int showCheck;
        // In edit mode the sort handle shows only if canRemoveCurrent allows it. In the all and
        // search lists the check box is hidden for guids SheetStore already knows. showCheck
        // records that choice, so a closed sheet with no check box keeps the normal card colour.
        if (this.fragment.editing) {
            if (this.fragment.canRemoveCurrent()) {
                sheetViewHolder.sortView.setVisibility(View.VISIBLE);
            }
            else {
                sheetViewHolder.sortView.setVisibility(View.GONE);
            }
            if ("all".equals(this.fragment.currentQuery) || "search".equals(this.fragment.currentQuery)) {
                if (SheetStore.getInstance().isKnownGuid(sheet.guid)) {
                    sheetViewHolder.checkView.setVisibility(View.GONE);
                    showCheck = 0;
                }
                else {
                    sheetViewHolder.checkView.setVisibility(View.VISIBLE);
                    showCheck = 1;
                }
            }
            else {
                sheetViewHolder.checkView.setVisibility(View.VISIBLE);
                showCheck = 1;
            }
            if (sheet.closed && showCheck != 0) {
                sheetViewHolder.checkView.setImageResource(R.drawable.wm_tablet_sheet_item_check);
                ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, sheetViewHolder.checkView);
                sheetViewHolder.cardView.setCardBackgroundColor(ThemeManager.getInstance().theme.selectionColor());
            }
            else {
                sheetViewHolder.checkView.setImageResource(R.drawable.wm_tablet_sheet_item_uncheck);
                ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, sheetViewHolder.checkView);
                sheetViewHolder.cardView.setCardBackgroundColor(ThemeManager.getInstance().theme.cardBackgroundColor());
            }
            sheetViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
            sheetViewHolder.favView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
            sheetViewHolder.pinView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        }
        else {
            // Outside edit mode, closed sheets use the selection colour. The sheet whose guid
            // equals the current group's sheet gets the hover colour, strong text and accent icons
            // at alpha 204 of 255, which is 80%.
            sheetViewHolder.sortView.setVisibility(View.GONE);
            sheetViewHolder.checkView.setVisibility(View.GONE);
            if (sheet.closed) {
                sheetViewHolder.cardView.setCardBackgroundColor(ThemeManager.getInstance().theme.selectionColor());
                sheetViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
                sheetViewHolder.favView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
                sheetViewHolder.pinView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
            }
            else {
                final Group item = GroupManager.getInstance().findItem(this.fragment.currentQuery);
                if (item != null && !TextUtils.isEmpty(item.getSheet()) && sheet.guid.equals(item.getSheet())) {
                    sheetViewHolder.cardView.setCardBackgroundColor(ThemeManager.getInstance().theme.hoverColor());
                    sheetViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.strongTextColor());
                    sheetViewHolder.favView.setImageTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.accentColor(), 204)));
                    sheetViewHolder.pinView.setImageTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.accentColor(), 204)));
                }
                else {
                    sheetViewHolder.cardView.setCardBackgroundColor(ThemeManager.getInstance().theme.cardBackgroundColor());
                    sheetViewHolder.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
                    sheetViewHolder.favView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
                    sheetViewHolder.pinView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
                }
            }
        }
        final Group item2 = GroupManager.getInstance().findItem(this.fragment.currentQuery);
        int k1;
        // Date and tag-overflow text use the strong colour only for the group's own sheet, outside
        // edit mode and when the sheet is not closed. Every other case, including no group, gets
        // secondary text.
        if (this.fragment.editing || sheet.closed || item2 == null || !sheet.guid.equals(item2.getSheet())) {
            k1 = ThemeManager.getInstance().theme.secondaryTextColor();
        }
        else {
            k1 = ThemeManager.getInstance().theme.strongTextColor();
        }
        sheetViewHolder.creationDateView.setTextColor(k1);
        sheetViewHolder.tagOverflowView.setTextColor(k1);
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) sheetViewHolder.metaView.getLayoutParams();
        int n2;
        // Visibility 0 is View.VISIBLE. A visible check box moves the metadata start margin to 42
        // dp; otherwise it is 16 dp, and the params are reapplied only when the margin changes.
        if (sheetViewHolder.checkView.getVisibility() == 0) {
            n2 = DisplayUtils.dpToPx(42.0f, true);
        }
        else {
            n2 = DisplayUtils.dpToPx(16.0f, true);
        }
        if (marginLayoutParams.getMarginStart() != n2) {
            marginLayoutParams.setMarginStart(n2);
            sheetViewHolder.metaView.setLayoutParams(marginLayoutParams);
        }
        // The listeners are rebuilt on every bind, so each one holds the holder it was bound with.
        sheetViewHolder.itemView.setOnClickListener(new com.google.android.material.snackbar.RowClickListener(10, this, sheetViewHolder));
        sheetViewHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, sheetViewHolder, 3));
        sheetViewHolder.sortView.setOnTouchListener(new TouchDragListener(this, sheetViewHolder, 4));
    }
    
    @Override
    public final int getItemCount() {
        // The count is the size of the same list that getSheetAt indexes, so bound positions run
        // from 0 to size − 1.
        return SheetStore.getInstance().sheets.size();
    }
    
    @Override
    public final long getItemId(final int n) {
        final Sheet sheetAt = SheetStore.getInstance().getSheetAt(n);
        // A missing sheet gets id -1, which is the value of RecyclerView.NO_ID.
        if (sheetAt == null) {
            return -1L;
        }
        final String guid = sheetAt.guid;
        // The id is a polynomial hash of the guid. Starting from a fixed seed, each char c turns h
        // into 31*h + c, and long overflow wraps around. Equal guids always give equal ids,
        // although different guids can collide. For example, a one-char guid "a" gives 31*seed +
        // 97.
        long n2 = 1125899906842597L;
        for (int i = 0; i < guid.length(); ++i) {
            n2 = 31L * n2 + guid.charAt(i);
        }
        return n2;
    }

    /**
     * Returns the first index at or after from where term matches text ignoring case, or -1 if
     * there is none. The loop stops once fewer than term.length() chars remain, so
     * indexOfIgnoreCase("xAbab", "AB", 2) tries 2 and then returns 3.
     */
    public static int indexOfIgnoreCase(final String text, final String term, final int from) {
        for (int j = from; j + term.length() <= text.length(); ++j) {
            if (text.regionMatches(true, j, term, 0, term.length())) {
                return j;
            }
        }
        return -1;
    }
}
