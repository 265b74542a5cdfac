package app.span;

/**
 * Marks a visible markup flag (shown in the flag colour), such as the number of an ordered list
 * item.
 */
public final class FootnoteSpan {
}
