/*
 * A click handler for the editor's keyboard toolbar, where the mode given at construction picks
 * one action out of twenty-one branches (0 to 19 plus a default). Many branches stop first in
 * read-only mode, clear the expanded and toolActive flags, forward the action to the
 * EditorCallback behind the keyboard's delegate reference, and then refresh a group of buttons.
 * When the delegate or its target is null, the callback is skipped, but the local view changes and
 * button refreshes still run.
 */
package app.editor;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.sync.DownloadState;
import app.sync.ResponseDispatcher;
import app.theme.ThemeManager;
import co.renbevio.android.R;
import co.renbevio.android.editor.wm_KeyboardView;

public final class KeyboardClickListener implements View.OnClickListener {
    public final int mode;
    public final wm_KeyboardView keyboard;
    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            case 0: {
                // Mode 0 toggles the style tool. A tap while the style list is expanded only
                // collapses it and refreshes the adapter, and the tool toggles on a later tap.
                if (this.keyboard.readonlyMode) {
                    break;
                }
                if (this.keyboard.expanded) {
                    this.keyboard.expanded = false;
                    this.keyboard.styleAdapter.notifyDataSetChanged();
                    break;
                }
                // Footnote editor mode never toggles the style tool.
                if (this.keyboard.footnoteEditorMode || this.keyboard.readonlyMode) {
                    break;
                }
                this.keyboard.toolActive = !this.keyboard.toolActive;
                // Turning the tool on swaps the style button to a close icon in the accent color
                // and hides the AI button and both tab buttons. Turning it off restores the icon
                // and the AI button, and lets updateTabButtons decide which tab buttons show.
                if (this.keyboard.toolActive) {
                    this.keyboard.styleButton.setImageResource(R.drawable.kb_close_style_icon);
                    this.keyboard.styleButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
                    this.keyboard.aiButton.setVisibility(View.GONE);
                    this.keyboard.rightTabButton.setVisibility(View.GONE);
                    this.keyboard.leftTabButton.setVisibility(View.GONE);
                }
                else {
                    this.keyboard.styleButton.setImageResource(R.drawable.kb_style);
                    this.keyboard.styleButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
                    this.keyboard.aiButton.setVisibility(View.VISIBLE);
                    this.keyboard.updateTabButtons();
                }
                // This check follows both branches, so disabled AI hides the button even right
                // after the off branch made it visible.
                if (DownloadState.getInstance().isAiDisabled()) {
                    this.keyboard.aiButton.setVisibility(View.GONE);
                }
                // switchToEditorTab is called on every toggle, on or off.
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).switchToEditorTab();
                    break;
                }
                break;
            }
            // Mode 1 moves the cursor right (onRedo). The navigation buttons refresh after the delegate call, so they
            // reflect its result.
            case 1: {
                // In read-only mode nothing runs, not even updateNavButtons.
                if (!this.keyboard.readonlyMode) {
                    this.keyboard.expanded = false;
                    this.keyboard.toolActive = false;
                    if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                        ((EditorCallback)this.keyboard.delegate.get()).onRedo();
                    }
                    this.keyboard.updateNavButtons();
                    break;
                }
                break;
            }
            case 2: {
                // Mode 2 opens search without clearing expanded or toolActive, unlike modes 13 and
                // 14.
                this.keyboard.showSearch();
                break;
            }
            // Mode 3 returns to the default toolbar. The layout is reset and the other bars hidden
            // before restoreEditorKeyboard runs.
            case 3: {
                this.keyboard.defaultView.setVisibility(View.VISIBLE);
                this.keyboard.resetLayout();
                this.keyboard.searchContainer.setVisibility(View.GONE);
                this.keyboard.undoContainer.setVisibility(View.GONE);
                this.keyboard.aiContainer.setVisibility(View.GONE);
                // Without a delegate, restoreEditorKeyboard is skipped, and the reset toolbar is
                // the only change.
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).restoreEditorKeyboard();
                    break;
                }
                break;
            }
            case 4: {
                // Modes 4 and 5 call saveAsync and clearFormatting, respectively. Both then
                // refresh the undo buttons whether or not a delegate exists, and neither checks
                // read-only mode.
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).saveAsync();
                }
                this.keyboard.updateUndoButtons();
                break;
            }
            case 5: {
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).clearFormatting();
                }
                this.keyboard.updateUndoButtons();
                break;
            }
            case 6: {
                // The popup is anchored to the tapped view.
                this.keyboard.showPopup(view);
                break;
            }
            case 7: {
                this.keyboard.sendAiMessage();
                break;
            }
            case 8: {
                // The runnable is run directly, not posted, so the soft keyboard is requested for
                // the AI input within this click.
                new KeyboardShowRunnable(this.keyboard, 2).run();
                break;
            }
            case 9: {
                // Mode 9 clears both flags and asks the delegate to switch to the content tab, and
                // read-only mode ignores the tap.
                if (!this.keyboard.readonlyMode) {
                    this.keyboard.expanded = false;
                    this.keyboard.toolActive = false;
                    if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                        ((EditorCallback)this.keyboard.delegate.get()).switchToContentTab();
                    }
                    break;
                }
                break;
            }
            case 10: {
                // Mode 10 closes search. The query is emptied, both result arrows are disabled,
                // focus leaves the search view, and the default bar returns with a reset layout
                // before hideFootnote is called.
                this.keyboard.searchInput.setText("");
                this.keyboard.searchLeftButton.setEnabled(false);
                this.keyboard.searchRightButton.setEnabled(false);
                this.keyboard.searchView.clearFocus();
                this.keyboard.searchContainer.setVisibility(View.GONE);
                this.keyboard.undoContainer.setVisibility(View.GONE);
                this.keyboard.aiContainer.setVisibility(View.GONE);
                this.keyboard.defaultView.setVisibility(View.VISIBLE);
                this.keyboard.resetLayout();
                this.keyboard.toolActive = false;
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).hideFootnote();
                    break;
                }
                break;
            }
            case 11: {
                // Modes 11 and 12 read the search field's current text only when a delegate
                // exists, then pass it to appendText or copyText.
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    final String query = this.keyboard.searchInput.getText().toString();
                    ((EditorCallback)this.keyboard.delegate.get()).appendText(query);
                    break;
                }
                break;
            }
            case 12: {
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    final String query = this.keyboard.searchInput.getText().toString();
                    ((EditorCallback)this.keyboard.delegate.get()).copyText(query);
                    break;
                }
                break;
            }
            case 13: {
                // Modes 13 and 14 run the same steps: clear both flags, then show search.
                this.keyboard.expanded = false;
                this.keyboard.toolActive = false;
                this.keyboard.showSearch();
                break;
            }
            case 14: {
                this.keyboard.expanded = false;
                this.keyboard.toolActive = false;
                this.keyboard.showSearch();
                break;
            }
            case 15: {
                if (this.keyboard.readonlyMode) {
                    break;
                }
                this.keyboard.expanded = false;
                this.keyboard.toolActive = false;
                if (!this.keyboard.readonlyMode) {
                    // Mode 15 swaps the default bar for the undo bar, whose search button depends
                    // on footnote editor mode, before onNoteAdded is called.
                    this.keyboard.defaultView.setVisibility(View.GONE);
                    this.keyboard.searchContainer.setVisibility(View.GONE);
                    this.keyboard.aiContainer.setVisibility(View.GONE);
                    this.keyboard.undoSearchButton.setVisibility(this.keyboard.footnoteEditorMode ? 8 : 0);
                    this.keyboard.undoContainer.setVisibility(View.VISIBLE);
                }
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).onNoteAdded();
                    break;
                }
                break;
            }
            // Tab buttons are recomputed after expandSelection, since the selection may have changed.
            case 16: {
                if (this.keyboard.readonlyMode) {
                    break;
                }
                // Modes 16 and 17 clear only expanded, and toolActive keeps its value.
                this.keyboard.expanded = false;
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).expandSelection();
                }
                this.keyboard.updateTabButtons();
                break;
            }
            case 17: {
                if (this.keyboard.readonlyMode) {
                    break;
                }
                this.keyboard.expanded = false;
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).continueList();
                }
                this.keyboard.updateTabButtons();
                break;
            }
            case 18: {
                if (this.keyboard.readonlyMode) {
                    break;
                }
                this.keyboard.expanded = false;
                this.keyboard.toolActive = false;
                if (!this.keyboard.readonlyMode) {
                    // Mode 18 builds a fresh popup menu on each tap, anchored to the tapped view.
                    // Footnote editor mode removes the footnote and table items. Item clicks go to
                    // a ResponseDispatcher created with code 16 and this keyboard.
                    final PopupMenu popupMenu = new PopupMenu(this.keyboard.getContext(), view);
                    popupMenu.inflate(R.menu.wm_keyboard_image_menu);
                    if (this.keyboard.footnoteEditorMode) {
                        popupMenu.getMenu().removeItem(R.id.kb_add_footnote);
                        popupMenu.getMenu().removeItem(R.id.kb_add_table);
                    }
                    popupMenu.setOnMenuItemClickListener(new ResponseDispatcher(16, this.keyboard));
                    popupMenu.show();
                    break;
                }
                break;
            }
            case 19: {
                if (this.keyboard.readonlyMode) {
                    break;
                }
                this.keyboard.expanded = false;
                this.keyboard.toolActive = false;
                // Mode 19 opens the AI input, passing true.
                this.keyboard.showAiInput(true);
                break;
            }
            // All other modes move the cursor left (undo), then refresh the navigation buttons. Read-only mode ignores
            // the tap.
            default: {
                // Any mode outside 0 to 19, negatives included, lands here.
                if (this.keyboard.readonlyMode) {
                    break;
                }
                this.keyboard.expanded = false;
                this.keyboard.toolActive = false;
                if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
                    ((EditorCallback)this.keyboard.delegate.get()).undo();
                }
                this.keyboard.updateNavButtons();
                break;
            }
        }
    }

    public KeyboardClickListener(final wm_KeyboardView keyboard, final int mode) {
        this.mode = mode;
        this.keyboard = keyboard;
    }
}
