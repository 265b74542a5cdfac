package com.google.android.material.snackbar;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.editor.MapResultCallback;
import app.editor.SliderBarAdapter;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.settings.adapters.FontAdapter;
import app.settings.adapters.ShortcutsAdapter;
import app.sync.DisplaySettings;
import app.sync.SheetItem;
import app.sync.SheetShortcuts;
import app.ui2.FontListAdapter;
import app.ui2.SheetFragment;
import app.ui2.SheetListAdapter;
import app.ui2.ShortcutAdapter;

import co.renbevio.android.editor.wm_SliderBar;

/**
 * Row click chosen by {@code id} for the adapter and the row's item: 4 and 8
 * pick a font, 5 and 9 unpin a launcher shortcut, 7 jumps to an outline entry, 10 opens (or, in
 * edit mode, marks) a sheet of the tablet list, 11 does the same on the phone list.
 */
public final class RowClickListener implements View.OnClickListener {
    public final int id;
    public final Object adapter;
    public final Object item;

    public RowClickListener(int id, Object adapter, Object item) {
        this.id = id;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 4:
            case 8:
                DisplaySettings.getInstance().setFontName((String) this.item);
                ((RecyclerView.Adapter) this.adapter).notifyDataSetChanged();
                return;
            case 5: {
                ShortcutsAdapter adapter = (ShortcutsAdapter) this.adapter;
                SheetItem item = (SheetItem) this.item;
                SheetShortcuts.getInstance().removeShortcut(adapter.activity, item.guid);
                adapter.items.remove(item);
                adapter.notifyDataSetChanged();
                adapter.activity.emptyView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            }
            case 7: {
                // The bar closes and its owner scrolls to the chosen heading.
                wm_SliderBar bar = ((SliderBarAdapter) this.adapter).bar;
                bar.hide();
                WeakReference<MapResultCallback> delegate = bar.delegateRef;
                if (delegate != null && delegate.get() != null) {
                    delegate.get().accept((HashMap) this.item);
                }
                return;
            }
            case 9: {
                ShortcutAdapter adapter = (ShortcutAdapter) this.adapter;
                SheetItem item = (SheetItem) this.item;
                if (!adapter.host.isAdded()) {
                    return;
                }
                SheetShortcuts.getInstance().removeShortcut(adapter.host.requireContext(), item.guid);
                adapter.items.remove(item);
                adapter.notifyDataSetChanged();
                adapter.host.emptyView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            }
            case 11: {
                // Phone sheet list: while the action menu is open a tap selects or unselects the
                // sheet; otherwise it opens the sheet in the editor (ignored in sort mode).
                app.ui.SheetListAdapter adapter = (app.ui.SheetListAdapter) this.adapter;
                int position = ((RecyclerView.ViewHolder) this.item).getBindingAdapterPosition();
                Sheet sheet = position == -1 ? null : SheetStore.getInstance().getSheetAt(position);
                if (sheet == null) {
                    return;
                }
                app.ui.SheetListFragment fragment = adapter.host;
                if (fragment.actionMenuOpen) {
                    app.ui.SheetListFragment.toggleItemSelected(fragment, sheet.guid, position);
                } else {
                    fragment.openEditor(sheet.guid, false);
                }
                return;
            }
            default: {
                // 10
                SheetListAdapter adapter = (SheetListAdapter) this.adapter;
                int position = ((RecyclerView.ViewHolder) this.item).getBindingAdapterPosition();
                Sheet sheet = position == -1 ? null : SheetStore.getInstance().getSheetAt(position);
                if (sheet == null) {
                    return;
                }
                SheetFragment fragment = adapter.fragment;
                if (fragment.editing) {
                    // In edit mode a tap marks the sheet (closed is the selection flag); "all" and
                    // "search" show no check box for sheets isKnownGuid accepts.
                    if (("all".equals(fragment.currentQuery) || "search".equals(fragment.currentQuery))
                            && SheetStore.isKnownGuid(sheet.guid)) {
                        return;
                    }
                    sheet.closed = !sheet.closed;
                    adapter.notifyItemChanged(position);
                    fragment.updateMenuButton();
                } else {
                    fragment.openSheet(0, sheet.guid, false);
                }
                return;
            }
        }
    }
}
