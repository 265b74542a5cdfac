package app.markdown;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the footnote definitions ("[^label]: text") of pasted Markdown lines. Lines indented by a
 * tab or four spaces right after a definition continue its text.
 */
public final class FootnoteParser {
    public static final Pattern DEFINITION = Pattern.compile("^ {0,3}\\[\\^([^\\]\\s]+)\\]:[ \\t]?(.*)$");

    /**
     * A label defined twice keeps its first text. With escapeMarkdown the note text is escaped as
     * the pasted text is.
     */
    public static FootnotePaste parse(String[] lines, boolean escapeMarkdown) {
        FootnotePaste paste = new FootnotePaste();
        int current = -1;
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            Matcher matcher = DEFINITION.matcher(line);
            if (matcher.matches()) {
                String label = matcher.group(1);
                String text = matcher.group(2);
                paste.definitionLines.add(index);
                if (paste.entries.contains(label)) {
                    current = -1;
                    continue;
                }
                paste.entries.add(label);
                paste.notes.add(escapeMarkdown ? MarkdownParser2.escapeMarkdown(text, true) : text);
                current = paste.notes.size() - 1;
            } else if (current >= 0 && (line.startsWith("\t") || line.startsWith("    ")) && line.trim().length() > 0) {
                String text = line.startsWith("\t") ? line.substring(1) : line.substring(4);
                paste.definitionLines.add(index);
                paste.notes.set(current, paste.notes.get(current) + "\n" + (escapeMarkdown ? MarkdownParser2.escapeMarkdown(text, true) : text));
            } else {
                current = -1;
            }
        }
        return paste;
    }
}
