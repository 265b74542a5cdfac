/*
 * Handles every click on the mind map editor's controls, choosing the action from the mode fixed
 * at construction: recentring the map, opening the style or AI popup, adding a child or sibling
 * node, hiding the map, exporting it as a PDF, or handling the footnote editor. Six of the nine
 * branches dismiss the map view's action mode before they act. All state is held on the editor
 * activity, and each popup branch first dismisses and drops any popup the activity still holds
 * before it builds a new one.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.mindmap.layout.AiPopup;
import app.mindmap.layout.StylePopup;
import app.sync.ExecutorUtil;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.mindmap.wm_MindMapView;
import app.markdown.FileStore;

public final class EditorClickListener implements View.OnClickListener {
    public final int mode;
    public final wm_EditorActivity activity;

    public EditorClickListener(wm_EditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 7 select fixed actions, and any other value falls to the default branch,
        // which closes the footnote editor.
        switch (mode) {
            case 0:
                activity.mindMapView.dismissActionMode();
                activity.mindMapView.centerView(true);
                break;
            case 1:
                activity.mindMapView.dismissActionMode();
                // A popup left from an earlier click is dismissed and cleared, so the activity
                // holds at most one style popup.
                if (activity.stylePopup != null) {
                    activity.stylePopup.dismiss();
                    activity.stylePopup = null;
                }
                StylePopup stylePopup = new StylePopup(activity, activity);
                activity.stylePopup = stylePopup;
                // The row index runs opposite to the stored style value. With four levels, style 0
                // selects index 3 and style 3 selects index 0.
                int levelIndex = Math.abs(activity.mindMapStyle - (stylePopup.levels.size() - 1));
                stylePopup.selectedIndex = levelIndex;
                RecyclerView.Adapter adapter = stylePopup.adapter;
                // The adapter may not exist yet, and in that case the refresh that marks the
                // selected row is skipped.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                activity.stylePopup.showAsDropDown(activity.mindMapStyleBtn);
                activity.stylePopup.showAtLocation(activity.mindMapStyleBtn, 48, 0, 0);
            break;
            case 2:
                activity.mindMapView.dismissActionMode();
                if (activity.aiPopup != null) {
                    activity.aiPopup.dismiss();
                    activity.aiPopup = null;
                }
                // The AI popup is told at construction whether a node is currently selected.
                boolean selNode = activity.mindMapView.selectedNode != null;
                activity.aiPopup = new AiPopup(activity, selNode, activity);
                activity.aiPopup.showAsDropDown(activity.mindMapAiBtn);
                activity.aiPopup.showAtLocation(activity.mindMapAiBtn, 48, 0, 0);
            break;
            case 3:
                // When the map view is null, modes 3 and 4 do nothing.
                if (activity.mindMapView != null) {
                    activity.mindMapView.dismissActionMode();
                    activity.mindMapView.addChild();
                }
                break;
            case 4:
                if (activity.mindMapView != null) {
                    activity.mindMapView.dismissActionMode();
                    activity.mindMapView.addSibling();
                }
                break;
            case 5:
                activity.hideMindMap();
                break;
            case 6:
                activity.mindMapView.dismissActionMode();
                // Below API level 30 the export needs the legacy write permission. If it is
                // missing, the request is launched and the click ends without rendering anything.
                boolean needsLegacyPermission = Build.VERSION.SDK_INT < 30 &&
                        !activity.hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (needsLegacyPermission) {
                    activity.mediaPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                Bitmap bitmap = activity.mindMapView.renderToBitmap();
                if (bitmap != null) {
                    wm_MindMapView mindMapView = activity.mindMapView;
                    // The PDF title is the parsed text of the root node's line, or an empty string
                    // when there is no root node.
                    String pdfTitle = mindMapView.rootNode != null ? FileStore.parseLine(mindMapView.rootNode.text).text.toString() : "";
                    // ActionRunnable in mode 0 carries the activity, title and bitmap and is
                    // handed to the executor with a null name.
                    ExecutorUtil.execute2(null, new ActionRunnable(activity, pdfTitle, bitmap, 0));
                } else {
                    // A null bitmap means nothing was rendered, so the cannot-save string resource
                    // is passed to the activity instead.
                    activity.setItemChecked(R.string.mindmap_cannot_save, true);
                }
                break;
            case 7:
                activity.confirmFootnoteDiscard();
                break;
            default:
                activity.closeFootnoteEditor(true, true);
                break;
        }
    }
}
