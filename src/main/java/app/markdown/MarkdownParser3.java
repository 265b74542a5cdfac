/*
 * Parses single paragraphs of a markdown-like text format into typed runs, and converts between
 * inline syntax and bracketed tags of the form "![kind:payload]". Block helpers classify a
 * paragraph as a heading, ordered item, rule, table row or divider, and strip its prefix.
 * tokenizeInline then scans the remaining text once, building positioned StyledNode tokens for
 * tags, emphasis markers, code spans, URLs and mail-style addresses, and flattens them into
 * KeyValue pairs of text and style name. Footnote payloads are passed through DisplayUtils.unwrap
 * until they start with a fixed marker prefix; the expand and image-key helpers recurse into them,
 * at most 16 levels deep. Every member is static and no state is kept between calls.
 */
package app.markdown;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.ui.ValueToInt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declared abstract and holds only static members, so callers use the methods directly on the
 * class.
 */
public abstract class MarkdownParser3 {
    /**
     * Matches "[text](url)" or "[text](url "title")" when not preceded by '!', so image syntax
     * "![..](..)" is skipped. Group 1 is the text, group 2 the URL (no whitespace or ')'), and
     * group 3 the optional quoted title.
     */
    public static final Pattern LINK_PATTERN = Pattern.compile("(?<!!)\\[([^\\]]+)\\]\\(([^\\s\\)]+)(?:\\s+\"([^\"]*)\")?\\)");
    /**
     * Matches a whole divider row: cells of at least three dashes, each optionally wrapped in
     * colons, separated by pipes with optional outer pipes and spaces. For example "| :--- | ---:
     * |" and "---|---" both match.
     */
    public static final Pattern TABLE_DIVIDER_PATTERN = Pattern.compile("^\\s*\\|?\\s*(:?-{3,}:?)\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$");

