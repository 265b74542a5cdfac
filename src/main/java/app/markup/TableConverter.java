/*
 * Converts plain text into at most one child record, turning a block of numbered notes into inline
 * footnotes and pipe tables into embedded table objects. convert first looks for a notes block: a
 * line such as "[1] text" that starts the input or follows a blank line, checked by a dry run of
 * parseTableBlock. It then reruns that method for real to fill the shared lists tableIds,
 * tableCells and consumedLines. A second pass skips consumed lines, gathers pipe-table rows into a
 * TableDocument, and writes every other line through expandPlaceholders, which swaps each known
 * "[n]" reference for the encoded note text. The three lists exist only while convert runs, so
 * expandPlaceholders and a non-dry parseTableBlock must be called from inside it.
 */
package app.markup;

import app.apiclient.StringUtils;
import app.editor2.TableDocument;
import app.renbevio.sheet.SheetConverter;
import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;
import app.sync.DisplayUtils;
import app.sync.IntRef;
import app.util.StringRef;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds per-call state in public fields that convert creates at its start and sets back to null at
 * its end.
 */
public final class TableConverter extends SheetConverter {

    /**
     * Note numbers as strings, in the order the notes were parsed; index k here pairs with index k
     * in tableCells.
     */
    public ArrayList tableIds;
    /**
     * Converted body of each note, kept in step with tableIds; indented continuation lines are
     * appended to the last entry.
     */
    public ArrayList tableCells;
    /**
     * Indices of input lines that belong to the notes block, so the output pass drops them.
     */
    public HashSet consumedLines;

