/*
 * These tests check each of the three home-screen widgets end to end through one shared routine,
 * tap. tap creates the widget through Robolectric's ShadowAppWidgetManager and checks that its
 * views show a label. It then clicks the root and replays the intent that starts into a real
 * wm_MainActivity. That screen must start the editor with the widget's type number and a sheet
 * stored in folder "0". Finally the screen is recreated and the number of sheets must stay the
 * same. Each test passes {provider class, layout, label, expected widget_type} to tap.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.sync.Database;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.widgets.wm_AskAIWidget;
import co.renbevio.android.widgets.wm_BrainstormWidget;
import co.renbevio.android.widgets.wm_TextWidget;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widgets, added as a launcher adds them, and the main screen acting on a tap. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class WidgetsTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void theTextWidgetOpensANewSheetInTheEditor() throws Exception {
        // The last element is the widget_type the editor intent must carry: 1 here, 2 for Ask AI
        // and 3 for Brainstorm.
        tap(new Object[] {wm_TextWidget.class, R.layout.wm_widget_layout_text, "New sheet", 1});
    }

    @Test
    public void theAskAiWidgetOpensANewSheetWithTheAiPrompt() throws Exception {
        tap(new Object[] {wm_AskAIWidget.class, R.layout.wm_widget_layout_ask_ai, "Ask AI", 2});
    }

    @Test
    public void theBrainstormWidgetOpensANewSheetWithBrainstorm() throws Exception {
        tap(new Object[] {wm_BrainstormWidget.class, R.layout.wm_widget_layout_brainstorm, "Brainstorm", 3});
    }

    /** Adds the widget as a launcher does, taps it, and follows the tap into the main screen. */
    static void tap(Object[] w) throws Exception {
        FreshStores.signIn("widgets@mail.example");
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        {
            @SuppressWarnings("unchecked")
            int id = launcher.createWidget((Class<? extends AppWidgetProvider>) w[0], (Integer) w[1]);
            View widget = launcher.getViewFor(id);
            // The label may be split across several TextViews, since text joins them all.
            assertTrue(w[2] + " shown", text(widget).contains((String) w[2]));

            // The tap opens the phone main screen, which saves a new sheet in the inbox and opens it.
            widget.findViewById(R.id.root).performClick();
            // The click starts an activity on the application, and only the next intent started is
            // read.
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(wm_MainActivity.class.getName(), tap.getComponent().getClassName());
            ActivityController<wm_MainActivity> screen = Robolectric.buildActivity(wm_MainActivity.class, tap).setup();
            wm_MainActivity main = screen.get();
            Intent editor = null;
            // Polls for up to 500 rounds of a 10 ms sleep plus a 20 ms looper idle, stopping at
            // the first editor intent. Intents for other activities are skipped.
            for (int i = 0; i < 500 && editor == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null && wm_EditorActivity.class.getName().equals(next.getComponent().getClassName())) {
                    editor = next;
                }
            }
            assertNotNull(w[2] + " opens the editor", editor);
            // A missing extra reads as 0, which never equals the expected 1, 2 or 3.
            assertEquals(w[3], editor.getIntExtra("widget_type", 0));
            // The sheet named by sheet_id must exist, since get(0) throws otherwise, and its
            // folder must be "0".
            assertEquals("0", Database.getInstance().rawQuery("SELECT folder FROM sheets WHERE guid = ?",
                    new String[] {editor.getStringExtra("sheet_id")}).get(0).get(0));

            // The main screen made again, as on a rotation, makes no second sheet.
            int sheets = Database.getInstance().rawQuery("SELECT guid FROM sheets", null).size();
            // recreate destroys the activity and builds it again from the same intent, as a
            // rotation does.
            screen.recreate();
            MindMapTest.settle();
            assertEquals(sheets, Database.getInstance().rawQuery("SELECT guid FROM sheets", null).size());
        }
    }

    static String text(View view) {
        // A TextView's own text is returned without looking further.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        // The ViewGroup check is part of the loop condition, so a view that is neither a TextView
        // nor a group adds nothing. Children's texts are joined with no separator, so "Ask" and
        // "AI" in separate views give "AskAI".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
