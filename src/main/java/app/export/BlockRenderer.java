/*
 * Renders one paragraph span of a parsed document through a DocumentExporter. It takes the
 * paragraph type from the node's "para" attribute, writes an opening for that type, visits the
 * paragraph's style runs with an InlineStyleRenderer or NodeRenderer, then writes a closing for
 * the type and a block end. The four one-element arrays given to the constructor are caller-owned
 * cells that carry the previous paragraph's type, level and text from one emit call to the next.
 * One found_image_ref flag is shared by all runs of a paragraph, so each run knows whether the run
 * before it was an image.
 */
package app.export;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.markdown.AttributedString;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.sync.CallbackResult;

public final class BlockRenderer implements Sink {
    public final DocumentExporter exporter;
    public final AttributedString paragraph;
    /**
     * One-element holder whose index 0 keeps the type of the last written paragraph; it is passed
     * to writeCellSpan and the type writers as the prior type.
     */
    public final String[] _types;
    public final int[] _levels;
    public final String[] _strings;
    /**
     * Receives the value held in _types before that is overwritten, so it holds the type from two
     * paragraphs back.
     */
    public final String[] _prev_types;

    public BlockRenderer(final DocumentExporter exporter, final AttributedString paragraph, final String[] _types, final int[] _levels,
                         final String[] _strings, final String[] _prev_types) {
        this.exporter = exporter;
        this.paragraph = paragraph;
        this._types = _types;
        this._levels = _levels;
        this._strings = _strings;
        this._prev_types = _prev_types;
    }

    @Override
    public final void emit (final StyledNode node, final CallbackResult result) {

        final int start = node.start;
        final int length = node.length;
        // The node's start and length cut this paragraph out of the full string; the run visitors
        // later index new_text with run offsets, so the runs are taken from this substring.
        final AttributedString subString = paragraph.substring(start, length);

        HashMap<String, String> attributes = node.attributes;
        String type = attributes.get("para");
        final String new_text = subString.text.toString();

        int indent = node.level;
        final int prefix = node.index;

        // Exporters without rich text treat every paragraph as normal, so headings, lists and
        // other types get no special opening or closing.
        if (!exporter.isRichText()) {
            type = "normal";
        }

        // A paragraph with no para attribute, or one the exporter filters out, produces no output
        // and leaves the shared arrays unchanged.
        if ((type == null) || !exporter.shouldWrite(new_text)) {
            return;
        }

        final boolean empty, allow_blank;

        // Empty text and a lone newline both count as an empty paragraph.
        if (TextUtils.isEmpty(new_text) || "\n".equals(new_text)) {
            empty = true;
        } else {
            empty = false;
        }

        // A blank paragraph is still written only when the exporter allows export.
        allow_blank = empty && exporter.isExportAllowed();

        // Blank normal paragraphs are dropped when not allowed, but blank paragraphs of other
        // types still get their opening and closing calls.
        if (empty && !allow_blank && "normal".equals(type)) {
            return;
        }

        // Gets the new type and level together with the previous paragraph's type and level from
        // index 0, before those are replaced at the end of this method.
        exporter.writeCellSpan(type, indent, _types[0], prefix, _levels[0]);

        final boolean is_heading = type.equals("heading");

        if (is_heading) {
            exporter.writeHeading(indent);
        } else if (type.equals("quote")) {
            exporter.writeCodeBlock(_types[0]);
        } else if (type.equals("codeblock")) {
            exporter.writeTitle(_types[0]);
        } else if (type.equals("commentblock")) {
            exporter.startDocument();
        } else if (type.equals("list")) {
            exporter.writeListItem(indent, _types[0]);
        } else if (type.equals("orderedlist")) {
            exporter.writeOrderedListItem(indent, prefix, _types[0]);
        } else if (type.equals("normal")) {

            boolean last_image = false;

            // The last node counts as the image when the text ends in a newline and the image
            // span's length is one less than the text, e.g. a 6-character text ending in a newline
            // with an image span of length 5.
            if (new_text.length() > 0 && subString.hasImage() && new_text.endsWith("\n")) {

                final StyledNode image = subString.findImageSpan();

                // Check if the last node is the image.
                if ((image != null) && (image.length == (new_text.length() - 1))) {
                    last_image = true;
                }
            }

            for (StyledNode node2 : (java.util.ArrayList<StyledNode>) subString.spans) {
                String val = node2.attributes.get("table");

                if ((val != null) && "1".equals(val)) {
                    break;
                }
            }

            // Text is written only for a non-empty paragraph or an allowed blank one.
            if (!empty || allow_blank) {
                exporter.writeLink(new_text, last_image);
            }

        } else if (type.equals("sep")) {
            exporter.endParagraph();
        }

        // Shared by all runs of this paragraph; each run sets it to whether it was an image, so
        // the next run can read it.
        final AtomicBoolean found_image_ref = new AtomicBoolean(false);
        // Starts false, so NodeRenderer's at_start is false for the first run; only a table run
        // sets it to true, for the run that follows the table.
        final AtomicBoolean first_text = new AtomicBoolean(false);

        // Comment blocks go through InlineStyleRenderer, which writes only plain and styled text
        // runs; separators get no run pass at all.
        if ("commentblock".equals(type)) {

            final InlineStyleRenderer style_listener = new InlineStyleRenderer(exporter, subString, new_text, found_image_ref, type, indent);
            subString.visitRuns(style_listener);

        } else if (!"sep".equals(type)) {

            // Holds the format of the previous run, so an image right after an ordered-list marker
            // can be treated as the start of the item.
            AtomicReference<String> last_format = new AtomicReference<>("");
            NodeRenderer listener;
            listener = new NodeRenderer(exporter, first_text, type, last_format, subString, new_text, found_image_ref, indent,
                    !empty || allow_blank);
            boolean has_nodes = subString.visitRuns(listener);

            // When visitRuns returns false for a paragraph that is to be written, one empty
            // writeText call stands in for the runs.
            if (!has_nodes && (!empty || allow_blank)) {
                exporter.writeText("", type, false, false, false, false, false, false, false);
            }
        }

        // Render final part.
        if (type.equals("heading")) {
            exporter.writeIndent(indent);
        } else if (type.equals("quote")) {
            if ((new_text.length() != 0) && "\n".equals(new_text)) {
            }

            exporter.endHeader();
        } else if (type.equals("codeblock")) {
            if ((new_text.length() != 0) && "\n".equals(new_text)) {
            }

            exporter.startRow();
        } else if (type.equals("commentblock")) {

            if ((new_text.length() != 0) && "\n".equals(new_text)) {
            }

            exporter.endRow();
        } else if (type.equals("list")) {
            exporter.endCell();
        } else if (type.equals("orderedlist")) {
            exporter.startHeader();
        } else if (type.equals("normal")) {

            boolean last_image = false;

            if (new_text.length() > 0 && subString.hasImage() && new_text.endsWith("\n")) {

                final StyledNode image = subString.findImageSpan();

                // Check if the last node is the image.
                if ((image != null) && (image.length == (new_text.length() - 1))) {
                    last_image = true;
                }
            }

            if (!empty || allow_blank) {
                exporter.writeHeaderText(new_text);
            }

        } else if (type.equals("sep")) {
            // Do nothing
        }

        // Every paragraph that got past the filters ends with writeBlockEnd, separators included.
        exporter.writeBlockEnd(new_text, type);

        // Updated last, so the next emit call sees this paragraph as the previous one; the old
        // type shifts into _prev_types before it is replaced.
        _prev_types [0] = _types [0];
        _types [0] = type;
        _strings [0] = new_text;
        _levels [0] = indent;
    }
}
