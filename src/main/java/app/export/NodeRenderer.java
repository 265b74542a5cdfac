/*
 * Writes each style run of a non-comment paragraph through the DocumentExporter, picking a writer
 * by the run's format attribute. Images, links, footnotes and tables are handled as whole runs: a
 * footnote's text is parsed again into paragraphs and written with ContentRenderer in mode 1, and
 * a table's text is laid out by TableDocument, with each cell's paragraphs written by
 * ContentRenderer in mode 0. Every other run is written as normalized text. Three holders are
 * shared with BlockRenderer across the runs of one paragraph: first_text marks the run after a
 * table, last_format_ref keeps the previous run's format, and found_image_ref keeps whether the
 * previous run was an image.
 */
package app.export;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.editor2.TableDocument;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser;
import app.markdown.MarkupBuilder;
import app.markdown.MarkdownParser3;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.CallbackResult;
import app.markdown.FileStore;

public final class NodeRenderer implements Sink {
    public final DocumentExporter exporter;
    public final AtomicBoolean first_text;
    public final String type;
    public final AtomicReference<String> last_format_ref;
    public final AttributedString paragraph;
    public final String new_text;
    public final AtomicBoolean found_image_ref;
    public final int indent;
    /**
     * True when the paragraph is non-empty or a blank paragraph may be written; when false, plain
     * text runs are not written at all.
     */
    public final boolean allow_blank;

    public NodeRenderer(final DocumentExporter exporter, final AtomicBoolean first_text, final String type,
                        final AtomicReference<String> last_format_ref, final AttributedString paragraph,
                        final String new_text, final AtomicBoolean found_image_ref, final int indent, final boolean allow_blank) {
        this.exporter = exporter;
        this.first_text = first_text;
        this.type = type;
        this.last_format_ref = last_format_ref;
        this.paragraph = paragraph;
        this.new_text = new_text;
        this.found_image_ref = found_image_ref;
        this.indent = indent;
        this.allow_blank = allow_blank;
    }

