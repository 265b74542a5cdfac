/*
 * Builds and binds rows for the tag list of TagDialogFragment. Each call reads the fragment's
 * visibleTags, screenMode, manageEditing, selectedGuids and sheetNames, so these must be current
 * before the adapter is notified. Screen mode 1 adds one trailing create-new-tag row. Mode 2 shows
 * each tag's sheet count with a selection circle or an arrow, and any other mode shows each tag's
 * selection state across the current sheets. Rows are built in code, and tag clicks go to
 * TagClickListener.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Tag;
import app.editor2.TagManager;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import co.renbevio.android.R;


/**
 * Adapter for the tag list inside {@link TagDialogFragment}, covering both the sheet-tagging view
 * mode and the management view mode.
 */
public final class TagListAdapter extends RecyclerView.Adapter<TagViewHolder> {

    public final TagDialogFragment sheet;

    public TagListAdapter(TagDialogFragment sheet) { this.sheet = sheet; }

    @Override public final int getItemCount() {
        // Screen mode 1 counts one extra row for the create entry; for example, 3 visible tags
        // give 4 items, with positions 0 to 2 as tags and 3 as the create row.
        return sheet.visibleTags.size() + (sheet.screenMode == 1 ? 1 : 0);
    }

    @Override public final int getItemViewType(int position) {
        // View type 2 marks that trailing create row and occurs only in mode 1; every tag row is
        // type 1.
        return sheet.screenMode == 1 && position == sheet.visibleTags.size() ? 2 : 1;
    }

    @Override public final TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(DisplayUtils.dpToPx(12f, true), 0, DisplayUtils.dpToPx(12f, true), 0);
        row.setBackground(DialogUtils.itemBackground());
        // Tag rows are 60 dp high and the create row 54 dp, with every size converted through
        // DisplayUtils.dpToPx.
        int height = viewType == 1 ? 60 : 54;
        RecyclerView.LayoutParams rowParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx((float) height, true));
        rowParams.setMargins(0, DisplayUtils.dpToPx(1f, true), 0, DisplayUtils.dpToPx(1f, true));
        row.setLayoutParams(rowParams);

        // From left to right, the row holds an 18 dp color dot, the text column, a 42 dp mark
        // column and a 48 dp drag handle.
        View colorDot = new View(parent.getContext());
        row.addView(colorDot, new LinearLayout.LayoutParams(DisplayUtils.dpToPx(18f, true), DisplayUtils.dpToPx(18f, true)));

        LinearLayout textColumn = new LinearLayout(parent.getContext());
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the text column take whatever space the fixed-width views
        // leave.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        textParams.setMargins(DisplayUtils.dpToPx(14f, true), 0, DisplayUtils.dpToPx(8f, true), 0);
        row.addView(textColumn, textParams);

        TextView title = new TextView(parent.getContext());
        title.setTextSize(16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(ThemeManager.getInstance().theme.textColor());
        textColumn.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView count = new TextView(parent.getContext());
        count.setTextSize(12);
        count.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        textColumn.addView(count, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView check = new TextView(parent.getContext());
        check.setGravity(Gravity.CENTER);
        check.setTextSize(20);
        check.setTextColor(ThemeManager.getInstance().theme.accentColor());
        row.addView(check, new LinearLayout.LayoutParams(DisplayUtils.dpToPx(42f, true), ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView handle = new ImageView(parent.getContext());
        handle.setImageResource(R.drawable.ic_baseline_drag_handle_24);
        handle.setColorFilter(ThemeManager.getInstance().theme.secondaryTextColor());
        handle.setContentDescription(sheet.getString(R.string.tag_drag_to_reorder));
        handle.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(handle, new LinearLayout.LayoutParams(DisplayUtils.dpToPx(48f, true), ViewGroup.LayoutParams.MATCH_PARENT));

        TagViewHolder holder = new TagViewHolder(row, colorDot, title, count, check, handle);
        // Touching the drag handle starts reordering the row.
        handle.setOnTouchListener(new TouchDragListener(this, holder, 2));
        return holder;
    }

    @Override public final void onBindViewHolder(TagViewHolder holder, int position) {
        View colorDot = holder.colorView;
        TextView count = holder.countView, titleView = holder.titleView, check = holder.checkView;
        // Handle visibility is set before the row-type branch, so every bind sets it, including
        // binds of reused holders.
        holder.dragHandle.setVisibility(TagDialogFragment.isEditableTagAt(sheet, position) ? View.VISIBLE : View.GONE);

        // The create row hides the dot and count and shows a plus sign. It returns early because
        // its position equals visibleTags.size(), and get() there would be out of range.
        if (getItemViewType(position) == 2) {
            colorDot.setVisibility(View.GONE);
            titleView.setText(R.string.tag_create_new); titleView.setTextColor(ThemeManager.getInstance().theme.accentColor());
            count.setVisibility(View.GONE); check.setText("＋");
            holder.itemView.setOnClickListener(new androidx.navigation.g_2(8, this));
            return;
        }

        Tag tag = sheet.visibleTags.get(position);
        colorDot.setVisibility(View.VISIBLE);
        // Each bind makes a new oval drawable, so rows never share one mutable background.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Tag.parseColorOrDefault(tag.color));
        colorDot.setBackground(dot);
        titleView.setText(tag.title); titleView.setTextColor(ThemeManager.getInstance().theme.textColor());

        // Mode 2 shows the sheet count. While manageEditing is on, a filled or hollow circle shows
        // whether the tag's guid is in selectedGuids; otherwise an arrow is shown. The click
        // listener uses kind 0.
        if (sheet.screenMode == 2) {
            check.setTextColor(ThemeManager.getInstance().theme.accentColor()); count.setVisibility(View.VISIBLE);
            count.setText(sheet.getString(R.string.tag_sheet_count, tag.getSheetCount()));
            if (sheet.manageEditing) check.setText(sheet.selectedGuids.contains(tag.guid) ? "●" : "○");
            else check.setText("›");
            holder.itemView.setOnClickListener(new TagClickListener(this, tag, holder, 0));
            return;
        }

        // Count visibility is set on every path, because the same holders are bound in each mode.
        count.setVisibility(View.GONE);
        // With the selection state over the dialog's sheetNames, 2 shows a check in the accent
        // color, 1 shows a partial mark in secondary color, and any other value leaves the mark
        // blank in the accent color.
        int state = TagManager.getInstance().getSelectionState(tag.guid, sheet.sheetNames);
        check.setText(state == 2 ? "✓" : state == 1 ? "⊖" : "");
        check.setTextColor(state == 1 ? ThemeManager.getInstance().theme.secondaryTextColor() : ThemeManager.getInstance().theme.accentColor());
        // The click listener uses kind 1 here, and TagClickListener distinguishes this mode by
        // that kind.
        holder.itemView.setOnClickListener(new TagClickListener(this, tag, holder, 1));
    }
}
