/*
 * Converts Markdown text into one string in the app's line-based markup and adds it to the output
 * list. convert makes a single pass over the lines. It skips lines that FootnoteParser marked as
 * definitions, gathers pipe tables into a TableDocument that is emitted as a "![tbl:...]" JSON
 * tag, marks fenced code lines with a "`` " prefix, drops repeated blank lines and rebuilds bullet
 * nesting as leading tabs. Every other line goes through convertLine, which flattens inline
 * Markdown with MarkdownParser2 and swaps images, HTML img tags and links for "![img:...]" and
 * "![lnk:...]" tags. The textFilter field holds the footnote state only while convert runs, and
 * the static parsers return results through StringRef and IntRef holders.
 */
package app.markup;

import app.apiclient.StringUtils;

import android.text.TextUtils;

import app.util.StringRef;

import app.editor2.TableDocument;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.sync.DisplaySettings;
import app.sync.ResponseDispatcher;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.FileCache;
import app.sync.BitmapUtil;
import app.sync.IntRef;

import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;

import app.renbevio.sheet.SheetConverter;
import app.renbevio.sheet.SheetFileUtil;

import app.markdown.FootnoteParser;
import app.markdown.FootnotePaste;

/**
 * convert is final, but shouldSkipLine, shouldCollapseBlankLine and convertLine are public and not
 * final, so a subclass can change line skipping, blank-line handling and per-line conversion.
 */
public class MarkdownConverter extends SheetConverter {
    /**
     * True while consecutive lines indented by four spaces form an indented code block.
     * convertLine sets it when such a line follows an exactly empty raw line and clears it on any
     * other line. convert also clears it when shouldSkipLine drops a line.
     */
    public boolean indentedCode;
    /**
     * Footnote state parsed from the whole input at the start of convert. It supplies
     * definitionLines and decorates table cells and text lines, and it is set to null once the
     * result is added.
     */
    public FootnotePaste textFilter;

