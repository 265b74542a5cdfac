package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import app.editor.AiMenuPopup;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.Database;
import app.sync.UserAccount;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import server.NotesServer;
import server.TestAccounts;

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

    @Test
    public void anAiActionWithAPlanWritesTheServersAnswerIntoTheSheet() throws Exception {
        String[] account = TestAccounts.signedIn(NotesServer.shared(), "poet@mail.example");
        ShadowLooper.idleMainLooper();
        UserAccount.getInstance().login(account[1], account[0]);
        // A new account is in its trial, which the stand-in reports with an AI end date.
        SyncTest.sync(() -> UserAccount.getInstance().hasAiEnd());
        wm_EditorActivity activity = polishTheSelectedParagraph();

        // The answer comes back as the card that offers the polished text, in place of the thinking
        // card; the task, done, is then deleted here and on the server.
        SyncTest.sync(() -> URLDecoder.decode(activity.editor.getText().toString(), StandardCharsets.UTF_8)
                .contains("write the report\\\": this is the stand-in server's answer.")
                && Database.getInstance().rawQuery("SELECT key FROM ai", null).isEmpty());
    }

    @Test
    public void aPhoneBindsWithTheCodeTheServerSends() throws Exception {
        NotesServer server = NotesServer.shared();
        String[] account = TestAccounts.signedIn(server, "caller@mail.example");
        ShadowLooper.idleMainLooper();
        UserAccount.getInstance().login(account[1], account[0]);
        wm_AIBindPhoneActivity activity = Robolectric.buildActivity(wm_AIBindPhoneActivity.class).setup().get();
        activity.phoneField.getEditText().setText("13800138000");
        activity.getCodeButton.performClick();
        // The binding screen takes the four-digit code the server sends.
        SyncTest.sync(() -> server.lastCode("13800138000") != null);
        activity.codeField.getEditText().setText(server.lastCode("13800138000"));
        activity.submitButton.performClick();

        SyncTest.sync(() -> "13800138000".equals(UserAccount.getInstance().mobile));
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
