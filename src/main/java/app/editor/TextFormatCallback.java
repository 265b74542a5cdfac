/*
 * A Sink that edits the editor's text for each styled node it receives, using the parsed string
 * for the lookahead and the raw text for the characters it changes. Table nodes are reformatted
 * cell by cell and replaced whole at position. Links, images, AI nodes, footnotes and flag, url or
 * code types are left alone. In both character loops a node is walked from its end to its start,
 * so a change at one offset never shifts the offsets still to be visited.
 */
package app.editor;

import android.text.TextUtils;

import co.renbevio.android.editor.wm_Editor;

import java.util.HashMap;

import app.editor2.TableDocument;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser2;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.sync.DisplayUtils;
import app.sync.CallbackResult;

/**
 * Adjusts spacing around wide characters: mode 0 removes spaces, other modes insert them.
 */
public final class TextFormatCallback implements Sink {
    /**
     * Table cells get SpacingFormatter mode 1 under mode 0, and mode 0 under any other mode.
     */
    public final int mode;
    public final wm_Editor editor;
    /**
     * This is the editor offset where text begins, so index k of text is edited at position + k.
     */
    public final int position;
    public final AttributedString format;
    public final String text;
    @Override
    public final void emit(final StyledNode styledNode, final CallbackResult result) {
        switch (this.mode) {
            case 0: {
                final StringBuilder formatted = this.format.text;
                final HashMap attributes = styledNode.attributes;
                // A table node's JSON is loaded, written out and loaded again. Each cell is then
                // parsed for display, visited in reverse by the formatter, and replaced by the
                // resulting display text. Empty table text leaves the editor untouched, and the
                // return keeps table nodes out of the character loop.
                if ("1".equals(attributes.get("table"))) {
                    final String s = (String)attributes.get("text");
                    if (!TextUtils.isEmpty(s)) {
                        final TableDocument tableDocument = new TableDocument(s);
                        final TableDocument table = new TableDocument(tableDocument.toJson());
                        for (int i = 0; i < table.rowCount; ++i) {
                            for (int j = 0; j < table.columnCount; ++j) {
                                final String cell = table.getCell(i, j);
                                final AttributedString parseForDisplay = MarkdownParser2.getInstance().parseForDisplay(cell, false);
                                parseForDisplay.visitReverse(new SpacingFormatter(parseForDisplay, cell, 1));
                                table.setCell(i, j, parseForDisplay.text.toString());
                            }
                        }
                        this.editor.insertOrReplaceTable(this.position, table.toJson());
                    }
                    return;
                }
                if ("1".equals(attributes.get("link")) || "1".equals(attributes.get("image")) || "1".equals(attributes.get("ai")) || "1".equals(attributes.get("ai_confirm")) || "1".equals(attributes.get("footnote"))) {
                    return;
                }
                final String type = (String)attributes.get("type");
                if (type != null) {
                    if (type.endsWith("flag")) {
                        return;
                    }
                    if ("url".equals(type) || "code".equals(type)) {
                        return;
                    }
                }
                // next becomes the first character after the node whose type does not end in flag.
                // If every later character is flagged, it is the last one, and a node at the end
                // of the text leaves it at the zero sentinel.
                char next = '\0';
                for (int index = styledNode.start + styledNode.length; index < formatted.length(); ++index) {
                    final char charAt = formatted.toString().charAt(index);
                    final String typeAt = this.format.getTypeAt(index);
                    next = charAt;
                    if (typeAt == null || !typeAt.endsWith("flag")) {
                        break;
                    }
                }
                for (int k = styledNode.start + styledNode.length - 1; k >= styledNode.start; --k) {
                    final char current = this.text.charAt(k);
                    char previous = '\0';
                    if (DisplayUtils.isSpace(current)) {
                        // Looking back from a space, previous steps over flag-typed characters
                        // until it reaches one that is unflagged or a space. At k of 0 it stays at
                        // the zero sentinel.
                        for (int l = k; l > 0; --l) {
                            previous = this.text.charAt(l - 1);
                            final String previousType = this.format.getTypeAt(l - 1);
                            if (previousType == null || !previousType.endsWith("flag")) {
                                break;
                            }
                            if (DisplayUtils.isSpace(previous)) {
                                break;
                            }
                        }
                        // Latin here means a code point from 1 to U+024F that is not punctuation,
                        // space or newline, so the zero sentinel never counts.
                        final boolean previousIsLatin = previous > '\0' && previous <= '\u024f' && !DisplayUtils.isPunctuation(previous) && !DisplayUtils.isSpace(previous) && previous != '\n';
                        final boolean nextIsLatin = next > '\0' && next <= '\u024f' && !DisplayUtils.isPunctuation(next) && !DisplayUtils.isSpace(next) && next != '\n';
                        final boolean previousIsPunctuation = ",.;:?!'\"…".indexOf(previous) >= 0;
                        // A space is deleted unless both neighbours are Latin or the previous
                        // character is one of the marks in the listed string. Example: "中 文" loses
                        // its space, while "a b" and "中, 文" keep theirs.
                        if (!previousIsLatin || !nextIsLatin) {
                            if (!previousIsPunctuation) {
                                final wm_Editor editor = this.editor;
                                final int offset = this.position + k;
                                editor.deleteRange(offset, offset + 1);
                                // continue skips the update of next, so the character after a
                                // deleted space stays next for the character before it.
                                continue;
                            }
                        }
                    }
                    next = current;
                }
                break;
            }
            default: {
                final StringBuilder formatted = this.format.text;
                final HashMap attributes = styledNode.attributes;
                if ("1".equals(attributes.get("table"))) {
                    final String s = (String)attributes.get("text");
                    if (!TextUtils.isEmpty(s)) {
                        final TableDocument tableDocument = new TableDocument(s);
                        final TableDocument table = new TableDocument(tableDocument.toJson());
                        for (int i = 0; i < table.rowCount; ++i) {
                            for (int j = 0; j < table.columnCount; ++j) {
                                final String cell = table.getCell(i, j);
                                final AttributedString parseForDisplay = MarkdownParser2.getInstance().parseForDisplay(cell, false);
                                parseForDisplay.visitReverse(new SpacingFormatter(parseForDisplay, cell, 0));
                                table.setCell(i, j, parseForDisplay.text.toString());
                            }
                        }
                        this.editor.insertOrReplaceTable(this.position, table.toJson());
                    }
                    return;
                }
                if ("1".equals(attributes.get("link")) || "1".equals(attributes.get("image")) || "1".equals(attributes.get("ai")) || "1".equals(attributes.get("ai_confirm")) || "1".equals(attributes.get("footnote"))) {
                    return;
                }
                final String type = (String)attributes.get("type");
                if (type != null) {
                    if (type.endsWith("flag")) {
                        return;
                    }
                    if ("url".equals(type) || "code".equals(type)) {
                        return;
                    }
                }
                char next = '\0';
                for (int index = styledNode.start + styledNode.length; index < formatted.length(); ++index) {
                    final char charAt = formatted.toString().charAt(index);
                    final String typeAt = this.format.getTypeAt(index);
                    next = charAt;
                    if (typeAt == null || !typeAt.endsWith("flag")) {
                        break;
                    }
                }
                for (int k = styledNode.start + styledNode.length - 1; k >= styledNode.start; --k) {
                    final char current = this.text.charAt(k);
                    // This mode also leaves ASCII digits out of Latin, so a wide character next to
                    // a digit gets no space.
                    final boolean nextIsLatin = next > '\0' && next <= '\u024f' && !DisplayUtils.isPunctuation(next) && !DisplayUtils.isSpace(next) && next != '\n' && "0123456789".indexOf(next) < 0;
                    final boolean currentIsLatin = current > '\0' && current <= '\u024f' && !DisplayUtils.isPunctuation(current) && !DisplayUtils.isSpace(current) && current != '\n' && "0123456789".indexOf(current) < 0;
                    // Wide punctuation means punctuation above U+024F, and it never triggers a
                    // space.
                    final boolean currentIsWidePunctuation = current > '\u024f' && DisplayUtils.isPunctuation(current);
                    final boolean nextIsWidePunctuation = next > '\u024f' && DisplayUtils.isPunctuation(next);
                    // A space goes between current and next when a wide non-punctuation character
                    // touches a Latin letter on either side. Example: in "中a" at k 0, current is 中
                    // and next is a, so a space is inserted at position + 1, giving "中 a".
                    if ((nextIsLatin && current > '\u024f' && !currentIsWidePunctuation) || (currentIsLatin && next > '\u024f' && !nextIsWidePunctuation)) {
                        final wm_Editor editor = this.editor;
                        final int offset = this.position + k + 1;
                        // Equal start and end make this a pure insertion at offset.
                        editor.replaceTextRange(offset, offset, " ", true);
                    }
                    // next tracks the raw characters, so an inserted space never becomes a
                    // neighbour in this pass.
                    next = current;
                }
                break;
            }
        }
    }
    
    public TextFormatCallback(final wm_Editor editor, final int position, final AttributedString format, final String text, final int mode) {
        this.mode = mode;
        this.editor = editor;
        this.position = position;
        this.format = format;
        this.text = text;
    }
}