    @Override
    public final void convert(String text, ArrayList<String> out) {
        boolean isCodeBlock = false;
        boolean isLastEmpty = false;
        // CRLF and lone CR are first normalised to LF. The -1 limit keeps trailing empty strings,
        // so "a\n" splits into ["a", ""]. This keeps every index in step with the line numbers
        // FootnoteParser records.
        String[] inputLines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        TableDocument activeTable = null;
        ArrayList<String> headerCells = new ArrayList<String>();
        StringBuilder result = new StringBuilder();
        // lastIndent and indentLevel are -1 while no bullet list is open. listStep stays -1 until
        // the first nested item shows how many columns make one level, and once learned it is kept
        // for the rest of the call.
        int lastIndent = -1;
        int indentLevel = -1;
        int listStep = -1;
        // Footnotes are parsed before the loop because the loop needs definitionLines to know
        // which indexes to skip.
        textFilter = FootnoteParser.parse(inputLines, false);
        for (int lineNum = 0; lineNum < inputLines.length; lineNum++) {
            String currentLine;
            String nextLine = "";
            String prevLine = "";
            String currentRaw = inputLines[lineNum];
            int start = 0;
            int end = currentRaw.length();
            // Whitespace is trimmed by code point with Character.isWhitespace, so a surrogate pair
            // advances two chars at once. The trimmed line is used for table, fence and blank
            // checks, while convertLine later gets the raw line.
            while (start < end) {
                int codePoint = currentRaw.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                start = Character.charCount(codePoint) + start;
            }
            while (end > start) {
                int codePoint2 = currentRaw.codePointBefore(end);
                if (!Character.isWhitespace(codePoint2)) {
                    break;
                }
                end -= Character.charCount(codePoint2);
            }
            currentLine = currentRaw.substring(start, end);
            // The neighbours are raw, untrimmed lines and default to "" at either end. The first
            // line therefore counts as following an empty line, so it can open an indented code
            // block.
            if (lineNum < inputLines.length - 1) {
                nextLine = inputLines[lineNum + 1];
            }
            if (lineNum > 0) {
                prevLine = inputLines[lineNum - 1];
            }
            // Lines already taken by the reference blocks are left out
            if (((HashSet) this.textFilter.definitionLines).contains(lineNum)) {
                continue;
            }
            if (activeTable == null) {
                // A table starts only when this line holds an unescaped pipe and the next raw line
                // is a divider. For example, "| a | b |" followed by "|---|---|" opens a
                // two-column table.
                boolean isTableDelimiter = MarkdownParser3.containsUnescapedPipe(currentLine)
                        && MarkdownParser3.isTableDivider(nextLine);
                ArrayList<String> parsedTableCells = isTableDelimiter ? MarkdownParser3.splitTableCells(currentLine) : null;
                boolean isNewTableStarted = isTableDelimiter && !parsedTableCells.isEmpty();
                int columnCount = isNewTableStarted ? parsedTableCells.size() : 0;
                if (isNewTableStarted) {
                    headerCells.clear();
                    headerCells.addAll(parsedTableCells);
                }
                // The header fills row 0; each cell is flattened to plain text and then decorated
                // with footnotes.
                if (isNewTableStarted) {
                    activeTable = new TableDocument("");
                    activeTable.hasHeaderRow = true;
                    activeTable.resize(1, columnCount);
                    int col = 0;
                    while (col < columnCount) {
                        if (col < headerCells.size()) {
                            String plain = MarkdownParser2.toPlainText(headerCells.get(col), true);
                            FootnotePaste p = textFilter;
                            if (p != null) {
                                plain = p.decorate(plain, false);
                            }
                            activeTable.setCell(0, col, plain);
                        } else {
                            activeTable.setCell(0, col, "");
                        }
                        col++;
                    }
                }
                // headerCells is cleared here because the same list is reused as the output list
                // of tryParseTable.
                headerCells.clear();
                // The header line adds nothing to result. The divider line that follows is skipped
                // by the isTableDivider check in the table branch.
                if (activeTable != null) {
                    continue;
                }
            } else {
                if (MarkdownParser3.isTableDivider(currentLine)) {
                    continue;
                }
                // tryParseTable reports whether the line is a row, and the row's cells are read
                // back from headerCells. Cells past columnCount are dropped and missing cells
                // become "".
                boolean isTableRow = MarkdownParser3.tryParseTable(currentLine, headerCells);
                if (isTableRow) {
                    activeTable.appendRow();
                    for (int col = 0; col < activeTable.columnCount; col++) {
                        if (col < headerCells.size()) {
                            String plain = MarkdownParser2.toPlainText(headerCells.get(col), true);
                            FootnotePaste p = textFilter;
                            if (p != null) {
                                plain = p.decorate(plain, false);
                            }
                            activeTable.setCell(activeTable.rowCount - 1, col, plain);
                        } else {
                            activeTable.setCell(activeTable.rowCount - 1, col, "");
                        }
                    }
                } else {
                    // Any line that is not a row closes the table. The tag is placed on its own
                    // line, with a newline added unless result is empty or already ends in a blank
                    // line. Because isTableRow is false, the same line then falls through to
                    // normal handling below.
                    String marker = "\n\n";
                    String resultStr = result.toString();
                    if (result.length() > 0 && !resultStr.endsWith(marker)) {
                        result.append("\n");
                    }
                    result.append("![tbl:" + activeTable.toJson() + "]\n");
                    activeTable = null;
                }
                headerCells.clear();
                if (isTableRow) {
                    continue;
                }
            }
            // The fence line itself is never emitted. Any text after the backticks, as in
            // "```java", is written as a "%% java" line. Because currentLine is trimmed, an
            // indented fence also toggles code mode.
            if (currentLine.startsWith("```")) {
                isCodeBlock = true ^ isCodeBlock;
                if (currentLine.length() > 3) {
                    String remaining = currentLine.substring(3);
                    if (result.length() > 0) {
                        result.append("\n");
                    }
                    result.append("%% ").append(remaining);
                }
            } else {
                int start2 = 0;
                int end2 = currentLine.length();
                while (start2 < end2) {
                    int codePoint3 = currentLine.codePointAt(start2);
                    if (!Character.isWhitespace(codePoint3)) {
                        break;
                    }
                    start2 = Character.charCount(codePoint3) + start2;
                }
                while (end2 > start2) {
                    int codePoint4 = currentLine.codePointBefore(end2);
                    if (!Character.isWhitespace(codePoint4)) {
                        break;
                    }
                    end2 -= Character.charCount(codePoint4);
                }
                // With the default hook, a blank line that follows another blank line is dropped
                // but still counts as blank. So three blank lines in a row leave one empty line.
                // This check runs before the code-block branch, so repeated blanks inside fences
                // are collapsed too.
                if (TextUtils.isEmpty(currentLine.substring(start2, end2)) && shouldCollapseBlankLine(isLastEmpty)) {
                    isLastEmpty = true;
                    continue;
                }
                isLastEmpty = TextUtils.isEmpty(currentLine.substring(start2, end2));
                // The default shouldSkipLine keeps every line. A skipped line also ends any
                // indented code block.
                if (shouldSkipLine(inputLines.length, currentRaw)) {
                    indentedCode = false;
                    continue;
                }
                // convertLine gets the raw line so its four-space indentation stays visible.
                // Inside a fence isText is false, so Markdown is not flattened, but image and link
                // replacement still runs.
                currentLine = convertLine(currentRaw, prevLine, !isCodeBlock);
                // Footnote decoration is skipped for fenced lines and for the indented-code lines
                // that convertLine returns with the "`` " prefix.
                if (!isCodeBlock && !currentLine.startsWith("`` ") && textFilter != null) {
                    currentLine = textFilter.decorate(currentLine, false);
                }
                if (result.length() > 0) {
                    result.append("\n");
                }
                if (isCodeBlock) {
                    result.append("`` ");
                    result.append(currentLine);
                } else {
                    // Leading tabs and spaces of the converted line are counted as the bullet's
                    // indentation.
                    int indentLen = 0;
                    int totalLen = currentLine.length();
                    while (indentLen < totalLen) {
                        if (!"\t ".contains(currentLine.substring(indentLen, indentLen + 1))) {
                            break;
                        }
                        indentLen++;
                    }
                    String bulletContent = indentLen >= totalLen ? "" : currentLine.substring(indentLen);
                    // For a bullet line, the original indentation is replaced by indentLevel tabs
                    // in front of the marker and its text.
                    if (bulletContent.startsWith("- ") || bulletContent.startsWith("+ ") || bulletContent.startsWith("* ") || bulletContent.startsWith("• ")) {
                        // Nesting depth follows the indentation step of the first nested item
                        if (indentLen > lastIndent) {
                            // Worked example with items indented 0, 2, 4, 2. The first goes from
                            // -1 to level 0, and no step is learned at level 0. The second reaches
                            // level 1 and sets listStep to 2. The third is level 2, and the fourth
                            // drops by (4-2)/2 = 1 to level 1. That emits 0, 1, 2 and 1 tabs.
                            indentLevel++;
                            if (listStep < 0 && indentLevel > 0) {
                                listStep = indentLen - lastIndent;
                            }
                        } else if (indentLen < lastIndent) {
                            // Without a learned step, a dedent moves back exactly one level. With
                            // one, the gap is divided by it, with a minimum of one level: a step
                            // of 2 and a dedent from 6 to 0 moves back 3 levels.
                            int levelDelta = 1;
                            if (listStep > 0) {
                                int levelDelta2 = (lastIndent - indentLen) / listStep;
                                if (levelDelta2 < 1) {
                                    levelDelta2 = 1;
                                }
                                levelDelta = levelDelta2;
                            }
                            indentLevel -= levelDelta;
                        }
                        // The clamp keeps a deep dedent past the first item from going below level
                        // 0.
                        if (indentLevel < 0) {
                            indentLevel = 0;
                        }
                        if (indentLevel > 0) {
                            result.append(String.join("", Collections.nCopies(indentLevel, "\t")));
                        }
                        result.append(bulletContent);
                        // continue skips the reset below, so the next bullet is compared with this
                        // indentation.
                        lastIndent = indentLen;
                        continue;
                    } else {
                        result.append(currentLine);
                    }
                }
                // Any other emitted line resets the list state, including the first blank line
                // between bullets. The next bullet then starts again at level 0, while a learned
                // listStep is kept.
                lastIndent = -1;
                indentLevel = -1;
            }
        }
        // A table still open at the end of the input is flushed with the same spacing rule used
        // when a non-row line ends it.
        if (activeTable != null) {
            String marker2 = "\n\n";
            String resultStr2 = result.toString();
            if (result.length() > 0 && !resultStr2.endsWith(marker2)) {
                result.append("\n");
            }
            result.append("![tbl:" + activeTable.toJson() + "]\n");
        }
        // The whole document is added as a single string.
        out.add(result.toString());
        textFilter = null;
    }

