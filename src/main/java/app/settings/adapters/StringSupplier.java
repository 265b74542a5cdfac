/*
 * Produces a string each time get is called, as row titles use it.
 */
package app.settings.adapters;

public interface StringSupplier {
    String get();
}
