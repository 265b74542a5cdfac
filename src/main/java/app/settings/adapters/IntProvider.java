/*
 * Supplies an int on demand; ListItem keeps one as its value provider.
 */
package app.settings.adapters;

public interface IntProvider {
    int getValue();
}
