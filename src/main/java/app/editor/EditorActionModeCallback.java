/*
 * Builds, places and handles the floating text-selection toolbar for an editor whose content holds
 * replacement spans: images, labels, count badges and tables. Each callback asks the editor for
 * the currently selected span through findSelectedSpan, so the menu, its anchor rectangle and the
 * click handling all follow the same selection. onCreateActionMode adds custom items by span kind.
 * onActionItemClicked first routes a click to span-specific work and then falls back to the
 * generic clipboard, selection and history actions. Results go out through the editor's
 * listenerRef (an EditorListener) in normal mode, or through listenerRef2 (a ResultListener) when
 * the editor is in viewReadonly mode.
 */
package app.editor;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_Editor;

import app.markdown.ImageCell;
import app.markdown.LinkCell;
import app.span.BaseReplacementSpan;
import app.span.CountBadgeSpan;
import app.span.ImageAttachmentSpan;
import app.span.LabelSpan2;
import app.span.TableSpan;
import app.sync.DisplaySettings;

/**
 * Holds no state of its own beyond the editor and the canCut flag. Selection, editability and
 * listeners are read from the editor on every callback, so the menu reflects the editor at the
 * moment each callback runs.
 */
public final class EditorActionModeCallback extends ActionMode.Callback2 {

    /**
     * Item ids for the custom menu entries, grouped by span kind: 1 to 6 for images, 11 to 13 for
     * labels, 21 to 22 for tables and 31 to 32 for count badges. onCreateActionMode adds items
     * with these ids, and onActionItemClicked matches clicks against them, so both methods must
     * use the same values.
     */
    private static final int ACTION_SMALL = 1;
    private static final int ACTION_MEDIUM = 2;
    private static final int ACTION_MEDIUM_PLUS = 3;
    private static final int ACTION_LARGE = 4;
    private static final int ACTION_SAVE_IMAGE = 5;
    private static final int ACTION_OPEN_IMAGE = 6;
    private static final int ACTION_OPEN_LINK = 11;
    private static final int ACTION_NAME_LINK = 12;
    private static final int ACTION_DEL_LINK = 13;
    private static final int ACTION_EDIT_TABLE = 21;
    private static final int ACTION_DEL_TABLE = 22;
    private static final int ACTION_NAME_COUNTBADGE = 31;
    private static final int ACTION_DEL_COUNTBADGE = 32;

    /**
     * The editor whose selection, content, layout and listeners every callback reads and acts on.
     */
    public final wm_Editor editor;
    /**
     * Gates the copy and cut items for selected spans in editable mode. It also decides whether
     * the toolbar is anchored to the span's own rectangle in onGetContentRect.
     */
    public final boolean canCut;

    public EditorActionModeCallback(wm_Editor editor, boolean canCut) {
        this.editor = editor;
        this.canCut = canCut;
    }

