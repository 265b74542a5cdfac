package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import app.ui.ListItemTouchCallback;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_GroupIconsActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SearchActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.editor.wm_Editor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Groups on the phone main screen, through its own menus and dialogs. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class GroupsTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aGroupIsCreatedRenamedAndDeletedFromTheMainScreen() {
        wm_MainActivity main = start();

        // Create: the toolbar's "new group" opens the group dialog; OK saves the typed name.
        shadowOf(main).clickMenuItem(R.id.new_group);
        main.nameInput.setText("  Work  ");
        click(main.groupEditDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", column("Work", "parent_folder"));
        assertTrue(StartTest.shows(main.groupList, "Work"));

        // Rename: long press on the row, "modify" in the action menu, a new name in the dialog.
        menu(main, "Work", R.id.modify_item);
        assertEquals("Work", main.nameInput.getText().toString());
        main.nameInput.setText("Projects");
        click(main.groupEditDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("Work").size());
        assertTrue(StartTest.shows(main.groupList, "Projects"));
        assertFalse(StartTest.shows(main.groupList, "Work"));

        // Delete: "delete" in the action menu asks first; confirming moves the group to the trash ("1").
        menu(main, "Projects", R.id.delete_item);
        click(main.unlockDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", column("Projects", "parent_folder"));
        assertTrue(GroupManager.getInstance().isHidden(rows("Projects").get(0).get(0)));
    }

    @Test
    public void aGroupNestsFromItsMenuAndByDropAndDragsBackToTheRoot() {
        wm_MainActivity main = start();
        create(main, "Home");
        create(main, "Work");
        String home = rows("Home").get(0).get(0);

        // "New group" in Home's action menu creates the group inside Home.
        menu(main, "Home", R.id.new_folder_item);
        main.nameInput.setText("Kids");
        click(main.groupEditDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(home, column("Kids", "parent_folder"));

        // Sort mode: Work dropped onto Home is listed under it at once, indented.
        shadowOf(main).clickMenuItem(R.id.sort_group);
        drag(main, "Work", "Home", 0);
        assertEquals(home, column("Work", "parent_folder"));
        assertEquals(50, indent(main, "Work"));

        // Kids dragged up past Home goes back to the root.
        drag(main, "Kids", "Home", -100);
        assertEquals("", column("Kids", "parent_folder"));
        assertEquals(0, indent(main, "Kids"));
    }

    @Test
    public void theToolbarAndFavouritesMenusHoldOnlyTitledEntriesThatWork() throws Exception {
        wm_MainActivity main = start();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < main.optionsMenu.size(); i++) {
            titles.add(main.optionsMenu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of(main.getString(R.string.search), main.getString(R.string.new_group),
                main.getString(R.string.tablet_group_edit)), titles);

        // "New folder" and "Select" have their own tests; "Search" opens the search screen.
        shadowOf(main).clickMenuItem(R.id.search_group);
        assertEquals(wm_SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A long press on Favourites offers "Hide", which asks a user without a subscription to subscribe.
        TagsTest.action(main, main.getString(R.string.fav), R.string.hide);
        assertTrue(StartTest.shows(main.subscribeDialog.getWindow().getDecorView(), main.getString(R.string.fav_sub_alert)));
    }

    @Test
    public void aDraggedGroupLandsWhereDroppedAndLeavesInboxAndTrash() {
        wm_MainActivity main = start();
        create(main, "Blue");
        create(main, "Green");
        create(main, "Red");
        String ranks = Database.getInstance().rawQuery("SELECT guid, rank FROM groups WHERE guid IN ('0', '1') ORDER BY guid", null).toString();

        // Red, Green, Blue top to bottom: Red dragged down onto Blue's place lands last.
        shadowOf(main).clickMenuItem(R.id.sort_group);
        drag(main, "Red", "Blue", 100);
        assertEquals("[Green, Blue, Red]", titles(main).subList(titles(main).indexOf("Green"), titles(main).indexOf("Red") + 1).toString());
        assertEquals(ranks, Database.getInstance().rawQuery("SELECT guid, rank FROM groups WHERE guid IN ('0', '1') ORDER BY guid", null).toString());
    }

    @Test
    public void theSortOrderChosenIsShownCheckedAgain() {
        wm_MainActivity main = start();
        create(main, "Work");
        menu(main, "Work", R.id.sort_title);
        assertEquals("1", column("Work", "sort_type"));

        assertTrue(row(main, "Work").performLongClick());
        assertTrue(main.optionsMenu.findItem(R.id.sort_title).isChecked());
        assertFalse(main.optionsMenu.findItem(R.id.sort_manually).isChecked());
    }

    @Test
    public void aSheetRenamedWithTheListOpenMovesToItsPlaceByTitle() throws Exception {
        wm_MainActivity main = start();
        create(main, "Fruits");
        menu(main, "Fruits", R.id.sort_title);
        String fruits = rows("Fruits").get(0).get(0);
        for (String text : new String[] {"Trip", "Cherry list", "apple notes", "Banana plan"}) {
            SheetStore.getInstance().saveSheetContent(fruits, text);
        }
        wm_SheetsActivity list = SheetsTest.openGroup(fruits);
        assertEquals("[apple notes, Banana plan, Cherry list, Trip]", listed().toString());

        // Trip is opened from the list and renamed in the editor; back in the list it comes first.
        RecyclerView sheets = EditorTest.find(list.sheetListFragment.getView(), RecyclerView.class);
        sheets.measure(0, 0);
        sheets.layout(0, 0, 1000, 2000);
        sheets.findViewHolderForAdapterPosition(3).itemView.performClick();
        ActivityController<wm_EditorActivity> editor = Robolectric.buildActivity(wm_EditorActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        SheetsTest.settle();
        ((wm_Editor) editor.get().findViewById(R.id.edit_view)).getText().insert(0, "Aardvark ");
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        SheetsTest.settle();
        assertEquals("[Aardvark Trip, apple notes, Banana plan, Cherry list]", listed().toString());
    }

    /** The texts of the open sheet list, top to bottom. */
    static ArrayList<String> listed() {
        ArrayList<String> texts = new ArrayList<>();
        for (Object sheet : SheetStore.getInstance().sheets) {
            texts.add(((app.editor2.Sheet) sheet).getContent());
        }
        return texts;
    }

    @Test
    public void anIconChosenInThePickerIsStoredWithTheGroup() {
        wm_MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.new_group);
        main.nameInput.setText("Photos");
        main.groupEditDialog.findViewById(R.id.new_group_icon_btn).performClick();

        // The picker lists the icons; tapping the fifth hands it back to the dialog.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        wm_GroupIconsActivity icons = Robolectric.buildActivity(wm_GroupIconsActivity.class, picker).setup().get();
        icons.iconList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        icons.iconList.layout(0, 0, 1080, 2000);
        icons.iconList.getChildAt(4).performClick();
        assertTrue(icons.isFinishing());
        shadowOf(main).receiveResult(picker, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());

        click(main.groupEditDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("icon-05", column("Photos", "icon")); // stored as the server names it
    }

    @Test
    public void theTrashIsEmptiedFromTheMainScreen() {
        wm_MainActivity main = start();
        create(main, "Old");
        menu(main, "Old", R.id.delete_item);
        click(main.unlockDialog, DialogInterface.BUTTON_POSITIVE);

        // Long press on Trash, "empty" and confirm: the group in the trash is gone.
        menu(main, main.getString(R.string.trash), R.id.clean_item);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleted outright, or kept with need_sync -1 until the server learns of it where it was uploaded.
        assertEquals(0, Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ? AND need_sync >= 0", new String[] {"Old"}).size());
    }

    static void create(wm_MainActivity main, String title) {
        shadowOf(main).clickMenuItem(R.id.new_group);
        main.nameInput.setText(title);
        click(main.groupEditDialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Drags the row showing from as ItemTouchHelper drives the app's callback: hover over the row
     * showing to with the pointer offset px below its top, release, draw the drop; then lets the
     * group thread rebuild the list.
     */
    static void drag(wm_MainActivity main, String from, String to, int offset) {
        drag(new ListItemTouchCallback(main), main.groupList, from, to, offset);
    }

    /** The same drag through the given callback of a group list (the tablet's groups pane has its own). */
    static void drag(ItemTouchHelper.Callback callback, RecyclerView list, String from, String to, int offset) {
        RecyclerView.ViewHolder dragged = list.getChildViewHolder(row(list, from));
        RecyclerView.ViewHolder target = list.getChildViewHolder(row(list, to));
        int pointer = (int) target.itemView.getY() + offset;
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.chooseDropTarget(dragged, new ArrayList<>(List.of(target)), 0, pointer);
        callback.onMove(list, dragged, target);
        row(list, from);
        // The dragged row is drawn under the pointer, then released there.
        float dy = pointer - dragged.itemView.getTop();
        callback.onChildDraw(new Canvas(), list, dragged, 0, dy, ItemTouchHelper.ACTION_STATE_DRAG, true);
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        callback.onChildDraw(new Canvas(), list, dragged, 0, dy, ItemTouchHelper.ACTION_STATE_DRAG, false);
        callback.clearView(list, dragged);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Lets the main looper hand work to the group thread, waits for it, and shows its result. */
    static void settle() {
        ShadowLooper.idleMainLooper();
        try {
            ExecutorUtil.executorFor("co.renbevio.android.group_thread").submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    static int indent(wm_MainActivity main, String title) {
        View text = row(main, title).findViewById(R.id.group_item_title);
        return ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).leftMargin;
    }

    static ArrayList<String> titles(wm_MainActivity main) {
        ArrayList<String> titles = new ArrayList<>();
        for (Object group : GroupManager.getInstance().items) {
            titles.add(((app.editor2.Group) group).getDisplayTitle());
        }
        return titles;
    }

    static ActivityController<wm_MainActivity> controller;

    static wm_MainActivity start() {
        FreshStores.signIn("grouper@mail.example");
        controller = Robolectric.buildActivity(wm_MainActivity.class, new Intent()).setup();
        settle();
        return controller.get();
    }

    /** The screen of one test goes before the next test's store is opened. */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    /**
     * Long-presses the group row showing title, then picks the action menu item id. A group event
     * from the sync running behind ends the action mode (wm_MainActivity.handleDataEvents); then
     * the row is long-pressed again, as a user would.
     */
    static void menu(wm_MainActivity main, String title, int id) {
        for (int attempt = 0; attempt < 3; attempt++) {
            settle();
            assertTrue(row(main, title).performLongClick());
            ShadowLooper.idleMainLooper();
            if (main.optionsMenu.performIdentifierAction(id, 0)) {
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action in the menu of " + title);
    }

    static View row(wm_MainActivity main, String title) {
        return row(main.groupList, title);
    }

    static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // A row that an update replaced stays a child while its removal is animated: only bound rows count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (list.getChildAdapterPosition(child) != RecyclerView.NO_POSITION && StartTest.shows(child, title)) {
                return child;
            }
        }
        throw new AssertionError("no row shows " + title);
    }

    static void click(AlertDialog dialog, int which) {
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        settle();
    }

    static ArrayList<ArrayList<String>> rows(String title) {
        return Database.getInstance().rawQuery("SELECT guid FROM groups WHERE title = ?", new String[] {title});
    }

    static String column(String title, String column) {
        ArrayList<ArrayList<String>> rows = Database.getInstance().rawQuery(
                "SELECT IFNULL(" + column + ", '') FROM groups WHERE title = ?", new String[] {title});
        assertEquals(1, rows.size());
        return rows.get(0).get(0);
    }
}
