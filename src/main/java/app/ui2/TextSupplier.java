/*
 * Supplies display text on demand; SettingsAdapter3 calls get while binding rows.
 */
package app.ui2;

public interface TextSupplier {
    String get();
}
