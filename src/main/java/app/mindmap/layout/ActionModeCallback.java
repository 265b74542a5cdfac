package app.mindmap.layout;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.renbevio.android.R;
import co.renbevio.android.mindmap.wm_MindMapView;

/**
 * Floating menu over the selected node: edit its text, add a child or a sibling, delete it with
 * the items under it. The root offers no delete, since its heading holds the map.
 */
public final class ActionModeCallback extends ActionMode.Callback2 {
    public static final int ACTION_EDIT = 1;
    public static final int ACTION_ADD_CHILD = 2;
    public static final int ACTION_ADD_SIBLING = 3;
    public static final int ACTION_DELETE = 4;

    public final wm_MindMapView view;

    public ActionModeCallback(wm_MindMapView view) {
        this.view = view;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Connector node = this.view.selectedNode;
        if (node == null) {
            return false;
        }
        menu.add(Menu.NONE, ACTION_EDIT, 0, R.string.edit);
        menu.add(Menu.NONE, ACTION_ADD_CHILD, 1, R.string.mindmap_add_child);
        menu.add(Menu.NONE, ACTION_ADD_SIBLING, 2, R.string.mindmap_add_sibling);
        if (node.level > 0) {
            menu.add(Menu.NONE, ACTION_DELETE, 3, R.string.delete);
        }
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Connector node = this.view.selectedNode;
        // The menu is closed first, so the view's own actions start without it.
        mode.finish();
        if (node == null) {
            return true;
        }
        switch (item.getItemId()) {
            case ACTION_EDIT:
                this.view.startEdit(node, true);
                return true;
            case ACTION_ADD_CHILD:
                // The view's addSibling inserts an item under the node, its addChild one beside it.
                this.view.addSibling();
                return true;
            case ACTION_ADD_SIBLING:
                this.view.addChild();
                return true;
            case ACTION_DELETE:
                if (this.view.listenerRef != null && this.view.listenerRef.get() != null) {
                    this.view.selectNode(null);
                    ((MindMapListener) this.view.listenerRef.get()).removeBlockStyle(node.start, node.end, node.id);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        if (this.view.actionMode == mode) {
            this.view.actionMode = null;
        }
    }

    /**
     * The menu floats over the selected node, in view pixels.
     */
    @Override
    public final void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        Connector node = this.view.selectedNode;
        if (node == null) {
            super.onGetContentRect(mode, view, outRect);
            return;
        }
        float scale = this.view.scale;
        outRect.set(Math.round((node.bounds.left + this.view.offsetX) * scale), Math.round((node.bounds.top + this.view.offsetY) * scale),
                Math.round((node.bounds.right + this.view.offsetX) * scale), Math.round((node.bounds.bottom + this.view.offsetY) * scale));
    }
}
