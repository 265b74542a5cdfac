/*
 * Drives the picture flow on a phone configuration. Two small JPEG files are written into the
 * attachment cache, and a sheet naming both is saved and opened in the editor. The preview is
 * built from the intent the editor starts and is checked for its starting page, a page change, a
 * double-tap zoom and the file its share chooser carries. The pager must be measured and laid out
 * before its pages can be read as children.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.ui.ZoomableImageView;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_ImagePreviewActivity;
import co.renbevio.android.editor.wm_Editor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Pictures: a picture tapped in a sheet opens in the preview, which swipes, zooms and shares. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class PicturesTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aTappedPictureOpensSwipesToTheOtherZoomsAndIsShared() throws Exception {
        FreshStores.signIn("pictures@mail.example");
        GroupManager.getInstance().addGroup("Trips", "", null, () -> { });
        // Lets anything addGroup posted to the main looper run before the groups table is queried.
        ShadowLooper.idleMainLooper();
        // The first column of the first row; with no "Trips" row the get throws and the test fails
        // here.
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Trips"}).get(0).get(0);
        // Attachment keys are 32 characters and the format.
        String first = "a1b2c3d4".repeat(4) + ".jpeg", second = "e5f6a7b8".repeat(4) + ".jpeg";
        for (String key : new String[] {first, second}) {
            // Each file lies in the subdirectory getSharded gives for its key, named by the key
            // itself; mkdirs creates that subdirectory, which may not exist yet.
            File dir = new File(AttachmentCache.getInstance().attachmentsDir, AttachmentCache.getSharded(key));
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
                // The 40×30 size matches the size written beside each key in the sheet.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        String sheet = SheetStore.getInstance().saveSheetContent(group, "Trip\n![img:" + first
                + "?sea.jpeg?40x30?medium]\n![img:" + second + "?hill.jpeg?40x30?medium]\n");
        wm_EditorActivity editorActivity = Robolectric.buildActivity(wm_EditorActivity.class,
                new Intent().putExtra("sheet_id", sheet)).setup().get();
        ShadowLooper.idleMainLooper();
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        // The keys come back in the order the pictures stand in the sheet.
        assertEquals(Arrays.asList(first, second), editor.getLinkUrls());

        // The second picture is tapped and "open" chosen from its menu.
        editorActivity.setTitle2(second);
        // The intent setTitle2 started carries what the preview needs, so the preview is built
        // from it; page 1 is the second picture, the one tapped.
        wm_ImagePreviewActivity preview = Robolectric.buildActivity(wm_ImagePreviewActivity.class,
                shadowOf(editorActivity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, preview.viewPager.getCurrentItem());
        int exactly = android.view.View.MeasureSpec.EXACTLY;
        // Without an exact size and a layout the pager creates no page views, and getChildAt(0)
        // below would find none.
        preview.viewPager.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, exactly),
                android.view.View.MeasureSpec.makeMeasureSpec(1600, exactly));
        preview.viewPager.layout(0, 0, 1000, 1600);
        preview.viewPager.setCurrentItem(0); // swiped to the first
        ShadowLooper.idleMainLooper();
        assertEquals(0, preview.viewPager.getCurrentItem());

        // A double tap zooms the page in.
        ZoomableImageView page = (ZoomableImageView) preview.viewPager.getChildAt(0);
        // Two 50 ms taps at the same point, 150 ms apart, are expected to read as a double tap
        // that doubles the scale.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(2.0f, page.getScale(), 0.01f);

        // Share hands a copy of the picture's file to the chooser.
        shadowOf(preview).clickMenuItem(R.id.share_image);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(shared.getPath()).length() > 0);
        // The first picture, not the tapped second one, because the pager was moved to page 0.
        assertTrue(shared.getPath().endsWith("/" + first)); // the picture on screen
    }
}
