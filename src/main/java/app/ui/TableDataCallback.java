package app.ui;

import android.webkit.ValueCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;

import app.editor2.TableDocument;

import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import app.ui2.TableActivityArgs;

/**
 * Receives the table read from the table page by script ("TEXT:" followed by the table as JSON,
 * see pageTable) and packs it as the sheet stores tables ("![tbl:…]"). Kind 0 is the phone table
 * screen: with a DISMISS listener the table is saved, otherwise (leaving the screen) an unchanged
 * table just closes and a changed one asks whether to keep it. Kind 1 is the tablet table screen.
 */
public final class TableDataCallback implements ValueCallback<String> {
    public final int kind;
    public final Object activity;
    public final Object listener;

    public TableDataCallback(Object activity, Object listener, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The table as the table page takes it: {"rows": [[cell, ...], ...], "headerRow": b,
     * "headerColumn": b}, from the packed "![tbl:…]" text. An empty or new table starts as 3 x 3
     * with a header row.
     */
    public static String pageTable(String packed) {
        TableDocument document = new TableDocument(packed);
        JSONObject json = new JSONObject();
        try {
            JSONArray rows = new JSONArray();
            if (document.rowCount == 0 || document.columnCount == 0) {
                for (int r = 0; r < 3; r++) {
                    rows.put(new JSONArray(Arrays.asList("", "", "")));
                }
                json.put("headerRow", true);
                json.put("headerColumn", false);
            } else {
                for (ArrayList<String> row : document.cells) {
                    rows.put(new JSONArray(row));
                }
                json.put("headerRow", document.hasHeaderRow);
                json.put("headerColumn", document.hasHeaderColumn);
            }
            json.put("rows", rows);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /**
     * The page's table packed as the sheet stores it; null for anything that is not a table.
     */
    public static String packTable(String pageJson) {
        try {
            JSONObject json = new JSONObject(pageJson);
            JSONArray rows = json.getJSONArray("rows");
            int columns = 0;
            for (int r = 0; r < rows.length(); r++) {
                columns = Math.max(columns, rows.getJSONArray(r).length());
            }
            TableDocument document = new TableDocument("");
            document.resize(rows.length(), columns);
            for (int r = 0; r < rows.length(); r++) {
                JSONArray row = rows.getJSONArray(r);
                for (int c = 0; c < row.length(); c++) {
                    document.setCell(r, c, row.optString(c, ""));
                }
            }
            document.hasHeaderRow = json.optBoolean("headerRow", false);
            document.hasHeaderColumn = json.optBoolean("headerColumn", false);
            return document.toJson();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The given table as the page hands it back when nothing was changed.
     */
    public static String unchangedTable(String packed) {
        return packTable(pageTable(packed));
    }

    /**
     * evaluateJavascript hands the script's value JSON-encoded ("TEXT:" and the page's table);
     * the packed table, or null when there is none.
     */
    public static String tableText(String value) {
        try {
            Object result = value == null ? null : new JSONTokener(value).nextValue();
            if (!(result instanceof String) || !((String) result).startsWith("TEXT:")) {
                return null;
            }
            return packTable(((String) result).substring(5));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onReceiveValue(String value) {
        switch (this.kind) {
            case 1: {
                // Tablet: the listener says which button asked (TableActivityArgs 1 save, 0 close).
                wm_Tablet_TableActivity tableActivity = (wm_Tablet_TableActivity) this.activity;
                TableActivityArgs args = (TableActivityArgs) this.listener;
                String text = tableText(value);
                if (text == null) {
                    // The page gave no table: nothing can be saved.
                    tableActivity.closeTable();
                } else if (args.kind == 1) {
                    tableActivity.savedText = text;
                    new app.ui2.TableActivityTask(tableActivity, 0).run();
                } else if (text.equals(unchangedTable(tableActivity.tableText))) {
                    tableActivity.closeTable();
                } else {
                    // Changed and not saved: keep editing or discard.
                    new app.ui2.TableActivityTask(tableActivity, 2).run();
                }
                return;
            }
            case 0:
            default: {
                wm_TableActivity tableActivity = (wm_TableActivity) this.activity;
                TableFocusChangeListener focusListener = (TableFocusChangeListener) this.listener;
                String text = tableText(value);
                if (text == null) {
                    // The page gave no table: nothing can be saved.
                    tableActivity.finish();
                } else if (focusListener.mode == TableFocusChangeListener.DISMISS) {
                    tableActivity.saveTable(text);
                } else if (text.equals(unchangedTable(tableActivity.tableText))) {
                    new TableActivityTask(tableActivity, 2).run();
                } else {
                    new TableActivityTask(tableActivity, 1).run();
                }
            }
        }
    }
}
