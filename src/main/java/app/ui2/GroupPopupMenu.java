/*
 * A popup window that lists string items in a RecyclerView, driven by GroupMenuAdapter, which
 * receives this popup. The width is fitted to the widest item, the background follows the theme's
 * menu colour, and a touch outside closes the popup. Callers set itemClickListener after
 * construction and before showing, as GroupActionClickListener does.
 */
package app.ui2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.ArrayList;

    public final class GroupPopupMenu extends PopupWindow {
        public ItemSelectListener itemClickListener;
        public final ArrayList items;
        public final RecyclerView recyclerView;

        public GroupPopupMenu(Context context, ArrayList items) {
            super(context);
            this.items = items;
            // Width grows to fit the widest item text
            float _measuredWidth = DisplayUtils.dp(150.0F, true );
            if (!items.isEmpty()) {
                for (Object item : items) {
                    // Every item must be a String, because any other type fails the cast.
                    String itemText = (String) item;
                    TextPaint textPaint = new TextPaint();
                    textPaint.setTextSize(DisplayUtils.dp(16.0F, true));
                    float textWidth = textPaint.measureText(itemText) + DisplayUtils.dp(50.0F, true);
                    if (textWidth > _measuredWidth) {
                        _measuredWidth = textWidth;
                    }
                }
            }
            setWidth((int) _measuredWidth);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable together let a tap outside the popup dismiss it.
            setOutsideTouchable(true);
            setFocusable(true);
            Drawable background = ResourcesCompat.getDrawable(context.getResources(), R.drawable.wm_tablet_menu_background, null);
            if (background != null) {
                background.setTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                setBackgroundDrawable(background);
            }
            // Elevation is 20 px and casts a shadow under the themed background.
            setElevation(20);
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.wm_tablet_layout_group_menu, null, false);
            contentView.measure(0, 0);
            RecyclerView recyclerView = contentView.findViewById(R.id.group_menu_view);
            this.recyclerView = recyclerView;
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            setContentView(contentView);
            GroupMenuAdapter groupMenuAdapter = new GroupMenuAdapter(this);
            // The adapter is attached last, after the layout manager and the content view are in
            // place.
            recyclerView.setAdapter(groupMenuAdapter);
        }
    }