    /**
     * Accepts only "[digits]" at column 0, followed by end of line or a space or tab; for example
     * "[12]  foo " gives marker 12 and text "foo ", with trailing whitespace kept.
     */
    public static boolean parseTableMarker(String line, IntRef outMarker, StringRef outText) {
        // Outputs are reset first, so every false return leaves -1 and an empty string behind.
        outMarker.value = -1;
        outText.value = "";
        if (line == null) line = "";
        if (line.isEmpty() || line.charAt(0) != '[') return false;

        int i = 1;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c < '0' || c > '9') break;
            i++;
        }

        // Rejects "[]" (no digits), a line that ends inside the digits, and any non-digit before
        // the closing bracket.
        if (i == 1 || i >= line.length() || line.charAt(i) != ']') return false;

        int afterBracket = i + 1;
        if (afterBracket < line.length()) {
            char next = line.charAt(afterBracket);
            // "[1]x" is not a marker; the bracket must be followed by whitespace or nothing.
            if (next != ' ' && next != '\t') return false;
        }

        int level;
        try {
            level = Integer.parseInt(line.substring(1, i));
        } catch (NumberFormatException e) {
            return false;
        }
        // "[0]" and "[00]" parse to zero and are rejected, since numbering starts at 1.
        if (level <= 0) return false;

        outMarker.value = level;
        if (afterBracket < line.length()) {
            String rest = line.substring(afterBracket);
            int start = 0;
            int end = rest.length();
            // Only leading whitespace of the text is stripped, one code point at a time so
            // surrogate pairs stay whole.
            while (start < end) {
                int cp = rest.codePointAt(start);
                if (!Character.isWhitespace(cp)) break;
                start += Character.charCount(cp);
            }
            outText.value = rest.substring(start, end);
        }
        return true;
    }

    /**
     * Input with no "<a" or "<img" substring skips HTML parsing and goes straight to plain-text
     * conversion with forTable set to false.
     */
    public static String htmlToMarkup(String htmlOrText) {
        if (htmlOrText == null) htmlOrText = "";
        if (!htmlOrText.contains("<a") && !htmlOrText.contains("<img")) {
            return MarkdownParser2.toPlainText(htmlOrText, false);
        }

        Document doc = new Document("");
        Element html = doc.appendElement("html");
        html.appendElement("head");
        html.appendElement("body");
        Element body = doc.body();

        // The fragment is parsed in the context of body and its nodes are moved under it, so the
        // walk from the root below reaches them.
        body.appendChildren(new ArrayList<>(Parser.parseFragment(htmlOrText, body, "")));

        StringBuilder sb = new StringBuilder();
        appendNodeText(doc.root(), sb);
        return sb.toString();
    }

    /**
     * Walks the tree depth first and appends text nodes, image markup and link markup in document
     * order.
     */
    public static void appendNodeText(Node node, StringBuilder sb) {
        if (node instanceof TextNode) {
            String raw = ((TextNode) node).text();
            // Line breaks, tabs and carriage returns inside text are dropped, not replaced by
            // spaces, before entities are decoded.
            String cleaned = raw.replace("\n", "").replace("\t", "").replace("\r", "");
            String decoded = DisplayUtils.decodeEntities(cleaned);
            sb.append(decoded);
            return;
        }

        if (node instanceof Element) {
            Element el = (Element) node;
            String tag = el.tagName();
            if ("img".equals(tag)) {
                StringRef mt = new StringRef();
                IntRef tm = new IntRef();
                // When the image cannot be parsed, nothing is appended, because the child walk
                // below only runs for tags other than img.
                if (MarkdownConverter.parseHtmlImage(el.outerHtml(), 0, mt, tm)) {
                    sb.append(mt.value != null ? mt.value : "");
                    return;
                }
            } else {
                if ("a".equals(tag)) {
                    // A link becomes "![lnk:label?href?title]"; each field is escaped because '?'
                    // and ']' act as separators, and the link's children are not walked.
                    String label = DisplayUtils.decodeEntities(el.text());
                    sb.append("![lnk:");
                    sb.append(DisplayUtils.escapeField(label));
                    sb.append('?');
                    sb.append(DisplayUtils.escapeField(el.attr("href")));
                    sb.append('?');
                    sb.append(DisplayUtils.escapeField(el.attr("title")));
                    sb.append(']');
                    return;
                }

                for (Node child : el.childNodes()) {
                    appendNodeText(child, sb);
                }
            }
        }
    }

    @Override
    public final void convert(String text, ArrayList childRecords) {
        // Splitting with limit -1 keeps trailing empty strings, so a final blank line still counts
        // as a line and can be consumed.
        String[] lines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        int startIdx = -1;

        tableIds = new ArrayList();
        tableCells = new ArrayList();
        consumedLines = new HashSet();

        int i = 0;
        while (i < lines.length) {
            String prev = (i > 0) ? lines[i - 1] : "";
            IntRef marker = new IntRef();
            StringRef markerText = new StringRef();

            // A notes block may only start at the first line or right after a blank line; any
            // other line is skipped as a start.
            if (i != 0) {
                int start = 0;
                int end = prev.length();
                while (start < end) {
                    int cp = prev.codePointAt(start);
                    if (!Character.isWhitespace(cp)) break;
                    start += Character.charCount(cp);
                }
                while (end > start) {
                    int cp = Character.codePointBefore(prev, end);
                    if (!Character.isWhitespace(cp)) break;
                    end -= Character.charCount(cp);
                }
                String trimmedPrev = prev.substring(start, end);
                if (!trimmedPrev.isEmpty()) {
                    i++;
                    continue;
                }
            }

            // The dry run requires the block's first marker to be [1] and the numbering to rise by
            // one, so "[2] x" alone never qualifies.
            if (parseTableMarker(lines[i], marker, markerText)
                && parseTableBlock(lines, i, true)) {

                int firstDef = i;
                boolean hasExplicitOne = false;
                int j = 0;
                while (j < firstDef) {
                    String candidate = lines[j];
                    if (candidate == null) candidate = "";
                    int k = 0;
                    while (k < candidate.length()) {
                        // A bracket escaped with a backslash, as in "\[1]", does not count as a
                        // reference.
                        if (candidate.charAt(k) == '[' && (k == 0 || candidate.charAt(k - 1) != '\\')) {
                            int digitStart = k + 1;
                            int digitEnd = digitStart;
                            while (digitEnd < candidate.length()) {
                                char c = candidate.charAt(digitEnd);
                                if (c < '0' || c > '9') break;
                                digitEnd++;
                            }
                            if (digitEnd > digitStart && digitEnd < candidate.length() && candidate.charAt(digitEnd) == ']') {
                                if (candidate.substring(digitStart, digitEnd).equals("1")) {
                                    hasExplicitOne = true;
                                    break;
                                }
                            }
                        }
                        k++;
                    }
                    if (hasExplicitOne) break;
                    j++;
                }

                // The block only counts when an earlier line references "[1]"; the last such block wins
                if (hasExplicitOne) {
                    startIdx = firstDef;
                }
            }
            i++;
        }

        if (startIdx >= 0) {
            // The blank line just before the block is consumed as well, so no stray empty line is
            // left where the block stood.
            if (startIdx > 0) {
                int start = 0;
                int end = lines[startIdx - 1].length();
                while (start < end) {
                    int cp = lines[startIdx - 1].codePointAt(start);
                    if (!Character.isWhitespace(cp)) break;
                    start += Character.charCount(cp);
                }
                while (end > start) {
                    int cp = Character.codePointBefore(lines[startIdx - 1], end);
                    if (!Character.isWhitespace(cp)) break;
                    end -= Character.charCount(cp);
                }
                String trimmedPrev = lines[startIdx - 1].substring(start, end);
                if (trimmedPrev.isEmpty()) {
                    consumedLines.add(startIdx - 1);
                }
            }
            // This second, non-dry run is what fills tableIds, tableCells and consumedLines;
            // expandPlaceholders below reads them.
            parseTableBlock(lines, startIdx, false);
        }

        StringBuilder md = new StringBuilder();
        ArrayList header = new ArrayList();
        TableDocument active = null;

        i = 0;
        while (i < lines.length) {
            if (consumedLines.contains(i)) {
                i++;
                continue;
            }

            String lineContent = lines[i];
            int start = 0;
            int end = lineContent.length();
            while (start < end) {
                int cp = lineContent.codePointAt(start);
                if (!Character.isWhitespace(cp)) break;
                start += Character.charCount(cp);
            }
            while (end > start) {
                int cp = Character.codePointBefore(lineContent, end);
                if (!Character.isWhitespace(cp)) break;
                end -= Character.charCount(cp);
            }
            String trimmed = lineContent.substring(start, end);
            String next = (i < lines.length - 1) ? lines[i + 1] : "";

            // active is null outside a pipe table; a table opens only on a line with an unescaped
            // pipe whose next raw line is a divider.
            if (active == null) {
                boolean isHeader = false;
                ArrayList headerCells = new ArrayList();
                int columnCount = 0;

                if (MarkdownParser3.containsUnescapedPipe(trimmed) && MarkdownParser3.isTableDivider(next)) {
                    headerCells = MarkdownParser3.splitTableCells(trimmed);
                    if (!headerCells.isEmpty()) {
                        isHeader = true;
                        columnCount = headerCells.size();
                    }
                }

                // The header row becomes row 0 and fixes the column count for every later row.
                if (isHeader) {
                    active = new TableDocument("");
                    active.hasHeaderRow = true;
                    active.resize(1, columnCount);

                    for (int c = 0; c < columnCount; c++) {
                        String cell = (c < headerCells.size()) ? (String) headerCells.get(c) : "";
                        active.setCell(0, c, expandPlaceholders(cell, true));
                    }
                }

                // header is reused as the output buffer of tryParseTable, so it must be empty
                // before each row is parsed.
                header.clear();
                if (active != null) {
                    // The header line is not written as text; the divider after it is skipped by
                    // the active branch.
                    i++;
                    continue;
                }
            } else {
                if (MarkdownParser3.isTableDivider(trimmed)) {
                    i++;
                    continue;
                }

                boolean isRow = MarkdownParser3.tryParseTable(trimmed, header);
                if (isRow) {
                    active.appendRow();
                    // Extra cells past columnCount are dropped and missing cells are filled with
                    // empty strings.
                    for (int c = 0; c < active.columnCount; c++) {
                        String cell = (c < header.size()) ? (String) header.get(c) : "";
                        active.setCell(active.rowCount - 1, c, expandPlaceholders(cell, true));
                    }
                } else {
                    // Makes sure a blank line sits before the table object when earlier text
                    // exists.
                    if (md.length() > 0 && !md.toString().endsWith("\n\n")) {
                        md.append('\n');
                    }
                    md.append("![tbl:").append(active.toJson()).append("]\n");
                    // Closing the table does not skip the current line: control falls through and
                    // the line that ended the table is written as text.
                    active = null;
                }
                header.clear();
                if (isRow) {
                    i++;
                    continue;
                }
            }

            // Lines are joined with a single newline; after a table object ending in "]\n" this
            // leaves a blank line between them.
            if (md.length() > 0) {
                md.append('\n');
            }
            // The untrimmed line is expanded, so its indentation survives into the record.
            md.append(expandPlaceholders(lineContent, false));
            i++;
        }

        // A table that runs to the last line is never closed inside the loop, so it is flushed
        // here.
        if (active != null) {
            if (md.length() > 0 && !md.toString().endsWith("\n\n")) {
                md.append('\n');
            }
            md.append("![tbl:").append(active.toJson()).append("]\n");
        }

        // If every line was consumed or the input was empty, no record is added.
        if (md.length() > 0) {
            childRecords.add(md.toString());
        }

        tableIds = null;
        tableCells = null;
        consumedLines = null;
    }

    /**
     * For example, with tableIds ["1","2"], "see [2] here" becomes toPlainText("see ") +
     * encodeFootnote(second note) + toPlainText(" here").
     */
    public final String expandPlaceholders(String text, boolean forTable) {
        if (text == null) text = "";
        // With no notes, or with empty text, the whole string is converted in one call.
        if (tableIds.isEmpty() || text.isEmpty()) {
            return MarkdownParser2.toPlainText(text, forTable);
        }

        StringBuilder out = new StringBuilder();
        StringBuilder plain = new StringBuilder();

        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '[' && (i == 0 || text.charAt(i - 1) != '\\')) {
                int digitStart = i + 1;
                int digitEnd = digitStart;
                while (digitEnd < text.length()) {
                    char c = text.charAt(digitEnd);
                    if (c < '0' || c > '9') break;
                    digitEnd++;
                }

                if (digitEnd > digitStart && digitEnd < text.length() && text.charAt(digitEnd) == ']') {
                    String id = text.substring(digitStart, digitEnd);
                    // Ids are compared as strings, so "[01]" does not match note "1" and stays in
                    // the plain text.
                    int pos = tableIds.indexOf(id);
                    if (pos >= 0 && pos < tableCells.size()) {
                        // Pending plain text is converted before the footnote is added, so the two
                        // keep their order and the footnote markup is not run through plain-text
                        // conversion.
                        if (plain.length() > 0) {
                            out.append(MarkdownParser2.toPlainText(plain.toString(), forTable));
                            plain.setLength(0);
                        }
                        String tableMarkup = (String) tableCells.get(pos);
                        out.append(MarkdownParser3.encodeFootnote(tableMarkup));
                        // Resumes right after the closing bracket, dropping the whole "[n]"
                        // reference.
                        i = digitEnd + 1;
                        continue;
                    }
                }
            }
            plain.append(text.charAt(i));
            i++;
        }

        if (plain.length() > 0) {
            out.append(MarkdownParser2.toPlainText(plain.toString(), forTable));
        }
        return out.toString();
    }

    /**
     * Returns true when at least one marker was read before the block ended; in a dry run it only
     * checks and leaves the shared lists untouched.
     */
    public final boolean parseTableBlock(String[] lines, int startIdx, boolean isDryRun) {
        // n is the number the next marker must carry, starting at 1.
        int n = 1;
        int currentWriteIdx = -1;
        boolean hasParsedMarker = false;

        int i = startIdx;
        while (i < lines.length) {
            String raw = lines[i];
            if (raw == null) raw = "";
            int start = 0;
            int end = raw.length();
            while (start < end) {
                int cp = raw.codePointAt(start);
                if (!Character.isWhitespace(cp)) break;
                start += Character.charCount(cp);
            }
            while (end > start) {
                int cp = Character.codePointBefore(raw, end);
                if (!Character.isWhitespace(cp)) break;
                end -= Character.charCount(cp);
            }
            String trimmed = raw.substring(start, end);

            // Blank lines between or after notes belong to the block and are consumed in the real
            // run.
            if (trimmed.isEmpty()) {
                if (!isDryRun) {
                    consumedLines.add(i);
                }
                i++;
                continue;
            }

            IntRef marker = new IntRef();
            StringRef markerText = new StringRef();
            if (parseTableMarker(raw, marker, markerText)) {
                // A marker out of sequence, for example [3] right after [1], makes the whole block
                // fail.
                if (marker.value != n) {
                    return false;
                }
                if (!isDryRun) {
                    consumedLines.add(i);
                    tableIds.add(String.valueOf(marker.value));
                    tableCells.add(htmlToMarkup(markerText.value));
                    currentWriteIdx = tableCells.size() - 1;
                }
                hasParsedMarker = true;
                n++;
                i++;
                continue;
            }

            // Indented lines continue the previous entry
            String wsContent = null;
            // Only a four-space or one-tab prefix is removed; any further indentation stays part
            // of the continuation text.
            if (raw.startsWith("    ")) {
                wsContent = raw.substring(4);
            } else if (raw.startsWith("\t")) {
                wsContent = raw.substring(1);
            }

            // The first line that is neither blank, a marker nor indented ends the block.
            if (!hasParsedMarker || wsContent == null) {
                return hasParsedMarker;
            }

            if (!isDryRun) {
                consumedLines.add(i);
                if (currentWriteIdx >= 0 && currentWriteIdx < tableCells.size()) {
                    String markup = htmlToMarkup(wsContent);
                    String existing = (String) tableCells.get(currentWriteIdx);
                    // A continuation is joined to the current note with a newline, unless that
                    // note's text is still empty.
                    if (!existing.isEmpty()) {
                        markup = StringUtils.join(existing, "\n", markup);
                    }
                    tableCells.set(currentWriteIdx, markup);
                }
            }
            i++;
        }

        return hasParsedMarker;
    }
}
