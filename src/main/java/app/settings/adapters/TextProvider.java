/*
 * Supplies row text lazily; AccountAdapter calls it only when binding a non-null label.
 */
package app.settings.adapters;

public interface TextProvider {
    String get();
}
