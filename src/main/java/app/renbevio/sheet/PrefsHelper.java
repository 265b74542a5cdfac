package app.renbevio.sheet;

import app.markdown.StyledNode;
import app.sync.CallbackResult;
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
        // The whole text is one plain node, whose style name (null) maps to ordinary text.
        HashMap nodeTypes = new HashMap();
        nodeTypes.put(null, "text");
        StyledNode node = new StyledNode();
        node.start = 0;
        node.length = source.length();
        new SheetTask(nodeTypes, source, limit, characters, words).emit(node, new CallbackResult());
    }

    public static void loadValue(String text, int limit, IntRef characters, IntRef words) {
        countWords(text, limit, characters, words);
    }

    public static void measure(String text, int limit, IntRef characters, IntRef words) {
        countWords(text, limit, characters, words);
    }
}
