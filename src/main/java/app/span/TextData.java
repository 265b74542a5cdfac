package app.span;

// Simple data container for a text value


public final class TextData {
    /**
     * Set only in the constructor and never reassigned.
     */
    public final String text;
    public TextData(String text) { this.text = text; }
}
