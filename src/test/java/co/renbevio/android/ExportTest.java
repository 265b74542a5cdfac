package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import app.editor2.SheetStore;
import app.editor2.TableDocument;
import app.markdown.MarkdownParser3;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Export and share: a sheet with a heading, a list, a link and a table exported from its info screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class ExportTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /** A sheet in the app's own markup: its links, footnotes and tables are inline "![lnk:…]", "![fnt:…]" and "![tbl:…]" objects. */
    static String sheet() {
        TableDocument table = new TableDocument("");
        table.resize(2, 2);
        table.setCell(0, 0, "who");
        table.setCell(0, 1, "what");
        table.setCell(1, 0, "Ann");
        table.setCell(1, 1, "slides");
        return "# Plan\n\n- write the report" + MarkdownParser3.encodeFootnote("due on friday") + "\n- ![lnk:send it?https%3A%2F%2Fexample.com%2Fsend?]\n\n![tbl:"
                + table.toJson() + "]\n";
    }

    @Test
    public void theMarkdownExportWritesTheSheetAndSharesTheFile() throws Exception {
        // As on a device, the public Documents folder lies inside external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        String sheet = HistoryTest.putSheet();
        // A second table has only its header row.
        TableDocument header = new TableDocument("");
        header.resize(1, 2);
        header.setCell(0, 0, "day");
        header.setCell(0, 1, "room");
        header.hasHeaderRow = true;
        SheetStore.getInstance().findSheet(sheet).editContent(0, sheet() + "\n![tbl:" + header.toJson() + "]\n");
        assertTrue(SheetStore.getInstance().findSheet(sheet).waitForSave());
        wm_EditorInfoActivity info = Robolectric.buildActivity(wm_EditorInfoActivity.class,
                new Intent().putExtra("sheet_guid", sheet)).setup().get();
        info.findViewById(R.id.export_md_btn).performClick();
        Intent chooser = AccountTest.await(() -> shadowOf(info).getNextStartedActivity());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/markdown", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri names the file under the provider's external-storage root.
        assertEquals("co.renbevio.android.fileprovider", file.getAuthority());
        String path = file.getPath().substring(file.getPath().indexOf('/', 1));
        String written = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(Environment.getExternalStorageDirectory(), path).toPath()), StandardCharsets.UTF_8);
        for (String part : new String[] {"# Plan\n", "- write the report[^1]\n", "[send it](https://example.com/send)",
                "| --- | --- |", "| who | what |", "| Ann | slides |", "[^1]: due on friday",
                "| day | room |\n| --- | --- |"}) {
            assertTrue(part + " in " + written, written.contains(part));
        }
    }
}
