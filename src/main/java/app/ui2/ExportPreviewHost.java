/*
 * Callbacks an export preview reports to its hosting fragment or activity.
 */
package app.ui2;

public interface ExportPreviewHost {
    void onPreviewShown();
    void onDismissRequested();
}
