/*
 * Static helpers that join strings, fill StringBuilders, trim characters from both ends of a
 * string, read lists from the end and work out centring offsets. The methods share no state and do
 * not call one another. Many differently named methods have identical bodies, so each group gives
 * the same result whichever name is called.
 */
package app.apiclient;

import java.util.List;

/**
 * Small string-building helpers. The (int, int, String) cutters all take the number of characters
 * dropped from the end first, then the number dropped from the start: dropLast(1, 0, "ab\n")
 * gives "ab" and stripEnds(1, 1, "<a>") gives "a".
 */
public final class StringUtils {
    /**
     * The constructor is private, so the class cannot be instantiated and every helper is called
     * statically.
     */
    private StringUtils() {
    }

    /**
     * Java string concatenation writes a null argument as "null", so concat(null, "x") gives
     * "nullx" rather than failing.
     */
    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * The caller's builder keeps the appended text after the call, so calling this twice on the
     * same builder returns both sets of parts.
     */
    public static String concat(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String concat2(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatParts(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    public static String joinParts(String a, String b, String c) {
        return a + b + c;
    }

    public static String joinWith(String a, String b, String c) {
        return a + b + c;
    }

    public static String prefixed(String prefix, String value) {
        return prefix + value;
    }

    public static String prefix(String prefix, String value) {
        return prefix + value;
    }

    public static String addSuffix(String value, String suffix) {
        return value + suffix;
    }

    public static String withExtension(String name, String extension) {
        return name + extension;
    }

    public static String appendExtension(String name, String extension) {
        return name + extension;
    }

    /**
     * Adds the extension only when the name does not already end with it.
     */
    public static String ensureExtension(String name, String extension) {
        // The check is case-sensitive: ensureExtension("a.txt", ".txt") returns "a.txt", but
        // "A.TXT" becomes "A.TXT.txt"; an empty extension always matches, so the name comes back
        // unchanged.
        return name.endsWith(extension) ? name : name + extension;
    }

    /**
     * combine(1, "H") gives "H1".
     */
    public static String combine(int number, String prefix) {
        // The number is converted to text after the prefix, so a negative number keeps its sign:
        // combine(-1, "H") gives "H-1".
        return prefix + number;
    }

    public static StringBuilder wrap(int number, String prefix, String suffix) {
        // wrap(2, "<h", ">") yields a builder holding "<h2>", which the caller can keep appending
        // to.
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder toBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builderFor(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builderOf(String start, String next) {
        return new StringBuilder(start).append(next);
    }

    public static String buildString(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String buildOpenTag(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String wrapLines(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /**
     * Nothing is returned; the caller reads the result from the builder it passed in, which is
     * changed in place.
     */
    public static void appendParts(StringBuilder builder, String a, String b, String c) {
        builder.append(a).append(b).append(c);
    }

    public static void appendParts(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    public static void appendTag(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    public static void appendWrapped(StringBuilder builder, String open, String value, String close) {
        builder.append(open).append(value).append(close);
    }

    public static void appendAll(StringBuilder builder, String a, String b, String c) {
        builder.append(a).append(b).append(c);
    }

    public static void appendAll(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    /**
     * The result is value.substring(fromStart, length - fromEnd). Zero for both counts returns the
     * whole string, while counts that add up to more than the length throw, e.g. dropLast(2, 2,
     * "abc") asks for substring(2, 1).
     */
    public static String dropLast(int fromEnd, int fromStart, String value) {
        return value.substring(fromStart, value.length() - fromEnd);
    }

    public static String substring(int fromEnd, int fromStart, String value) {
        return value.substring(fromStart, value.length() - fromEnd);
    }

    public static String slice(int fromEnd, int fromStart, String value) {
        return value.substring(fromStart, value.length() - fromEnd);
    }

    public static String sliceText(int fromEnd, int fromStart, String value) {
        return value.substring(fromStart, value.length() - fromEnd);
    }

    public static String indent(int fromEnd, int fromStart, String value) {
        return value.substring(fromStart, value.length() - fromEnd);
    }

    public static String stripEnds(int fromEnd, int fromStart, String value) {
        return value.substring(fromStart, value.length() - fromEnd);
    }

    /**
     * The n-th element from the end: n = 1 is the last one.
     */
    public static <T> T last(List<T> list, int n) {
        // An n of 0, or one larger than the size, falls outside the list and throws
        // IndexOutOfBoundsException; on an empty list every n throws.
        return list.get(list.size() - n);
    }

    public static <T> T peekLast(List<T> list, int n) {
        return list.get(list.size() - n);
    }

    /**
     * Where something of size part starts when centred in total, counted from offset:
     * offset + (total - part) / divisor, with divisor 2 for the middle.
     */
    public static float interpolate(float total, float part, float divisor, float offset) {
        // For example, interpolate(100, 40, 2, 10) gives 10 + 60 / 2 = 40. A part larger than the
        // total gives a negative shift, and a divisor of 0 gives an infinite value, or NaN when
        // part equals total.
        return offset + (total - part) / divisor;
    }

    public static float centerOffset(float total, float part, float divisor, float offset) {
        return offset + (total - part) / divisor;
    }
}
