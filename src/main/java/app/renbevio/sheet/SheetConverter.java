package app.renbevio.sheet;

import java.util.ArrayList;

/**
 * Turns an imported text file into the texts of the sheets to create, one entry per sheet.
 * MarkdownConverter reads Markdown, TableConverter plain text.
 */
public abstract class SheetConverter {
    public abstract void convert(String text, ArrayList<String> out);
}
