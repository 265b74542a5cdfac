package co.renbevio.android;

import static org.junit.Assert.assertTrue;

import android.view.View;
import app.editor2.SheetStore;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;

/** The tablet main screen: groups, sheets and the editor side by side. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.TABLET)
public class TabletTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aSheetChosenInTheListOpensInTheEditorPane() throws Exception {
        String group = SheetsTest.group("Work");
        SheetStore.getInstance().saveSheetContent(group, "Plan\nwrite the report");
        SheetStore.getInstance().saveSheetContent(group, "Shopping\nbread");
        wm_Tablet_MainActivity main = Robolectric.buildActivity(wm_Tablet_MainActivity.class).setup().get();
        SheetsTest.settle();

        // The newest sheet is open first; a tap on the other one shows that one in the editor pane.
        assertTrue(main.editorFragment.editor.getText().toString().contains("bread"));
        row(main, "Shopping");
        row(main, "Plan").performClick();
        SheetsTest.settle();
        assertTrue(main.editorFragment.editor.getText().toString().contains("write the report"));
    }

    static View row(wm_Tablet_MainActivity main, String text) {
        androidx.recyclerview.widget.RecyclerView list = main.sheetFragment.sheetsView;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartTest.shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