    /**
     * The default keeps every line; lineCount and line are unused here.
     */
    public boolean shouldSkipLine(int lineCount, String line) {
        return false;
    }

    /**
     * The default asks to collapse a blank line only when the previous line was blank.
     */
    public boolean shouldCollapseBlankLine(boolean previousBlank) {
        if (previousBlank) {
            return true;
        }
        return false;
    }

    /**
     * An indented block starts only when the previous raw line is exactly "". A whitespace-only
     * line does not count. Once started, the block continues for as long as lines begin with four
     * spaces. Such lines are returned early with the "`` " prefix and skip all inline handling.
     */
    public String convertLine(String line, String prevLine, boolean isText) {
        if (line.startsWith("    ")) {
            if (this.indentedCode) {
                return "`` " + DisplayUtils.indentLine(' ', 4, line);
            } else if ("".equals(prevLine)) {
                this.indentedCode = true;
                return "`` " + DisplayUtils.indentLine(' ', 4, line);
            }
        }
        this.indentedCode = false;
        if (isText) {
            // Markdown is flattened to plain text before the scan, so the image and link syntax
            // checked below must still be present after MarkdownParser2.toPlainText.
            line = MarkdownParser2.toPlainText(line, true);
        }
        int totalLen = line.length();
        StringBuilder lineResult = new StringBuilder();
        int pos = 0;
        // next is where the scan resumes. Handlers move it past the construct they consumed, and
        // break handled skips the one-character copy at the end.
        while (pos < totalLen) {
            int next = pos + 1;
            handled: {
                notImage: {
                    // Image syntax is ![alt](target), with whitespace allowed between ']' and '('.
                    // parseBracketText starts at the '[' after the '!'. If any step fails, the '!'
                    // is copied literally, and on the next pass the '[' may still form a link.
                    if (next < totalLen && line.charAt(pos) == '!' && line.charAt(next) == '[') {
                        int totalLen2 = line.length();
                        if (next < totalLen2 && line.charAt(pos) == '!' && line.charAt(next) == '[') {
                            StringRef altText = new StringRef();
                            IntRef position = new IntRef(next);
                            if (parseBracketText(line, next, altText, position)) {
                                while (position.value < totalLen2 && isSpace(line.charAt(position.value))) {
                                    position.value++;
                                }
                                if (position.value < totalLen2 && line.charAt(position.value) == '(') {
                                    StringRef linkText = new StringRef();
                                    if (parseParenText(line, position.value, linkText, position)) {
                                        String trimmedLinkText = trimWhitespace(linkText.value);
                                        // A target that is empty, quoted, contains a space or
                                        // starts with '<' is re-parsed to split off the title. For
                                        // example, x.png "Cap" yields href x.png. A simple target
                                        // is used whole.
                                        if (TextUtils.isEmpty(trimmedLinkText) || trimmedLinkText.indexOf('\"') >= 0 || trimmedLinkText.indexOf('\'') >= 0 || trimmedLinkText.indexOf(' ') >= 0 || trimmedLinkText.startsWith("<")) {
                                            StringRef href = new StringRef();
                                            StringRef title = new StringRef();
                                            if (!parseLinkTarget(linkText.value, href, title)) {
                                                break notImage;
                                            }
                                            trimmedLinkText = href.value;
                                        }
                                        String buildImageTag = buildImageTag(trimmedLinkText);
                                        String imageTag = !TextUtils.isEmpty(buildImageTag) ? buildImageTag : "";
                                        next = position.value;
                                        lineResult.append(imageTag);
                                        break handled;
                                    }
                                }
                            }
                        }
                    }
                }
                // The whole img tag is replaced by its image tag. pos jumps straight past the tag
                // and continue bypasses pos = next. When the src cannot be stored, the tag is
                // still removed.
                if (line.charAt(pos) == '<') {
                    StringRef embed = new StringRef();
                    IntRef position2 = new IntRef(pos);
                    if (parseHtmlImage(line, pos, embed, position2)) {
                        lineResult.append(embed.value);
                        pos = position2.value;
                        continue;
                    }
                }
                // Link syntax is [label](href "title"). The label, href and title are each passed
                // through DisplayUtils.encodeComponent and joined with '?' into a lnk tag. A
                // failure at any step leaves the '[' as a literal character.
                if (line.charAt(pos) == '[') {
                    int totalLen3 = line.length();
                    IntRef position3 = new IntRef(pos);
                    if (pos < totalLen3 && line.charAt(pos) == '[') {
                        StringRef linkText2 = new StringRef();
                        if (parseBracketText(line, position3.value, linkText2, position3)) {
                            while (position3.value < totalLen3 && isSpace(line.charAt(position3.value))) {
                                position3.value++;
                            }
                            if (position3.value < totalLen3 && line.charAt(position3.value) == '(') {
                                StringRef linkText3 = new StringRef();
                                if (parseParenText(line, position3.value, linkText3, position3)) {
                                    StringRef href2 = new StringRef();
                                    StringRef title2 = new StringRef();
                                    if (parseLinkTarget(linkText3.value, href2, title2)) {
                                        String labelText = linkText2.value;
                                        if (labelText == null) {
                                            labelText = "";
                                        }
                                        String encodedLabel = DisplayUtils.encodeComponent(labelText);
                                        String hrefText = href2.value;
                                        if (hrefText == null) {
                                            hrefText = "";
                                        }
                                        String encodedHref = DisplayUtils.encodeComponent(hrefText);
                                        String titleText = title2.value;
                                        if (titleText == null) {
                                            titleText = "";
                                        }
                                        String encodedTitle = DisplayUtils.encodeComponent(titleText);
                                        String linkTag = StringUtils.buildOpenTag(new StringBuilder("![lnk:").append(encodedLabel).append("?").append(encodedHref).append("?"), encodedTitle, "]");
                                        next = position3.value;
                                        lineResult.append(linkTag);
                                        break handled;
                                    }
                                }
                            }
                        }
                    }
                }
                // Any character not consumed by a handler is copied unchanged.
                lineResult.append(line.charAt(pos));
            }
            pos = next;
        }
        return lineResult.toString();
    }

