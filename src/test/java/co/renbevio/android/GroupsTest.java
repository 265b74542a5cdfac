package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import app.editor2.GroupManager;
import app.sync.Database;
import app.sync.UserAccount;
import co.renbevio.android.activities.wm_MainActivity;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Groups on the phone main screen, through its own menus and dialogs. */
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

    static wm_MainActivity start() {
        UserAccount.getInstance().login("token", "user-1");
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Long-presses the group row showing title, then picks the action menu item id. */
    static void menu(wm_MainActivity main, String title, int id) {
        assertTrue(row(main, title).performLongClick());
        ShadowLooper.idleMainLooper();
        assertTrue(main.optionsMenu.performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    static View row(wm_MainActivity main, String title) {
        main.groupList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        main.groupList.layout(0, 0, 1080, 2000);
        ViewGroup list = main.groupList;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartTest.shows(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + title);
    }

    static void click(AlertDialog dialog, int which) {
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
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
