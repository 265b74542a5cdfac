/*
 * A MarkdownExporter that reports no rich text, so BlockRenderer renders every paragraph as
 * normal, and that ends each block with a single space.
 */
package app.export;

public final class PlainTextExporter extends MarkdownExporter {

    @Override
    public final boolean isRichText() {
        return false;
    }

    @Override
    public final void writeBlockEnd(final String new_text, final String type) {
        output.append(" ");
    }
}
