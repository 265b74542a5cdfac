/*
 * Saves four sheets across two groups, three of them holding "report", and types a query into the
 * search screen. The query's results are checked by the titles that show, a result row is clicked
 * to check the editor intent it starts, and a second search screen opened with a "group" extra is
 * checked to show only that group's sheets.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import app.editor2.SheetStore;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_SearchActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aWordFindsOnlyTheSheetsHoldingItAndAResultOpensInTheEditor() throws Exception {
        // Returns the group id that is later passed as the "group" extra.
        String work = SheetsTest.group("Work");
        String home = SheetsTest.group("Home");
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        SheetStore.getInstance().saveSheetContent(work, "Shopping\nmilk and bread");
        SheetStore.getInstance().saveSheetContent(home, "Taxes\nfile the yearly report");
        // Lower case "İ" is two characters long; the match is still marked in the text as written.
        SheetStore.getInstance().saveSheetContent(home, "İzmir\nİİ report");

        // From the main screen every group is searched.
        wm_SearchActivity search = Robolectric.buildActivity(wm_SearchActivity.class, new Intent()).setup().get();
        // Capital "Report" must still find the lower-case "report" in each sheet; false sets the
        // text without submitting it.
        search.searchView.setQuery("Report", false);
        // Lets the search work finish before the screen is read.
        SheetsTest.settle();
        View screen = search.getWindow().getDecorView();
        assertTrue(StartTest.shows(screen, "Plan"));
        assertTrue(StartTest.shows(screen, "Taxes"));
        assertTrue(StartTest.shows(screen, "İzmir"));
        // Shopping is the one sheet without the word.
        assertFalse(StartTest.shows(screen, "Shopping"));

        // A result opens in the editor.
        int row = SheetStore.getInstance().indexOfSheet(plan);
        // The sheet's index in the store is used as the adapter position; the row must already be
        // bound, or the view holder is null.
        search.listFragment.sheetsView.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(plan, editor.getStringExtra("sheet_id"));

        // From a group's list only that group is searched.
        wm_SearchActivity inWork = Robolectric.buildActivity(wm_SearchActivity.class,
                new Intent().putExtra("group", work)).setup().get();
        inWork.searchView.setQuery("report", false);
        SheetsTest.settle();
        assertTrue(StartTest.shows(inWork.getWindow().getDecorView(), "Plan"));
        // Taxes lies in Home, outside the searched group.
        assertFalse(StartTest.shows(inWork.getWindow().getDecorView(), "Taxes"));
    }
}
