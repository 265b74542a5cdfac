package app.markdown;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Footnotes of a pasted Markdown text, as FootnoteParser found them: the labels in order of
 * definition, the indexes of the lines that define them (left out of the paste), and each note's
 * text. mark puts a placeholder in place of every reference to a defined label; the caller swaps
 * the placeholders for the editor's footnote markup once the text is escaped.
 */
public final class FootnotePaste {
    public static final String PLACEHOLDER_PREFIX = "@@RENBEVIO_PASTE_FOOTNOTE_";
    public static final String PLACEHOLDER_SUFFIX = "@@";
    // "[^label]" not followed by ':' (that would be a definition).
    public static final Pattern REFERENCE = Pattern.compile("\\[\\^([^\\]\\s]+)\\](?!:)");

    public final ArrayList<String> entries = new ArrayList<>();
    public final HashSet<Integer> definitionLines = new HashSet<>();
    public final ArrayList<String> notes = new ArrayList<>();

    /**
     * References to labels that were not defined are kept as they are. inline is false for table
     * cells; the placeholders are the same in both cases.
     */
    public final String mark(String text, boolean inline) {
        if (text == null || entries.isEmpty() || !text.contains("[^")) {
            return text;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            int index = entries.indexOf(matcher.group(1));
            String replacement = index >= 0 ? PLACEHOLDER_PREFIX + index + PLACEHOLDER_SUFFIX : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Like mark, but puts the footnote markup of each note in place of its references at once,
     * for text that is not escaped afterwards (imported Markdown).
     */
    public final String decorate(String text, boolean inline) {
        String marked = mark(text, inline);
        if (marked == null || !marked.contains(PLACEHOLDER_PREFIX)) {
            return marked;
        }
        for (int index = 0; index < notes.size(); index++) {
            marked = marked.replace(PLACEHOLDER_PREFIX + index + PLACEHOLDER_SUFFIX, MarkdownParser3.encodeFootnote(notes.get(index)));
        }
        return marked;
    }
}
