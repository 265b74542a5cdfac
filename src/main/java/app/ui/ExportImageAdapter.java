/*
 * Shows export templates in a RecyclerView grid for wm_ExportImageActivity. It reads the option
 * list from the shared FileCache list instance on every count and bind, so that list must hold
 * ExportOption items and match what the adapter has been notified of. Each bind sets the template
 * image and outlines the activity's currentTemplate with a thicker accent stroke and the others
 * with a thinner border stroke. It also attaches a per-position click listener and sets margins
 * from the activity's spanCount and pageCount.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_ExportImageActivity;

import com.google.android.material.imageview.ShapeableImageView;

import app.export.ExportOption;
import app.sync.DisplayUtils;
import app.sync.FileCache;
import app.theme.ThemeManager;

import java.util.ArrayList;

public final class ExportImageAdapter extends RecyclerView.Adapter {
  public final wm_ExportImageActivity activity;

  public ExportImageAdapter(final wm_ExportImageActivity activity) {
    this.activity = activity;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v =
        com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_export_image_item, parent, false);
    // The three child views are looked up once here and kept in the holder so binding does not
    // search the layout again.
    ItemViewHolder vh = new ItemViewHolder(v);
    vh.image = v.findViewById(R.id.export_image_item);
    vh.title = v.findViewById(R.id.export_badge_item);
    vh.root = v.findViewById(R.id.export_border_item);
    return vh;
  }

  @Override
  public int getItemCount() {
    // The cast is unchecked, so a list of another element type fails only when an element is read
    // during bind.
    ArrayList<ExportOption> list =
        (ArrayList<ExportOption>) FileCache.getListInstance().target;
    return list.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemViewHolder vh = (ItemViewHolder) holder;
    ArrayList<ExportOption> list =
        (ArrayList<ExportOption>) FileCache.getListInstance().target;
    ExportOption option = null;
    // An out-of-range position leaves option null, so a recycled holder keeps the image and badge
    // visibility it last showed.
    if (position < list.size() && position >= 0) option = list.get(position);
    if (option != null) {
      // The option's index field is passed directly as a drawable resource id.
      vh.image.setImageResource(option.index);
      vh.title.setVisibility(View.GONE);
    }
    // Both branches clear the root background and set the stroke, so a recycled holder never keeps
    // the previous item's highlight.
    if (activity.currentTemplate == position) {
      ShapeableImageView image = vh.image;
      vh.root.setBackground(null);
      image.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
      image.setStrokeWidth(DisplayUtils.dpToPx(2.0f, true));
    } else {
      ShapeableImageView image = vh.image;
      vh.root.setBackground(null);
      image.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.borderColor()));
      image.setStrokeWidth(DisplayUtils.dpToPx(1.0f, true));
    }
    vh.itemView.setOnClickListener(
        new androidx.navigation.h_2(
            this,
            position,
            1));

    // Items in the last row get extra bottom spacing
    int currentRow = position / activity.spanCount + 1;
    FrameLayout.LayoutParams borderParams =
        (FrameLayout.LayoutParams) vh.root.getLayoutParams();
    if (currentRow == activity.pageCount)
      borderParams.setMargins(
          DisplayUtils.dpToPx(4.0f, true),
          DisplayUtils.dpToPx(4.0f, true),
          DisplayUtils.dpToPx(4.0f, true),
          DisplayUtils.dpToPx(16.0f, true));
    else
      borderParams.setMargins(
          DisplayUtils.dpToPx(4.0f, true),
          DisplayUtils.dpToPx(4.0f, true),
          DisplayUtils.dpToPx(4.0f, true),
          DisplayUtils.dpToPx(4.0f, true));
    vh.root.setLayoutParams(borderParams);

    FrameLayout.LayoutParams badgeParams =
        (FrameLayout.LayoutParams) vh.title.getLayoutParams();
    // The badge sits 35dp from the right edge in a three-column grid and 3dp from it otherwise.
    if (activity.spanCount == 3) {
      badgeParams.rightMargin = DisplayUtils.dpToPx(35.0f, true);
    } else {
      badgeParams.rightMargin = DisplayUtils.dpToPx(3.0f, true);
    }
    vh.title.setLayoutParams(badgeParams);
  }
}
