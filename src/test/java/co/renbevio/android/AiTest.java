package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import app.editor.AiMenuPopup;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.Database;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/** The editor's AI menu and the gates in front of it. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AiTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void anAiActionWithoutAnAiPlanAsksToBindAPhoneAndLeavesTheSheetAlone() throws Exception {
        // Signed in to an account whose trial, and the AI plan with it, ran out long ago.
        String address = FreshStores.signIn("ai@mail.example");
        server.NotesServer.shared().ageAccount(address, 400);
        SyncTest.sync(() -> "expired".equals(app.sync.UserAccount.getInstance().subscription));
        wm_EditorActivity activity = polishTheSelectedParagraph();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(wm_AIBindPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("polish", next.getStringExtra("ai_running_type"));
        assertEquals("Plan\nwrite the report\n", activity.editor.getText().toString());
    }

    /** Opens a sheet, selects its second paragraph and chooses AI menu, Polish, light polish. */
    static wm_EditorActivity polishTheSelectedParagraph() throws Exception {
        GroupManager.getInstance().addGroup("Work", "", null, () -> { });
        MindMapTest.settle();
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Work"}).get(0).get(0);
        String sheet = SheetStore.getInstance().saveSheetContent(group, "Plan\nwrite the report\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class)
                .putExtra("sheet_id", sheet).putExtra("group_title", "Work");
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        MindMapTest.settle();
        activity.editor.setSelection(5, 21);

        // The keyboard bar's AI button opens the menu; Polish, then its light variant, is chosen.
        activity.keyboardView.showPopup(activity.keyboardView);
        AiMenuPopup popup = activity.keyboardView.popup;
        View row = new View(activity);
        new androidx.navigation.h_2(popup.adapter, 1, 4).onClick(row);
        new androidx.navigation.h_2(popup.adapter, 0, 4).onClick(row);
        MindMapTest.settle();
        return activity;
    }
}
