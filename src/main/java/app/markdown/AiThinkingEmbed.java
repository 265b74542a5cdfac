/*
 * Describes an AI thinking embed whose measured size depends on the thinking flag, and whose query
 * string is parsed through CategoryStore into a one-line preview and a summary. measure fills
 * size, maxSize and headerHeight from the current flag and indent, so a change to either shows
 * only after the next measure call. getSuffix writes the raw query back into the markup after a
 * question mark.
 */
package app.markdown;

import android.text.TextUtils;
import android.util.Size;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;
import app.ai.CategoryStore;
import app.sync.DisplayUtils;

import java.util.ArrayList;

public final class AiThinkingEmbed extends Embed {

    public String query;
    public String summary;
    public String preview;
    public int headerHeight;
    public boolean thinking;
    public int indent;

    public AiThinkingEmbed(String content){
        super(content);
    }

    @Override
    public final void measure() {
        int height;
        int tW;
        // While thinking, the header is the measured height of the localized thinking label plus
        // an ellipsis at size 18, plus 39dp of fixed spacing. The body height comes from the
        // parser's heading1Height, and Math.toIntExact throws if that value does not fit an int.
        if (thinking) {
            String text = wm_Application.getStringResource(R.string.ai_thinking) + "...";
            AttributedString span = new AttributedString(text);

            StyledNode attrs = new StyledNode(
                    0, 0, null, false, false, false, false, 18, false);

            attrs.setRange(0, span.text.length());
            span.addSpan(attrs);
            int h = DisplayUtils.measureHeight(span.getSpannable(true));

            headerHeight = h + DisplayUtils.dpToPx(3+12+24, true);

            height = Math.toIntExact(MarkdownParser2.getInstance().heading1Height);

            int sW = Math.min(screenWidth, wm_Application.getScreenWidth());
            tW = sW - indent;
        } else {

            // Otherwise no header is reserved, the height is a fixed 75dp, and the width ignores
            // indent.
            headerHeight = 0;

            height = DisplayUtils.dpToPx(75F, true);

            tW  = Math.min(screenWidth, wm_Application.getScreenWidth());
        }

        this.size = new Size(tW, height);
        this.maxSize = this.size;
    }

    @Override
    public final String getTypeName() {
        return "ait";
    }

    @Override
    public final String getSuffix() {
        StringBuilder sb = new StringBuilder();

        if(!TextUtils.isEmpty(query)) {
            sb.append("?");
            sb.append(query);
        }

        return sb.toString();
    }

    /**
     * Preview and summary are cleared first, so a null, empty or unparsable query leaves both
     * empty instead of keeping values from an earlier call.
     */
    public final void parse(String content) {
        this.preview = "";
        this.summary = "";

        this.query = content;
        if(!TextUtils.isEmpty(this.query)) {
            ArrayList<KeyValue> values = CategoryStore.parseParams(this.query);

            if(values != null && !values.isEmpty()) {
                String text = CategoryStore.getPreviewText(values);
                if (!TextUtils.isEmpty(text)) {
                    // Newlines and tabs are removed, not turned into spaces, so a preview of a, a
                    // line break, then b becomes ab.
                    this.preview = text.replaceAll("[\n\t]", "");
                }

                this.summary = CategoryStore.getSummary(values);
            }
        }
    }
}
