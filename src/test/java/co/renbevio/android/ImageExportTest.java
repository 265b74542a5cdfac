package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CompoundButton;
import androidx.recyclerview.widget.RecyclerView;
import app.editor2.SheetStore;
import app.export.ExporterBridge;
import app.export.ImageExporter;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_ExportImageSettingsActivity;
import co.renbevio.android.activities.wm_ExportPreviewActivity;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Share as image: the page's script doesn't run under Robolectric, so the test serves the page's
 * data request and posts its bridge messages itself. A class of its own, as FileProvider keeps its
 * roots (per test folder) for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImageExportTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void shareAsImageLoadsThePageWithTheSheetsDataAndSharesTheSavedImage() throws Exception {
        String sheet = HistoryTest.putSheet();
        SheetStore.getInstance().findSheet(sheet).editContent(0, ExportTest.sheet());
        assertTrue(SheetStore.getInstance().findSheet(sheet).waitForSave());
        ImageExporter exporter = shareAsImage(sheet);

        // The page is loaded, and the data.json it asks for holds the sheet with its table cells.
        WebView page = exporter.webView;
        assertEquals(ImageExporter.INDEX_URL, shadowOf(page).getLastLoadedUrl());
        String json = data(exporter).toString();
        assertTrue(json, json.contains("slides") && json.contains("due on friday"));

        // The page's messages: ready, one saved image, finished; the image is shared.
        ExporterBridge bridge = (ExporterBridge) shadowOf(page).getJavascriptInterface(ImageExporter.BRIDGE_NAME);
        bridge.postMessage("{\"action\":\"renbevio-export-image-ready\"}");
        bridge.postMessage("{\"action\":\"renbevio-export-image-save\",\"name\":\"Plan\",\"target\":\"system-share\",\"data\":\"data:image/jpeg;base64,/9j/2Q==\"}");
        bridge.postMessage("{\"action\":\"renbevio-export-image-finished\"}");
        exporter.bridgeExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(exporter.pageLoaded);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/exported/Plan.jpg"));
    }

    @Test
    public void theDisplayScreensNameAndPictureSwitchDecidesWhetherAnImageShowsThem() throws Exception {
        SubscribeTest.signInSubscribed("picture@mail.example"); // the display settings are a subscriber's
        String sheet = SheetStore.getInstance().saveSheetContent(SheetsTest.group("Work"), "Plan\nwrite the report");
        CompoundButton shown = nameAndPicture(Robolectric.buildActivity(wm_ShowActivity.class).setup().get());

        // By default the name and picture are exported: the switch is on, as on the export-image settings.
        assertTrue(shown.isChecked());
        assertTrue(exportSettingsShowNameAndPicture());
        assertTrue(data(shareAsImage(sheet)).getBoolean("showAvatar"));

        shown.performClick();
        assertFalse(exportSettingsShowNameAndPicture());
        assertFalse(data(shareAsImage(sheet)).getBoolean("showAvatar"));

        shown.performClick();
        assertTrue(exportSettingsShowNameAndPicture());
        assertTrue(data(shareAsImage(sheet)).getBoolean("showAvatar"));
    }

    /** Opens the export-image settings, reads its name-and-picture switch and leaves (Back). */
    static boolean exportSettingsShowNameAndPicture() {
        ActivityController<wm_ExportImageSettingsActivity> screen = Robolectric.buildActivity(wm_ExportImageSettingsActivity.class).setup();
        boolean checked = nameAndPicture(screen.get()).isChecked();
        screen.pause().stop().destroy();
        return checked;
    }

    /** The sheet's info screen, "share as image": the preview's exporter once it has loaded the page. */
    static ImageExporter shareAsImage(String sheet) throws Exception {
        wm_EditorInfoActivity info = Robolectric.buildActivity(wm_EditorInfoActivity.class,
                new Intent().putExtra("sheet_guid", sheet)).setup().get();
        info.findViewById(R.id.share_image_btn).performClick();
        wm_ExportPreviewActivity preview = Robolectric.buildActivity(wm_ExportPreviewActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        ImageExporter exporter = preview.previewFragment.exporter;
        exporter.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return exporter;
    }

    /** The data.json the page asks for. */
    static JSONObject data(ImageExporter exporter) throws Exception {
        WebView page = exporter.webView;
        WebResourceResponse data = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, get("https://export-image.example/data.json"));
        return new JSONObject(new String(data.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The "Show my name and picture" switch of a settings screen, its list scrolled to the end. */
    static CompoundButton nameAndPicture(Activity screen) {
        RecyclerView list = EditorTest.find(screen.getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        View title = SettingsTest.find(screen.getWindow().getDecorView(), screen.getString(R.string.show_avatar_export2));
        return EditorTest.find((View) title.getParent(), CompoundButton.class);
    }

    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }
}
