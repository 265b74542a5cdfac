/*
 * Two-way access to an on/off state, as switch rows use it.
 */
package app.settings.adapters;

public interface Checkable {
    void setChecked(boolean status);

    boolean isChecked();
}
