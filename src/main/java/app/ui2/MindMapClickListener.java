/*
 * Handles clicks on the tablet mind map toolbar, with the action code given at construction
 * deciding what a click does on the shared activity. Most branches first dismiss the mind map's
 * action mode, so any open action mode is closed before the new UI appears. Popups live in the
 * activity's overflowPopup and contextPopup fields, and an existing one is dismissed and cleared
 * before a new one takes its place. The default branch exports the map as an image: it either asks
 * for storage permission, recording pendingPermissionMode first, or renders and saves the bitmap.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.ExecutorUtil;
import app.ui.ActionRunnable;
import app.mindmap.layout.AiPopup;
import app.mindmap.layout.StylePopup;

import co.renbevio.android.R;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import app.markdown.FileStore;

public final class MindMapClickListener implements View.OnClickListener {
    /**
     * Action codes: 0 recenters, 1 opens the layout style popup, 2 opens the AI popup, 3 adds a
     * child, 4 adds a sibling, 5 closes the map, and any other value saves an image.
     */
    public final int action;
    public final wm_Tablet_MainActivity activity;

    public MindMapClickListener(wm_Tablet_MainActivity wm_tablet_mainactivity, int i) {
        this.action = i;
        this.activity = wm_tablet_mainactivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        wm_Tablet_MainActivity wm_tablet_mainactivity = this.activity;
        switch (i) {
            case 0:
                wm_tablet_mainactivity.mindMapView.dismissActionMode();
                wm_tablet_mainactivity.mindMapView.centerView(true);
                return;
            case 1:
                wm_tablet_mainactivity.mindMapView.dismissActionMode();
                if (wm_tablet_mainactivity.overflowPopup != null) {
                    wm_tablet_mainactivity.overflowPopup.dismiss();
                    wm_tablet_mainactivity.overflowPopup = null;
                }
                StylePopup popup = new StylePopup(wm_tablet_mainactivity, wm_tablet_mainactivity);
                wm_tablet_mainactivity.overflowPopup = popup;
                // With 4 levels, layout 0 gives |0 - 3| = 3 and layout 3 gives 0, so the selected
                // row runs opposite to the layout index.
                popup.selectedIndex = Math.abs(wm_tablet_mainactivity.mindMapLayout - (popup.levels.size() - 1));
                RecyclerView.Adapter adapter = popup.adapter;
                // The adapter can be null, so it is refreshed only when present; the refresh makes
                // the highlighted row follow selectedIndex.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                wm_tablet_mainactivity.overflowPopup.showAsDropDown(wm_tablet_mainactivity.mindMapLayoutButton);
                wm_tablet_mainactivity.overflowPopup.showAtLocation(wm_tablet_mainactivity.mindMapLayoutButton, 48, 0, 0);
                return;
            case 2:
                wm_tablet_mainactivity.mindMapView.dismissActionMode();
                if (wm_tablet_mainactivity.contextPopup != null) {
                    wm_tablet_mainactivity.contextPopup.dismiss();
                    wm_tablet_mainactivity.contextPopup = null;
                }
                // The AI popup is built with a flag that is true only when the map has a selected
                // node.
                boolean z2 = wm_tablet_mainactivity.mindMapView.selectedNode != null;
                wm_tablet_mainactivity.contextPopup = new AiPopup(wm_tablet_mainactivity, z2, wm_tablet_mainactivity);
                wm_tablet_mainactivity.contextPopup.showAsDropDown(wm_tablet_mainactivity.mindMapAiButton);
                wm_tablet_mainactivity.contextPopup.showAtLocation(wm_tablet_mainactivity.mindMapAiButton, 48, 0, 0);
                return;
            case 3:
                wm_MindMapView wm_mindmapview = wm_tablet_mainactivity.mindMapView;
                // Cases 3 and 4 check mindMapView for null, unlike the other branches, and do
                // nothing when there is no map view.
                if (wm_mindmapview != null) {
                    wm_mindmapview.dismissActionMode();
                    wm_tablet_mainactivity.mindMapView.addChild();
                    return;
                }
                return;
            case 4:
                wm_MindMapView wm_mindmapview2 = wm_tablet_mainactivity.mindMapView;
                if (wm_mindmapview2 != null) {
                    wm_mindmapview2.dismissActionMode();
                    wm_tablet_mainactivity.mindMapView.addSibling();
                    return;
                }
                return;
            case 5:
                int i3 = wm_Tablet_MainActivity.DEFAULT_FLAG;
                wm_tablet_mainactivity.closeMindMap(true);
                return;
            default:
                wm_tablet_mainactivity.mindMapView.dismissActionMode();
                // Saving the image needs storage permission first
                if (wm_tablet_mainactivity.needsStoragePermission()) {
                    // Mode 10 is recorded before the request is launched, and the click returns
                    // without rendering, so nothing is saved on this click.
                    wm_tablet_mainactivity.pendingPermissionMode = 10;
                    wm_tablet_mainactivity.storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    return;
                }
                // A null bitmap means nothing could be rendered, and the user gets the cannot-save
                // toast instead.
                Bitmap bitmap = wm_tablet_mainactivity.mindMapView.renderToBitmap();
                if (bitmap != null) {
                    wm_MindMapView wm_mindmapview3 = wm_tablet_mainactivity.mindMapView;
                    // The title stays empty when there is no root node; otherwise it is the text
                    // FileStore.parseLine yields for the root node's text.
                    String str = "";
                    if (wm_mindmapview3.rootNode != null) {
                        FileStore.getInstance();
                        str = FileStore.parseLine(wm_mindmapview3.rootNode.text).text.toString();
                    }
                    // Rendering happens on the calling thread, while saving is handed to the
                    // executor as ActionRunnable mode 24 with the title and bitmap.
                    ExecutorUtil.execute2(null, new ActionRunnable(wm_tablet_mainactivity, str, bitmap, 24));
                    return;
                }
                wm_tablet_mainactivity.showToast(R.string.mindmap_cannot_save);
                return;
        }
    }
}
