package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.editor.TableMarker;
import app.editor2.SheetStore;
import app.sync.UserAccount;
import app.ui.TableDataCallback;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Tables: the table of a sheet opens from the editor in the table screen (phone and tablet),
 * whose web page is played here by its two calls: the page asks for the table, and gives its
 * table back when asked by script.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    static final String TABLE = "{\"rows\":[[\"Day\",\"Task\"],[\"Mon\",\"report\"]],\"headerRow\":true,\"headerColumn\":false}";

    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    @Config(qualifiers = StartTest.PHONE)
    public void aTableOfASheetIsEditedOnThePhoneAndSavedBack() throws Exception {
        SubscribeTest.signInSubscribed("tables@mail.example"); // tables are a subscriber's feature
        String group = SheetsTest.group("Work");
        SheetStore.getInstance().saveSheetContent(group, "Plan\n![tbl:" + TableDataCallback.packTable(TABLE) + "]\n");
        wm_SheetsActivity sheets = SheetsTest.openGroup(group);
        RecyclerView list = EditorTest.find(sheets.sheetListFragment.getView(), RecyclerView.class);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        wm_EditorActivity editorActivity = Robolectric.buildActivity(wm_EditorActivity.class,
                shadowOf(sheets).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);

        // A tap on the table's marker opens the table screen; the page gets the table.
        Intent open = tapTable(editorActivity, editor);
        wm_TableActivity screen = Robolectric.buildActivity(wm_TableActivity.class, open).setup().get();
        assertTrue(load(screen.webView).contains("report"));

        // Save: the page's edited table goes back into that table of the sheet.
        screen.saveButton.performClick();
        answer(screen.webView, TABLE.replace("report", "slides"));
        assertTrue(screen.isFinishing());
        shadowOf(editorActivity).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("Plan\n![tbl:" + TableDataCallback.packTable(TABLE.replace("report", "slides")) + "]\n",
                editor.getText().toString());
    }

    @Test
    @Config(qualifiers = StartTest.TABLET)
    public void onATabletANewTableIsSavedAndAChangeToItDiscarded() throws Exception {
        SubscribeTest.signInSubscribed("tables@mail.example");
        String group = SheetsTest.group("Work");
        SheetStore.getInstance().saveSheetContent(group, "Plan");
        wm_Tablet_MainActivity main = Robolectric.buildActivity(wm_Tablet_MainActivity.class).setup().get();
        SheetsTest.settle();
        wm_Editor editor = main.editorFragment.editor;
        editor.setSelection(editor.length());

        // A new table starts empty in the table screen; Save puts the page's table into the sheet.
        main.insertTable();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        wm_Tablet_TableActivity screen = Robolectric.buildActivity(wm_Tablet_TableActivity.class, open).setup().get();
        assertFalse(load(screen.webView).contains("report"));
        screen.saveButton.performClick();
        answer(screen.webView, TABLE);
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("Plan\n![tbl:" + TableDataCallback.packTable(TABLE) + "]\n", editor.getText().toString());

        // Opened again from the editor and changed, Back asks first; Discard leaves the sheet as it was.
        open = tapTable(main, editor);
        screen = Robolectric.buildActivity(wm_Tablet_TableActivity.class, open).setup().get();
        assertTrue(load(screen.webView).contains("report"));
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(screen.webView, TABLE.replace("report", "slides"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** Draws the editor and taps the marker beside its table; returns the table screen asked for. */
    static Intent tapTable(Activity activity, wm_Editor editor) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        editor.draw(new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888)));
        TableMarker marker = (TableMarker) editor.tableMarkers.values().iterator().next();
        float x = editor.getPaddingLeft() + marker.x + 1;
        float y = marker.y + 1;
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The page finishes loading and asks its host for the table it starts with. */
    static String load(WebView page) throws Exception {
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/table/table.html");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Object host = shadowOf(page).getJavascriptInterface("table_host");
        return (String) host.getClass().getMethod("get_table_text").invoke(host);
    }

    /** The page answers the script the screen ran with its table. */
    static void answer(WebView page, String table) {
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("TEXT:" + table));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
}
