/*
 * Robolectric tests of a sheet's info screen and its version history, each starting from putSheet,
 * which signs in, creates a group "Work" and saves one sheet in it. The first test edits that
 * sheet through SheetStore and reads the counts shown by the info screen. The second types two
 * edits in the editor, walks editor, info, history and preview screens by replaying their intents,
 * restores a version and hands the results back down the same chain. The third opens history
 * directly and saves an older version as a new sheet. All reads go through the SheetStore,
 * GroupManager and Database singletons.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.ExecutorUtil;
import java.util.concurrent.TimeUnit;
import app.sync.Database;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_HistoryActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;
import co.renbevio.android.editor.wm_Editor;
import app.editor2.SyncRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sheet info and history: the info screen's counts, and a sheet edited twice restored to its first text. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class HistoryTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /**
     * Each text starts with the one before it, so the editor loop can append only the new suffix
     * instead of replacing the text.
     */
    static final String FIRST = "Plan\nwrite the report";
    static final String SECOND = FIRST + "\nsend it to the whole team on monday morning";
    static final String THIRD = SECOND + "\nthen book the meeting room for the review";

    @Test
    public void theInfoScreenCountsTheSheetsWordsCharactersAndReadingTime() throws Exception {
        String sheet = putSheet();
        // Markdown marks and a link's address (the app's "![lnk:text?url?]" form) are not counted.
        SheetStore.getInstance().findSheet(sheet).editContent(0, "# Rome\n- **see** the *forum*\n- eat ![lnk:pizza?https%3A%2F%2Fp.example?]");
        // The info screen is built only after the save has finished, so it counts the edited text.
        assertTrue(SheetStore.getInstance().findSheet(sheet).waitForSave());
        wm_EditorInfoActivity info = Robolectric.buildActivity(wm_EditorInfoActivity.class,
                new Intent().putExtra("sheet_guid", sheet)).setup().get();
        // The counts are made off the main thread and then shown.
        AccountTest.await(() -> info.statsReady);
        // The six counted words are Rome, see, the, forum, eat and pizza; the link's address adds
        // none.
        assertEquals("6\n" + info.getString(R.string.statistics_words), text(info, R.id.word_count_txt));
        assertEquals("26\n" + info.getString(R.string.statistics_chars), text(info, R.id.chars_count_txt));
        assertEquals("00:01\n" + info.getString(R.string.reading_time), text(info, R.id.read_time_txt));
        // The creation time depends on the clock, so only the label at its end is checked.
        assertTrue(text(info, R.id.create_time_txt).endsWith(info.getString(R.string.create_date)));
    }

    /** A signed-in user with a group "Work" holding one sheet; the group thread's rebuilds are let finish first. */
    static String putSheet() throws Exception {
        FreshStores.signIn("history@mail.example");
        GroupManager.getInstance().addGroup("Work", "", null, () -> { });
        // Each round waits up to five seconds for an empty task on the group thread's executor,
        // then runs what is waiting on the main looper; the second round lets work queued by the
        // first pass finish too.
        for (int i = 0; i < 2; i++) {
            ExecutorUtil.executorFor("co.renbevio.android.group_thread").submit(() -> { }).get(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        // The lookup expects a "Work" row to exist; get(0) throws if the group was not stored.
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Work"}).get(0).get(0);
        // The returned value is the new sheet's guid, which every test uses as the key for
        // findSheet and loadSheet.
        return SheetStore.getInstance().saveSheetContent(group, FIRST);
    }

    /**
     * The cast fails if the view with that id is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aSheetEditedTwiceShowsTwoVersionsNewestFirstAndRestoresTheOlder() throws Exception {
        String sheet = putSheet();
        wm_EditorActivity editorActivity = Robolectric.buildActivity(wm_EditorActivity.class,
                new Intent().putExtra("sheet_id", sheet)).setup().get();
        ShadowLooper.idleMainLooper();
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);

        // Two edits, each saved as the editor saves a sheet.
        for (String text : new String[] {SECOND, THIRD}) {
            // Only the part past the editor's current length is inserted; on the first pass the
            // editor holds FIRST, so the line about sending it to the team is appended.
            editor.getText().insert(editor.length(), text.substring(editor.length()));
            ShadowLooper.idleMainLooper();
            // Waiting after each edit keeps the two edits as separate saves, which the history
            // then lists as separate versions.
            assertTrue(SheetStore.getInstance().findSheet(sheet).waitForSave());
        }

        // Editor menu -> info screen -> history button.
        shadowOf(editorActivity).clickMenuItem(R.id.timer_item);
        // The intents that opened each screen are kept, because receiveResult needs them when the
        // results are handed back.
        ShadowActivity.IntentForResult toInfo = shadowOf(editorActivity).getNextStartedActivityForResult();
        wm_EditorInfoActivity info = Robolectric.buildActivity(wm_EditorInfoActivity.class, toInfo.intent).setup().get();
        info.findViewById(R.id.history_btn).performClick();
        ShadowActivity.IntentForResult toHistory = shadowOf(info).getNextStartedActivityForResult();
        wm_HistoryActivity history = Robolectric.buildActivity(wm_HistoryActivity.class, toHistory.intent).setup().get();
        ShadowLooper.idleMainLooper();

        // The current text, then the two saved versions, newest first.
        assertEquals(3, history.versions.size());
        // Versions are expected newest first, each text read from the database by the row's key.
        String[] expected = {THIRD, SECOND, FIRST};
        for (int i = 0; i < 3; i++) {
            SyncRecord row = (SyncRecord) history.versions.get(i);
            assertEquals(expected[i], Database.getInstance().getHistoryContent(row.key, sheet));
        }
        RecyclerView list = history.findViewById(R.id.history_view);
        // Measuring with spec 0 leaves the size unspecified, and the layout binds the rows asked
        // for below; the versions sit at adapter positions 2, 4 and 6 in the order of
        // history.versions.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(history.getString(R.string.current_version),
                ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.history_time)).getText().toString());

        // Without a subscription the oldest version is not opened: the subscription prompt shows.
        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        // A null result means the oldest version's row started no screen.
        assertEquals(null, shadowOf(history).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The prompt is closed before the next row is clicked.
        ShadowDialog.getLatestDialog().dismiss();

        // The version before the last edit is previewed, then restored over the sheet.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        ShadowActivity.IntentForResult toPreview = shadowOf(history).getNextStartedActivityForResult();
        wm_HistoryPreviewActivity preview = Robolectric.buildActivity(wm_HistoryPreviewActivity.class, toPreview.intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(SECOND, ((wm_Editor) preview.findViewById(R.id.edit_text)).getText().toString());
        // Restore asks for confirmation first; the positive button confirms it and the preview
        // finishes.
        shadowOf(preview).clickMenuItem(R.id.restore_sheet);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());

        // Each screen hands the chosen version back to the one that opened it, down to the editor.
        shadowOf(history).receiveResult(toPreview.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        shadowOf(info).receiveResult(toHistory.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        shadowOf(editorActivity).receiveResult(toInfo.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(SECOND, editor.getText().toString());
        // The restored text is also checked in the database, after the editor's save has finished.
        assertTrue(SheetStore.getInstance().findSheet(sheet).waitForSave());
        assertEquals(SECOND, Database.getInstance().loadSheet(sheet).getContent());
    }

    @Test
    public void aVersionSavedAsANewSheetHoldsItsTextInTheSheetsGroup() throws Exception {
        String sheet = putSheet();
        SheetStore.getInstance().findSheet(sheet).editContent(0, SECOND);
        // The save must finish before the history screen opens, so the edit is listed as a
        // version.
        assertTrue(SheetStore.getInstance().findSheet(sheet).waitForSave());
        wm_HistoryActivity history = Robolectric.buildActivity(wm_HistoryActivity.class,
                new Intent().putExtra("history_sheet_guid", sheet)).setup().get();
        RecyclerView list = history.findViewById(R.id.history_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 4 holds the version before the edit, which is FIRST, as the check on the copy's
        // content shows.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        wm_HistoryPreviewActivity preview = Robolectric.buildActivity(wm_HistoryPreviewActivity.class,
                shadowOf(history).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(preview).clickMenuItem(R.id.save_new_sheet);
        // The button's listener runs on the main looper, then the new sheet's list reload on the sheet thread.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SheetsTest.settle();
        assertTrue(preview.isFinishing());

        // The new sheet holds the version's text, in the group of the sheet it came from.
        String copy = shadowOf(preview).getResultIntent().getStringExtra("guid");
        assertEquals(FIRST, Database.getInstance().loadSheet(copy).getContent());
        assertEquals(Database.getInstance().loadSheet(sheet).title, Database.getInstance().loadSheet(copy).title);
    }
}