    /**
     * With no span selected, the callback returns early unless the selected text contains one of
     * the four embedded markup prefixes. Only a selected span, or markup inside the selection,
     * reaches the removal of the text-assist item.
     */
    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        BaseReplacementSpan span = editor.findSelectedSpan();
        if (span == null) {
            final int selection_start = editor.get_selection_start();
            final int selection_end = editor.get_selection_end();
            // Checks the range before calling subSequence, so an out-of-range selection cannot
            // throw. An empty or reversed selection (end not greater than start) also takes the
            // early-return path.
            if (selection_start >= 0 && selection_end > selection_start && selection_end <= editor.content.length()) {
                String content = editor.content.subSequence(selection_start, selection_end)
                        .toString();
                if (content.contains("![img:")
                        || content.contains("![lnk:")
                        || content.contains("![tbl:")
                        || content.contains("![fnt:")) {
                    // selection holds embedded markup: keep the menu without text assist
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        // Removing text assist here keeps the platform from offering its smart-text action over a
        // span or over raw markup.
        menu.removeItem(android.R.id.textAssist);
        return false;
    }

    @Override public void onDestroyActionMode(ActionMode mode) {

    }

    /**
     * Gives the framework the rectangle the floating toolbar should avoid. A selected span gets
     * its own box, widened by 20dp above and 10dp below; every other case uses the default
     * selection-based rectangle.
     */
    @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        int dpTen = editor.dp10;
        if (canCut) {
            BaseReplacementSpan span = editor.findSelectedSpan();
            if (span != null) {
                Rect r0 = new Rect();
                // Cached span bounds are relative to the text area, so they are shifted by the
                // start and top padding into view coordinates before the margins are added.
                if (span.boundsSet) {
                    r0.set(span.bounds);
                    r0.offset(editor.getPaddingStart(), editor.getPaddingTop());
                    outRect.set(r0.left, r0.top - dpTen * 2, r0.right, r0.bottom + dpTen);
                } else {
                    // Without cached bounds, the box is rebuilt from the text layout. A negative
                    // span start means the span is not attached to the content, so the default
                    // rectangle is used instead.
                    int spanStartIndex = editor.content.getSpanStart(span);
                    if (spanStartIndex < 0)
                        super.onGetContentRect(mode, view, outRect);
                    else {
                        int spanLineIndex = editor.getLayout()
                                .getLineForOffset(Math.max(0, spanStartIndex));
                        int yCenter = editor.getLayout()
                                .getLineBaseline(spanLineIndex);
                        // The line baseline is treated as the span's bottom edge. For example,
                        // with baseline 200, top padding 16, span height 80 and dp10 = 30, the
                        // rectangle runs from 216 - 80 - 60 = 76 to 216 + 30 = 246 vertically, and
                        // it is as wide as the span starting from its x offset.
                        int spanStartYCoord = yCenter + editor.getPaddingTop();
                        int spanStartXCoord = Math.round(editor.getLayout()
                                .getPrimaryHorizontal(spanStartIndex));
                        int left = spanStartXCoord + editor.getPaddingStart();
                        outRect.set(left, spanStartYCoord - span.getHeight() - dpTen * 2,
                                left + span.getWidth(), spanStartYCoord + dpTen);
                    }
                }
            } else super.onGetContentRect(mode, view, outRect);
        } else super.onGetContentRect(mode, view, outRect);
    }

    /**
     * Adds items according to the selected span's type, using a running order counter so the
     * entries appear in the sequence they are added. Any default items the platform supplied stay
     * unless cleared. The method always returns true, so the mode starts even when nothing was
     * added.
     */
    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        int order = 0;
        BaseReplacementSpan span = editor.findSelectedSpan();
        boolean canEdit = editor.isEditable();
        // Span items are offered when the editor is not read-only, or when it is read-only but in
        // viewReadonly mode. A plain read-only editor gets only the default menu.
        if (span != null && (!editor.readOnly || editor.viewReadonly)) {
            if (span instanceof ImageAttachmentSpan) {
                ImageCell data = ((ImageAttachmentSpan) span).source;
                // An image in state -1 gets no menu entries at all: clear also drops the platform
                // defaults.
                if (data.state == -1) {
                    menu.clear();
                } else {
                    // The image size is resolved in order: the cell's own sizeMode, then its extra
                    // field, then the global default from DisplaySettings. Only this resolved
                    // value decides which resize entries are hidden.
                    String sizeMode = data.sizeMode;
                    if (TextUtils.isEmpty(sizeMode)) {
                        sizeMode = data.extra;
                        if (TextUtils.isEmpty(sizeMode))
                            sizeMode = DisplaySettings.getInstance()
                                    .getImageSize();
                    }
                    order = 0;
                    menu.add(Menu.NONE,
                            ACTION_OPEN_IMAGE, order,
                            editor.getResources()
                                    .getString(R.string.image_open));
                    order++;
                    // When editable, copy and cut for the image appear only if canCut is set. When
                    // not editable, copy is offered unless the image is in state 1.
                    if (canEdit) {
                        if (canCut) {
                            menu.add(Menu.NONE,
                                    android.R.id.copy, order,
                                    editor.getResources()
                                            .getString(R.string.editor_copy));
                            order++;
                            menu.add(Menu.NONE,
                                    android.R.id.cut, order,
                                    editor.getResources()
                                            .getString(R.string.editor_cut));
                            order++;
                        }
                    } else {
                        if (data.state != 1) {
                            menu.add(Menu.NONE,
                                    android.R.id.copy, order,
                                    editor.getResources()
                                            .getString(R.string.editor_copy));
                        }
                    }
                    // Each resize entry is skipped when it matches the current size. For example,
                    // a resolved "medium" offers small, medium+ and large. During a batch edit, no
                    // resize entries are offered.
                    if (canEdit && !editor.batchEdit) {
                        if (!"small".equals(sizeMode)) {
                            menu.add(Menu.NONE,
                                    ACTION_SMALL, order,
                                    editor.getResources()
                                            .getString(R.string.image_as_small));
                            order++;
                        }
                        if (!"medium".equals(sizeMode)) {
                            menu.add(Menu.NONE,
                                    ACTION_MEDIUM, order,
                                    editor.getResources()
                                            .getString(R.string.image_as_medium));
                            order++;
                        }
                        if (!"medium+".equals(sizeMode)) {
                            menu.add(Menu.NONE,
                                    ACTION_MEDIUM_PLUS, order,
                                    editor.getResources()
                                            .getString(R.string.image_as_medium_plus));
                            order++;
                        }
                        if (!"large".equals(sizeMode)) {
                            menu.add(Menu.NONE,
                                    ACTION_LARGE, order,
                                    editor.getResources()
                                            .getString(R.string.image_as_large));
                            order++;
                        }
                    }
                    // Save is added last and needs no order increment, because nothing follows it.
                    if (canEdit && !editor.batchEdit && data.state != 1) {
                        menu.add(Menu.NONE,
                                ACTION_SAVE_IMAGE, order,
                                editor.getResources()
                                        .getString(R.string.image_save));
                    }
                }
            } else {
                if (span instanceof LabelSpan2) {
                    LabelSpan2 linkSpan = (LabelSpan2) span;
                    String data = linkSpan.getLabel();
                    String upperData = data.toUpperCase();
                    if (upperData.startsWith("HTTP://") || upperData.startsWith("HTTPS://")
                            || upperData.startsWith("MAILTO:")) {
                        order = 0;
                        menu.add(Menu.NONE,
                                ACTION_OPEN_LINK, order,
                                editor.getResources()
                                        .getString(R.string.editor_open_link));
                        order++;
                    } else if (upperData.contains("@") && !upperData.startsWith("@") && !upperData.endsWith(
                            "@") && !upperData.contains(" ")) {
                        order = 0;
                        menu.add(Menu.NONE,
                                ACTION_OPEN_LINK, order,
                                editor.getResources()
                                        .getString(R.string.editor_open_link));
                        order++;
                    }
                    // The same item id serves as edit in editable mode and as view otherwise; only
                    // its title changes.
                    menu.add(Menu.NONE,
                            ACTION_NAME_LINK, order,
                            editor.getResources()
                                    .getString(canEdit ? R.string.edit_group : R.string.view_attachment));
                    order++;
                    // When not editable, copy is always added for a label, whatever canCut is.
                    if (canEdit) {
                        if (canCut) {
                            menu.add(Menu.NONE,
                                    android.R.id.copy, order,
                                    editor.getResources()
                                            .getString(R.string.editor_copy));
                            order++;
                            menu.add(Menu.NONE,
                                    android.R.id.cut, order,
                                    editor.getResources()
                                            .getString(R.string.editor_cut));
                            order++;
                        }
                    } else {
                        menu.add(Menu.NONE,
                                android.R.id.copy, order,
                                editor.getResources()
                                        .getString(R.string.editor_copy));
                        order++;
                    }
                    // Delete is the last entry for a label and appears only in editable mode.
                    if (canEdit) {
                        menu.add(Menu.NONE,
                                ACTION_DEL_LINK, order,
                                editor.getResources()
                                        .getString(R.string.del_mindmap));
                    }
                } else {
                    // Count badges follow the label layout without the open entry: name or view
                    // first, then copy and cut (or copy alone when not editable), then delete when
                    // editable.
                    if (span instanceof CountBadgeSpan) {
                        order = 0;
                        menu.add(Menu.NONE,
                                ACTION_NAME_COUNTBADGE, order,
                                editor.getResources()
                                        .getString(canEdit ? R.string.edit_group : R.string.view_attachment));
                        order++;
                        if (canEdit) {
                            if (canCut) {
                                menu.add(Menu.NONE,
                                        android.R.id.copy, order,
                                        editor.getResources()
                                                .getString(R.string.editor_copy));
                                order++;
                                menu.add(Menu.NONE,
                                        android.R.id.cut, order,
                                        editor.getResources()
                                                .getString(R.string.editor_cut));
                                order++;
                            }
                        } else {
                            menu.add(Menu.NONE,
                                    android.R.id.copy, order,
                                    editor.getResources()
                                            .getString(R.string.editor_copy));
                            order++;
                        }
                        if (canEdit) {
                            menu.add(Menu.NONE,
                                    ACTION_DEL_COUNTBADGE, order,
                                    editor.getResources()
                                            .getString(R.string.del_mindmap));
                        }
                    } else {
                        if (span instanceof TableSpan) {
                            TableSpan tableSpan = (TableSpan) span;
                            // A non-editable table offers only copy, titled as a table copy. An
                            // editable table offers edit, copy and cut when canCut is set, and
                            // then delete.
                            if (!canEdit) {
                                order = 0;
                                menu.add(Menu.NONE, android.R.id.copy, order,
                                        editor.getResources().getString(R.string.copy_table));
                            } else {
                                order = 0;
                                menu.add(Menu.NONE,
                                        ACTION_EDIT_TABLE, order,
                                        editor.getResources()
                                                .getString(R.string.edit_table));
                                order++;
                                if (canCut) {
                                    menu.add(Menu.NONE,
                                            android.R.id.copy, order,
                                            editor.getResources()
                                                    .getString(R.string.copy_table));
                                    order++;
                                    menu.add(Menu.NONE,
                                            android.R.id.cut, order,
                                            editor.getResources()
                                                    .getString(R.string.cut_table));
                                    order++;
                                }
                                menu.add(Menu.NONE,
                                        ACTION_DEL_TABLE, order,
                                        editor.getResources()
                                                .getString(R.string.delete_table));
                            }
                        }
                    }
                }
            }
        }
        // Runs for every menu, including ones with no span items, so autofill and the other
        // platform item never appear in this toolbar.
        menu.removeItem(android.R.id.autofill);
        // platform item id without a public constant
        menu.removeItem(16908838);
        return true;
    }