    /**
     * Returns true at the first '|' that is not directly preceded by a backslash. "a\|b" gives
     * false, while "a|b" or a leading "|" gives true. Only the single preceding character is
     * checked, so "\\|" still counts as escaped.
     */
    public static boolean containsUnescapedPipe(String str) {
        if (TextUtils.isEmpty(str)) return false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '|') {
                if (i == 0 || str.charAt(i - 1) != '\\') return true;
            }
        }
        return false;
    }
    /**
     * Applies DisplayUtils.unwrap repeatedly until the text starts with the marker prefix, then
     * drops the 33 characters of prefix and colon. The loop also stops when unwrap returns empty,
     * returns its input unchanged or throws; in that case the last value reached is returned as it
     * is. Null yields "".
     */
    public static String decodeStrippingMarker(String str) {
        String itr = str != null ? str : "";
        while (!TextUtils.isEmpty(itr) && !itr.startsWith("2AD01ED2B82547688AA9FCE5C3AD1472:")) {
            try {
                final String prev = itr;
                final String next = DisplayUtils.unwrap(itr);
                if (TextUtils.isEmpty(next) || next.equals(prev)) break;
                itr = next;
            } catch (Exception wtf) { break; }
        }
        return itr.startsWith("2AD01ED2B82547688AA9FCE5C3AD1472:") ? itr.substring(33) : itr;
    }
    /**
     * Walks backward from lastCharPos to find where an address ending there begins. Letters and
     * digits move the start, the listed punctuation is passed over without becoming the start, and
     * any other character ends the walk. For "to a.b" with lastCharPos 5, it passes "b", "." and
     * "a", then stops at the space and returns 3. Returns -1 when no letter or digit was met,
     * including when lastCharPos is -1.
     */
    public static int findAutolinkStart(int lastCharPos, String paragraph) {
        int urlStartPos = -1;

        for (int i = lastCharPos; i >= 0; i--) {
            char theChar = paragraph.charAt(i);
            if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(theChar) >= 0)
                urlStartPos = i;
            else {
                if (".!#$%&+-/=?^_`{|}~".indexOf(theChar) < 0)
                    return urlStartPos;
            }
        }
        if (urlStartPos < 0) return -1;
        return urlStartPos;
    }
    public static int findWordBoundary(int lastCharPos, String paragraph) {
        for (int i = lastCharPos; i >= 0; i--) {
            if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(paragraph.charAt(i)) < 0)
                return i + 1;
        }
        return 0;
    }
    /**
     * Replaces each footnote tag whose payload unwraps to marker-prefixed text with that inner
     * text, itself expanded one level deeper. Tags whose payload never reaches the marker, and a
     * trailing opener with no ']', are copied verbatim. At level 16 and above, the content is
     * returned unchanged. Null becomes "".
     */
    public static String expandNestedFootnotes(int level, String content) {
        final String safe = content != null ? content : "";
        if (TextUtils.isEmpty(safe) || level > 16) return safe;
        if (!safe.contains("![fnt:")) return safe;
        final StringBuilder out = new StringBuilder();
        int cursor = 0;
        int n = safe.length();
        while (cursor < n) {
            // Text between tags is copied as it is. The payload of the tag at start runs from
            // after the 6-character opener to the first ']'.
            final int start = safe.indexOf("![fnt:", cursor);
            if (start < 0) {
                out.append(safe.substring(cursor));
                break;
            }
            if (start > cursor) out.append(safe, cursor, start);
            final int endIdx = safe.indexOf("]", start + 6);
            if (endIdx < 0) {
                out.append(safe.substring(start));
                break;
            }
            final String payload = safe.substring(start + 6, endIdx);
            // unwrap until the marker appears or nothing changes
            String decoded = payload;
            while (!TextUtils.isEmpty(decoded) && !decoded.startsWith("2AD01ED2B82547688AA9FCE5C3AD1472:")) {
                try {
                    final String next = DisplayUtils.unwrap(decoded);
                    if (TextUtils.isEmpty(next) || next.equals(decoded)) break;
                    decoded = next;
                } catch (Exception wtf) { break; }
            }
            // Only a payload that decoded is replaced; otherwise the original tag characters are
            // kept exactly.
            if (decoded.startsWith("2AD01ED2B82547688AA9FCE5C3AD1472:")) {
                out.append(expandNestedFootnotes(level + 1, decoded.substring(33)));
            } else {
                out.append(safe, start, endIdx + 1);
            }
            // The cursor moves past the ']' so the next search begins after this tag.
            cursor = endIdx + 1;
        }
        return out.toString();
    }
    /**
     * Prefixes the content with the marker and passes it to DisplayUtils.wrap inside a footnote
     * tag. decodeStrippingMarker and expandNestedFootnotes read it back once unwrap restores the
     * prefix. Null content is treated as "".
     */
    public static String encodeFootnote(String content) {
        return "![fnt:" + DisplayUtils.wrap("2AD01ED2B82547688AA9FCE5C3AD1472:" + (content != null ? content : "")) + "]";
    }
    /**
     * Cuts the heading level plus one characters: "## Title" has level 2 and becomes "Title". Text
     * without a heading prefix comes back unchanged.
     */
    public static String stripHeadingMarker(String paragraph) {
        final int level = headingLevel(paragraph);
        // drop the hashes and the following space
        return level > 0 ? paragraph.substring(level + 1) : paragraph;
    }
    /**
     * A space must follow the hashes, so "#x" gives 0, and so does a line starting with seven or
     * more hashes.
     */
    public static int headingLevel(String paragraph) {
        if (paragraph.startsWith("###### ")) return 6;
        if (paragraph.startsWith("##### ")) return 5;
        if (paragraph.startsWith("#### ")) return 4;
        if (paragraph.startsWith("### ")) return 3;
        if (paragraph.startsWith("## ")) return 2;
        if (paragraph.startsWith("# ")) return 1;
        return 0;
    }
    /**
     * True only when the text equals the String.valueOf form of what Integer.parseInt reads from
     * it. "12" and "-3" pass, while "012", "+5", " 7", null and values outside the int range fail.
     * On a parse failure value stays 0, and the comparison with the text then fails.
     */
    public static boolean isCanonicalInteger(String candidate) {
        int value = 0;
        try {
            value = Integer.parseInt(candidate);
        } catch (Exception ignored) { }
        return String.valueOf(value).equals(candidate);
    }
    /**
     * Returns the number before the first ". " after leading tabs and spaces, so "  12. item"
     * gives 12. Returns -1 when there is no ". ", when it starts the trimmed text, or when the
     * text before it is not a canonical integer, as with "01. x" or "a. x".
     */
    public static int parseOrderedListNumber(String paragraph) {
        final int len = paragraph.length();
        int end = 0;
        while (end < len && "\t ".contains(paragraph.substring(end, end + 1))) end++;
        final String trimmed = end >= len ? "" : paragraph.substring(end);
        final int dot = trimmed.indexOf(". ");
        if (dot <= 0) return -1;

        final String digits = trimmed.substring(0, dot);
        if (!isCanonicalInteger(digits)) return -1;
        int number = 0;
        try {
            number = Integer.parseInt(digits);
        } catch (Exception ignored) { }
        return number;
    }
    /**
     * A rule starts with three '-', '*' or '_' and contains only that character plus whitespace.
     * This is judged by removing every copy of the character and trimming. "--- -" and "***"
     * qualify; "---x" and "- - -" do not.
     */
    public static boolean isHorizontalRule(String paragraph) {
        if (paragraph.length() <= 1) return false;
        String token = null;
        if (paragraph.startsWith("---")) token = "-";
        else if (paragraph.startsWith("***")) token = "*";
        else if (paragraph.startsWith("___")) token = "_";
        if (token != null) {
            String stripped = paragraph.replace(token, "");
            return trimEnds(stripped).isEmpty();
        }
        return false;
    }
    /**
     * Null is false; otherwise the whole line must match TABLE_DIVIDER_PATTERN.
     */
    public static boolean isTableDivider(String paragraph) {
        if (paragraph == null) return false;
        return TABLE_DIVIDER_PATTERN.matcher(paragraph).matches();
    }

    /**
     * Replaces the contents of cells only on success; on failure cells keep what they held. A row
     * needs non-blank text and at least one unescaped pipe, so "a | b" qualifies and "a \| b" does
     * not.
     */
    public static boolean tryParseTable(String paragraph, ArrayList<String> cells) {
        String trimmed = trimEnds(paragraph);
        if (TextUtils.isEmpty(trimmed)) return false;
        if (!containsUnescapedPipe(paragraph)) return false;

        final ArrayList<String> parsed = splitTableCells(paragraph);
        if (parsed.isEmpty()) return false;

        cells.clear();
        cells.addAll(parsed);
        return true;
    }
    /**
     * Clears output, appends KeyValue(text, style) runs for one paragraph, and returns how many
     * were added. A single left-to-right pass tracks three modes (inside a URL, inside a possible
     * address after '@', inside a code span) plus a stack of open emphasis markers. It records
     * StyledNode tokens with start and length as paragraph indices. After the pass, unfinished
     * spans are closed at the end of the text, and the tokens are sorted and walked into runs;
     * uncovered gaps become "normal" text. With preFormatted set, only bracketed tags are
     * recognized.
     */
    public static int tokenizeInline(String paragraph, ArrayList<KeyValue> output, boolean preFormatted) {
        output.clear();
        final int plen = paragraph.length();

        // tokens collects nodes in discovery order until the sort. flagStack holds open emphasis
        // markers, and only its top entry can be closed.
        ArrayList<StyledNode> tokens = new ArrayList<>();
        Stack<StyleRange> flagStack = new Stack<>();

        int currPos = 0;
        boolean isInURL = false;
        int urlPos = -1;
        boolean isInWord = false;
        // disPos is the start of a candidate address and atPos the index of its '@'; -1 means
        // none.
        int disPos = -1;
        int atPos = -1;
        boolean isInCode = false;
        int codePos = -1;

        // Each step computes the next mode values and a skip width. The modes are committed only
        // at the bottom, after the transition blocks have compared old and new values.
        while (currPos < plen) {
            boolean isImage = false;
            boolean isLink = false;
            boolean isFnt = false;
            boolean isAi = false;
            boolean isAiConfirm = false;
            boolean isTbl = false;
            boolean nextURL = isInURL;
            boolean nextWord = isInWord;
            boolean nextCode = isInCode;
            int skip = 1;

            // Lookahead strings of 1, 2, 3 and 6 characters. Near the end each falls back to the
            // next shorter one, so comparisons with longer literals simply fail.
            final String singleChar = paragraph.substring(currPos, currPos + 1);
            final String doubleChar = currPos < (plen - 1) ? paragraph.substring(currPos, currPos + 2) : singleChar;
            final String tripleChar = currPos < (plen - 2) ? paragraph.substring(currPos, currPos + 3) : doubleChar;
            final String quadChar = currPos < (plen - 5) ? paragraph.substring(currPos, currPos + 6) : tripleChar;

            // When a tag opener has no ']' after it, only the six opener characters are stepped
            // over and are later emitted as plain text.
            if ("![img:".equals(quadChar)) {
                skip = 6;
                String next = paragraph.substring(currPos);
                // iclose is measured from currPos, so it equals the tag length minus one.
                int iclose = next.indexOf("]");
                if (iclose >= 0) {
                    String str = next.substring(6, iclose);
                    String fulltext = "![img:" + str + "]";
                    String imgkey = str;
                    String orgnam = "";
                    int width = 0;
                    int height = 0;
                    String imgsize = "";
                    // For the payload "KEY?a.png?640x480?big" this gives key "KEY", name "a.png",
                    // width 640, height 480 and size "big". With "KEY?a.png?640x480", the
                    // dimension part is the whole rest. A non-numeric side of the 'x' stays 0.
                    int ps1 = imgkey.indexOf("?");
                    if (ps1 >= 0) {
                        imgkey = str.substring(0, ps1);
                        String t1 = str.substring(ps1 + 1);
                        orgnam = t1;
                        ps1 = t1.indexOf("?");
                        if (ps1 >= 0) {
                            orgnam = t1.substring(0, ps1);
                            String t2 = t1.substring(ps1 + 1);
                            ps1 = t2.indexOf("?");
                            if (ps1 >= 0) {
                                String dimens = t2.substring(0, ps1);
                                imgsize = t2.substring(ps1 + 1);
                                t2 = dimens;
                            }
                            ps1 = t2.indexOf("x");
                            if (ps1 >= 0) {
                                try {
                                    width = Integer.parseInt(t2.substring(0, ps1));
                                } catch (Exception ignored) { }
                                try {
                                    height = Integer.parseInt(t2.substring(ps1 + 1));
                                } catch (Exception ignored) { }
                            }
                        }
                    }
                    // A key shorter than 32 characters adds no token and skips only the opener, so
                    // the rest of the tag is scanned as ordinary text.
                    isImage = imgkey.length() >= 32;
                    if (isImage) {
                        int imgWidth = width;
                        int imgHeight = height;
                        // When either dimension is missing, the cached original's pixel size is
                        // read with inJustDecodeBounds, which fills only outWidth and outHeight.
                        // An EXIF rotation of 90 or 270 degrees swaps them. If no positive size
                        // results, or no cached file exists, the parsed values (possibly 0) are
                        // used.
                        if (width == 0 || height == 0) {
                            File file = AttachmentCache.getInstance().getOriginal(imgkey);
                            if (file != null) {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                                imgWidth = opts.outWidth;
                                imgHeight = opts.outHeight;
                                try {
                                    final ExifInterface exif = new ExifInterface(file);
                                    final int orientation = exif.getAttributeInt(
                                            ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL);
                                    if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
                                            (orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                                        int tmp = imgWidth;
                                        imgWidth = imgHeight;
                                        imgHeight = tmp;
                                    }
                                }
                                catch (IOException wtf) { }
                                if (imgWidth <= 0 || imgHeight <= 0) {
                                    imgWidth = width;
                                    imgHeight = height;
                                }
                            }
                        }
                        // The node covers the whole tag through ']', iclose + 1 characters, and
                        // skip jumps past it.
                        StyledNode stylednode1 = new StyledNode();
                        stylednode1.attributes.put("image", "1");
                        stylednode1.attributes.put("key", imgkey);
                        stylednode1.attributes.put("original_name", orgnam);
                        stylednode1.attributes.put("w", String.valueOf(imgWidth));
                        stylednode1.attributes.put("h", String.valueOf(imgHeight));
                        stylednode1.attributes.put("size", imgsize != null ? imgsize : "");
                        stylednode1.attributes.put("fulltext", fulltext);
                        stylednode1.start = currPos;
                        stylednode1.length = iclose + 1;
                        tokens.add(stylednode1);
                        skip = iclose + 1;
                    }
                }
            } else if ("![lnk:".equals(quadChar)) {
                skip = 6;
                String next = paragraph.substring(currPos);
                int iclose = next.indexOf("]");
                if (iclose >= 0) {
                    isLink = true;
                    String str = next.substring(6, iclose);
                    String fulltext = "![lnk:" + str + "]";
                    String txt = str;
                    String url = "";
                    String title = "";
                    int ps1 = txt.indexOf("?");
                    if (ps1 >= 0) {
                        txt = str.substring(0, ps1);
                        String t1 = str.substring(ps1 + 1);
                        ps1 = t1.indexOf("?");
                        if (ps1 >= 0) {
                            url = t1.substring(0, ps1);
                            title = t1.substring(ps1 + 1);
                        } else {
                            url = t1;
                            title = "";
                        }
                    }
                    txt = DisplayUtils.unwrap(txt);
                    url = DisplayUtils.unwrap(url);
                    title = DisplayUtils.unwrap(title);
                    StyledNode stylednode1 = new StyledNode();
                    stylednode1.attributes.put("link", "1");
                    stylednode1.attributes.put("text", txt);
                    stylednode1.attributes.put("url", url);
                    stylednode1.attributes.put("title", title);
                    stylednode1.attributes.put("fulltext", fulltext);
                    stylednode1.start = currPos;
                    stylednode1.length = iclose + 1;
                    tokens.add(stylednode1);
                    skip = iclose + 1;
                }
            } else if ("![fnt:".equals(quadChar)) {
                skip = 6;
                String next = paragraph.substring(currPos);
                int iclose = next.indexOf("]");
                if (iclose >= 0) {
                    isFnt = true;
                    String str = next.substring(6, iclose);
                    String txt = decodeStrippingMarker(str);
                    String fulltext = "![fnt:" + str + "]";

                    StyledNode stylednode1 = new StyledNode();
                    stylednode1.attributes.put("footnote", "1");
                    stylednode1.attributes.put("text", txt);
                    stylednode1.attributes.put("fulltext", fulltext);
                    stylednode1.start = currPos;
                    stylednode1.length = iclose + 1;
                    tokens.add(stylednode1);
                    skip = iclose + 1;
                }
            } else if ("![ait:".equals(quadChar)) {
                skip = 6;
                String next = paragraph.substring(currPos);
                int iclose = next.indexOf("]");
                if (iclose >= 0) {
                    isAi = true;
                    String str = next.substring(6, iclose);
                    String fulltext = "![ait:" + str + "]";
                    String guid = str;
                    String context = "";
                    int ps1 = guid.indexOf("?");
                    if (ps1 >= 0) {
                        guid = str.substring(0, ps1);
                        context = str.substring(ps1 + 1);
                    }
                    StyledNode stylednode1 = new StyledNode();
                    stylednode1.attributes.put("ai", "1");
                    stylednode1.attributes.put("guid", guid);
                    stylednode1.attributes.put("context", context);
                    stylednode1.attributes.put("fulltext", fulltext);
                    stylednode1.start = currPos;
                    stylednode1.length = iclose + 1;
                    tokens.add(stylednode1);
                    skip = iclose + 1;
                }
            } else if ("![aic:".equals(quadChar)) {
                skip = 6;
                String next = paragraph.substring(currPos);
                int iclose = next.indexOf("]");
                if (iclose >= 0) {
                    isAiConfirm = true;
                    String str = next.substring(6, iclose);
                    String fulltext = "![aic:" + str + "]";
                    String guid = str;
                    String context = "";
                    int ps1 = guid.indexOf("?");
                    if (ps1 >= 0) {
                        guid = str.substring(0, ps1);
                        context = str.substring(ps1 + 1);
                    }
                    StyledNode stylednode1 = new StyledNode();
                    stylednode1.attributes.put("ai_confirm", "1");
                    stylednode1.attributes.put("guid", guid);
                    stylednode1.attributes.put("context", context);
                    stylednode1.attributes.put("fulltext", fulltext);
                    stylednode1.start = currPos;
                    stylednode1.length = iclose + 1;
                    tokens.add(stylednode1);
                    skip = iclose + 1;
                }
            } else if ("![tbl:".equals(quadChar)) {
                skip = 6;
                String next = paragraph.substring(currPos);
                int iclose = next.indexOf("]");
                if (iclose >= 0) {
                    isTbl = true;
                    String str = next.substring(6, iclose);
                    String fulltext = "![tbl:" + str + "]";
                    String txt = str;
                    StyledNode stylednode1 = new StyledNode();
                    stylednode1.attributes.put("table", "1");
                    stylednode1.attributes.put("text", txt);
                    stylednode1.attributes.put("fulltext", fulltext);
                    stylednode1.start = currPos;
                    stylednode1.length = iclose + 1;
                    tokens.add(stylednode1);
                    skip = iclose + 1;
                }
            } else if (preFormatted) {
                nextURL = false;
                nextWord = false;
                nextCode = false;
            } else if (!isInCode && "`".equals(singleChar)) {
                nextCode = true;
            } else if (isInCode) {
                // a second backtick closes the code span
                if ("`".equals(singleChar))
                    nextCode = false;
            } else if (!isInURL && "://".equals(tripleChar)) {
                nextURL = true;
                skip = 3;
            } else {
                // checkFlags decides whether the current character may still escape, open or close
                // emphasis.
                boolean checkFlags = true;
                if (isInURL) {
                    // A space, bracket or parenthesis ends the URL before this character, and the
                    // character is not checked as a style marker.
                    if (" ".contains(singleChar)
                            || "\uff08\uff09<>{}()".contains(singleChar)) {
                        // FULLWIDTH LEFT PARENTHESIS \uff08
                        // FULLWIDTH RIGHT PARENTHESIS \uff09
                        nextURL = false;
                        checkFlags = false;
                    } else if (doubleChar.equals("__")
                            || doubleChar.equals("**")
                            || doubleChar.equals("++")
                            || doubleChar.equals("::")) {
                        nextURL = false;
                    } else {
                        // Any other character, including a single '_' or '*', stays inside the
                        // URL.
                        checkFlags = false;
                    }
                } else if (!isInWord && singleChar.equals("@")) {
                    nextWord = true;
                    checkFlags = false;
                } else if (isInWord) {
                    if (singleChar.equals("*") || doubleChar.equals("**")) {
                        nextWord = false;
                        // do not skip after ending word
                        // may be italic, underline, bold, etc.
                        skip = 0;
                        checkFlags = false;
                    } else if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(singleChar) ||
                            "-.".contains(singleChar)) {
                        // included in email address
                        checkFlags = false;
                    } else {
                        // Any other character ends the candidate and is still checked for
                        // emphasis.
                        nextWord = false;
                    }
                }
                if (checkFlags) {
                    // Emits a one-character escapeflag for the backslash and skips two, so the
                    // escaped character becomes gap text and is never read as a marker. A
                    // backslash before "![" is not an escape, so the tag after it is still
                    // recognized.
                    if ("\\".equals(singleChar) && !"\\![".equals(tripleChar)) {
                        StyledNode stylednode1 = new StyledNode();
                        stylednode1.attributes.put("type", "escapeflag");
                        stylednode1.start = currPos;
                        stylednode1.length = 1;
                        tokens.add(stylednode1);
                        skip = 2;
                    } else {
                        boolean isClosing = false;
                        // For "**a**", index 0 opens "**" with a boldflag token 0..2. Index 2
                        // matches nothing. Index 3 closes with a boldflag at 3 of length 2 and a
                        // bold node at start 2 of length 3 - 0 - 2 = 1. An empty content node, as
                        // in "****", is not added.
                        if (!flagStack.isEmpty()) {
                            StyleRange sr = flagStack.lastElement();
                            if (sr.label.equals(singleChar) || sr.label.equals(doubleChar)) {
                                isClosing = true;
                                StyledNode stylednode1 = new StyledNode(sr.start);
                                stylednode1.start = currPos;
                                stylednode1.length = sr.label.length();
                                tokens.add(stylednode1);
                                StyledNode stylednode2 = new StyledNode(sr.end);
                                stylednode2.start = sr.offset + sr.label.length();
                                stylednode2.length = currPos - sr.offset - sr.label.length();
                                if (stylednode2.length > 0)
                                    tokens.add(stylednode2);
                                skip = sr.label.length();
                                flagStack.pop();
                            }
                        }
                        if (!isClosing) {
                            // Two-character markers are tested before a single '_' or '*', so "**"
                            // opens bold rather than two italics. Each opener stores its offset, a
                            // start node and an end node carrying type and flag, then emits its
                            // own flag token.
                            if (doubleChar.equals("__") || doubleChar.equals("**")) {
                                StyleRange sr = new StyleRange();
                                sr.label = doubleChar;
                                sr.offset = currPos;
                                sr.start = new StyledNode();
                                sr.start.attributes.put("type", "boldflag");
                                sr.end = new StyledNode();
                                sr.end.attributes.put("type", "bold");
                                sr.end.attributes.put("flag", doubleChar);
                                flagStack.push(sr);

                                StyledNode stylednode1 = new StyledNode();
                                stylednode1.attributes.put("type", "boldflag");
                                stylednode1.start = currPos;
                                stylednode1.length = 2;
                                tokens.add(stylednode1);
                                skip = 2;
                            } else if (doubleChar.equals("++")) {
                                StyleRange sr = new StyleRange();
                                sr.label = doubleChar;
                                sr.offset = currPos;
                                sr.start = new StyledNode();
                                sr.start.attributes.put("type", "commentflag");
                                sr.end = new StyledNode();
                                sr.end.attributes.put("type", "comment");
                                sr.end.attributes.put("flag", doubleChar);
                                flagStack.push(sr);

                                StyledNode stylednode1 = new StyledNode();
                                stylednode1.attributes.put("type", "commentflag");
                                stylednode1.start = currPos;
                                stylednode1.length = 2;
                                tokens.add(stylednode1);
                                skip = 2;
                            } else if (doubleChar.equals("~~")) {
                                StyleRange sr = new StyleRange();
                                sr.label = doubleChar;
                                sr.offset = currPos;
                                sr.start = new StyledNode();
                                sr.start.attributes.put("type", "deleteflag");
                                sr.end = new StyledNode();
                                sr.end.attributes.put("type", "delete");
                                sr.end.attributes.put("flag", doubleChar);
                                flagStack.push(sr);

                                StyledNode stylednode1 = new StyledNode();
                                stylednode1.attributes.put("type", "deleteflag");
                                stylednode1.start = currPos;
                                stylednode1.length = 2;
                                tokens.add(stylednode1);
                                skip = 2;
                            } else if (doubleChar.equals("::")) {
                                StyleRange sr = new StyleRange();
                                sr.label = doubleChar;
                                sr.offset = currPos;
                                sr.start = new StyledNode();
                                sr.start.attributes.put("type", "markedflag");
                                sr.end = new StyledNode();
                                sr.end.attributes.put("type", "marked");
                                sr.end.attributes.put("flag", doubleChar);
                                flagStack.push(sr);

                                StyledNode stylednode1 = new StyledNode();
                                stylednode1.attributes.put("type", "markedflag");
                                stylednode1.start = currPos;
                                stylednode1.length = 2;
                                tokens.add(stylednode1);
                                skip = 2;
                            } else if (singleChar.equals("_") || singleChar.equals("*")) {
                                StyleRange sr = new StyleRange();
                                sr.label = singleChar;
                                sr.offset = currPos;
                                sr.start = new StyledNode();
                                sr.start.attributes.put("type", "italicflag");
                                sr.end = new StyledNode();
                                sr.end.attributes.put("type", "italic");
                                sr.end.attributes.put("flag", singleChar);
                                flagStack.push(sr);

                                StyledNode stylednode1 = new StyledNode();
                                stylednode1.attributes.put("type", "italicflag");
                                stylednode1.start = currPos;
                                stylednode1.length = 1;
                                tokens.add(stylednode1);
                            }
                        }
                    }
                }
            }

            if (isImage || isLink || isFnt || isAi || isAiConfirm || isTbl) {
                // a tag ends any URL, address or code span and closes all open styles up to its end
                nextURL = false;
                nextWord = false;
                nextCode = false;
                final int tagEnd = currPos + skip;
                while (!flagStack.isEmpty()) {
                    StyleRange range = flagStack.pop();
                    // For image, link and footnote tags the stack's own end node is emitted; for
                    // the others a new node is built from it. Each spans from after its marker to
                    // the end of the tag, so the tag lies inside the style span.
                    StyledNode stylednode1 = (isImage || isLink || isFnt) ? range.end : new StyledNode(range.end);
                    stylednode1.start = range.offset + range.label.length();
                    stylednode1.length = tagEnd - range.offset - range.label.length();
                    if (stylednode1.length > 0)
                        tokens.add(stylednode1);
                }
            }

            // A URL opened: its start is moved back to the beginning of the word before "://".
            if (!isInURL && nextURL) {
                urlPos = findWordBoundary(currPos - 1, paragraph);
                isInWord = nextWord;
            } else if (isInURL && !nextURL) {
                if (urlPos >= 0) {
                    StyledNode stylednode1 = new StyledNode();
                    stylednode1.attributes.put("type", "url");
                    stylednode1.start = urlPos;
                    stylednode1.length = currPos - urlPos;
                    tokens.add(stylednode1);
                }
                isInWord = nextWord;
                urlPos = -1;
            } else if (!isInWord && nextWord) {
                disPos = findAutolinkStart(currPos - 1, paragraph);
                if (disPos < 0) {
                    isInWord = false;
                } else {
                    isInWord = nextWord;
                    atPos = currPos;
                }
            } else if (isInWord && !nextWord) {
                // An address ended: the domain is the text after '@' with trailing dots and
                // hyphens removed, and it must contain a dot.
                if (disPos >= 0 && atPos > 0) {
                    String domain = trimTrailingDots(paragraph.substring(atPos + 1, currPos));
                    if (domain.contains(".")) {
                        // Underscore markers opened after the address start are dropped from the
                        // stack, because findAutolinkStart accepts '_' in the part before '@'.
                        if (!flagStack.isEmpty()) {
                            StyleRange sr = flagStack.lastElement();
                            while (sr != null && (sr.offset > disPos) && (sr.label.equals("_") || sr.label.equals("__"))) {
                                flagStack.pop();
                                sr = flagStack.isEmpty() ? null : flagStack.lastElement();
                            }
                        }
                        // Tokens starting after disPos are removed from the end, stopping at a tag
                        // token, so flag tokens inside the address do not survive.
                        while (!tokens.isEmpty()) {
                            StyledNode sn = tokens.get(tokens.size() - 1);
                            if (sn.start <= disPos)
                                break;
                            if ("1".equals(sn.attributes.get("image")) ||
                                    "1".equals(sn.attributes.get("link")) ||
                                    "1".equals(sn.attributes.get("ai")) ||
                                    "1".equals(sn.attributes.get("ai_confirm")) ||
                                    "1".equals(sn.attributes.get("table")) ||
                                    "1".equals(sn.attributes.get("footnote")))
                                break;
                            tokens.remove(tokens.size() - 1);
                        }
                        StyledNode stylednode1 = new StyledNode();
                        stylednode1.attributes.put("type", "url");
                        stylednode1.start = disPos;
                        stylednode1.length = domain.length() + atPos - disPos + 1;
                        tokens.add(stylednode1);
                        disPos = -1;
                        atPos = -1;
                    } else if (singleChar.equals("@")) {
                        // another '@' may start a new address
                        disPos = findAutolinkStart(currPos - 1, paragraph);
                        if (disPos < 0) {
                            nextWord = false;
                        } else {
                            nextWord = true;
                            atPos = currPos;
                        }
                    } else {
                        // Without a dotted domain or a new '@', the candidate is discarded and
                        // nothing is emitted.
                        disPos = -1;
                        atPos = -1;
                    }
                }
                isInWord = nextWord;
            } else if (!isInCode && nextCode) {
                isInWord = nextWord;
                // The opening backtick position is kept until the span closes.
                codePos = currPos;
            } else if (isInCode && !nextCode) {
                // Adds three tokens: opening flag, inner text and closing flag. For "`a`", codePos
                // 0 and currPos 2 give codeflag 0, code at 1 with length 2 - 0 - 1 = 1, and
                // codeflag 2.
                if (codePos >= 0) {
                    StyledNode stylednode1 = new StyledNode();
                    stylednode1.attributes.put("type", "codeflag");
                    stylednode1.start = codePos;
                    stylednode1.length = 1;
                    tokens.add(stylednode1);

                    StyledNode stylednode2 = new StyledNode();
                    stylednode2.attributes.put("flag", "`");
                    stylednode2.attributes.put("type", "code");
                    stylednode2.start = codePos + 1;
                    stylednode2.length = currPos - codePos - 1;
                    tokens.add(stylednode2);

                    StyledNode stylednode3 = new StyledNode();
                    stylednode3.attributes.put("type", "codeflag");
                    stylednode3.start = currPos;
                    stylednode3.length = 1;
                    tokens.add(stylednode3);
                }
                isInWord = nextWord;
                codePos = -1;
            } else {
                isInWord = nextWord;
            }
            isInURL = nextURL;
            isInCode = nextCode;
            // A zero skip happens only when an address ends on '*'. The repeated step then runs
            // outside address mode and advances by at least one, so the loop still moves forward.
            currPos += skip;
        }
        // At most one unfinished mode is closed, checked in the order URL, address, code. A URL
        // runs to the end, and an address is checked as above with plen as its end. An unclosed
        // backtick gets an opening flag and code to the end, with no closing flag.
        if (isInURL && urlPos >= 0) {
            StyledNode stylednode1 = new StyledNode();
            stylednode1.attributes.put("type", "url");
            stylednode1.start = urlPos;
            stylednode1.length = plen - urlPos;
            tokens.add(stylednode1);
        } else if (isInWord && disPos >= 0 && atPos > 0) {
            String domain = trimTrailingDots(paragraph.substring(atPos + 1, plen));
            if (domain.contains(".")) {
                if (!flagStack.isEmpty()) {
                    StyleRange sr = flagStack.lastElement();
                    while (sr != null && (sr.offset > disPos) && (sr.label.equals("_") || sr.label.equals("__"))) {
                        flagStack.pop();
                        sr = flagStack.isEmpty() ? null : flagStack.lastElement();
                    }
                }
                while (!tokens.isEmpty()) {
                    StyledNode sn = tokens.get(tokens.size() - 1);
                    if (sn.start <= disPos)
                        break;
                    if ("1".equals(sn.attributes.get("image")) ||
                            "1".equals(sn.attributes.get("link")) ||
                            "1".equals(sn.attributes.get("ai")) ||
                            "1".equals(sn.attributes.get("ai_confirm")) ||
                            "1".equals(sn.attributes.get("table")) ||
                            "1".equals(sn.attributes.get("footnote")))
                        break;
                    tokens.remove(tokens.size() - 1);
                }
                StyledNode stylednode1 = new StyledNode();
                stylednode1.attributes.put("type", "url");
                stylednode1.start = disPos;
                stylednode1.length = domain.length() + atPos - disPos + 1;
                tokens.add(stylednode1);
            }
        } else if (isInCode && codePos >= 0) {
            StyledNode stylednode1 = new StyledNode();
            stylednode1.attributes.put("type", "codeflag");
            stylednode1.attributes.put("flag", "1");
            stylednode1.start = codePos;
            stylednode1.length = 1;
            tokens.add(stylednode1);

            StyledNode stylednode2 = new StyledNode();
            stylednode2.attributes.put("flag", "`");
            stylednode2.attributes.put("type", "code");
            stylednode2.start = codePos + 1;
            stylednode2.length = plen - codePos - 1;
            tokens.add(stylednode2);
        }
        // Still-open markers style everything after them up to the end of the paragraph; their
        // opening flag tokens were already added.
        while (!flagStack.isEmpty()) {
            StyleRange range = flagStack.pop();

            StyledNode stylednode1 = range.end;
            stylednode1.start = range.offset + range.label.length();
            stylednode1.length = plen - range.offset - range.label.length();
            if (stylednode1.length > 0)
                tokens.add(stylednode1);
        }

        // endPos is the first paragraph index not yet emitted.
        int endPos = 0;
        if (!tokens.isEmpty()) {
            // ValueToInt(2) supplies the sort key, and the walk below consumes tokens in the
            // resulting order.
            tokens.sort(Comparator.comparingInt(new ValueToInt(2)));

            Stack<String> typeStack = new Stack<>();
            boolean grabNextToo = false;

            for (int i = 0; i < tokens.size(); ++i) {
                StyledNode stylednode1 = tokens.get(i);

                // A token already merged into the previous run only advances endPos.
                if (grabNextToo) {
                    endPos = stylednode1.start + stylednode1.length;
                    grabNextToo = false;
                    continue;
                }
                StyledNode stylednode2 = i < (tokens.size() - 1) ? tokens.get(i + 1) : null;

                // Gap text before this token is "normal", or takes the style pushed when an
                // enclosing token was cut short at a nested one.
                if (stylednode1.start > endPos) {
                    String substr = paragraph.substring(endPos, stylednode1.start);
                    KeyValue kv = typeStack.isEmpty()
                            ? new KeyValue(substr, "normal")
                            : new KeyValue(substr, typeStack.pop());
                    if ("delete" == kv.value || "comment" == kv.value)
                        kv.value = kv.value;
                    output.add(kv);
                }
                KeyValue kv = null;
                // The image run text is "key?original_name?size"; width and height are not carried
                // into the output.
                if ("1".equals(stylednode1.attributes.get("image"))) {
                    String image_key_filename_ratio = stylednode1.attributes.get("key");
                    image_key_filename_ratio += "?" + stylednode1.attributes.get("original_name");
                    image_key_filename_ratio += "?" + stylednode1.attributes.get("size");
                    kv = new KeyValue(image_key_filename_ratio, "image");
                } else if ("1".equals(stylednode1.attributes.get("link"))) {
                    String linkText = stylednode1.attributes.get("text");
                    kv = new KeyValue(linkText, "link");
                } else if ("1".equals(stylednode1.attributes.get("footnote"))) {
                    String innerText = stylednode1.attributes.get("text");
                    kv = new KeyValue(innerText, "footnote");
                } else if ("1".equals(stylednode1.attributes.get("ai"))) {
                    // The ai_thinking and table runs carry the whole tag text, while ai_confirm
                    // carries only the context.
                    kv = new KeyValue(stylednode1.attributes.get("fulltext"), "ai_thinking");
                } else if ("1".equals(stylednode1.attributes.get("ai_confirm"))) {
                    kv = new KeyValue(stylednode1.attributes.get("context"), "ai_confirm");
                } else if ("1".equals(stylednode1.attributes.get("table"))) {
                    kv = new KeyValue(stylednode1.attributes.get("fulltext"), "table");
                } else {
                    // Find all contiguous text that shares the same style
                    String type = stylednode1.attributes.get("type"); type = type == null ? "" : type;
                    String key = "";
                    // Adjacent tokens of the same type merge. A token at 4 of length 2 followed by
                    // one at 6 of length 3 gives substring(4, 9), and the second token is skipped.
                    if (stylednode2 != null && stylednode2.start == (stylednode1.start + stylednode1.length) &&
                            type.equals(stylednode2.attributes.get("type"))) {
                        key = paragraph.substring(stylednode1.start, stylednode1.start + stylednode1.length + stylednode2.length);
                        grabNextToo = true;
                    } else {
                        // A token overlapped by the next one is emitted only up to that token's
                        // start. Its type is pushed, unless the next token is an image, so the gap
                        // after the nested token is styled with it.
                        if (stylednode2 != null && stylednode2.start < (stylednode1.start + stylednode1.length)) {
                            key = paragraph.substring(stylednode1.start, stylednode2.start);
                            if (!"1".equals(stylednode2.attributes.get("image")))
                                typeStack.add(stylednode1.attributes.get("type"));
                        } else
                            key = paragraph.substring(stylednode1.start, stylednode1.start + stylednode1.length);
                    }
                    if ("delete" == type || "comment" == type)
                        type = type;
                    kv = new KeyValue(key, type);
                }
                output.add(kv);
                // endPos moves to this token's end even when only part of it was emitted.
                endPos = stylednode1.start + stylednode1.length;
            }
        }
        // Text after the last token is added as "normal". An empty paragraph adds nothing and 0 is
        // returned.
        if (endPos <= (paragraph.length() - 1)) {
            final String substr = paragraph.substring(endPos);
            output.add(new KeyValue(substr, "normal"));
        }
        return output.size();
    }
    /**
     * Rewrites each markdown link as "![lnk:text?url?title]", with every part passed through
     * DisplayUtils.wrap; a missing title becomes "". Null or empty input returns "".
     */
    public static String encodeLinks(String content) {
        String result = content != null ? content : "";
        if (result.isEmpty()) return result;
        final Matcher matcher = LINK_PATTERN.matcher(result);
        final StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            final String text = matcher.group(1) != null ? matcher.group(1) : "";
            final String url = matcher.group(2) != null ? matcher.group(2) : "";
            final String title = matcher.group(3) != null ? matcher.group(3) : "";
            final String replacement = "![lnk:" +
                    DisplayUtils.wrap(text) +
                    "?" +
                    DisplayUtils.wrap(url) +
                    "?" +
                    DisplayUtils.wrap(title) +
                    "]";
            // quoteReplacement keeps any '$' or '\' in the wrapped text literal instead of being
            // read as group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        result = buffer.toString();
        return result;
    }
    /**
     * Replaces "![img:" + oldKey with "![img:" + newKey throughout the text, then inside each
     * decodable footnote, at most 16 levels deep. A footnote is re-encoded with encodeFootnote
     * only when its inner text changed; otherwise its original characters are copied. Empty or
     * equal keys return the content unchanged.
     */
    public static String replaceImageKey(String content, String oldKey, String newKey, int level) {
        String result = content != null ? content : "";
        if (result.isEmpty() || TextUtils.isEmpty(oldKey) || TextUtils.isEmpty(newKey) || oldKey.equals(newKey))
            return result;
        result = result.replace("![img:" + oldKey, "![img:" + newKey);
        if (level > 16 || !result.contains("![fnt:"))
            return result;
        final StringBuilder out = new StringBuilder();
        int cursor = 0;
        final int n = result.length();
        while (cursor < n) {
            final int start = result.indexOf("![fnt:", cursor);
            if (start < 0) {
                out.append(result.substring(cursor));
                break;
            }
            if (start > cursor)
                out.append(result, cursor, start);
            final int endIdx = result.indexOf(']', start + 6);
            if (endIdx < 0) {
                out.append(result.substring(start));
                break;
            }
            final String payload = result.substring(start + 6, endIdx);
            // unwrap until the marker appears or nothing changes
            String decoded = payload;
            while (!TextUtils.isEmpty(decoded) && !decoded.startsWith("2AD01ED2B82547688AA9FCE5C3AD1472:")) {
                try {
                    final String next = DisplayUtils.unwrap(decoded);
                    if (TextUtils.isEmpty(next) || next.equals(decoded)) break;
                    decoded = next;
                } catch (Exception wtf) { break; }
            }
            if (decoded.startsWith("2AD01ED2B82547688AA9FCE5C3AD1472:")) {
                final String encoded = decoded.substring(33);
                final String replaced = replaceImageKey(encoded, oldKey, newKey, level + 1);
                if (!replaced.equals(encoded))
                    out.append(encodeFootnote(replaced));
                else
                    out.append(result, start, endIdx + 1);
            } else {
                out.append(result, start, endIdx + 1);
            }
            cursor = endIdx + 1;
        }
        result = out.toString();
        return result;
    }
    /**
     * Null gives an empty list; a blank line or a lone "|" gives one empty cell. For example "| a
     * | b\|c |" gives the cells "a" and "b|c".
     */
    public static ArrayList<String> splitTableCells(String line) {
        if (line == null) return new ArrayList<>();
        final String place = "\u001F";
        final String trimmed = trimEnds(line.replace("\\|", place));
        final String core = trimmed.startsWith("|") ? trimmed.substring(1) : trimmed;
        final String core2 = core.endsWith("|") ? core.substring(0, core.length() - 1) : core;
        // Limit -1 keeps empty cells, so "a||b" gives three cells.
        final String[] parts = core2.split("\\|", -1);
        final ArrayList<String> cells = new ArrayList<>(parts.length);
        for (String part : parts) {
            // Each cell is trimmed, and "<br>", "<br/>" or "<BR />" in any letter case becomes a
            // newline.
            final String cell = trimEnds(part).replace(place, "|").replaceAll("(?i)<br\\s*/?>", "\n");
            cells.add(cell);
        }
        return cells;
    }
    /**
     * Returns the readable text of a paragraph. Block prefixes are removed, "%% " lines give "",
     * and the rest is tokenized. Image, AI, comment and delete runs are dropped, as is any run
     * whose style ends in "flag". Links contribute their text, and other runs, such as footnote
     * text and table tags, are kept as they are.
     */
    public static String toPlainText(String paragraph) {
        String line = paragraph;
        boolean preFormatted = false;
        if (headingLevel(line) > 0) {
            // Heading, quote and "`` " prefixes are handed to DisplayUtils.replaceRun with their
            // marker character and count, and then with a single space.
            line = DisplayUtils.replaceRun('#', 6, line);
            line = DisplayUtils.replaceRun(' ', 1, line);
        } else if (line.startsWith("> ")) {
            line = DisplayUtils.replaceRun('>', 1, line);
            line = DisplayUtils.replaceRun(' ', 1, line);
        } else if (line.startsWith("`` ")) {
            line = DisplayUtils.replaceRun('`', 2, line);
            line = DisplayUtils.replaceRun(' ', 1, line);
            // "`` " text is tokenized in preformatted mode, so emphasis and code markers stay
            // literal.
            preFormatted = true;
        } else if (line.startsWith("%% ")) {
            return "";
        } else {
            // Leading tabs and spaces are dropped only when a bullet "- ", "+ ", "* " or "• "
            // follows; otherwise the line keeps its indentation.
            final int len = line.length();
            int idx = 0;
            while (idx < len && "\t ".contains(line.substring(idx, idx + 1)))
                idx++;
            final String rest = idx >= len ? "" : line.substring(idx);
            if (rest.startsWith("- ") ||
                    rest.startsWith("+ ") ||
                    rest.startsWith("* ") ||
                    rest.startsWith("\u2022 "))
                line = rest.substring(2);
        }

        final StringBuilder plainText = new StringBuilder();
        final ArrayList<KeyValue> tokens = new ArrayList<>();
        if (tokenizeInline(line, tokens, preFormatted) > 0) {
            for (KeyValue token : tokens) {
                final String value = token.value;
                final String key = token.key;
                if ("image".equals(value) ||
                        "ai_confirm".equals(value) ||
                        "ai_thinking".equals(value) ||
                        "comment".equals(value) ||
                        "delete".equals(value)) {
                    continue;
                }
                if ("link".equals(value)) {
                    if (!TextUtils.isEmpty(key))
                        plainText.append(key);
                    continue;
                }
                if (!value.endsWith("flag"))
                    plainText.append(key);
            }
        }
        return plainText.toString();
    }
    /**
     * Removes trailing '.' and '-' characters: "x.com." becomes "x.com", "a-." becomes "a", and
     * "..." becomes "".
     */
    public static String trimTrailingDots(String candidate) {
        int end = candidate.length();
        while (end > 0) {
            char ch = candidate.charAt(end - 1);
            if (ch != '.' && ch != '-')
                break;
            --end;
        }
        return candidate.substring(0, end);
    }
    /**
     * Works like the bullet branch of toPlainText but also trims both ends. "  - item " gives
     * "item", and text without a bullet is only trimmed.
     */
    public static String stripListMarker(String paragraph) {
        final int len = paragraph.length();
        int idx = 0;
        while (idx < len && "\t ".contains(paragraph.substring(idx, idx + 1)))
            idx++;
        String rest = idx >= len ? "" : paragraph.substring(idx);
        if (rest.startsWith("- ") ||
                rest.startsWith("+ ") ||
                rest.startsWith("* ") ||
                rest.startsWith("\u2022 "))
            rest = rest.substring(2);
        return trimEnds(rest);
    }
    // strips leading and trailing code points that Character.isWhitespace accepts
    private static String trimEnds(String str) {
        // Steps by code points, so a surrogate pair is one unit. Non-breaking spaces are not
        // whitespace to Character.isWhitespace and are kept.
        int start = 0;
        int end = str.length();
        while (start < end) {
            final int cp = str.codePointAt(start);
            if (!Character.isWhitespace(cp)) break;
            start += Character.charCount(cp);
        }
        while (end > start) {
            final int cp = Character.codePointBefore(str, end);
            if (!Character.isWhitespace(cp)) break;
            end -= Character.charCount(cp);
        }
        return str.substring(start, end);
    }
}
