/*
 * Produces a row's text; SettingsAdapter calls get on every bind.
 */
package app.settings.adapters;

public interface TextSupplier {

    String get();
}
