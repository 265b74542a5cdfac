/*
 * Single-method interface whose implementations return a string on demand.
 */
package app.ui2;

public interface TextProvider {
    String get();
}
