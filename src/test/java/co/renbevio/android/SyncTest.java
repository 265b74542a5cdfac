/*
 * Robolectric tests of the app's sync against a NotesServer shared instance. Each test signs in
 * with the app's own HttpRequest, changes local data or server state, and calls sync with a
 * condition. sync keeps starting scheduler passes until the condition holds or 20 seconds pass.
 * Another device is simulated by a second token from otherDevice, whose requests go straight to
 * the server. The helpers are package-visible for use by other test classes.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.widget.TextView;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.ApiScheduleTask;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.HttpRequest;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.editor.wm_Editor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import server.NotesServer;

/** The app's sync with the server stand-in (stubs/server): what it uploads, downloads, and a lost sign-in. */
// The JDK's own TLS on both ends: Robolectric's Conscrypt provider breaks the JDK server's TLS set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /**
     * Shared by every test in the class, so server-side state carries over between them; each test
     * therefore uses its own address.
     */
    static NotesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = NotesServer.shared();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aNewSheetReachesTheServer() {
        String address = "writer@mail.example";
        signIn(address);
        String sheet = SheetStore.getInstance().saveSheetContent(newGroup("Work"), "Plan\nwrite the report");

        // The server must hold exactly the saved text under that sheet's id; its account data must
        // then name the group as well.
        sync(() -> "Plan\nwrite the report".equals(server.sheetText(address, sheet)));
        assertTrue(server.accountJson(address).contains("Work"));
    }

    @Test
    public void aSheetMadeOnAnotherDeviceIsStoredWithItsBodyInItsGroup() {
        String address = "two-phones@mail.example";
        signIn(address);
        String group = newGroup("Home");
        // The group has to be on the server before the other device makes a sheet referring to it.
        sync(() -> server.accountJson(address).contains("Home"));
        // The other device signs in to the same account and makes a sheet in that group.
        String otherToken = otherDevice(address);
        HashMap<String, String> sheet = new HashMap<>();
        sheet.put("local_id", "made-on-the-phone");
        sheet.put("content", "Shopping\nmilk");
        sheet.put("directory_local_id", group);
        // directory_local_id carries this device's group guid, so the downloaded sheet must land
        // in that same folder.
        call("article", sheet, otherToken);

        String query = "SELECT content FROM sheets WHERE guid = 'made-on-the-phone' AND folder = ?";
        // The emptiness check comes first, so get(0) is never called before the sheet has arrived.
        sync(() -> !Database.getInstance().rawQuery(query, new String[] {group}).isEmpty()
                && "Shopping\nmilk".equals(Database.getInstance().rawQuery(query, new String[] {group}).get(0).get(0)));
    }

    @Test
    public void aPictureUploadedHereComesBackToADeviceThatLacksIt() throws Exception {
        signIn("photographer@mail.example");
        String key = "a1b2c3d4".repeat(4) + ".jpeg";
        // The picture is written where the cache keeps it: the sharded subfolder for its key
        // inside the attachments folder.
        File original = new File(new File(AttachmentCache.getInstance().attachmentsDir, AttachmentCache.getSharded(key)), key);
        original.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(original)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        long size = original.length();
        String sheet = SheetStore.getInstance().saveSheetContent(newGroup("Trips"), "Trip\n![img:" + key + "?sea.jpeg?40x30?medium]\n");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class).putExtra("sheet_id", sheet);
        Robolectric.buildActivity(wm_EditorActivity.class, open).setup();
        // The attachments table printed as rows must be exactly one row with need_sync 0, which
        // the test takes as the picture having been uploaded.
        sync(() -> "[[0]]".equals(Database.getInstance().rawQuery("SELECT need_sync FROM attachments", null).toString()));

        // The picture is gone here, as on a device that only has the sheet: opening it fetches the picture.
        AttachmentCache.getInstance().clearAll();
        AttachmentCache.getInstance().renderSizes.clear();
        Database.getInstance().rawQuery("DELETE FROM attachments", null);
        Robolectric.buildActivity(wm_EditorActivity.class, open).setup();
        sync(() -> AttachmentCache.getInstance().getOriginal(key) != null);
        // Equal length shows the whole file came back, not only a render of it.
        assertEquals(size, AttachmentCache.getInstance().getOriginal(key).length());
    }

    @Test
    public void aLostSignInLeadsBackToTheSignInScreen() throws Exception {
        String address = "traveller@mail.example";
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        // Signed in through the screens, so main is the activity that must react when the sign-in
        // is lost.
        AccountTest.signInThroughTheScreens(main, address);
        // The account is signed out elsewhere: the next request is answered 401.
        server.invalidateTokens(address);

        sync(() -> !UserAccount.getInstance().isLoggedIn());
        // The start of the sign-in screen is posted to the main looper; this runs it before the
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals(wm_LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewSheetTooLargeForTheServerWaitsUntilItIsSmallerWhileTheOthersUpload() {
        String address = "long-writer@mail.example";
        signIn(address);
        long limit = server.maxSheetBytes;
        // The limit is lowered to 300 bytes and restored in finally, because the server is shared
        // with later tests. The big body is 9 + 600 = 609 bytes; "Short\nmilk" is 10.
        server.maxSheetBytes = 300;
        try {
            String group = newGroup("Drafts");
            String big = SheetStore.getInstance().saveSheetContent(group, "Long one\n" + "words ".repeat(100));
            String small = SheetStore.getInstance().saveSheetContent(group, "Short\nmilk");
            // A main screen is needed to show the dialog about the sheet that is too large.
            Robolectric.buildActivity(wm_MainActivity.class).setup();

            sync(() -> server.sheetText(address, small) != null);
            // The small sheet uploads while the big one waits. Exactly one dialog appears, and its
            // message begins with the big sheet's title in brackets.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("[Long one]"));
            // Made short in the editor, it goes up.
            edit(big, "Long one\nshort now");
            sync(() -> "Long one\nshort now".equals(server.sheetText(address, big)));
            // Still one dialog: the successful upload raised no new warning.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            server.maxSheetBytes = limit;
        }
    }

    @Test
    public void aSheetEditedOnTwoDevicesKeepsBothEditsAndGoesOnSyncing() {
        String address = "two-editors@mail.example";
        signIn(address);
        String sheet = SheetStore.getInstance().saveSheetContent(newGroup("Home"), "Plan\nwrite the report");
        sync(() -> server.sheetText(address, sheet) != null);
        // The other device changes the body first; this one changes it too before it syncs.
        String otherToken = otherDevice(address);
        HashMap<String, String> body = new HashMap<>();
        body.put("local_id", sheet);
        // The other device sends the content_usn it just fetched with its edit; the call passes no
        // parameters.
        body.put("content_usn", ((JSONObject) call("article/" + sheet, null, otherToken)).optString("content_usn"));
        body.put("content", "Plan\nwrite the report\ncall Ann");
        // The callback fails the test if the upload is not answered 200.
        new HttpRequest("", otherToken, body, (code, status, data) -> assertEquals(200, code)).execute("https://upload.notes.example/sheet", null);
        // The local edit is made after the other device's and before any sync, so the two copies
        // differ.
        edit(sheet, "Plan\nwrite the report\nbook a room");

        // Waits until the server holds both additions, then requires the local copy to equal the
        // server's, so the merged text has come back down.
        sync(() -> server.sheetText(address, sheet).contains("call Ann") && server.sheetText(address, sheet).contains("book a room"));
        assertEquals(server.sheetText(address, sheet), Database.getInstance().loadSheet(sheet).getContent());
        // A further edit must still reach the server, showing sync continues after the merge.
        edit(sheet, "Plan\ndone");
        sync(() -> "Plan\ndone".equals(server.sheetText(address, sheet)));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp") // the sign-out row on the screen
    public void aFolderDeletedBeforeTheServerHeardOfItIsWarnedOfAtSignOut() {
        String address = "leaving@mail.example";
        signIn(address);
        String work = newGroup("Work");
        String sheet = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        // Also waits until no sheet row is pending, so the folder counts as known to the server
        // before it is deleted.
        sync(() -> "Plan\nwrite the report".equals(server.sheetText(address, sheet))
                && Database.getInstance().rawQuery("SELECT guid FROM sheets WHERE need_sync <> 0", null).isEmpty());

        // The folder is deleted while the app's requests cannot go out yet.
        CountDownLatch offline = new CountDownLatch(1);
        // This task holds the api thread, parked on the latch, until finally counts it down; an
        // interrupt restores the flag rather than dropping it.
        ExecutorUtil.execute2("co.renbevio.android.api_thread", () -> {
            try {
                offline.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            // List.of is unmodifiable, so removeGroups receives a modifiable copy.
            GroupManager.getInstance().removeGroups(new java.util.ArrayList<>(java.util.List.of(work)), () -> { });
            ShadowLooper.idleMainLooper();
            wm_AccountActivity account = Robolectric.buildActivity(wm_AccountActivity.class).setup().get();
            SettingsTest.clickText(account, account.getString(R.string.signout));
            TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(account.getString(R.string.exit_account_warn), warning.getText().toString());
        } finally {
            // Released in finally, so a failed assertion cannot leave the api thread parked for
            // later tests.
            offline.countDown();
        }
    }

    /** Signs in as the app's e-mail registration does (code, then password), keeping the token in UserAccount. */
    static void signIn(String address) {
        // Registering makes the server record a code, which lastCode reads back for the password
        // step.
        call("mail/register/" + address, null);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", address);
        params.put("code", server.lastCode(address));
        params.put("password", "secret-123");
        JSONObject data = (JSONObject) call("mail/password", params);
        // Stores the token and user id, then runs what the login posted to the main looper.
        UserAccount.getInstance().login(data.optString("token"), data.optString("user_id"));
        ShadowLooper.idleMainLooper();
    }

    static Object call(String path, HashMap<String, String> params) {
        return call(path, params, null);
    }

    static Object call(String path, HashMap<String, String> params, String token) {
        // The answer is read right after execute, so this works only when execute delivers the
        // callback before it returns; otherwise null is returned.
        Object[] answer = new Object[1];
        new HttpRequest(path, token, params, (code, status, data) -> {
            assertEquals(200, code);
            answer[0] = data;
        }).execute("api.app.example", null);
        return answer[0];
    }

    /** Another device signs in to the account; its token. */
    static String otherDevice(String address) {
        HashMap<String, String> login = new HashMap<>();
        login.put("email", address);
        login.put("password", "secret-123");
        // Signs in with the same password signIn set, giving a second token for the same account.
        return ((JSONObject) call("mail/login", login)).optString("token");
    }

    /** Opens the sheet in the editor, puts the text in place of its own and leaves. */
    static void edit(String sheet, String text) {
        ActivityController<wm_EditorActivity> editor = Robolectric.buildActivity(wm_EditorActivity.class,
                new Intent().putExtra("sheet_id", sheet)).setup();
        Editable editable = ((wm_Editor) editor.get().findViewById(R.id.edit_view)).getText();
        editable.replace(0, editable.length(), text);
        // Back is pressed before the lifecycle is wound down, as a user leaving the editor would;
        // then pause, stop and destroy end the activity.
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
    }

    /**
     * Unlike SheetsTest.group, this does not sign in, so the caller must already be signed in.
     */
    static String newGroup(String title) {
        GroupManager.getInstance().addGroup(title, "", null, () -> { });
        ShadowLooper.idleMainLooper();
        return Database.getInstance().rawQuery("SELECT guid FROM groups WHERE title = ?", new String[] {title}).get(0).get(0);
    }

    /**
     * Runs the scheduler's sync pass (as its timer does each second, here every 200 ms) until the
     * condition holds, then lets the requests it queued finish so none reach the next test.
     */
    static void sync(BooleanSupplier done) {
        // One 20-second deadline covers both the wait for the condition and the drain that
        // follows.
        long end = System.currentTimeMillis() + 20_000;
        // Starting at 0 makes the first pass run at once.
        long nextPass = 0;
        while (!done.getAsBoolean()) {
            // Fails only when the condition is still false after the deadline.
            assertTrue("sync timed out", System.currentTimeMillis() < end);
            if (System.currentTimeMillis() >= nextPass) {
                nextPass = System.currentTimeMillis() + 200;
                ExecutorUtil.execute2("co.renbevio.android.apischeduler_thread",
                        new ApiScheduleTask(SyncScheduler.getInstance(), 0));
            }
            pause();
        }
        // The outer task runs after the scheduler work queued before it. It then queues the flag
        // behind any requests already waiting on the api thread, so the flag is set only after
        // those requests run. Unlike the wait above, the drain just stops at the deadline without
        // failing.
        AtomicBoolean drained = new AtomicBoolean();
        ExecutorUtil.execute2("co.renbevio.android.apischeduler_thread",
                () -> ExecutorUtil.execute2("co.renbevio.android.api_thread", () -> drained.set(true)));
        while (!drained.get() && System.currentTimeMillis() < end) {
            pause();
        }
    }

    /**
     * Runs callbacks that worker threads posted to the main looper, then sleeps 20 ms so those
     * threads can proceed. An interrupt becomes an AssertionError.
     */
    static void pause() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
