/*
 * Supplies a String on demand through a single no-argument get method.
 */
package app.ui2;

public interface StringGetter {
    String get();
}
