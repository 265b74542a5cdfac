package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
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

/** The editor's mind map: a heading's outline opens as a tree, and the map's edits are written back. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class MindMapTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aHeadingsOutlineOpensAsATreeAndANodeEditShowsInTheSheetUntilCtrlZ() throws Exception {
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

        // Ctrl+Z goes to the map, which holds the focus, and undoes the edit in the sheet and the map.
        activity.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON));
        settle();
        assertEquals("# Plan\n- Write\n\t- Draft\n- Ship\n", activity.editor.getText().toString());
        assertTrue(map.rootNode.children.get(0).children.get(0).text.contains("Draft"));
    }

    @Test
    public void aSheetOfSeveralLevelsOpensEachHeadingsListAndTheMapsActionsComeBackIntoTheSheet() throws Exception {
        FreshStores.signIn("levels@mail.example");
        GroupManager.getInstance().addGroup("Work", "", null, () -> { });
        settle();
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Work"}).get(0).get(0);
        String text = "# Biology\n## Cells\n### Parts\n- Nucleus\n- Membrane\n### Types\n- Plant\n- Animal\n"
                + "## Genes\n- DNA\n\t- Bases\n";
        String sheet = SheetStore.getInstance().saveSheetContent(group, text);
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class)
                        .putExtra("sheet_id", sheet).putExtra("group_title", "Work")).setup().get();
        settle();

        // A marker stands beside each heading that opens a list: Parts, Types and Genes.
        java.util.TreeMap<Integer, HeadingMarker> markers = new java.util.TreeMap<>();
        for (Object marker : activity.editor.bulletMarkers.values()) {
            markers.put(((HeadingMarker) marker).lineStart, (HeadingMarker) marker);
        }
        assertEquals(java.util.Arrays.asList(text.indexOf("### Parts"), text.indexOf("### Types"),
                text.indexOf("## Genes")), new ArrayList<>(markers.keySet()));
        new EditorFocusRunnable(activity.editor, markers.lastEntry().getValue(), 1).run();
        settle();
        wm_MindMapView map = activity.mindMapView;
        assertEquals("Genes", map.rootNode.text);
        Connector dna = map.rootNode.children.get(0);
        assertTrue(dna.children.get(0).text.contains("Bases"));

        // Tab on a node adds a child under it, Enter on the heading a new topic under the heading.
        map.selectNode(dna);
        map.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        settle();
        map.commitEdit();
        map.selectNode(map.rootNode);
        map.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        map.commitEdit();
        String subtopic = activity.getString(R.string.subtopic);
        String mainTopic = activity.getString(R.string.main_topic);
        assertEquals(text + "\t- " + subtopic + "\n- " + mainTopic + "\n", activity.editor.getText().toString());
        assertEquals(2, map.rootNode.children.get(0).children.size());

        // Folding a node hides its children in the map; the image holds the map.
        new MindMapTask(map, map.rootNode.children.get(0), 3).run();
        settle();
        assertTrue(map.rootNode.children.get(0).collapsed);
        assertNotNull(map.renderToBitmap());
    }

    /** Lets the app's background executors and the main looper finish what they were given. */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            ShadowLooper.idleMainLooper();
            ArrayList<ExecutorService> executors;
            synchronized (ExecutorUtil.class) {
                executors = new ArrayList<>(ExecutorUtil.executors.values());
            }
            for (ExecutorService executor : executors) {
                try {
                    executor.submit(() -> { }).get(300, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    // A long-lived task (a wait on the network or the main thread) holds this one.
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
