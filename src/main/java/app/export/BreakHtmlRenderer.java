/*
 * Renders a document as a bare fragment with no html or body wrapper. Header text becomes a line
 * break and links emit nothing. A block end adds a line break only when its uri is empty, null or
 * a single newline.
 */
package app.export;

import android.text.TextUtils;

public final class BreakHtmlRenderer extends BlockCodeHtmlRenderer {

    @Override
    public final String documentStart() {
        return "";
    }

    @Override
    public final String documentEnd() {
        return "";
    }

    @Override
    public final void writeHeaderText(String s) {
        output.append("<br/>");
    }

    @Override
    public final void writeLink(String className, boolean isLastChild) {
    }

    @Override
    public final void writeBlockEnd(String uri, String linkData) {
        if (TextUtils.isEmpty(uri) || "\n".equals(uri))
            output.append("<br/>");
    }
}
