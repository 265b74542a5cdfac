package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import app.sync.Database;
import app.sync.UserAccount;
import app.ui.GroupSelectorSheet;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.NotesServer;
import server.TestAccounts;

/** A file shared into the app from another app, through the launcher and the main screen's group chooser. */
// The JDK's own TLS on both ends: Robolectric's Conscrypt provider breaks the JDK server's TLS set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class ShareTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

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
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(cover)) {
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.writeString(shared.toPath(), "# Books\nto read\n![cover](" + Uri.fromFile(cover) + ")");

        // Shared from another app: the launcher hands the file to the main screen, which offers the groups.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/markdown").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        wm_LuancherActivity launcher = Robolectric.buildActivity(wm_LuancherActivity.class, send).setup().get();
        wm_MainActivity main = choose(launcher, "Reading");

        // The file is imported in the background as a new sheet of that group, which then opens.
        Intent editor = AccountTest.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<ArrayList<String>> sheet = Database.getInstance().rawQuery(
                "SELECT folder, content FROM sheets WHERE guid = ?", new String[] {editor.getStringExtra("sheet_id")});
        assertEquals(reading, sheet.get(0).get(0));
        assertTrue(sheet.get(0).get(1).contains("to read"));
        // The picture is stored and named once in the sheet.
        assertEquals(1, sheet.get(0).get(1).split("!\\[img:", -1).length - 1);
    }

    @Test
    public void aSheetExportedAsTheAppsOwnFileIsOfferedToTheAppAndImportedAsACopy() throws Exception {
        // As on a device, the public Documents folder lies inside external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        String sheet = HistoryTest.putSheet();
        wm_EditorInfoActivity info = Robolectric.buildActivity(wm_EditorInfoActivity.class,
                new Intent().putExtra("sheet_guid", sheet)).setup().get();
        info.findViewById(R.id.export_renbevio_btn).performClick();
        Intent send = AccountTest.await(() -> shadowOf(info).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);

        // The system offers the .renbevio file to the apps whose filters take it: this app's launcher.
        ActivityInfo app = info.getPackageManager().queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY).get(0).activityInfo;
        assertEquals(wm_LuancherActivity.class.getName(), app.name);
        wm_LuancherActivity launcher = Robolectric.buildActivity(wm_LuancherActivity.class,
                send.setClassName(app.packageName, app.name)).setup().get();
        wm_MainActivity main = choose(launcher, "Work");

        // The sheet is already here: "Import it as a copy?" is asked, and the copy joins the group.
        AccountTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        SheetsTest.confirm();
        assertEquals(2, SheetsTest.count("SELECT COUNT(*) FROM sheets WHERE content = ? AND folder = "
                + "(SELECT folder FROM sheets WHERE guid = ?)", HistoryTest.FIRST, sheet));
    }

    @Test
    public void aFileTheAppCantReadImportsNothingAndTheLoadingIndicatorGoes() throws Exception {
        String work = SheetsTest.group("Work");
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.zip");
        Files.write(shared.toPath(), new byte[] {'P', 'K', 3, 4});

        // Sent as application/octet-stream, which the manifest takes for the app's own files: the groups are offered.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        wm_MainActivity main = choose(Robolectric.buildActivity(wm_LuancherActivity.class, send).setup().get(), "Work");
        AccountTest.await(() -> main.loadingView.getVisibility() == View.GONE);
        assertEquals(0, SheetsTest.count("SELECT COUNT(*) FROM sheets WHERE folder = ?", work));
    }

    /** The main screen the launcher handed the file to, with the group title chosen in its group chooser. */
    static wm_MainActivity choose(wm_LuancherActivity launcher, String title) {
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        GroupSelectorSheet chooser = (GroupSelectorSheet) main.getSupportFragmentManager().findFragmentByTag("import_group_selector");
        ViewGroup rows = chooser.requireView().findViewById(R.id.group_list_view);
        int row = 0;
        while (row < rows.getChildCount() && !StartTest.shows(rows.getChildAt(row), title)) {
            row++;
        }
        assertTrue("the group is listed", row < rows.getChildCount());
        rows.getChildAt(row).performClick();
        return main;
    }
}
