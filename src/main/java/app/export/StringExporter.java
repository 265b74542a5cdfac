/*
 * Runs an export with no file name or callback and returns the body text with one trailing newline
 * removed; saving only appends the footnotes.
 */
package app.export;

/** Exports a document to a plain-text string. */
public final class StringExporter extends TextExporter {

    public final String exportToString(String markdown) {
        beginExport(markdown, "", null);
        if (body.length() > 0 && body.charAt(body.length() - 1) == '\n') {
            body.deleteCharAt(body.length() - 1);
        }
        return body.toString();
    }

    @Override
    public final void saveFile() {
        flushFootnotes();
    }
}
