/*
 * Fills the theme screen's grid: four fixed rows (an appearance header, the light, dark or system
 * mode selector, a divider and a theme header) and then one tile for each entry in
 * activity.themes. Positions map to view types 3, 5, 4 and 2, and that type picks both the
 * inflated layout and the bind branch. When attached to a GridLayoutManager it installs a
 * span-size lookup. Binding reads the mode and the light and dark theme keys from DisplaySettings
 * and the current theme from ThemeManager, and it attaches click listeners tagged 0, 1 and 2 to
 * the mode buttons and to each tile's body, sun and moon icons.
 */
package app.settings.adapters;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_ThemeActivity;
import co.renbevio.android.wm_Application;

import com.google.android.material.imageview.ShapeableImageView;

import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.theme.ThemeColors;
import app.theme.ThemeManager;

public final class ThemeAdapter extends RecyclerView.Adapter<ThemeItemViewHolder>
{
    public final wm_ThemeActivity activity;

    public ThemeAdapter(wm_ThemeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Positions 0 and 3 are headers (3), 1 is the mode selector (5), 2 is the divider (4), and
        // every position from 4 on is a theme tile (2). These numbers must match the ones tested
        // in onCreateViewHolder and onBindViewHolder.
        switch (position)
        {
            case 0 : case 3 :
            {
                return 3;
            }
            case 1 : 
            {
                return 5;
            }
            case 2 : 
            {
                return 4;
            }
        }

        return 2;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        // The lookup is installed only for a GridLayoutManager; with any other layout manager
        // nothing is set.
        androidx.recyclerview.widget.RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof GridLayoutManager)
        {
            GridLayoutManager glm = (GridLayoutManager) lm;
            glm.setSpanSizeLookup(new HeaderSpanSizeLookup(glm));
        }
    }

    @NonNull
    @Override
    public ThemeItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Types 2, 4 and 5 get their own layouts, and type 3 or any unlisted type falls through to
        // the header layout.
        View view = 
            (viewType == 2) ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_theme_item, parent, false) : 
            (viewType == 4) ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false) : 
            (viewType == 5) ? com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_apperance, parent, false) : 
            com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_header_item, parent, false);
        
        return new ThemeItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeItemViewHolder holder, int position)
    {
        // The type is worked out again from the position with the same mapping, so it always
        // agrees with the layout inflated for this holder.
        int type = getItemViewType(position);
        wm_ThemeActivity activity = this.activity;
        
        if (type == 3)
        {
            // Position 0 is the appearance header and the other header, position 3, is the theme
            // header.
            if (position == 0)
            {
                holder.headerTitle.setText(activity.getString(R.string.appearance));
            }
            else
            {
                holder.headerTitle.setText(activity.getString(R.string.theme));
            }
            
            holder.headerTitle.setTextColor(ThemeManager.getInstance().theme.labelTextColor());
            return;
        }
        else if (type == 4)
        {
            holder.dividerView.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
            return;
        }
        else if (type == 5) 
        {
            // Mode 0 checks the system option, 1 the light option and 2 the dark option; any other
            // value leaves all three unchecked.
            int mode = DisplaySettings.getInstance().themeMode;
            
            CheckedTextView systemButton = holder.systemOption;
            CheckedTextView darkButton = holder.darkOption;
            CheckedTextView lightButton = holder.lightOption;
            
            systemButton.setText(activity.getString(R.string.match_system));
            lightButton.setText(activity.getString(R.string.light));
            darkButton.setText(activity.getString(R.string.dark));
            
            systemButton.setChecked(mode == 0);
            lightButton.setChecked(mode == 1);
            darkButton.setChecked(mode == 2);
            
            systemButton.setTextColor(ThemeManager.getInstance().theme.textColor());
            lightButton.setTextColor(ThemeManager.getInstance().theme.textColor());
            darkButton.setTextColor(ThemeManager.getInstance().theme.textColor());
            
            // A tinted check mark is drawn only on the checked option, and the others are cleared
            // so a reused holder keeps no old mark.
            if (systemButton.isChecked())
            {
                Drawable check = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_check_24, null);
                systemButton.setCheckMarkDrawable(check);
                systemButton.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            }
            else
            {
                systemButton.setCheckMarkDrawable(null);
            }
            
            if (lightButton.isChecked())
            {
                Drawable check = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_check_24, null);
                lightButton.setCheckMarkDrawable(check);
                lightButton.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            }
            else
            {
                lightButton.setCheckMarkDrawable(null);
            }
            
            if (darkButton.isChecked())
            {
                Drawable check = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_check_24, null);
                darkButton.setCheckMarkDrawable(check);
                darkButton.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            }
            else
            {
                darkButton.setCheckMarkDrawable(null);
            }
            
            // The codes 0, 1 and 2 given to the listeners are the same values as the modes checked
            // above.
            systemButton.setOnClickListener(new ThemeClickListener(this, 0));
            lightButton.setOnClickListener(new ThemeClickListener(this, 1));
            darkButton.setOnClickListener(new ThemeClickListener(this, 2));
            return;
        }
        else if (type != 2)
        {
            return;
        }
        
        // The first tile sits at position 4 and so maps to index 0, which matches the count of 4
        // plus the number of themes.
        ThemeColors t = (ThemeColors) activity.themes.get(position - 4);
        // The active theme gets the highlight stroke and every other tile the plain border color,
        // with the same 2 dp width either way; the border view's background is cleared in both
        // cases.
        if (ThemeManager.getInstance().getCurrentThemeName().equals(t.themeKey()))
        {
            holder.borderView.setBackground(null);
            holder.imageView.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.borderHighlightColor()));
            holder.imageView.setStrokeWidth(DisplayUtils.dpToPx(2.0f, true));
        }
        else
        {
            holder.borderView.setBackground(null);
            holder.imageView.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.borderColor()));
            holder.imageView.setStrokeWidth(DisplayUtils.dpToPx(2.0f, true));
        }
        
        ShapeableImageView image = holder.imageView;
        TextView badgeView = holder.badgeView;
        ImageView moonIcon = holder.moonIcon;
        ImageView sunIcon = holder.sunIcon;
        
        image.setImageResource(t.previewImageRes());
        // The badge is shown only on premium themes and hidden otherwise, because the holder is
        // reused.
        if (t.isPremium())
        {
            badgeView.setVisibility(View.VISIBLE);
        }
        else
        {
            badgeView.setVisibility(View.GONE);
        }
        
        DisplaySettings settings = DisplaySettings.getInstance();
        int mode = settings.themeMode;
        String lightTheme = settings.lightTheme;
        String darkTheme = settings.darkTheme;
        
        // The sun marks the theme chosen for light mode and the moon the one for dark mode. Both
        // keys are dereferenced, so DisplaySettings must hold non-null theme names.
        if (lightTheme.equals(t.themeKey()))
        {
            sunIcon.setImageResource(R.mipmap.theme_sun_check);
        }
        else
        {
            sunIcon.setImageResource(R.mipmap.theme_sun);
        }
        
        if (darkTheme.equals(t.themeKey()))
        {
            moonIcon.setImageResource(R.mipmap.theme_moon_check);
        }
        else
        {
            moonIcon.setImageResource(R.mipmap.theme_moon);
        }
        
        // Light mode shows only the sun, dark mode only the moon, and any other mode, such as
        // following the system, shows both.
        if (mode == 1)
        {
            sunIcon.setVisibility(View.VISIBLE);
            moonIcon.setVisibility(View.GONE);
        }
        else if (mode == 2)
        {
            sunIcon.setVisibility(View.GONE);
            moonIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            sunIcon.setVisibility(View.VISIBLE);
            moonIcon.setVisibility(View.VISIBLE);
        }
        
        // Code 0 goes to the tile body, 1 to the sun and 2 to the moon, and each listener carries
        // the tile's theme.
        holder.itemView.setOnClickListener(new ThemeOptionClickListener(this, t, 0));
        sunIcon.setOnClickListener(new ThemeOptionClickListener(this, t, 1));
        moonIcon.setOnClickListener(new ThemeOptionClickListener(this, t, 2));
        
        // The cast assumes the grid's own layout params, so this binding relies on the
        // RecyclerView using a GridLayoutManager.
        ViewGroup.MarginLayoutParams marginLay = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        
        // Spread the leftover width evenly on both sides of each column
        int screenWidth = wm_Application.getScreenWidth();
        int themeSize = DisplayUtils.dpToPx(196.0f, true);
        // Integer division spreads the spare width over two margins per column. For example, a
        // 1080 px screen with 490 px tiles and 2 columns gives (1080 - 980) / 4 = 25 px on each
        // side; if the tiles are wider than the screen, the margin comes out negative.
        int size = (screenWidth - themeSize * activity.spanCount) / (activity.spanCount * 2);
        
        // Only the side margins change, and top and bottom stay at zero.
        marginLay.setMargins(size, DisplayUtils.dpToPx(0.0f, true), size, DisplayUtils.dpToPx(0.0f, true));
    }

    @Override
    public int getItemCount() 
    {
        // Four fixed rows come before the themes, so an empty theme list still shows the headers,
        // the mode selector and the divider.
        return 4 + activity.themes.size();
    }
}
