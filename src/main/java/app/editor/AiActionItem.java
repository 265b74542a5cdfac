/*
 * Builds one entry of an AI action row and measures its drawn width. The constructor picks a label
 * string and an icon resource from `kind`. It then decodes the icon to learn its pixel width and
 * stores `measureWidth()` plus `offset` in `totalWidth`. `kind` values 0, 1, 2, -1 and -2 are
 * handled; any other value leaves `label` null and `iconRes` at -1, so the item has no icon width
 * and no text width.
 */
package app.editor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.markdown.AttributedString;
import app.markdown.StyledNode;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import co.renbevio.android.R;

public final class AiActionItem {
    public int iconWidth = 0;
    public String label = null;
    public final int kind;
    public final int limit;
    public final String name;
    public int offset;
    public final int paddingEnd;
    public int textWidth = 0;
    public int totalWidth;
    public final int margin;

    public AiActionItem(String name, int kind, int margin, int paddingEnd, int limit, int iconWidth, Context context) {
        this.name = name;
        this.kind = kind;
        this.margin = margin;
        this.paddingEnd = paddingEnd;
        this.limit = limit;
        int iconRes;
        if (kind == 0) {
            this.label = context.getString(R.string.ai_more);
            iconRes = ThemeManager.getInstance().theme.aiMoreRes;
        } else if (kind == 1) {
            this.label = context.getString(R.string.ai_delete);
            iconRes = ThemeManager.getInstance().theme.aiDeleteRes;
        } else if (kind == 2) {
            this.label = context.getString(R.string.ai_keep);
            iconRes = R.mipmap.ai_keep;
        } else {
            iconRes = -1;
            if (kind == -1) {
                this.label = "";
                iconRes = ThemeManager.getInstance().theme.aiBlankRes;
            } else if (kind == -2) {
                this.label = context.getString(R.string.trial_hint_ai);
                iconRes = ThemeManager.getInstance().theme.aiMoreRes;
            }
        }
        // Only a non-negative resource is decoded, so unknown kinds skip the bitmap load. The
        // whole bitmap is decoded just to read its width.
        if (iconRes >= 0) {
            this.iconWidth = BitmapFactory.decodeResource(context.getResources(), iconRes).getWidth();
        }
        // `offset` is reset before `totalWidth` is computed, so at construction `totalWidth`
        // equals the measured width.
        offset = 0;
        totalWidth = measureWidth() + offset;
    }

    /**
     * The width is computed only while `textWidth` is still 0; once it is non-zero, later calls
     * return the cached value. The label is measured as a styled spannable plus 20dp of padding.
     * With an icon, the result becomes icon + 5dp gap + text, for example 40 + 10 + 100 = 150px at
     * 2x density. With an empty label it is the icon width alone, and with neither it stays 0 and
     * is recomputed on the next call.
     */
    public final int measureWidth() {
        if (this.textWidth == 0) {
            String str = this.label;
            if (!TextUtils.isEmpty(str)) {
                AttributedString attributedString = new AttributedString(str);
                // A single `StyledNode` spanning the full label, so the measured spannable carries
                // the same styling across every character.
                StyledNode span = new StyledNode(0, 0, null, false, false, false, false, 15, false);
                span.start = 0;
                span.length = attributedString.text.length();
                attributedString.addSpan(span);
                this.textWidth = DisplayUtils.measureTextWidth(attributedString.getSpannable(true)) + DisplayUtils.dpToPx(20.0f, true);
            }
            int iconWidth = this.iconWidth;
            if (iconWidth > 0) {
                int textWidth = this.textWidth;
                if (textWidth > 0) {
                    this.textWidth = DisplayUtils.dpToPx(5.0f, true) + iconWidth + textWidth;
                } else {
                    this.textWidth = iconWidth;
                }
            }
        }
        return this.textWidth;
    }
}
