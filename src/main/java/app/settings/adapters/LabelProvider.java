/*
 * Supplies a label string on demand, used for ListItem's primary and secondary labels.
 */
package app.settings.adapters;

public interface LabelProvider {
    String get();
}
