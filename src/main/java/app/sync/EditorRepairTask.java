/*
 * Runs a delayed check that acts only if the counter it captured still matches its target's
 * current one, so a newer edit or session turns older scheduled runs into no-ops. Kind 0 lowers a
 * scheduler's attachment task count under its state lock. Kind 1 rebuilds an editor's text storage
 * from the visible text when the two have drifted apart. Any other kind clears a sheet's pending
 * save and schedules a new one.
 */
package app.sync;

import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import app.editor2.Sheet;
import co.renbevio.android.editor.wm_Editor;

/**
 * Delayed task bound to a target and the counter value it was scheduled for; kind selects the target type.
 */
public final class EditorRepairTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long time;

    public EditorRepairTask(Object target, long time, int kind) {
        this.kind = kind;
        this.target = target;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SyncScheduler target = (SyncScheduler) this.target;
                long time = this.time;
                synchronized (target.stateLock) {
                    // The count is lowered only for the current generation and never below zero; a
                    // stale task leaves it unchanged.
                    if (time == target.generation.get() && target.attachmentTasks > 0) {
                        target.attachmentTasks--;
                    }
                }
                break;
            }
            case 1: {
                // Resyncs the text storage with the visible text if they differ after the last edit
                wm_Editor target = (wm_Editor) this.target;
                long time = this.time;
                // This flag is cleared before the staleness check, so even a stale run turns
                // change handling back on.
                target.ignoreChanges = false;
                // The repair is skipped if another edit happened after this task was scheduled, or
                // if a composition or batch is still in progress.
                if (time == target.lastEditTime && !target.composing3 && !target.batching) {
                    Editable editable = target.getEditableText();
                    if (editable != null && target.content != null && !TextUtils.equals(editable.toString(), target.content.toString())) {
                        String markdown = editable.toString();
                        Log.e("wm_Editor", "Repairing editor text storage after an edit (visible length: " + markdown.length() + ", storage length: " + target.content.length() + ")");
                        target.rebuildTextStorage(markdown);
                        // During a batch edit the sheet is left alone; otherwise it gets the
                        // repaired text only if it is loaded and its content differs.
                        if (!target.batchEdit) {
                            Sheet sheet = target.cacheEntry;
                            if (sheet != null && sheet.isLoaded() && !TextUtils.equals(markdown, target.cacheEntry.getContent())) {
                                target.cacheEntry.editContent(0, markdown);
                            }
                        }
                        target.updateCursorState();
                    }
                }
                break;
            }
            default: {
                Sheet sheet = (Sheet) this.target;
                long time = this.time;
                // editSeq is read and pendingSave cleared under the sheet's monitor, while
                // scheduleSave runs outside it.
                synchronized (sheet) {
                    // A newer edit has moved the sequence on, so this request is stale and the
                    // pending save stays in place.
                    if (time != sheet.editSeq) {
                        return;
                    }
                    sheet.pendingSave = null;
                }
                sheet.scheduleSave();
                break;
            }
        }
    }
}
