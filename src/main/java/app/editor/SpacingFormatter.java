/*
 * Adjusts spacing inside one styled span of an `AttributedString`. Mode 0 inserts a space where a
 * Latin letter (up to U+024F, not a digit, punctuation or whitespace) meets a wider character. Any
 * other mode deletes whitespace unless both neighbours are Latin or the space follows listed
 * punctuation. Spans marked table, link, image, ai, ai_confirm or footnote, or typed as url, code
 * or ending in "flag", are left unchanged. Both modes walk the span from its end backwards while
 * reading characters from `content`, so edits to the buffer never shift indexes still to be
 * visited.
 */
package app.editor;

import app.markdown.AttributedString;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.sync.DisplayUtils;
import co.renbevio.android.editor.wm_Editor;

import java.util.HashMap;
import app.sync.CallbackResult;

public final class SpacingFormatter implements Sink {
    public final AttributedString buffer;
    public final String content;
    public final int mode;

    public SpacingFormatter(AttributedString buffer, String content, int mode) {
        this.mode = mode;
        this.buffer = buffer;
        this.content = content;
    }

    @Override
    public final void emit(StyledNode span, CallbackResult result) {
        int mode = this.mode;
        String str = this.content;
        AttributedString attributedString = this.buffer;
        switch (mode) {
            case 0:
                // Inserts a space between wide characters and adjacent Latin characters.
                StringBuilder sb = attributedString.text;
                int defaultValue = wm_Editor.DEFAULT_FLAGS;
                HashMap attr = span.attributes;
                // Any attribute equal to "1" among these markers exempts the whole span.
                if (!"1".equals(attr.get("table")) && !"1".equals(attr.get("link")) && !"1".equals(attr.get("image")) && !"1".equals(attr.get("ai")) && !"1".equals(attr.get("ai_confirm")) && !"1".equals(attr.get("footnote"))) {
                    String type = (String) attr.get("type");
                    if (type != null) {
                        if (type.endsWith("flag") || "url".equals(type) || "code".equals(type)) {
                            return;
                        }
                    }
                    char next = 0;
                    // Finds the character after the span by skipping flag-typed characters. If the
                    // span ends the text, `next` stays 0, which never counts as Latin.
                    for (int index = span.start + span.length; index < sb.length(); index++) {
                        next = sb.toString().charAt(index);
                        String typeAt = attributedString.getTypeAt(index);
                        if (typeAt == null || !typeAt.endsWith("flag")) {
                            break;
                        }
                    }
                    for (int index = (span.start + span.length) - 1; index >= span.start; index--) {
                        char current = str.charAt(index);
                        // Digits are excluded from Latin here, so "中3" gets no space.
                        boolean nextIsLatin = next > 0 && next <= '\u024f' && !DisplayUtils.isPunctuation(next) && !DisplayUtils.isWhitespace(next) && next != '\n' && "0123456789".indexOf(next) < 0;
                        boolean currentIsLatin = current > 0 && current <= '\u024f' && !DisplayUtils.isPunctuation(current) && !DisplayUtils.isWhitespace(current) && current != '\n' && "0123456789".indexOf(current) < 0;
                        // "中a": at '中', `next` 'a' is Latin and '中' is above U+024F, giving "中 a".
                        // "a中" matches the second clause and gives "a 中".
                        if ((nextIsLatin && current > '\u024f' && !DisplayUtils.isPunctuation(current)) || (currentIsLatin && next > '\u024f' && !DisplayUtils.isPunctuation(next))) {
                            attributedString.replaceRange(new AttributedString(" "), index + 1, 0);
                        }
                        // The original character, not an inserted space, becomes `next` for the
                        // step to the left.
                        next = current;
                    }
                }
                return;
            default:
                // Removes spaces unless both neighbours are Latin or the space follows punctuation.
                StringBuilder sb2 = attributedString.text;
                int defaultValue2 = wm_Editor.DEFAULT_FLAGS;
                HashMap attr2 = span.attributes;
                if (!"1".equals(attr2.get("table")) && !"1".equals(attr2.get("link")) && !"1".equals(attr2.get("image")) && !"1".equals(attr2.get("ai")) && !"1".equals(attr2.get("ai_confirm")) && !"1".equals(attr2.get("footnote"))) {
                    String type2 = (String) attr2.get("type");
                    if (type2 != null) {
                        if (type2.endsWith("flag") || "url".equals(type2) || "code".equals(type2)) {
                            return;
                        }
                    }
                    char nextChar = 0;
                    // The character after the span is found the same way as in mode 0.
                    for (int index = span.start + span.length; index < sb2.length(); index++) {
                        nextChar = sb2.toString().charAt(index);
                        String typeAt2 = attributedString.getTypeAt(index);
                        if (typeAt2 == null || !typeAt2.endsWith("flag")) {
                            break;
                        }
                    }
                    for (int index = (span.start + span.length) - 1; index >= span.start; index--) {
                        char currentChar = str.charAt(index);
                        if (DisplayUtils.isWhitespace(currentChar)) {
                            // Walks left over flag-typed characters, stopping at whitespace or at
                            // any non-flag character. At index 0 the previous character stays 0.
                            char previousChar = 0;
                            int prevIndex = index;
                            while (prevIndex > 0) {
                                prevIndex--;
                                previousChar = str.charAt(prevIndex);
                                String typeAt3 = attributedString.getTypeAt(prevIndex);
                                if (typeAt3 == null || !typeAt3.endsWith("flag") || DisplayUtils.isWhitespace(previousChar)) {
                                    break;
                                }
                            }
                            // Unlike mode 0, digits count as Latin here, so "a 1" keeps its space.
                            boolean nextIsLatin = nextChar > 0 && nextChar <= '\u024f' && !DisplayUtils.isPunctuation(nextChar) && !DisplayUtils.isWhitespace(nextChar) && nextChar != '\n';
                            boolean previousIsLatin = previousChar > 0 && previousChar <= '\u024f' && !DisplayUtils.isPunctuation(previousChar) && !DisplayUtils.isWhitespace(previousChar) && previousChar != '\n';
                            // A space after `,` `.` `;` `:` `?` `!` quotes or an ellipsis is
                            // always kept.
                            boolean previousIsPunctuation = ",.;:?!'\"\u2026".indexOf(previousChar) >= 0;
                            // "中 文" loses its space and "a b" keeps it. For "中  文", the right
                            // space sees a space on its left, which is not Latin, and is deleted;
                            // then the left space sees '中' and is deleted too.
                            if ((!nextIsLatin || !previousIsLatin) && !previousIsPunctuation) {
                                attributedString.delete(index, 1);
                                // `continue` keeps `nextChar` as the character after the deleted
                                // space, so runs of spaces are judged against the same right
                                // neighbour.
                                continue;
                            }
                        }
                        nextChar = currentChar;
                    }
                }
        }
    }
}
