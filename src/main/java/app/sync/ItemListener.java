/*
 * Callback that receives the outcome of one item's sync in a single call carrying all its values.
 */
package app.sync;

public interface ItemListener {
    void onSyncResult(boolean result, String id, String textBefore, int itemCount, boolean success, String ioStatus, String filePath, String htmlSource, String format, int statusCode, long hash1, long timestamp1, long createdTime, int modifiedTime1, String expectedHash, boolean isBook, String sheetId);
}
