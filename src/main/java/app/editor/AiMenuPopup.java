/*
 * Builds a fixed tree of AI action items and shows one level of it as a vertical list inside a
 * themed popup window. Leaf items carry an action string and no children. Group items carry a null
 * action and a child list. The AiMenuAdapter is handed the popup itself. Width comes from
 * measuring every row of currentItems. updatePosition reuses the anchor and x offset saved by
 * showAtLocation, so it only works after the popup has been shown through that override.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import app.ai.AiMenuItem;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

public final class AiMenuPopup extends PopupWindow {
    public final View contentView;
    public final Context context;
    public final AiMenuAdapter adapter;
    /**
     * List the popup treats as visible. It starts as the same list object as rootItems and
     * currentItems, so the three are interchangeable until one of them is reassigned.
     */
    public ArrayList visibleItems = null;
    public WeakReference ownerRef;
    /**
     * Full menu tree built in the constructor. The polish, tone, adjust and translate groups nest
     * their options as children, and tone nests a further self-media group, giving three levels.
     */
    public final ArrayList rootItems;
    /**
     * Two-entry alternative to rootItems that holds only the chat and brainstorm leaves, with the
     * same action strings as in the full tree.
     */
    public final ArrayList shortItems;
    /**
     * Level being displayed and sized. measureWidth and updatePosition both read it, so it must be
     * non-null before either runs.
     */
    public ArrayList currentItems = null;

    public AiMenuPopup(Context context) {
        ArrayList root = new ArrayList();
        root.add(new AiMenuItem("chat", context.getString(R.string.ask_ai), R.drawable.kb_ai_ask, null));

        ArrayList polishItems = new ArrayList(Arrays.asList(
            new AiMenuItem("polish", context.getString(R.string.ai_polish_light), 0, null),
            new AiMenuItem("polish_deep", context.getString(R.string.ai_polish_deep), 0, null),
            new AiMenuItem("polish_poetic", context.getString(R.string.ai_polish_poetic), 0, null),
            new AiMenuItem("polish_concise", context.getString(R.string.ai_polish_concise), 0, null)));
        // A null action with a non-null child list marks an entry that opens a submenu instead of
        // running an action.
        root.add(new AiMenuItem(null, context.getString(R.string.ai_polish), R.drawable.ai_polish, polishItems));

        ArrayList changeStyleItems = new ArrayList(Arrays.asList(
            new AiMenuItem("change_style_formal", context.getString(R.string.ai_changestyle_formal), 0, null),
            new AiMenuItem("change_style_narrative", context.getString(R.string.ai_changestyle_narrative), 0, null),
            new AiMenuItem("change_style_humor", context.getString(R.string.ai_changestyle_humor), 0, null),
            new AiMenuItem("change_style_marketing", context.getString(R.string.ai_changestyle_marketing), 0, null),
            new AiMenuItem("change_style_storytelling", context.getString(R.string.ai_changestyle_storytelling), 0, null)));

        ArrayList selfMediaItems = new ArrayList(Arrays.asList(
            new AiMenuItem("change_style_gzh", context.getString(R.string.ai_changestyle_gzh), 0, null),
            new AiMenuItem("change_style_xhs", context.getString(R.string.ai_changestyle_xhs), 0, null),
            new AiMenuItem("change_style_dy", context.getString(R.string.ai_changestyle_dy), 0, null),
            new AiMenuItem("change_style_bz", context.getString(R.string.ai_changestyle_bz), 0, null)));
        // Appended after the five style leaves, so the self-media submenu is the last tone option.
        changeStyleItems.add(new AiMenuItem(null, context.getString(R.string.ai_changestyle_selfmedia), 0, selfMediaItems));

        root.add(new AiMenuItem(null, context.getString(R.string.ai_changetone), R.drawable.ai_changetone, changeStyleItems));

        ArrayList adjustItems = new ArrayList(Arrays.asList(
            new AiMenuItem("shorten", context.getString(R.string.ai_shorten), R.drawable.ai_shorten, null),
            new AiMenuItem("expand", context.getString(R.string.ai_expand), R.drawable.ai_expand, null),
            new AiMenuItem("extend", context.getString(R.string.ai_extend), R.drawable.ai_extend, null)));
        root.add(new AiMenuItem(null, context.getString(R.string.ai_adjust), R.drawable.ai_adjust, adjustItems));
        root.add(new AiMenuItem("outline", context.getString(R.string.ai_outline), R.drawable.ai_outline, null));
        root.add(new AiMenuItem("summary", context.getString(R.string.ai_summary), R.drawable.ai_summary, null));
        root.add(new AiMenuItem("fixspelling", context.getString(R.string.ai_fixspelling), R.drawable.ai_fixspelling, null));

        ArrayList translateItems = new ArrayList(Arrays.asList(new AiMenuItem("translate_eng", context
                .getString(R.string.ai_translate_eng), R.drawable.ai_translate_eng, null), new AiMenuItem("translate_chs",
                context.getString(R.string.ai_translate_chs), R.drawable.ai_translate_chs, null), new AiMenuItem("translate_kor",
                context.getString(R.string.ai_translate_kor), R.drawable.ai_translate_kor, null), new AiMenuItem("translate_jap",
                context.getString(R.string.ai_translate_jap), R.drawable.ai_translate_jap, null)));
        root.add(new AiMenuItem(null, context.getString(R.string.ai_translate), R.drawable.ai_translate, translateItems));
        root.add(new AiMenuItem("brainstorm", context.getString(R.string.brainstorm), R.drawable.brainstorm, null));
        root.add(new AiMenuItem("ai_review", context.getString(R.string.ai_review), R.drawable.ai_review, null));
        root.add(new AiMenuItem("chat_shendu", context.getString(R.string.ai_critical_reflection), R.drawable.ai_critical_reflection, null));
        this.rootItems = root;

        // Compact menu
        ArrayList shortItems = new ArrayList();
        shortItems.add(new AiMenuItem("chat", context.getString(R.string.ask_ai), R.drawable.kb_ai_ask, null));
        shortItems.add(new AiMenuItem("brainstorm", context.getString(R.string.brainstorm), R.drawable.brainstorm, null));
        this.shortItems = shortItems;

        // Both lists start as the full tree. This must happen before measureWidth is called below,
        // because measureWidth iterates currentItems.
        this.visibleItems = this.rootItems;
        this.currentItems = this.rootItems;

        // Assigned before setWidth because measureWidth inflates its sample row from this context.
        this.context = context;
        this.setWidth(this.measureWidth());
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the height follows the list;
        // updatePosition later replaces it with an explicit height.
        this.setHeight(-2);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setElevation(10.0F);

        this.contentView = LayoutInflater.from(context).inflate(R.layout.wm_layout_ai_menu, null);
        this.setContentView(this.contentView);
        RecyclerView listView = this.contentView.findViewById(R.id.ai_list_view);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(context));
        // Orientation 1 is vertical, so a line is drawn between stacked rows.
        DividerItemDecoration divider = new DividerItemDecoration(context, 1);
        int dividerColor;
        // Theme mode 0 gets the darker divider colour; every other mode falls through to the light
        // grey one.
        switch(ThemeManager.getInstance().theme.mode) {
            case 0:
                dividerColor = Color.argb(255, 74, 93, 100);
                break;
            default:
                dividerColor = Color.argb(255, 203, 201, 197);
        }
        divider.setDrawable(new ColorDrawable(dividerColor));
        listView.addItemDecoration(divider);
        // The adapter is given the popup itself and is attached only after the list view is
        // configured.
        this.adapter = new AiMenuAdapter(this);
        listView.setAdapter(this.adapter);
        int backgroundColor = ThemeManager.getInstance().theme.backgroundColor();
        this.setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    /**
     * Returns a pixel width for currentItems: the widest row plus 12dp, capped at screen width
     * minus 8dp, but never below 200dp. An empty list returns 200dp without inflating anything.
     */
    public final int measureWidth() {
        ArrayList items = this.currentItems;
        if (items.isEmpty()) {
            return DisplayUtils.dpToPx(200.0F, true);
        } else {
            Context ctx = this.context;
            View item = LayoutInflater.from(ctx).inflate(R.layout.wm_layout_ai_menu_item, null, false);
            item.setLayoutParams(new RecyclerView.LayoutParams(-2, -2));
            TextView title = item.findViewById(R.id.menu_title);
            ImageView icon = item.findViewById(R.id.menu_icon);
            ImageView arraw = item.findViewById(R.id.menu_arraw);
            // Spec mode 0 is UNSPECIFIED, so each measure pass reports the row's natural width for
            // its text and visible icons.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            int maxWidth = 0;
            // A single inflated row is reused for every item. Its title, icon and arrow are reset
            // on each pass, and the running maximum is updated after each measure.
            for (Iterator iterator = items.iterator(); iterator.hasNext(); maxWidth = Math.max(maxWidth, item.getMeasuredWidth())) {
                AiMenuItem data = (AiMenuItem) iterator.next();
                title.setText(data.title);
                if (data.iconRes != 0) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                // 0 and 8 are View.VISIBLE and View.GONE. The arrow shows only for group items,
                // and GONE removes its width from the measurement.
                arraw.setVisibility(data.children != null ? 0 : 8);
                item.measure(widthMeasureSpec, heightMeasureSpec);
            }
            // The 200dp floor is applied last, so it wins over the screen cap. A widest row of
            // 150dp gives 162dp, which is raised to 200dp. A 300dp row on a 360dp screen gives
            // 312dp, below the 352dp cap.
            return Math.max(Math.min(maxWidth + DisplayUtils.dpToPx(12.0F, true),
                this.context.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(8.0F, true)), DisplayUtils.dpToPx(200.0F, true));
        }
    }

    /**
     * Resizes and moves the shown popup so it sits above the visible bottom of the anchor saved by
     * showAtLocation; anchorView must already be set.
     */
    public final void updatePosition() {
        Rect r = new Rect();
        this.anchorView.getLocalVisibleRect(r);
        View anchor = this.anchorView;
        int xoff = this.xOffset;
        // Each row is taken as 35dp tall, so the offset lifts the popup by the anchor's visible
        // bottom plus the whole list height. With 4 items that is 140dp above that edge.
        int yoff = -r.bottom - DisplayUtils.dpToPx(35.0F, true) * this.currentItems.size();
        int width = this.measureWidth();
        // Uses the same 35dp-per-row figure as the offset, so height and vertical shift stay in
        // step when currentItems changes size.
        int height = DisplayUtils.dpToPx(35.0F, true) * this.currentItems.size();
        this.update(anchor, xoff, yoff, width, height);
    }

    /**
     * Set only by showAtLocation and read by updatePosition.
     */
    public View anchorView;
    public int xOffset;

    /**
     * Records the parent and x offset before showing. y is not kept because updatePosition
     * recomputes the vertical offset from the row count.
     */
    public final void showAtLocation(View parent, int gravity, int x, int y) {
        this.anchorView = parent;
        this.xOffset = x;
        super.showAtLocation(parent, gravity, x, y);
    }
}
