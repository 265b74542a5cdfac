/*
 * Lets list items expose a checked state that callers can read and set.
 */
package app.ui2;

public interface CheckableItem {
    boolean isChecked();
    void setChecked(boolean isChecked);
}
