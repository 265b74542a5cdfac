/*
 * Handles the toolbar buttons of a history preview. Back pops the parent back stack, and more
 * opens a drop-down that offers restore or save as new.
 */
package app.ui2;

import android.view.Gravity;
import android.view.View;

import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;

import app.sync.ResponseDispatcher;

import co.renbevio.android.R;

import java.util.ArrayList;

public final class ToolbarClickListener implements View.OnClickListener {
    public final HistoryPreviewFragment host;
    // 0 = back, otherwise more
    public final int kind;

    public ToolbarClickListener(HistoryPreviewFragment historyPreviewFragment_, int kind) {
        this.kind = kind;

        this.host = historyPreviewFragment_;
    }

    public void onClickBack(View view) {
        Fragment fragment;
        fragment = this.host;
        if (fragment.isAdded()) {
            fragment.getParentFragmentManager().popBackStack();
        }
    }

    public void onClickMore(View view) {
        HistoryPreviewFragment win = this.host;
        // Nothing happens if the fragment is detached or restoreAllowed is false, so the menu
        // never opens in that state.
        if (!win.isAdded() || !win.restoreAllowed) {
            return;
        }

        ArrayList<String> peel = new ArrayList<>();
        // Order matters here: restore is position 0 and save as new is position 1 in the menu's
        // list.
        peel.add(win.getString(R.string.restore_sheet));
        peel.add(win.getString(R.string.save_new_sheet));

        GroupPopupMenu popupMenu = new GroupPopupMenu(win.requireContext(), peel);
        popupMenu.itemClickListener = new ResponseDispatcher(24, win);
        // The popup is anchored to the tapped button, shifted 0 horizontally and 20 pixels down,
        // and aligned to its end edge.
        PopupWindowCompat.showAsDropDown(popupMenu, view, 0, 20, Gravity.END);
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                onClickBack(view);
                break;
            default:
                onClickMore(view);
                break;
        }
    }
}
