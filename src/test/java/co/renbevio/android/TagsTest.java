/*
 * These tests drive the app's tag features through its own screens under Robolectric. A subscriber
 * signs in, and tags are then made, renamed, recoloured, deleted, reordered and used to filter
 * sheet lists. Each step is checked against the tags and sheet_tags tables, TagManager, or the
 * text the screens show. The static helpers below are shared by the tests: find walks a view tree
 * for visible text, tagsOnTheMainScreen builds a main screen with tags made through its Tags row,
 * and action long-presses a row and picks a toolbar action. After each tap the tests settle or
 * idle the main looper, so the screens and database catch up before the next check.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.editor2.SheetStore;
import app.sync.Database;
import app.editor2.TagManager;
import app.ui.DragReorderCallback;
import co.renbevio.android.activities.wm_MainActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import android.view.Menu;
import app.ui.SheetListFragment;
import app.ui.TagDialogFragment;
import co.renbevio.android.activities.wm_SheetsActivity;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * With Conscrypt off, Robolectric does not install Conscrypt as the security provider. The screen
 * qualifiers come from StartTest.PHONE.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class TagsTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /** The visible view showing the text, climbing to the row of a list when it is in one. */
    static View find(View view, String text) {
        // Only a TextView whose full text equals the argument matches, and isShown requires it and
        // every ancestor to be visible. A partial match or a hidden copy of the text is passed
        // over.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            View row = view;
            // Climbs while the parent is a View, stopping below a RecyclerView. The root's parent
            // is not a View, so the climb ends there when no list encloses the text.
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            // Inside a list, the row (the RecyclerView's direct child) is returned so that
            // performClick reaches the row's listener. For example, the "create new" entry of the
            // picker's list gives its row, while a label outside any list gives the TextView
            // itself.
            return row.getParent() instanceof RecyclerView ? row : view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order and the first match wins; null means no
            // visible view shows the text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aTagCreatedForASheetIsAttachedToItAndFiltersTheList() throws Exception {
        SubscribeTest.signInSubscribed("tagger@mail.example"); // tags are a subscriber's feature
        String work = SyncTest.newGroup("Work");
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        SheetStore.getInstance().saveSheetContent(work, "Shopping\nmilk and bread");

        // Select the plan in its list and tag it: the picker creates a new tag for it.
        wm_SheetsActivity list = SheetsTest.openGroup(work);
        SheetListFragment fragment = list.sheetListFragment;
        // Selects the plan by its guid and its position in the store, so the actions in the
        // fragment's menu work on this sheet.
        SheetListFragment.toggleItemSelected(fragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        // performIdentifierAction is true only when an item with this id exists in the menu and is
        // run.
        assertTrue(fragment.menu.performIdentifierAction(R.id.add_tag_item, 0));
        SheetsTest.settle();
        // The picker is found by its fragment tag; the cast fails the test if another fragment
        // holds that tag.
        TagDialogFragment picker = (TagDialogFragment) list.getSupportFragmentManager().findFragmentByTag("wm_tag_picker");
        View dialog = picker.getDialog().getWindow().getDecorView();
        // find returns the list row for the "create new" entry, so the click reaches the row
        // rather than its label.
        find(dialog, list.getString(R.string.tag_create_new)).performClick();
        picker.nameEditor.setText("Urgent");
        picker.saveButton.performClick();
        SheetsTest.settle();
        // Reads the new tag's guid by its title from row 0, column 0; this throws when no tag was
        // saved.
        String tag = Database.getInstance().rawQuery("SELECT guid FROM tags WHERE title = ?", new String[] {"Urgent"}).get(0).get(0);
        // Exactly one link row must join the plan to the new tag.
        assertEquals(1, SheetsTest.count("SELECT COUNT(*) FROM sheet_tags WHERE sheet_guid = ? AND tag_guid = ?", plan, tag));

        // The list of the tag (as the main screen's tag filter opens it) holds only the plan.
        Intent filtered = new Intent().putExtra("group", "tags:" + tag);
        // The filtered list is built straight from the intent, so no main-screen navigation is
        // involved.
        wm_SheetsActivity tagged = Robolectric.buildActivity(wm_SheetsActivity.class, filtered).setup().get();
        SheetsTest.settle();
        assertTrue(StartTest.shows(tagged.getWindow().getDecorView(), "Plan"));
        assertFalse(StartTest.shows(tagged.getWindow().getDecorView(), "Shopping"));

        // Back in the group, clearing the sheet's tags takes it out of the tag's list.
        wm_SheetsActivity again = SheetsTest.openGroup(work);
        SheetListFragment.toggleItemSelected(again.sheetListFragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        assertTrue(again.sheetListFragment.menu.performIdentifierAction(R.id.clear_tags_item, 0));
        SheetsTest.settle();
        // Only rows with need_sync of zero or more are counted, so a link row left with a negative
        // need_sync does not fail this check.
        assertEquals(0, SheetsTest.count("SELECT COUNT(*) FROM sheet_tags WHERE sheet_guid = ? AND need_sync >= 0", plan));
    }

    @Test
    public void aTagIsMadeRenamedRecolouredAndDeletedFromTheMainScreensTagRows() throws Exception {
        // The main screen has one tag, "Urgent", and its Tags row is open.
        wm_MainActivity main = tagsOnTheMainScreen("Urgent");

        action(main, "Urgent", R.string.tag_rename);
        TagDialogFragment editor = editor(main);
        editor.nameEditor.setText("Now");
        editor.saveButton.performClick();
        SheetsTest.settle();
        // The guid is read after the rename and looked up by the new title, which also shows the
        // rename was stored.
        String tag = guid("Now");

        action(main, "Now", R.string.tag_recolor);
        editor = editor(main);
        String before = TagManager.getInstance().findTag(tag).color;
        // Picks a default colour other than the current one. If default 0 equals the current
        // colour (ignoring case), default 1 is used; otherwise default 0 is used. This needs at
        // least two defaults.
        String other = TagManager.defaultColors.get(TagManager.defaultColors.get(0).equalsIgnoreCase(before) ? 1 : 0);
        for (int i = 0; i < editor.colorGrid.getChildCount(); i++) {
            // A swatch is matched by its content description, compared case-sensitively with the
            // colour string, and every matching swatch is clicked.
            if (other.contentEquals(editor.colorGrid.getChildAt(i).getContentDescription())) {
                editor.colorGrid.getChildAt(i).performClick();
            }
        }
        editor.saveButton.performClick();
        SheetsTest.settle();
        // The stored colour is compared ignoring case, so a change of letter case alone would
        // still pass.
        assertTrue(other.equalsIgnoreCase(Database.getInstance().rawQuery("SELECT color FROM tags WHERE guid = ?",
                new String[] {tag}).get(0).get(0)));

        action(main, "Now", R.string.tag_delete);
        // Deleting asks for confirmation; the positive button confirms it.
        GroupsTest.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        SheetsTest.settle();
        assertEquals(null, TagManager.getInstance().findTag(tag));
        assertFalse(StartTest.shows(main.groupList, "Now"));
    }

    @Test
    public void tagsDraggedInTheManagerKeepTheirNewOrder() throws Exception {
        wm_MainActivity main = tagsOnTheMainScreen("Urgent", "Later");
        // The "manage all" action on the Tags row opens the manager under the fragment tag
        // "wm_tag_manager".
        action(main, main.getString(R.string.tags), R.string.tag_manage_all);
        TagDialogFragment manager = (TagDialogFragment) main.getSupportFragmentManager().findFragmentByTag("wm_tag_manager");
        find(manager.getDialog().getWindow().getDecorView(), main.getString(R.string.edit)).performClick();
        SheetsTest.settle();
        // The positions in visibleTags are used as adapter positions; this holds only while the
        // list shows visibleTags in that order.
        int first = manager.visibleTags.indexOf(TagManager.getInstance().findTag(guid("Urgent")));
        int second = manager.visibleTags.indexOf(TagManager.getInstance().findTag(guid("Later")));

        // A drag of the first tag onto the second, as the list's touch helper reports it; saved when the dialog closes.
        RecyclerView list = manager.tagList;
        // Calls onMove directly, as ItemTouchHelper would during a drag; true means the move was
        // accepted.
        assertTrue(new DragReorderCallback(manager).onMove(list, list.findViewHolderForAdapterPosition(first),
                list.findViewHolderForAdapterPosition(second)));
        manager.dismiss();
        SheetsTest.settle();
        ArrayList<String> order = new ArrayList<>();
        for (app.editor2.Tag each : TagManager.getInstance().getTags()) {
            order.add(each.title);
        }
        // With two tags the expected order follows from where Urgent started. At first < second it
        // moves below Later, giving Later, Urgent; otherwise it moves above, giving Urgent, Later.
        // The check also requires getTags to hold exactly these two tags.
        assertEquals(Arrays.asList(first < second ? new String[] {"Later", "Urgent"} : new String[] {"Urgent", "Later"}), order);
    }

    @Test
    public void theTagFilterBarOpensTheSheetsOfTheTagsChosen() throws Exception {
        wm_MainActivity main = tagsOnTheMainScreen("Urgent", "Later");
        shadowOf(main).clickMenuItem(R.id.sort_group);
        ShadowLooper.idleMainLooper();
        // After the sort_group item the bar is still hidden; it appears only once a tag row is
        // tapped.
        assertEquals(View.GONE, main.tagFilterBar.getVisibility());
        GroupsTest.row(main, "Urgent").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.tagFilterBar.getVisibility());
        // The button shows the tag_view_selected_count string formatted with 1, for the single tag
        // chosen.
        assertEquals(main.getString(R.string.tag_view_selected_count, 1), main.tagViewSelectedButton.getText().toString());

        main.tagViewSelectedButton.performClick();
        // getNextStartedActivity gives the intent the tap asked for; Robolectric does not launch
        // that activity.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(wm_SheetsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tags:" + guid("Urgent"), opened.getStringExtra("group"));
        // Opening the chosen tags also leaves tag select mode.
        assertFalse(main.tagSelectMode);
    }

    /** A subscriber's main screen with the tags made through "new tag" on the Tags row, that row opened. */
    static wm_MainActivity tagsOnTheMainScreen(String... titles) throws Exception {
        // Signs in as a subscriber first, because tags are a subscriber's feature (see the first
        // test).
        SubscribeTest.signInSubscribed("tagger@mail.example");
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        SheetsTest.settle();
        for (String title : titles) {
            // Tags are made one at a time through the create action on the Tags row, settling
            // after each save before the next one starts.
            action(main, main.getString(R.string.tags), R.string.tag_create_new);
            TagDialogFragment editor = editor(main);
            editor.nameEditor.setText(title);
            editor.saveButton.performClick();
            SheetsTest.settle();
        }
        // Opens the Tags row so that each tag has its own row for action and GroupsTest.row to
        // find.
        GroupsTest.row(main, main.getString(R.string.tags)).performClick();
        SheetsTest.settle();
        return main;
    }

    /**
     * Long-presses the row and taps the action the main screen put in its toolbar for it. A group
     * event from the sync running behind ends the action mode (wm_MainActivity.handleDataEvents);
     * then the row is long-pressed again, as a user would.
     */
    static void action(wm_MainActivity main, String row, int title) throws Exception {
        // Makes up to three attempts, because a sync event can end the action mode between the
        // long press and the menu read.
        for (int attempt = 0; attempt < 3; attempt++) {
            // The list is rebuilt on the group thread: its rows are read once that is done.
            for (int i = 0; i < 2; i++) {
                // Waits on an empty task submitted to the group thread's executor and then idles
                // the main looper, twice over. This lets the list rebuild and its results reach
                // the main thread before the row is read; a wait past 20 seconds throws and fails
                // the test.
                app.sync.ExecutorUtil.executorFor("co.renbevio.android.group_thread").submit(() -> { })
                        .get(20, java.util.concurrent.TimeUnit.SECONDS);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(GroupsTest.row(main, row).performLongClick());
            ShadowLooper.idleMainLooper();
            // The long press fills optionsMenu, and the action is matched by its title, not by its
            // id.
            Menu menu = main.optionsMenu;
            for (int i = 0; i < menu.size(); i++) {
                if (main.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                    assertTrue(((MenuBuilder) menu).performItemAction(menu.getItem(i), 0));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        // Reached only when all three attempts ran without finding the action.
        throw new AssertionError("no action " + main.getString(title));
    }

    static TagDialogFragment editor(wm_MainActivity main) {
        // Runs pending transactions so that a dialog just committed can be found. The result is
        // null when no fragment holds the editor tag.
        main.getSupportFragmentManager().executePendingTransactions();
        return (TagDialogFragment) main.getSupportFragmentManager().findFragmentByTag("wm_tag_editor");
    }

    static String guid(String title) {
        // Gives the first row's guid, so with duplicate titles one of them is returned; this
        // throws when no tag has the title.
        return Database.getInstance().rawQuery("SELECT guid FROM tags WHERE title = ?", new String[] {title}).get(0).get(0);
    }
}
