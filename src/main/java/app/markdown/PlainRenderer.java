/*
 * Renders parsed markdown as plain text by replacing blocks with short text: a link becomes its
 * visible text, a table becomes the localized table label, and an image becomes the bracketed
 * localized image label with spaces added by position.
 */
package app.markdown;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

/**
 * 文档 --> 纯文本无markdown
 *
 */
public final class PlainRenderer extends MarkdownParser {

    @Override
    public final AttributedString buildLinkBlock(
            String flag, String text, String url, String title) {
        return new AttributedString(text);
    }

    @Override
    public final AttributedString buildTableBlock(
            String flag, String text) {
        return new AttributedString(wm_Application.getStringResource(R.string.flag_tbl));
    }

    @Override
    public final AttributedString buildImageBlock(
            String flag, String key,
            String filename, String url,
            boolean first, boolean last, boolean singleLine){
        // A leading space is added unless the image is first, and a trailing one unless it is last
        // or singleLine is set; first=true, last=false and singleLine=false gives the label in
        // brackets followed by one space.
        String leftSide = first ? "" : " ";
        String rightSide = !last && !singleLine ? " " : "";
        return new AttributedString(leftSide + "["
                + wm_Application.getStringResource(R.string.flag_img)
                + "]"
                + rightSide);
    }
}
