package app.editor2;

/**
 * Called once a sheet store job (delete, reload, sync, reorder) has finished.
 */
public interface ActionCallback {
    void onDone();
}