    /**
     * Returns true when the click was acted on. In every path the action mode is finished, except
     * Select All, which keeps it open so the new selection can be adjusted.
     */
    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean finishActionMode = true;
        boolean handled = false;
        BaseReplacementSpan span = editor.findSelectedSpan();
        boolean canEdit = editor.isEditable();
        // Editing actions clicked while the editor is not editable are dropped. The mode is closed
        // and the click is reported as consumed, so no default handling runs either.
        if (!canEdit && (item.getItemId() == ACTION_SMALL
                || item.getItemId() == ACTION_MEDIUM
                || item.getItemId() == ACTION_MEDIUM_PLUS
                || item.getItemId() == ACTION_LARGE
                || item.getItemId() == ACTION_DEL_LINK
                || item.getItemId() == ACTION_DEL_COUNTBADGE
                || item.getItemId() == ACTION_EDIT_TABLE
                || item.getItemId() == ACTION_DEL_TABLE
                || item.getItemId() == ACTION_SAVE_IMAGE
                || item.getItemId() == android.R.id.cut
                || item.getItemId() == android.R.id.paste
                || item.getItemId() == android.R.id.pasteAsPlainText
                || item.getItemId() == android.R.id.undo
                || item.getItemId() == android.R.id.redo)) {
            mode.finish();
            // Clears the editor's reference so it does not keep pointing at a mode that has been
            // finished.
            if (editor.actionMode != null) {
                editor.actionMode = null;
            }
            return true;
        }
        // handled starts as true for any selected span and is reset to false for ids the span
        // branch does not match. That lets copy and cut on a span fall through to the generic
        // clipboard handling below.
        if (span != null) {
            handled = true;
            if (span instanceof ImageAttachmentSpan) {
                ImageAttachmentSpan imageSpan = (ImageAttachmentSpan) span;
                ImageCell imageData = imageSpan.source;
                // The size keywords passed to insertImage are the same strings that
                // onCreateActionMode compares against to hide the current size.
                if (canEdit && item.getItemId() == ACTION_SMALL) {
                    editor.insertImage("small", imageSpan);
                } else if (canEdit && item.getItemId() == ACTION_MEDIUM) {
                    editor.insertImage("medium", imageSpan);
                } else if (canEdit && item.getItemId() == ACTION_MEDIUM_PLUS) {
                    editor.insertImage("medium+", imageSpan);
                } else if (canEdit && item.getItemId() == ACTION_LARGE) {
                    editor.insertImage("large", imageSpan);
                } else if (canEdit && item.getItemId() == ACTION_SAVE_IMAGE) {
                    // Saving hands the image cell's source string to the listener's insertText;
                    // nothing is inserted if no listener is attached.
                    String guid = imageData.source;
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                        ((EditorListener) editor.listenerRef.get())
                                .insertText(guid);
                } else {
                    if (item.getItemId() == ACTION_OPEN_IMAGE) {
                        String guid = imageData.source;
                        // In viewReadonly mode, opening an image reports the source together with
                        // the editor's link URLs to the result listener. Otherwise the source goes
                        // to the editor listener through setTitle2.
                        if (editor.viewReadonly) {
                            ResultListener resultListener = editor.listenerRef2 == null
                                    ? null
                                    : (ResultListener) editor.listenerRef2.get();
                            if (resultListener != null) {
                                resultListener.onNamesLoaded(guid, editor.getLinkUrls());
                            }
                        } else if (editor.listenerRef != null && editor.listenerRef.get()
                                != null) ((EditorListener) editor.listenerRef.get())
                                .setTitle2(guid);
                    } else handled = false;
                }
            } else {
                if (span instanceof LabelSpan2) {
                    LabelSpan2 linkSpan = (LabelSpan2) span;
                    LinkCell linkData = linkSpan.model;
                    if (item.getItemId() == ACTION_OPEN_LINK) {
                        // The link target is the label text itself, the same string that was
                        // checked for a scheme or '@' when the menu was built.
                        String data = linkSpan.getLabel();
                        if (editor.viewReadonly) {
                            ResultListener resultListener = editor.listenerRef2 == null
                                    ? null
                                    : (ResultListener) editor.listenerRef2.get();
                            if (resultListener != null) resultListener.onText(data);
                        } else if (editor.listenerRef != null && editor.listenerRef.get()
                                != null)
                            ((EditorListener) editor.listenerRef.get())
                                    .openLink(data);
                    } else if (item.getItemId() == ACTION_NAME_LINK) {
                        // The selection is read again and compared with the clicked span, so the
                        // name action runs only while that span is still selected. A null text or
                        // title is sent as an empty string.
                        BaseReplacementSpan selectedSpan = editor.findSelectedSpan();
                        if (editor.viewReadonly && selectedSpan != null && selectedSpan.equals(
                                linkSpan)) {
                            ResultListener resultListener = editor.listenerRef2 == null
                                    ? null
                                    : (ResultListener) editor.listenerRef2.get();
                            if (resultListener != null) {
                                resultListener.onTriple(linkData.text != null ? linkData.text : "",
                                        linkSpan.getLabel(),
                                        linkData.title != null ? linkData.title : "");
                            }
                        } else {
                            // Editable mode sends text, label, title and a RowColumnPair of
                            // selection start and length; for example, a selection from 10 to 14
                            // gives (10, 4).
                            if (editor.isEditable() && editor.listenerRef != null && editor.listenerRef.get()
                                    != null && selectedSpan != null && selectedSpan.equals(
                                    linkSpan)) {
                                ((EditorListener) editor.listenerRef.get())
                                        .sendPrompt(linkData.text != null ? linkData.text : "",
                                                linkSpan.getLabel(),
                                                linkData.title != null ? linkData.title : "",
                                                new RowColumnPair(editor.get_selection_start(),
                                                        editor.get_selection_end() - editor.get_selection_start()));
                            }
                        }
                    } else if (canEdit && item.getItemId() == ACTION_DEL_LINK) {
                        if (editor.isEditable()) {
                            BaseReplacementSpan selectedSpan = editor.findSelectedSpan();
                            if (selectedSpan != null && selectedSpan.equals(linkSpan)) {
                                // Deletes the still-selected label through the editor's backspace
                                // path, which removes the span the same way a key press would.
                                editor.handleBackspace2();
                            }
                        }
                    } else handled = false;
                } else {
                    if (span instanceof CountBadgeSpan) {
                        CountBadgeSpan linkSpan = (CountBadgeSpan) span;
                        // Mirrors the label name action. viewReadonly reports the badge text to
                        // onNameLoaded; editable mode opens showDialog with the text and a (start,
                        // length) pair of the selection.
                        if (item.getItemId() == ACTION_NAME_COUNTBADGE) {
                            BaseReplacementSpan selectedSpan = editor.findSelectedSpan();
                            if (editor.viewReadonly && selectedSpan != null && selectedSpan.equals(
                                    linkSpan)) {
                                ResultListener resultListener = editor.listenerRef2 == null
                                        ? null
                                        : (ResultListener) editor.listenerRef2.get();
                                if (resultListener != null) {
                                        resultListener.onNameLoaded(linkSpan.source.text != null
                                                ? linkSpan.source.text : "");
                                }
                            } else {
                                if (editor.isEditable() && editor.listenerRef != null && editor.listenerRef.get()
                                        != null && selectedSpan != null && selectedSpan.equals(
                                        linkSpan)) {
                                    ((EditorListener) editor.listenerRef.get())
                                            .showDialog(linkSpan.source.text != null
                                                    ? linkSpan.source.text : "",
                                                    new RowColumnPair(editor.get_selection_start(),
                                                            editor.get_selection_end() - editor.get_selection_start()));
                                }
                            }
                        } else if (canEdit && item.getItemId() == ACTION_DEL_COUNTBADGE) {
                            if (editor.isEditable()) {
                                BaseReplacementSpan selectedSpan = editor.findSelectedSpan();
                                if (selectedSpan != null && selectedSpan.equals(linkSpan)) {
                                    editor.handleBackspace2();
                                }
                            }
                        } else handled = false;
                    } else {
                        if (span instanceof TableSpan) {
                            TableSpan tableSpan = (TableSpan) span;
                            // Editing a table passes the span's start offset in the content and
                            // the table key (empty if null) to replaceTextAt. This runs only while
                            // the table is still the selected span.
                            if (canEdit && item.getItemId() == ACTION_EDIT_TABLE) {
                                if (editor.isEditable()) {
                                    BaseReplacementSpan selectedSpan = editor.findSelectedSpan();
                                    if (editor.listenerRef != null && editor.listenerRef.get()
                                            != null && selectedSpan != null && selectedSpan.equals(tableSpan)) {
                                        ((EditorListener) editor.listenerRef.get())
                                                .replaceTextAt(editor.content.getSpanStart(
                                                        tableSpan), tableSpan.model.key != null
                                                        ? tableSpan.model.key : "");
                                    }
                                }
                            } else if (canEdit && item.getItemId() == ACTION_DEL_TABLE) {
                                if (editor.isEditable()) {
                                    BaseReplacementSpan selectedSpan = editor.findSelectedSpan();
                                    if (selectedSpan != null && selectedSpan.equals(tableSpan)) {
                                        editor.handleBackspace2();
                                    }
                                }
                            } else handled = false;
                        } else handled = false;
                    }
                }
            }
        }
        // Generic actions run when no span is selected or the span branch did not match the id.
        // Cut, paste and history actions still require editability, but copy and select-all do
        // not.
        if (!handled) {
            if (canEdit && item.getItemId() == android.R.id.cut) {
                editor.cutSelection();
                handled = true;
            } else if (item.getItemId() == android.R.id.copy) {
                editor.copySelection();
                handled = true;
            } else if (canEdit && item.getItemId() == android.R.id.paste) {
                editor.pasteFromClipboard(false);
                handled = true;
            } else if (canEdit && item.getItemId() == android.R.id.pasteAsPlainText) {
                editor.pasteFromClipboard(true);
                handled = true;
            } else if (item.getItemId() == android.R.id.selectAll) {
                // dragMode is set only for the duration of selectAll, and the mode stays open so
                // the selection handles remain usable.
                finishActionMode = false;
                editor.dragMode = true;
                editor.selectAll();
                editor.dragMode = false;
                handled = true;
            } else {
                // Text assist sends the selected text to the listener's openLink. The click counts
                // as handled even when there is no selection or no listener.
                if (item.getItemId() == android.R.id.textAssist) {
                    if (editor.hasSelection() && editor.listenerRef != null && editor.listenerRef.get()
                            != null) {
                        String data = editor.content.subSequence(editor.get_selection_start(),
                                        editor.get_selection_end())
                                .toString();
                        ((EditorListener) editor.listenerRef.get())
                                .openLink(data);
                    }
                    handled = true;
                } else if (canEdit && item.getItemId() == android.R.id.undo) {
                    // Undo maps to drainHistory and redo to replayHistory.
                    editor.drainHistory();
                    handled = true;
                } else if (canEdit && item.getItemId() == android.R.id.redo) {
                    editor.replayHistory();
                    handled = true;
                }
            }
        }
        // The mode closes even when nothing handled the click; only Select All clears this flag.
        if (finishActionMode) {
            mode.finish();
            if (editor.actionMode != null) {
                editor.actionMode = null;
            }
        }
        // false is returned only for ids that neither a span branch nor the generic actions
        // matched.
        return handled;
    }
}
