package app.util;

/** A String filled in by the method it is passed to. */
public final class StringRef {
    public String value;
}