    /**
     * Every char up to and including the space counts as space, so tabs, newlines and NUL match.
     * Unicode spaces above U+0020 do not.
     */
    public static boolean isSpace(char c) {
        return c <= ' ';
    }

    /**
     * Splits the inside of (...) into href and title. Both holders are first reset to "". It
     * returns false for blank input, and otherwise true when any href characters were collected.
     * For example, <a b.png> 'Cap' gives href "a b.png" and title "Cap".
     */
    public static boolean parseLinkTarget(String text, StringRef href, StringRef title) {
        href.value = "";
        title.value = "";
        String trimmed2 = trimWhitespace(text);
        if (TextUtils.isEmpty(trimmed2)) {
            return false;
        }
        StringBuilder hrefValue = new StringBuilder();
        int totalLen = trimmed2.length();
        int pos = 0;
        // In the angle form, a backslash keeps the next char and an unescaped '>' ends the href.
        // If no '>' is found, the href runs to the end of the text and the title is empty.
        if (trimmed2.charAt(0) == '<') {
            boolean escaped = false;
            int pos2 = pos + 1;
            while (true) {
                if (pos2 >= totalLen) {
                    break;
                }
                char c = trimmed2.charAt(pos2);
                if (escaped) {
                    hrefValue.append(c);
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '>') {
                    pos2++;
                    break;
                } else {
                    hrefValue.append(c);
                }
                pos2++;
            }
            pos = pos2;
        } else {
            // A bare href keeps balanced parentheses. It stops at an unmatched ')' or, at depth 0,
            // at whitespace or a quote. So a(b)c "t" gives href "a(b)c".
            boolean escaped2 = false;
            int depth = 0;
            while (pos < totalLen) {
                char c2 = trimmed2.charAt(pos);
                if (escaped2) {
                    hrefValue.append(c2);
                    escaped2 = false;
                } else if (c2 == '\\') {
                    escaped2 = true;
                } else if (c2 == '(') {
                    depth++;
                    hrefValue.append(c2);
                } else if (c2 == ')') {
                    if (depth <= 0) {
                        break;
                    }
                    depth--;
                    hrefValue.append(c2);
                } else {
                    if ((c2 == '\"' || c2 == '\'') && depth == 0) {
                        break;
                    } else if (!isSpace(c2) || depth != 0) {
                        hrefValue.append(c2);
                    } else {
                        break;
                    }
                }
                pos++;
            }
        }
        // Whatever follows the href, after trimming, is taken as the title.
        String titlePart = trimWhitespace(trimmed2.substring(Math.min(pos, totalLen)));
        if (!TextUtils.isEmpty(titlePart)) {
            char quote = titlePart.charAt(0);
            // A quoted title must close with the same quote it opened with. If the closing quote
            // is missing, title stays "".
            if (quote == '\"' || quote == '\'') {
                StringBuilder titleValue = new StringBuilder();
                int totalLen2 = titlePart.length();
                boolean escaped3 = false;
                int pos3 = 1;
                while (true) {
                    if (pos3 >= totalLen2) {
                        break;
                    }
                    char c3 = titlePart.charAt(pos3);
                    if (escaped3) {
                        titleValue.append(c3);
                        escaped3 = false;
                    } else if (c3 == '\\') {
                        escaped3 = true;
                    } else if (c3 == quote) {
                        title.value = titleValue.toString();
                        break;
                    } else {
                        titleValue.append(c3);
                    }
                    pos3++;
                }
            } else if (quote == '(') {
                StringBuilder titleValue2 = new StringBuilder();
                int totalLen3 = titlePart.length();
                boolean escaped4 = false;
                int depth2 = 1;
                int pos4 = 1;
                while (true) {
                    if (pos4 >= totalLen3) {
                        break;
                    }
                    char c4 = titlePart.charAt(pos4);
                    if (escaped4) {
                        titleValue2.append(c4);
                        escaped4 = false;
                    } else if (c4 == '\\') {
                        escaped4 = true;
                    } else if (c4 == '(') {
                        depth2++;
                        titleValue2.append(c4);
                    } else if (c4 == ')') {
                        depth2--;
                        if (depth2 == 0) {
                            title.value = titleValue2.toString();
                            break;
                        }
                        titleValue2.append(c4);
                    } else {
                        titleValue2.append(c4);
                    }
                    pos4++;
                }
            }
        }
        href.value = trimWhitespace(hrefValue.toString());
        title.value = trimWhitespace(title.value);
        return !TextUtils.isEmpty(hrefValue);
    }

