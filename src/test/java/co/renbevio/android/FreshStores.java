package co.renbevio.android;

import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;
import server.NotesServer;
import server.TestAccounts;

/**
 * Each test method starts from empty stores. Put this one line in every test class:
 *
 * <pre>    &#64;org.junit.Rule public final FreshStores fresh = new FreshStores();</pre>
 *
 * Robolectric makes a new wm_Application (with new files) for each test method, but the stores it
 * opens (Database, GroupManager, SheetStore, UserAccount, ...) are static and would stay on the
 * previous test's files. After each test the app's worker threads are let finish and every store
 * is forgotten; before each test the stores are opened again on this test's (empty) files.
 *
 * Where the screen under test talks to the server stand-in, sign in with {@link #signIn} (the class
 * needs {@code @ConscryptMode(ConscryptMode.Mode.OFF)}, see SyncTest).
 */
public final class FreshStores extends ExternalResource {

    /**
     * The previous test's background threads (the sync timer among them) may have opened a store
     * again on that test's files: each is opened anew, in wm_Application's order, on this test's.
     */
    @Override
    protected void before() {
        forget();
        app.sync.Database.getInstance();
        app.sync.DownloadState.getInstance();
        app.sync.UserAccount.getInstance();
        app.sync.DisplaySettings.getInstance();
        app.sync.AttachmentCache.getInstance();
        app.markdown.FileStore.getInstance();
        app.editor2.GroupManager.getInstance();
        app.editor2.SheetStore.getInstance();
    }

    @Override
    protected void after() {
        // SyncScheduler's timer outlives the test: without a token its passes send nothing, so no
        // answer for this test's account reaches the next one's. The stored token goes too, since a
        // tick between this test and the next opens the account again from this test's files.
        // A task on one worker may queue the next on another (a sync pass hands its requests to the
        // api thread): each round joins them all.
        app.sync.UserAccount.getInstance().token = null;
        app.sync.Database.getInstance().put("", "token");
        for (int round = 0; round < 3; round++) {
            ArrayList<ExecutorService> workers;
            synchronized (ExecutorUtil.class) {
                workers = new ArrayList<>(ExecutorUtil.executors.values());
            }
            for (ExecutorService worker : workers) {
                try {
                    worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new AssertionError("a worker thread is still busy", e);
                }
            }
        }
        forget();
        // Made only by wm_Application.onCreate, which registers it for the next test's application.
        app.sync.ActivityTracker.instance = null;
    }

    static void forget() {
        app.sync.Database.instance = null;
        app.sync.DownloadState.instance = null;
        app.sync.UserAccount.instance = null;
        app.sync.DisplaySettings.instance = null;
        app.sync.AttachmentCache.instance = null;
        app.sync.FileCache.instance = null;
        app.sync.FileCache.listInstance = null;
        app.sync.SheetShortcuts.instance = null;
        app.sync.WhatsNewChecker.instance = null;
        app.markdown.FileStore.instance = null;
        app.editor2.GroupManager.instance = null;
        app.editor2.SheetStore.instance = null;
        app.editor2.TagManager.instance = null;
        app.theme.ThemeManager.instance = null;
        app.ai.CategoryStore.instance = null;
        app.pay.PaymentService.instance = null;
        try {
            // The screens and stores of the test that ended stay subscribed to the bus otherwise.
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Numbers the addresses: the server stand-in outlives a test, its accounts with it. */
    static int accounts;

    /**
     * Signs in a new account of the server stand-in, as the app is on a device: the main looper
     * has run once first (a new UserAccount queues a signed-out event). Returns the account's
     * address, the e-mail given with a number in front.
     */
    public static String signIn(String email) {
        ShadowLooper.idleMainLooper();
        String address = (++accounts) + "." + email;
        try {
            String[] account = TestAccounts.signedIn(NotesServer.shared(), address);
            UserAccount.getInstance().login(account[1], account[0]);
            return address;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
