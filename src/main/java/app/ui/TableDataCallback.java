package app.ui;

import android.webkit.ValueCallback;

import org.json.JSONTokener;

import co.renbevio.android.activities.wm_TableActivity;

/**
 * Receives the table read from the table page by script ("TEXT:" followed by the table as a JSON
 * string). Kind 0 is the phone table screen: with a DISMISS listener the table is saved, otherwise
 * (leaving the screen) an unchanged table just closes and a changed one asks whether to keep it.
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
     * evaluateJavascript hands the script's value JSON-encoded; null when there is none.
     */
    public static String tableText(String value) {
        try {
            Object result = value == null ? null : new JSONTokener(value).nextValue();
            if (!(result instanceof String) || !((String) result).startsWith("TEXT:")) {
                return null;
            }
            Object text = new JSONTokener(((String) result).substring(5)).nextValue();
            return text instanceof String ? (String) text : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onReceiveValue(String value) {
        switch (this.kind) {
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
                } else if (text.equals(tableActivity.tableText)) {
                    new TableActivityTask(tableActivity, 2).run();
                } else {
                    new TableActivityTask(tableActivity, 1).run();
                }
            }
        }
    }
}
