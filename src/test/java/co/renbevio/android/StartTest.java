/*
 * Robolectric tests of how the app starts. They launch the launcher activity with an intent, check
 * which activity it starts, build that one, and check that seeded data is on screen.
 * putGroupAndSheet seeds an account, a "Work" group and a sheet. launch performs the routing check
 * and saves a screenshot. The PHONE and TABLET qualifiers set the device configuration that
 * decides between the phone and tablet main screens. shows is a view-tree text search that other
 * tests reuse.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.Database;
import co.renbevio.android.activities.wm_LuancherActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, as Android does it: the launcher activity is launched by its MAIN/LAUNCHER intent and
 * routes to the main screen. Each screen reached is saved as target/screens/NAME.png.
 */
// The server stand-in runs on the JDK's own TLS: Robolectric's Conscrypt breaks its set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /**
     * Robolectric resource qualifiers: smallest width, width, height and orientation. The tests
     * expect PHONE to route to wm_MainActivity and TABLET to wm_Tablet_MainActivity.
     */
    static final String PHONE = "sw411dp-w411dp-h891dp-port";
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Test
    @Config(qualifiers = PHONE)
    public void phoneStartsOnTheMainScreenWithGroupsAndSheets() throws Exception {
        putGroupAndSheet();
        Activity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                wm_MainActivity.class, "phone");
        assertTrue(shows(main.getWindow().getDecorView(), "Work"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletStartsOnTheTabletMainScreenWithGroupsAndSheets() throws Exception {
        putGroupAndSheet();
        Activity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                wm_Tablet_MainActivity.class, "tablet");
        assertTrue(shows(main.getWindow().getDecorView(), "Work"));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void aSharedFileIsHandedToTheMainScreensImport() throws Exception {
        Uri uri = Uri.parse("content://files/notes.md");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/markdown");
        // Only the intent the launcher started is checked; the main screen is never built, so no
        // import runs here. The URI has to arrive three ways: the "import" flag, the "uri" string
        // and the clip data.
        Intent routed = shadowOf(Robolectric.buildActivity(wm_LuancherActivity.class, view).setup().get())
                .getNextStartedActivity();
        assertEquals(wm_MainActivity.class.getName(), routed.getComponent().getClassName());
        assertTrue(routed.getBooleanExtra("import", false));
        assertEquals(uri.toString(), routed.getStringExtra("uri"));
        assertEquals(uri, routed.getClipData().getItemAt(0).getUri());
    }

    static void putGroupAndSheet() throws Exception {
        // A signed-in user (the sign-in screens have tests of their own).
        FreshStores.signIn("starter@mail.example");
        GroupManager.getInstance().addGroup("Work", "", null, () -> { });
        // The group tree is rebuilt on the group thread: let it finish before the sheet is added.
        app.sync.ExecutorUtil.executorFor("co.renbevio.android.group_thread").submit(() -> { })
                .get(5, java.util.concurrent.TimeUnit.SECONDS);
        // The future of the empty task completes only once the group thread reaches it, which
        // bounds the wait for the rebuild that addGroup queued; a timeout after 5 seconds fails
        // the test. The main looper then runs what that work posted before the guid is read.
        ShadowLooper.idleMainLooper();
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Work"}).get(0).get(0);
        // Saved on the group thread, which rebuilds the group map that saving reads.
        app.sync.ExecutorUtil.executorFor("co.renbevio.android.group_thread")
                .submit(() -> SheetStore.getInstance().saveSheetContent(group, "Plan\nwrite the report"))
                .get(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * The launcher must start exactly the expected class, or the assertion fails; a launcher that
     * starts nothing gives null and fails on getComponent. The intent it started is then used to
     * build that activity, just as the system would.
     */
    static Activity launch(Intent intent, Class<? extends Activity> expected, String device) throws Exception {
        Activity launcher = Robolectric.buildActivity(wm_LuancherActivity.class, intent).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(expected, next).setup().get();
        // Runs the main looper's pending work so loaded groups are laid out before the screenshot
        // and the callers' checks.
        ShadowLooper.idleMainLooper();
        screenshot(main, device + "-main");
        return main;
    }

    /**
     * Depth-first search that stops at the first match. isShown also needs every ancestor to be
     * visible, so text inside a hidden container does not count. The match is a substring, so
     * "Plan" also matches "Plan 2".
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the root view at its current size into an ARGB bitmap; a root that is not yet laid out
     * has zero size, and createBitmap rejects that. The PNG overwrites any file of the same name,
     * and its quality value has no effect because PNG is lossless.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
