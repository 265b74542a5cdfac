/*
 * Two callbacks: one that refreshes data and one that reacts to a tap.
 */
package app.editor;

public interface ScrollBarListener {

    void refreshData();

    void onTap();
}
