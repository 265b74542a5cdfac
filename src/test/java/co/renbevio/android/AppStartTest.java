package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.Database;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void applicationStartsAndTheStoreKeepsAGroupAndASheet() throws Exception {
        // The application named in the manifest is created and its onCreate has run.
        assertSame(RuntimeEnvironment.getApplication(), wm_Application.instance);
        assertNotNull(Database.getInstance());

        GroupManager.getInstance().addGroup("Work", "", null, () -> { });
        // The group tree is rebuilt on the group thread: let it finish before the sheet is added.
        app.sync.ExecutorUtil.executorFor("co.renbevio.android.group_thread").submit(() -> { })
                .get(5, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        ArrayList<ArrayList<String>> rows = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Work"});
        assertEquals(1, rows.size());
        String group = rows.get(0).get(0);
        // Saved on the group thread, which rebuilds the group map that saving reads.
        String sheet = app.sync.ExecutorUtil.executorFor("co.renbevio.android.group_thread")
                .submit(() -> SheetStore.getInstance().saveSheetContent(group, "# Plan\nwrite the report"))
                .get(5, java.util.concurrent.TimeUnit.SECONDS);

        // The store is opened again: what was saved is read back from the database file.
        Database.instance = null;
        Sheet loaded = Database.getInstance().loadSheet(sheet);
        assertEquals("# Plan\nwrite the report", loaded.getContent());
        assertEquals(group, Database.getInstance().rawQuery(
                "SELECT folder FROM sheets WHERE guid = ?", new String[] {sheet}).get(0).get(0));
    }
}