    /**
     * Reads from the '[' at start to its matching ']'. Nested brackets are counted, and a
     * backslash escape keeps the next char but drops the backslash. For "[a [b] c](x)" from 0,
     * text becomes "a [b] c" and position becomes 9. If start is not '[' or the brackets never
     * balance, it returns false with text "" and position equal to start.
     */
    public static boolean parseBracketText(String line, int start, StringRef text, IntRef position) {
        text.value = "";
        position.value = start;
        int totalLen = line.length();
        if (start < 0 || start >= totalLen || line.charAt(start) != '[') {
            return false;
        }
        StringBuilder textValue = new StringBuilder();
        boolean escaped = false;
        int depth = 1;
        for (int pos = start + 1; pos < totalLen; pos++) {
            char c = line.charAt(pos);
            if (escaped) {
                textValue.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '[') {
                depth++;
                textValue.append(c);
            } else if (c == ']') {
                depth--;
                if (depth == 0) {
                    text.value = textValue.toString();
                    position.value = pos + 1;
                    return true;
                }
                textValue.append(c);
            } else {
                textValue.append(c);
            }
        }
        return false;
    }

    /**
     * The same scan as parseBracketText, but for parentheses. For "(a(b)c)" from 0, text becomes
     * "a(b)c" and position becomes 7.
     */
    public static boolean parseParenText(String line, int start, StringRef text, IntRef position) {
        text.value = "";
        position.value = start;
        int totalLen = line.length();
        if (start < 0 || start >= totalLen || line.charAt(start) != '(') {
            return false;
        }
        StringBuilder textValue = new StringBuilder();
        boolean escaped = false;
        int depth = 1;
        for (int pos = start + 1; pos < totalLen; pos++) {
            char c = line.charAt(pos);
            if (escaped) {
                textValue.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '(') {
                depth++;
                textValue.append(c);
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    text.value = textValue.toString();
                    position.value = pos + 1;
                    return true;
                }
                textValue.append(c);
            } else {
                textValue.append(c);
            }
        }
        return false;
    }

    /**
     * null gives "", and trimming uses isSpace, so any char up to U+0020 is removed from both
     * ends.
     */
    public static String trimWhitespace(String text) {
        if (text == null) {
            return "";
        }
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && isSpace(text.charAt(start))) {
            start++;
        }
        while (end >= start && isSpace(text.charAt(end))) {
            end--;
        }
        if (start > end) {
            return "";
        }
        return text.substring(start, end + 1);
    }

    /**
     * Parses an HTML img tag that starts at start. Spaces after '<' are allowed, and "<!", "<?"
     * and "</" are rejected. position ends just past '>' or "/>", or at the end of the line when
     * the tag is unterminated. For example, <img alt="x" src='a.png'/> yields the tag for a.png.
     */
    public static boolean parseHtmlImage(String line, int start, StringRef output, IntRef position) {
        output.value = "";
        position.value = start;
        int totalLen = line.length();
        if (start >= totalLen || line.charAt(start) != '<') {
            return false;
        }
        int pos = start + 1;
        while (pos < totalLen && isSpace(line.charAt(pos))) {
            pos++;
        }
        if (pos < totalLen) {
            char first = line.charAt(pos);
            if (first == '!' || first == '?' || first == '/') {
                return false;
            }
        }
        StringBuilder tag = new StringBuilder();
        while (pos < totalLen) {
            char c = line.charAt(pos);
            if ((c >= 'A' && c <= 'Z') || ((c >= 'a' && c <= 'z') || ((c >= '0' && c <= '9') || c == ':' || c == '-'))) {
                tag.append(c);
                pos++;
            } else {
                break;
            }
        }
        // The name must equal img ignoring case, so "<imgx" or "<image" is rejected.
        if (tag.length() == 0 || !tag.toString().equalsIgnoreCase("img")) {
            return false;
        }
        String src = "";
        while (true) {
            if (pos >= totalLen) {
                break;
            }
            while (pos < totalLen && isSpace(line.charAt(pos))) {
                pos++;
            }
            if (pos >= totalLen) {
                break;
            } else if (line.charAt(pos) == '>') {
                pos++;
                break;
            } else if (line.charAt(pos) == '/' && pos + 1 < totalLen && line.charAt(pos + 1) == '>') {
                pos += 2;
                break;
            } else {
                StringBuilder attrName = new StringBuilder();
                while (pos < totalLen) {
                    char c2 = line.charAt(pos);
                    if (!(c2 >= 'A' && c2 <= 'Z') && !((c2 >= 'a' && c2 <= 'z') || (c2 >= '0' && c2 <= '9') || c2 == ':' || c2 == '-' || c2 == '_')) {
                        break;
                    }
                    attrName.append(c2);
                    pos++;
                }
                // A character that cannot start a name is skipped one at a time. A bare '=' passes
                // this check, and its value is then read under the empty name and ignored.
                if (attrName.length() == 0 && line.charAt(pos) != '=') {
                    // Skip a character that cannot start an attribute
                    pos++;
                    continue;
                }
                String attr = attrName.toString().toLowerCase();
                while (pos < totalLen && isSpace(line.charAt(pos))) {
                    pos++;
                }
                StringBuilder attrValue = new StringBuilder();
                // An attribute without '=' gets an empty value.
                if (pos < totalLen && line.charAt(pos) == '=') {
                    pos++;
                    while (pos < totalLen && isSpace(line.charAt(pos))) {
                        pos++;
                    }
                    // A trailing '=' at the end of the line stops attribute parsing.
                    if (pos >= totalLen) {
                        break;
                    } else if (line.charAt(pos) == '\"' || line.charAt(pos) == '\'') {
                        char quote = line.charAt(pos);
                        pos++;
                        while (pos < totalLen) {
                            char c3 = line.charAt(pos);
                            if (c3 == quote) {
                                pos++;
                                break;
                            }
                            attrValue.append(c3);
                            pos++;
                        }
                    } else {
                        // An unquoted value stops at whitespace, '>' or "/>".
                        while (pos < totalLen) {
                            char c4 = line.charAt(pos);
                            if (isSpace(c4) || c4 == '>') {
                                break;
                            }
                            if (c4 == '/' && pos + 1 < totalLen && line.charAt(pos + 1) == '>') {
                                break;
                            }
                            attrValue.append(c4);
                            pos++;
                        }
                    }
                }
                // Only the first non-empty src is used; later src attributes are ignored.
                if (attr.equals("src") && TextUtils.isEmpty(src)) {
                    src = attrValue.toString();
                }
            }
        }
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        // A src written as <...> has one char stripped from each end before use.
        if (src.length() >= 2 && src.charAt(0) == '<' && src.charAt(src.length() - 1) == '>') {
            src = StringUtils.stripEnds(1, 1, src);
        }
        String buildImageTag = buildImageTag(src);
        if (!TextUtils.isEmpty(buildImageTag)) {
            output.value = buildImageTag;
        }
        // true is returned whenever a src was found, even if output stays "". The caller then
        // drops the tag from the line.
        position.value = pos;
        return true;
    }

    // Stores the image behind a web or file URL and returns its tag, or "" on failure
    public static String buildImageTag(String input) {
        StringBuilder tag = new StringBuilder();
        String asset = DisplayUtils.stripQuotes(input, "\"");
        if (asset.startsWith("https://") || asset.startsWith("http://")) {
            // DisplayUtils.saveText is given the temp file and the URL. Only if it reports success
            // does BitmapUtil's detected image type supply the extension.
            File temp = FileCache.createTempFile();
            if (DisplayUtils.saveText(temp, asset)) {
                String extension = BitmapUtil.detectImageType(temp);
                if (!TextUtils.isEmpty(extension)) {
                    File renamed = new File(temp.getAbsolutePath() + "." + extension);
                    // The renamed file is what AttachmentCache stores, and it is deleted after the
                    // store call whatever the result. The temp file is then removed if it still
                    // exists, for example when renaming failed or no image type was found.
                    if (temp.renameTo(renamed)) {
                        IntRef width = new IntRef();
                        IntRef height = new IntRef();
                        StringRef name = new StringRef();
                        String hash = AttachmentCache.getInstance().storeFile(renamed, false, width, height, name);
                        if (!TextUtils.isEmpty(hash)) {
                            // The tag holds the store hash, the name, width x height and the
                            // display image size, separated by '?'. For example, 640 by 480 is
                            // written as ?640x480?.
                            StringUtils.appendParts(tag, "![img:", hash, "?");
                            tag.append(name.value);
                            tag.append("?");
                            tag.append(width.value);
                            tag.append("x");
                            tag.append(height.value);
                            tag.append("?");
                            tag.append(DisplaySettings.getInstance().getImageSize());
                            tag.append("]");
                        }
                        renamed.delete();
                    }
                }
                if (temp.exists()) {
                    temp.delete();
                }
            }
        } else if (asset.startsWith("file:///")) {
            // URI.create throws IllegalArgumentException on malformed syntax, and that exception
            // is not caught here. A local file is stored in place and is not deleted afterwards.
            File file = new File(URI.create(asset));
            if (file.exists()) {
                IntRef width2 = new IntRef();
                IntRef height2 = new IntRef();
                StringRef name2 = new StringRef();
                String hash2 = AttachmentCache.getInstance().storeFile(file, false, width2, height2, name2);
                if (!TextUtils.isEmpty(hash2)) {
                    StringUtils.appendParts(tag, "![img:", hash2, "?");
                    tag.append(name2.value);
                    tag.append("?");
                    tag.append(width2.value);
                    tag.append("x");
                    tag.append(height2.value);
                    tag.append("?");
                    tag.append(DisplaySettings.getInstance().getImageSize());
                    tag.append("]");
                }
            }
        }
        // Returns "" when no branch stored an image.
        return tag.toString();
    }
}
