package app.markdown;

/**
 * Parsers kept one per thread, so titles and exports can parse markdown from any thread without
 * building a new parser each time.
 */
public final class FileStore {
    public static FileStore instance;

    public final ThreadLocal<MarkdownParser> parsers = ThreadLocal.withInitial(MarkdownParser::new);
    public final ThreadLocal<MarkupBuilder> markupBuilder = ThreadLocal.withInitial(MarkupBuilder::new);

    public static synchronized FileStore getInstance() {
        if (instance == null) {
            instance = new FileStore();
        }
        return instance;
    }

    /** Parses one line of inline markdown; the result's text is the line without its markup. */
    public static AttributedString parseLine(String line) {
        return getInstance().parsers.get().parseInline(line, true);
    }
}
