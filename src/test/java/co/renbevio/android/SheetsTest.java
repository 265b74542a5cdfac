/*
 * Robolectric tests of a group's sheet list and its selection menu: making a sheet, deleting it to
 * the trash and putting it back, moving it to another group, marking it a favourite, erasing it
 * from the trash and pinning it as a shortcut. Each test seeds data with group and
 * SheetStore.saveSheetContent, opens a list with openGroup, selects a sheet with
 * toggleItemSelected and fires a menu action. It then calls settle before checking the sheets
 * table through count, or the screen through StartTest.shows. The static helpers are
 * package-visible for use by other tests.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.app.Activity;
import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.Database;
import app.ui.SheetListFragment;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    /**
     * JUnit applies this rule around each test; the exact counts asserted below (two sheets in
     * Work, one in the trash) depend on each test starting with only the rows it makes itself.
     */
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /**
     * Returns the new group's guid, read back from the groups table by title. It signs in only
     * when nobody is signed in, so a test that already signed in, for example as a subscriber,
     * keeps that account. The completion callback is empty, and idling the main looper stands in
     * for waiting on it. The first matching row is taken, so a duplicate title yields whichever
     * row the query lists first.
     */
    static String group(String title) {
        if (!app.sync.UserAccount.getInstance().isLoggedIn()) {
            FreshStores.signIn("writer@mail.example");
        }
        GroupManager.getInstance().addGroup(title, "", null, () -> { });
        // Runs what addGroup posted to the main looper; without it the row may not exist yet and
        // get(0) on an empty result fails.
        ShadowLooper.idleMainLooper();
        return Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {title}).get(0).get(0);
    }

    /** Lets the store's worker threads finish and the main looper run what they posted. */
    static void settle() {
        MindMapTest.settle();
    }

    /**
     * Builds the list as an intent carrying a "group" extra would start it. setup() takes it
     * through create, start and resume, and settle lets the asynchronous load reach the screen.
     * The tests also pass "1" for the trash and "fav" for the favourites list.
     */
    static wm_SheetsActivity openGroup(String guid) throws Exception {
        Intent intent = new Intent().putExtra("group", guid);
        wm_SheetsActivity activity = Robolectric.buildActivity(wm_SheetsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Parses the first column of the first row as an int, so it suits COUNT(*) or the fav flag; an
     * empty or non-numeric result fails the test.
     */
    static int count(String sql, String... args) {
        return Integer.parseInt(Database.getInstance().rawQuery(sql, args).get(0).get(0));
    }

    @Test
    public void aGroupListsItsSheetsANewOneOpensInTheEditorAndADeletedOneGoesToTrashAndBack() throws Exception {
        String work = group("Work");
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        wm_SheetsActivity activity = openGroup(work);
        assertTrue(StartTest.shows(activity.getWindow().getDecorView(), "Plan"));

        // The FAB creates a sheet in the group and opens it in the editor.
        activity.fab.performClick();
        settle();
        // Two rows: Plan plus the one the FAB just created in the same group.
        assertEquals(2, count("SELECT COUNT(*) FROM sheets WHERE folder = ?", work));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());

        // Select the plan and delete it: it leaves the list for the trash.
        SheetListFragment list = activity.sheetListFragment;
        // The sheet is selected by guid together with its index in SheetStore; asserting the
        // return makes a sheet the store cannot find fail here, not later at the menu action.
        assertTrue(SheetListFragment.toggleItemSelected(list, plan, SheetStore.getInstance().indexOfSheet(plan)));
        assertTrue(list.menu.performIdentifierAction(R.id.delete_item, 0));
        settle();
        assertFalse(StartTest.shows(activity.getWindow().getDecorView(), "Plan"));
        // Deleting keeps the row and moves it to folder "1"; put back below depends on that row
        // still being there.
        assertEquals(1, count("SELECT COUNT(*) FROM sheets WHERE guid = ? AND folder = ?", plan, "1"));

        // In the trash ("1") it is listed, and put back it returns to its group.
        wm_SheetsActivity trash = openGroup("1");
        assertTrue(StartTest.shows(trash.getWindow().getDecorView(), "Plan"));
        SheetListFragment trashList = trash.sheetListFragment;
        assertTrue(SheetListFragment.toggleItemSelected(trashList, plan, SheetStore.getInstance().indexOfSheet(plan)));
        assertTrue(trashList.menu.performIdentifierAction(R.id.put_back_item, 0));
        settle();
        // The row is back in Work itself, not merely out of the trash.
        assertEquals(1, count("SELECT COUNT(*) FROM sheets WHERE guid = ? AND folder = ?", plan, work));
    }

    @Test
    public void aSelectedSheetMovesToTheGroupChosenAndBecomesAFavourite() throws Exception {
        // Signing in first means group() below skips its own sign-in and keeps this subscribed
        // account.
        SubscribeTest.signInSubscribed("writer@mail.example"); // favourites are a subscriber's feature
        String work = group("Work");
        String home = group("Home");
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        wm_SheetsActivity list = openGroup(work);
        SheetListFragment fragment = list.sheetListFragment;
        SheetListFragment.toggleItemSelected(fragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        assertTrue(fragment.menu.performIdentifierAction(R.id.move_item, 0));

        // The group selector returns the group tapped; the list moves the sheet there.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        wm_GroupSelectorActivity selector = Robolectric.buildActivity(wm_GroupSelectorActivity.class, pick).setup().get();
        settle();
        TagsTest.find(selector.getWindow().getDecorView(), "Home").performClick();
        ShadowActivity picked = shadowOf(selector);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        shadowOf(list).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        settle();
        assertEquals(1, count("SELECT COUNT(*) FROM sheets WHERE guid = ? AND folder = ?", plan, home));
        // The Work list now shows nothing, since its only sheet left.
        assertEquals(0, list.sheetListFragment.adapter.getItemCount());

        // In its new group it is made a favourite and shows in the favourites list.
        wm_SheetsActivity homeList = openGroup(home);
        SheetListFragment.toggleItemSelected(homeList.sheetListFragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        assertTrue(homeList.sheetListFragment.menu.performIdentifierAction(R.id.fav_item, 0));
        settle();
        assertEquals(1, count("SELECT fav FROM sheets WHERE guid = ?", plan));
        assertTrue(StartTest.shows(openGroup("fav").getWindow().getDecorView(), "Plan"));
    }

    @Test
    public void aSheetErasedFromTheTrashLeavesTheDatabase() throws Exception {
        String work = group("Work");
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        String notes = SheetStore.getInstance().saveSheetContent(work, "Notes\nold notes");
        wm_SheetsActivity list = openGroup(work);
        SheetListFragment.toggleItemSelected(list.sheetListFragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        SheetListFragment.toggleItemSelected(list.sheetListFragment, notes, SheetStore.getInstance().indexOfSheet(notes));
        assertTrue(list.sheetListFragment.menu.performIdentifierAction(R.id.delete_item, 0));
        settle();
        // Only rows with need_sync of zero or more are counted. The erase check below uses the
        // same filter, so its 0 holds whether the row is removed or marked with a negative
        // need_sync.
        assertEquals(2, count("SELECT COUNT(*) FROM sheets WHERE folder = '1' AND need_sync >= 0"));

        // Erased for good from the trash list, after the warning is confirmed.
        wm_SheetsActivity trash = openGroup("1");
        SheetListFragment.toggleItemSelected(trash.sheetListFragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        assertTrue(trash.sheetListFragment.menu.performIdentifierAction(R.id.erase_item, 0));
        // Erasing asks for confirmation first; nothing is erased until the positive button is
        // pressed.
        confirm();
        assertFalse(StartTest.shows(trash.getWindow().getDecorView(), "Plan"));
        assertEquals(0, count("SELECT COUNT(*) FROM sheets WHERE guid = ? AND need_sync >= 0", plan));
    }

    @Test
    public void aSheetPinnedAsAShortcutOpensInTheEditorFromIt() throws Exception {
        SubscribeTest.signInSubscribed("writer@mail.example"); // shortcuts are a subscriber's feature
        String work = group("Work");
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        wm_SheetsActivity list = openGroup(work);
        SheetListFragment.toggleItemSelected(list.sheetListFragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        assertTrue(list.sheetListFragment.menu.performIdentifierAction(R.id.shortcut_item, 0));
        settle();
        ShortcutManager shortcuts = list.getSystemService(ShortcutManager.class);
        // The first pinned shortcut is the one this test pinned. The label is matched by prefix
        // only, so extra text after the title still passes.
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertTrue(pinned.getShortLabel().toString().startsWith("Plan"));

        // The launcher starts the app with the shortcut's intent: the sheet opens in the editor.
        Intent fromShortcut = pinned.getIntent();
        // Starting the main screen with the shortcut's intent must forward to the editor with that
        // sheet's guid as "sheet_id".
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class, fromShortcut).setup().get();
        settle();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(plan, editor.getStringExtra("sheet_id"));
    }

    /**
     * Presses the positive button of the most recent dialog and settles. The cast fails if that
     * dialog is not an androidx AlertDialog.
     */
    static void confirm() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}
