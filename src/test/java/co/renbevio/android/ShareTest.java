package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import app.sync.Database;
import app.sync.UserAccount;
import app.ui.GroupSelectorSheet;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_LuancherActivity;
import co.renbevio.android.activities.wm_MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import server.NotesServer;
import server.TestAccounts;

/** A file shared into the app from another app, through the launcher and the main screen's group chooser. */
// The JDK's own TLS on both ends: Robolectric's Conscrypt provider breaks the JDK server's TLS set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class ShareTest {

    @AfterClass
    public static void stopServer() throws Exception {
        NotesServer.shared().stop();
    }

    @Test
    public void aSharedFileBecomesASheetOfTheChosenGroup() throws Exception {
        String[] account = TestAccounts.signedIn(NotesServer.shared(), "reader@mail.example");
        ShadowLooper.idleMainLooper();
        UserAccount.getInstance().login(account[1], account[0]);
        String reading = SyncTest.newGroup("Reading");
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books.md");
        Files.writeString(shared.toPath(), "# Books\nto read");

        // Shared from another app: the launcher hands the file to the main screen, which offers the groups.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/markdown").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        wm_LuancherActivity launcher = Robolectric.buildActivity(wm_LuancherActivity.class, send).setup().get();
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        GroupSelectorSheet chooser = (GroupSelectorSheet) main.getSupportFragmentManager().findFragmentByTag("import_group_selector");
        ViewGroup rows = chooser.requireView().findViewById(R.id.group_list_view);
        int row = 0;
        while (row < rows.getChildCount() && !StartTest.shows(rows.getChildAt(row), "Reading")) {
            row++;
        }
        assertTrue("the group is listed", row < rows.getChildCount());
        rows.getChildAt(row).performClick();

        // The file is imported in the background as a new sheet of that group, which then opens.
        Intent editor = AccountTest.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<ArrayList<String>> sheet = Database.getInstance().rawQuery(
                "SELECT folder, content FROM sheets WHERE guid = ?", new String[] {editor.getStringExtra("sheet_id")});
        assertEquals(reading, sheet.get(0).get(0));
        assertTrue(sheet.get(0).get(1).contains("to read"));
    }
}
