package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import app.editor.EditorFocusRunnable;
import app.editor.HeadingMarker;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.mindmap.layout.Connector;
import app.mindmap.layout.MindMapTask;
import app.sync.Database;
import app.sync.ExecutorUtil;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.mindmap.wm_MindMapView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The editor's mind map: a heading's outline opens as a tree, and an edited node is written back. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class MindMapTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aHeadingsOutlineOpensAsATreeAndANodeEditShowsInTheSheet() throws Exception {
        FreshStores.signIn("mindmap@mail.example");
        GroupManager.getInstance().addGroup("Work", "", null, () -> { });
        settle();
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Work"}).get(0).get(0);
        String sheet = SheetStore.getInstance().saveSheetContent(group,
                "# Plan\n- Write\n\t- Draft\n- Ship\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class)
                .putExtra("sheet_id", sheet).putExtra("group_title", "Work");
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        settle();

        // The mind map marker beside the heading is tapped: the editor runs this task.
        HeadingMarker marker = (HeadingMarker) activity.editor.bulletMarkers.values().iterator().next();
        new EditorFocusRunnable(activity.editor, marker, 1).run();
        ShadowLooper.idleMainLooper();

        wm_MindMapView map = activity.mindMapView;
        assertNotNull(map);
        assertEquals(View.VISIBLE, map.getVisibility());
        Connector root = map.rootNode;
        assertEquals(2, root.children.size());
        Connector write = root.children.get(0);
        assertTrue(write.text, write.text.contains("Write"));
        assertEquals(1, write.children.size());
        Connector draft = write.children.get(0);
        assertTrue(draft.text, draft.text.contains("Draft"));
        assertTrue(root.children.get(1).text.contains("Ship"));

        // The node is selected and edited, and the edit is committed.
        new MindMapTask(map, draft, 0).run();
        map.editor.setText("Outline");
        map.commitEdit();
        settle();
        // The item keeps its place and its list marker in the sheet's Markdown.
        assertEquals("# Plan\n- Write\n\t- Outline\n- Ship\n", activity.editor.getText().toString());
    }

    /** Lets the app's background executors and the main looper finish what they were given. */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            ShadowLooper.idleMainLooper();
            for (java.util.Map.Entry<String, ExecutorService> executor : new ArrayList<>(ExecutorUtil.executors.entrySet())) {
                try {
                    executor.getValue().submit(() -> { }).get(300, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    // A long-lived task (a wait on the network or the main thread) holds this one.
                    System.out.println("BUSY " + executor.getKey());
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