    @Override
    public final void emit(final StyledNode node, final CallbackResult result) {
        final StringBuilder node_text = paragraph.text;
        // Read and cleared together, so at_start holds for a single run only.
        final boolean at_start = first_text.get();

        first_text.set(false);

        HashMap<String, String> attributes = node.attributes;
        final String flag = attributes.get("flag");
        final String st = attributes.get("format");

        boolean attach_handled = false;

        if (!"1".equals(flag)) {
            if ("image".equals(st)) {
                attach_handled = true;

                final String attach_id = attributes.get("key");
                final String original_name = attributes.get("original_name");
                final String size = attributes.get("size");
                // An image counts as first when it starts the paragraph, or, in an ordered list,
                // when the run before it was the list marker, e.g. an image at offset 3 right
                // after the marker run.
                boolean first = (node.start == 0);

                if ("orderedlist".equals(type) && !first) {
                    if ((node.start > 0) && "orderedlistflag".equals(last_format_ref.get())) {
                        first = true;
                    }
                }

                // An image ends the paragraph when it reaches the end of the text, or stops right
                // before a trailing newline; new_text and node_text hold the same paragraph text.
                final boolean last_image = new_text.endsWith("\n") && (node.start + node.length) >= (node_text.length() - 1);
                boolean image_end = (node.start + node.length) >= node_text.length();
                exporter.renderBlock(attach_id, original_name, first, last_image || image_end,
                        found_image_ref.get(), type, indent, size);
            } else if ("link".equals(st)) {
                attach_handled = true;

                String link_text = attributes.get("text");
                String link_url = attributes.get("url");
                final String title = attributes.get("title");

                // Same mailto rule as in ContentRenderer: a scheme-less, space-free address with @
                // at neither end gets "mailto:" prepended.
                if (link_url != null && !link_url.contains("://") && !link_url.toUpperCase().startsWith("MAILTO:")) {
                    if (link_url.contains("@") && !link_url.contains(" ") && !link_url.startsWith("@") && !link_url.endsWith("@")) {
                        link_url = "mailto:" + link_url;
                    }
                }

                exporter.writeLinkText(link_text, link_url, title);

            } else if ("footnote".equals(st)) {
                attach_handled = true;
                String str = attributes.get("text");

                // The reference mark is written first, then the footnote's content, and
                // writeFootnoteNewline closes it.
                exporter.writeFootnoteRef();

                final MarkdownParser parser = new MarkupBuilder();
                final String current = Database.current;

                // A missing text attribute is treated as empty, and nested footnotes are expanded
                // before parsing.
                str = MarkdownParser3.expandNestedFootnotes(0, str == null ? "" : str);
                final AttributedString content = parser.parseBlocks(str, false);
                final ArrayList<AttributedString> array = new ArrayList<AttributedString>();

                AttributedString subString;

                if (content.text.length() > 0) {

                    // Spans are sorted when batchDepth is positive, before the paragraph spans are
                    // collected in span order.
                    if (content.batchDepth > 0) {
                        content.sortSpans(true);
                    }

                    for (StyledNode node2 : (ArrayList<StyledNode>) content.spans) {

                        // Only paragraph spans with text become substrings, and each of these
                        // becomes one footnote paragraph.
                        if (node2.paragraph && (node2.text != null)) {
                            subString = content.substring(node2.start, node2.length);
                            array.add(subString);
                        }
                    }
                }

                // A footnote with no paragraphs still gets endDocument in place of its items.
                if (array.isEmpty()) {
                    exporter.endDocument();
                } else {
                    for (AttributedString str2 : array) {

                        final String new_text = str2.text.toString();

                        // && binds tighter than ||, so a paragraph is written when it has real
                        // text, or in every case when the exporter allows blank export.
                        if (!TextUtils.isEmpty(new_text) && !"\n".equals(new_text) || exporter.isExportAllowed()) {

                            exporter.writeFootnoteItem();

                            if (str2.text.length() > 0) {
                                final ContentRenderer renderer = new ContentRenderer(exporter, str2, new AtomicBoolean(false), 1);
                                str2.visitRuns(renderer);
                            }

                            exporter.endTable();
                        }
                    }
                }

                exporter.writeFootnoteNewline();
            } else if ("table".equals(st)) {
                attach_handled = true;
                String text = attributes.get("text");

                // TableDocument parses the table from the run's text attribute and supplies the
                // row and column counts, the header flags and the cell text.
                final TableDocument layout = new TableDocument(text);
                int col;

                exporter.writeQuote(layout.columnCount, layout.hasHeaderRow, layout.hasHeaderColumn);

                for (int row = 0; row < layout.rowCount; row++) {

                    // Each row and each cell is bracketed by a start call and an end call that
                    // receive its position and the header flags.
                    exporter.writeTableRowStart(row, layout.columnCount, layout.hasHeaderRow);

                    for (col = 0; col < layout.columnCount; col++) {

                        exporter.writeTableCell(row, col, layout.hasHeaderRow, layout.hasHeaderColumn);

                        String cell_text = layout.getCell(row, col);

                        if (!TextUtils.isEmpty(cell_text)) {

                            // Uses the per-thread sheet parser from the file store rather than
                            // creating one for each cell.
                            final MarkupBuilder styledString =
                                    (MarkupBuilder) ((ThreadLocal) FileStore.getInstance().markupBuilder).get();
                            final AttributedString content = styledString.parseBlocks(cell_text, true);

                            final ArrayList<AttributedString> array = new ArrayList<AttributedString>();

                            AttributedString subString;

                            if (content.batchDepth > 0) {
                                content.sortSpans(true);
                            }

                            for (StyledNode node2 : (ArrayList<StyledNode>) content.spans) {

                                if (node2.paragraph && (node2.text != null)) {
                                    subString = content.substring(node2.start, node2.length);
                                    array.add(subString);
                                }
                            }

                            // Each cell paragraph is preceded by endList and followed by
                            // writeCellSeparator, whose argument is true only for the cell's last
                            // paragraph.
                            for (int i = 0; i < array.size(); i++) {
                                subString = array.get(i);

                                final boolean last_value = i == (array.size() - 1);

                                exporter.endList();

                                if (subString.text.length() > 0) {
                                    final ContentRenderer renderer = new ContentRenderer(exporter, subString, new AtomicBoolean(false), 0);
                                    subString.visitRuns(renderer);
                                }

                                exporter.writeCellSeparator(last_value);
                            }
                        } else {
                            // An empty cell gets startTable in place of content.
                            exporter.startTable();
                        }

                        exporter.writeTableCellEnd(row, col, layout.columnCount, layout.hasHeaderRow, layout.hasHeaderColumn);
                    }

                    exporter.writeTableRowEnd(row, layout.rowCount, layout.columnCount, layout.hasHeaderRow);
                }

                exporter.endFootnote();
                // Marks the next run as starting a line, so an empty text run right after the
                // table is dropped.
                first_text.set(true);


                // More text follows when the table ends before the last character; e.g. with 20
                // characters, a table ending at 18 leaves text after it, while one ending at 19,
                // before a final newline, does not.
                boolean is_end_of_line = (node.start + node.length) < (node_text.length() - 1);

                if (is_end_of_line) {
                    // More text of the paragraph follows the table
                    exporter.writeNewline();
                }
            }

            if (!attach_handled) {
                final int start = node.start;
                final String str = new_text.substring(start, start + node.length);
                String final_str = DisplayUtils.trimTrailing(DisplayUtils.normalize(str), "\n");

                // Ordered-list marker runs are never written as text, and an empty run is dropped
                // only when it is the first run after a table.
                if (!"orderedlistflag".equals(st) && (!TextUtils.isEmpty(final_str) || !at_start)) {

                    final boolean has_comment = "1".equals(attributes.get("comment"));
                    final boolean has_delete = "1".equals(attributes.get("delete"));

                    if (allow_blank) {
                        final boolean is_bold = "bold".equals(st);
                        final boolean is_italic = "italic".equals(st);
                        final boolean is_url = "url".equals(st);
                        final boolean is_code = "code".equals(st);
                        final boolean is_marked = "marked".equals(st);
                        final boolean contains_image = found_image_ref.get();
                        exporter.writeText(final_str, type, is_bold, is_italic,
                                is_url, is_code, has_comment, has_delete, is_marked);
                    }
                }
            }

            if ("image".equals(st)) {
                found_image_ref.set(true);
            } else {
                found_image_ref.set(false);
            }
        } else {
            found_image_ref.set(false);
        }

        // Stored after every run, skipped ones included, so the next image can tell whether it
        // follows a list marker.
        last_format_ref.set(st);
    }
}
