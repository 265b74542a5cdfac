/*
 * Feeds the RecyclerView of the theme settings screen. Four fixed rows come first: an appearance
 * header, the system/light/dark choice, a separator and a theme header. One tile follows for each
 * entry in the fragment's themes list. getItemViewType maps each position to a layout,
 * onCreateViewHolder inflates it into the shared ThemeViewHolder, and onBindViewHolder fills only
 * the views that layout has, reading the current ThemeManager theme and DisplaySettings on each
 * bind.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.wm_Application;

import com.google.android.material.imageview.ShapeableImageView;

import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.theme.ThemeColors;
import app.theme.ThemeManager;

public final class ThemeAdapter extends RecyclerView.Adapter {

    /**
     * Its themes list drives the item count and tile contents, and it supplies strings, resources
     * and, when added, the activity's panel width.
     */
    public final ThemeFragment fragment;

    public ThemeAdapter(ThemeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getItemCount() {
        // The four fixed rows come before the themes, so five themes give nine items.
        return fragment.themes.size() + 4;
    }

    // 3: header, 5: appearance options, 4: separator, 2: theme item
    @Override
    public final int getItemViewType(int i) {
        // Only positions 0 to 3 are fixed; every position from 4 up is a theme tile, whatever the
        // themes list holds.
        return (i == 0 || i == 3) ? 3 : i == 1 ? 5 : i == 2 ? 4 : 2;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The span lookup is installed only for a GridLayoutManager; under any other layout
        // manager none is set.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new SpanSizeLookupAdapter(gridLayoutManager));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ThemeViewHolder themeViewHolder = (ThemeViewHolder) viewHolder;
        int itemViewType = getItemViewType(i);
        ThemeFragment themeFragment = fragment;
        // Headers differ only by position: 0 gets the appearance title and 3 the theme title, both
        // in the theme's label color.
        if (itemViewType == 3) {
            if (i == 0) {
                themeViewHolder.headerTitle.setText(themeFragment.getString(R.string.appearance));
            } else {
                themeViewHolder.headerTitle.setText(themeFragment.getString(R.string.theme));
            }
            themeViewHolder.headerTitle.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
            return;
        }
        if (itemViewType == 4) {
            themeViewHolder.dividerView.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        } else if (itemViewType == 5) {
            // themeMode 0 checks the system option, 1 light and 2 dark; any other value leaves all
            // three unchecked.
            int i2 = DisplaySettings.getInstance().themeMode;
            CheckedTextView checkedTextView = themeViewHolder.systemOption;
            CheckedTextView checkedTextView2 = themeViewHolder.darkOption;
            CheckedTextView checkedTextView3 = themeViewHolder.lightOption;
            checkedTextView.setText(themeFragment.getString(R.string.match_system));
            checkedTextView3.setText(themeFragment.getString(R.string.light));
            checkedTextView2.setText(themeFragment.getString(R.string.dark));
            checkedTextView.setChecked(i2 == 0);
            checkedTextView3.setChecked(i2 == 1);
            checkedTextView2.setChecked(i2 == 2);
            checkedTextView.setTextColor(ThemeManager.getInstance().theme.textColor());
            checkedTextView3.setTextColor(ThemeManager.getInstance().theme.textColor());
            checkedTextView2.setTextColor(ThemeManager.getInstance().theme.textColor());
            // A checked option gets the check icon tinted with the theme's checkmark color.
            // Unchecked ones have the drawable cleared, since a recycled holder may still carry an
            // earlier check.
            if (checkedTextView.isChecked()) {
                checkedTextView.setCheckMarkDrawable(ResourcesCompat.getDrawable(themeFragment.getResources(), R.drawable.ic_baseline_check_24, null));
                checkedTextView.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.checkmarkColor()));
            } else {
                checkedTextView.setCheckMarkDrawable(null);
            }
            if (checkedTextView3.isChecked()) {
                checkedTextView3.setCheckMarkDrawable(ResourcesCompat.getDrawable(themeFragment.getResources(), R.drawable.ic_baseline_check_24, null));
                checkedTextView3.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.checkmarkColor()));
            } else {
                checkedTextView3.setCheckMarkDrawable(null);
            }
            if (checkedTextView2.isChecked()) {
                checkedTextView2.setCheckMarkDrawable(ResourcesCompat.getDrawable(themeFragment.getResources(), R.drawable.ic_baseline_check_24, null));
                checkedTextView2.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.checkmarkColor()));
            } else {
                checkedTextView2.setCheckMarkDrawable(null);
            }
            // Listeners are reattached on every bind with indices 0, 1 and 2 for system, light and
            // dark, the same numbers as the mode values tested above.
            checkedTextView.setOnClickListener(new SortClickListener(this, 0));
            checkedTextView3.setOnClickListener(new SortClickListener(this, 1));
            checkedTextView2.setOnClickListener(new SortClickListener(this, 2));
        } else if (itemViewType == 2) {
            // Tiles start at position 4, so position 4 shows themes[0] and position 8 shows
            // themes[4].
            ThemeColors themeColors = (ThemeColors) themeFragment.themes.get(i - 4);
            // The tile of the active theme gets the highlight stroke color and all others the
            // normal border color, both 2dp wide.
            if (ThemeManager.getInstance().getCurrentThemeName().equals(themeColors.themeKey())) {
                FrameLayout frameLayout = themeViewHolder.borderFrame;
                ShapeableImageView shapeableImageView = themeViewHolder.themeImage;
                frameLayout.setBackground(null);
                shapeableImageView.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.borderHighlightColor()));
                shapeableImageView.setStrokeWidth(DisplayUtils.dpToPx(2.0f, true));
            } else {
                FrameLayout frameLayout2 = themeViewHolder.borderFrame;
                ShapeableImageView shapeableImageView2 = themeViewHolder.themeImage;
                frameLayout2.setBackground(null);
                shapeableImageView2.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.borderColor()));
                shapeableImageView2.setStrokeWidth(DisplayUtils.dpToPx(2.0f, true));
            }
            AppCompatImageView appCompatImageView = themeViewHolder.themeImage;
            TextView textView = themeViewHolder.badgeText;
            ImageView imageView = themeViewHolder.moonIcon;
            ImageView imageView2 = themeViewHolder.sunIcon;
            appCompatImageView.setImageResource(themeColors.previewImageRes());
            if (themeColors.isPremium()) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            int i3 = DisplaySettings.getInstance().themeMode;
            String str = DisplaySettings.getInstance().lightTheme;
            String str2 = DisplaySettings.getInstance().darkTheme;
            // The sun shows its checked variant when this theme is the one chosen for light mode,
            // and the moon when it is chosen for dark mode; one theme can have both.
            if (str.equals(themeColors.themeKey())) {
                imageView2.setImageResource(R.mipmap.theme_sun_check);
            } else {
                imageView2.setImageResource(R.mipmap.theme_sun);
            }
            if (str2.equals(themeColors.themeKey())) {
                imageView.setImageResource(R.mipmap.theme_moon_check);
            } else {
                imageView.setImageResource(R.mipmap.theme_moon);
            }
            // Mode 1 shows only the sun, mode 2 only the moon, and system mode or any other value
            // shows both.
            if (i3 == 1) {
                imageView2.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else if (i3 == 2) {
                imageView2.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView2.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }
            // Indices 0, 1 and 2 tell the shared listener class whether the tile, the sun icon or
            // the moon icon was tapped.
            themeViewHolder.itemView.setOnClickListener(new SettingsItemClickListener(this, themeColors, 0));
            imageView2.setOnClickListener(new SettingsItemClickListener(this, themeColors, 1));
            imageView.setOnClickListener(new SettingsItemClickListener(this, themeColors, 2));
            // The cast holds only while the item view sits in a GridLayoutManager.
            ViewGroup.MarginLayoutParams marginLayoutParams = (GridLayoutManager.LayoutParams) themeViewHolder.itemView.getLayoutParams();
            // Spread three 196dp columns evenly across the available width.
            int i4 = themeFragment.isAdded() ? ((wm_Tablet_SettingsActivity) themeFragment.requireActivity()).panelWidth
                    : (int) (wm_Application.getScreenHeight() * 0.77d);
            int dpToPx = DisplayUtils.dpToPx(196.0f, true);
            // The spare width is split into four equal gaps, and each tile takes one on either
            // side. With a 1200 px width and 196dp at 392 px, (1200 - 1176) / 4 gives 6 px per
            // side, truncated by integer division.
            int i5 = (i4 - (dpToPx * 3)) / 4;
            marginLayoutParams.setMargins(i5, DisplayUtils.dpToPx(0.0f, true), i5, DisplayUtils.dpToPx(0.0f, true));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // All view types share ThemeViewHolder; type 3 and any unrecognized type get the header
        // layout.
        if (i == 2) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_theme_item, viewGroup, false);
        } else if (i == 4) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false);
        } else if (i == 5) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_apperance, viewGroup, false);
        } else {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_header_item, viewGroup, false);
        }
        return new ThemeViewHolder(view);
    }
}
