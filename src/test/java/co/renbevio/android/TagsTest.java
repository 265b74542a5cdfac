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
import app.sync.UserAccount;
import app.ui.SheetListFragment;
import app.ui.TagDialogFragment;
import co.renbevio.android.activities.wm_SheetsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    @Before
    public void freshStore() {
        SheetsTest.fresh();
    }

    /** The visible view showing the text, climbing to the row of a list when it is in one. */
    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return row.getParent() instanceof RecyclerView ? row : view;
        }
        if (view instanceof ViewGroup) {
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
        String work = SheetsTest.group("Work");
        UserAccount.getInstance().subscription = "subscriped"; // tags are a subscriber's feature
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        SheetStore.getInstance().saveSheetContent(work, "Shopping\nmilk and bread");

        // Select the plan in its list and tag it: the picker creates a new tag for it.
        wm_SheetsActivity list = SheetsTest.openGroup(work);
        SheetListFragment fragment = list.sheetListFragment;
        SheetListFragment.toggleItemSelected(fragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        assertTrue(fragment.menu.performIdentifierAction(R.id.add_tag_item, 0));
        SheetsTest.settle();
        TagDialogFragment picker = (TagDialogFragment) list.getSupportFragmentManager().findFragmentByTag("wm_tag_picker");
        View dialog = picker.getDialog().getWindow().getDecorView();
        find(dialog, list.getString(R.string.tag_create_new)).performClick();
        picker.nameEditor.setText("Urgent");
        picker.saveButton.performClick();
        SheetsTest.settle();
        String tag = Database.getInstance().rawQuery("SELECT guid FROM tags WHERE title = ?", new String[] {"Urgent"}).get(0).get(0);
        assertEquals(1, SheetsTest.count("SELECT COUNT(*) FROM sheet_tags WHERE sheet_guid = ? AND tag_guid = ?", plan, tag));

        // The list of the tag (as the main screen's tag filter opens it) holds only the plan.
        Intent filtered = new Intent().putExtra("group", "tags:" + tag);
        wm_SheetsActivity tagged = Robolectric.buildActivity(wm_SheetsActivity.class, filtered).setup().get();
        SheetsTest.settle();
        assertTrue(StartTest.shows(tagged.getWindow().getDecorView(), "Plan"));
        assertFalse(StartTest.shows(tagged.getWindow().getDecorView(), "Shopping"));

        // Back in the group, clearing the sheet's tags takes it out of the tag's list.
        wm_SheetsActivity again = SheetsTest.openGroup(work);
        SheetListFragment.toggleItemSelected(again.sheetListFragment, plan, SheetStore.getInstance().indexOfSheet(plan));
        assertTrue(again.sheetListFragment.menu.performIdentifierAction(R.id.clear_tags_item, 0));
        SheetsTest.settle();
        assertEquals(0, SheetsTest.count("SELECT COUNT(*) FROM sheet_tags WHERE sheet_guid = ? AND need_sync >= 0", plan));
    }
}
