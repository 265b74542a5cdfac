/*
 * Receives the index of an item once it has been selected.
 */
package app.ui2;

public interface ItemSelectListener {
    void onItemSelected(int index);
}
