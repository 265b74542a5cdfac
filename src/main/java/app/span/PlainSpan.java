package app.span;

/**
 * Marks a hidden markup flag, such as the "- " of a list item whose bullet is drawn instead.
 */
public final class PlainSpan extends EmptyReplacementSpan {
}
