package app.renbevio.sheet;

import app.markdown.AttributedString;
import app.markdown.FileStore;
import app.sync.IntRef;
import app.sync.SheetTask;

import java.util.HashMap;

/**
 * Counts the characters and words of a text by the rules of SheetTask's counting mode: a run of
 * Latin letters is one word, any other letter is a word of its own. A limit above zero stops the
 * count once that many words are reached.
 */
public final class PrefsHelper {

    public static void countWords(String text, int limit, IntRef characters, IntRef words) {
        String source = text != null ? text : "";
        // The text is parsed as the sheet shows it; each run's line id maps to its paragraph type,
        // so Markdown marks (flag runs) and link addresses are not counted.
        AttributedString parsed = FileStore.getInstance().markupBuilder.get().parseBlocks(source, true);
        HashMap nodeTypes = new HashMap();
        parsed.visitNamedSpans((node, result) -> nodeTypes.put(node.text, node.attributes.get("para")));
        parsed.visitRuns(new SheetTask(nodeTypes, parsed.text.toString(), limit, characters, words));
    }

    public static void loadValue(String text, int limit, IntRef characters, IntRef words) {
        countWords(text, limit, characters, words);
    }

    public static void measure(String text, int limit, IntRef characters, IntRef words) {
        countWords(text, limit, characters, words);
    }
}
