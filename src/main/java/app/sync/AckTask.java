/*
 * Handles the server's reply to a sheet-body upload, or forwards an attachment retry, for one
 * scheduler session and label. applyAck first ignores replies whose session is no longer current.
 * It then either accepts a matching reply with non-negative content_usn and usn and hands it to a
 * BackgroundTask, or uses the dirty and changed flags to force a content sync, run a local task,
 * or queue a file sync. Once past the session check, every path ends in releaseSlot, which is told
 * whether a local issue occurred. onResult passes its stored fields to retryAttachment.
 */
package app.sync;

import android.text.TextUtils;
import android.util.Log;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.ui.BackgroundTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One class serves two callbacks. The first constructor sets up applyAck, with a request map and a
 * SheetKey. The second sets up onResult, with an attachment path and an AtomicInteger. Calling the
 * method that doesn't match the constructor throws ClassCastException on the casts.
 */
public final class AckTask implements ResultCallback {

    public final SyncScheduler scheduler;
    public final long session;
    public final String label;
    public final Serializable payload;
    /**
     * applyAck reads callCount from this object in its finally block, while onResult hands it
     * unchanged to retryAttachment.
     */
    public final Object extra;

    public AckTask(SyncScheduler scheduler, long session, String label, HashMap request, SheetKey tag) {
        this.scheduler = scheduler;
        this.session = session;
        this.label = label;
        this.payload = request;
        this.extra = tag;
    }

    public void applyAck(boolean ok, boolean dirty, boolean changed, HashMap response) {
        SyncScheduler s = this.scheduler;
        long session = this.session;
        String label = this.label;
        HashMap request = (HashMap) this.payload;
        SheetKey tag = (SheetKey) this.extra;

        // A stale session returns before the try, so releaseSlot is not called for it.
        if (!s.isCurrentSession(session, label)) return;

        boolean localIssue = false;

        try {
            // The request's local_id must be non-empty and equal the response's local_id;
            // otherwise the reply counts as unmatched and the dirty/changed fallback below runs.
            final String localId = (String) request.get("local_id");
            if (ok
                    && response != null
                    && !TextUtils.isEmpty(localId)
                    && localId.equals(response.get("local_id"))) {
                String contentUsnText = (String) response.get("content_usn");
                // A missing or non-numeric content_usn leaves -1, because Integer.parseInt throws
                // and the exception is swallowed. Any negative value also sends control to the
                // fallback.
                int responseContentUsn = -1;
                try {
                    responseContentUsn = Integer.parseInt(contentUsnText);
                } catch (Exception ignored) {
                }
                if (responseContentUsn >= 0) {
                    String usnText = (String) response.get("usn");
                    int responseUsn = -1;
                    try {
                        responseUsn = Integer.parseInt(usnText);
                    } catch (Exception ignored) {
                    }
                    if (responseUsn >= 0) {
                        final String content = DisplayUtils.normalize(
                            (String) request.get("content")
                        );
                        // callback and updated are read after runIfSession returns, so the task is
                        // expected to fill them in.
                        final CallbackResult callback = new CallbackResult();
                        final boolean[] updated = {false};

                        // Returning here still passes through finally, which releases the slot
                        // without a local issue.
                        if (!s.runIfSession(session, label, new BackgroundTask(updated, response, content, callback, 3))) {
                            return;
                        }
                        if (updated[0] && s.isCurrentSession(session, label)) {
                            final String id = (String) response.get("local_id");
                            final String storedUsnText = (String) response.get("content_usn");
                            // The session is checked again after the task. Both the stored sheet
                            // and a separate pending copy get wordCount set from content_usn, so
                            // "12" sets both to 12. The pending copy is skipped when it is the
                            // same object.
                            int usn = 0;
                            try {
                                usn = Integer.parseInt(storedUsnText);
                            } catch (Exception ignored) {
                            }
                            final SheetStore store = SheetStore.getInstance();
                            final Sheet sheet = (Sheet) store.sheetsByGuid.get(id);
                            if (sheet != null) {
                                sheet.wordCount = usn;
                            }
                            final Sheet pendingSheet = (Sheet) store.pendingSheets.get(id);
                            if (pendingSheet != null && pendingSheet != sheet) {
                                pendingSheet.wordCount = usn;
                            }
                        }
                        // scheduleSync runs only if the task set callback.value and the session is
                        // still current.
                        if (callback.value && s.isCurrentSession(session, label)) {
                            SheetStore.getInstance().scheduleSync(false, null);
                        }
                        return;
                    }
                }
            }

            // Fallback for unmatched or unparseable replies. Sync state 2 only forces a content
            // sync. State 1 runs a task whose applied flag chooses between rescheduling and a
            // local issue. Any other state is a local issue.
            if (dirty) {
                int syncState = SheetStore.getInstance().getSyncState(localId);
                if (syncState == 2) {
                    s.forceContentSync = true;
                } else if (syncState != 1) {
                    localIssue = true;
                } else {
                    final boolean[] applied = {false};
                    // When runIfSession returns false, nothing is flagged and the slot is released
                    // with no local issue.
                    if (s.runIfSession(session, label, new androidx.browser.trusted.TrustedTaskRunnable(18, applied, localId))) {
                        if (applied[0]) {
                            if (s.isCurrentSession(session, label)) {
                                SheetStore.getInstance().scheduleSync(false, null);
                                s.forceContentSync = true;
                            }
                        } else {
                            localIssue = true;
                        }
                    }
                }
            } else if (changed) {
                // The file sync is queued on the "main" executor only after SyncTask ran under a
                // current session.
                if (s.runIfSession(session, label, new SyncTask(localId, 1))) {
                    ExecutorUtil.execute2(
                        "main",
                        new FileSyncTask(s, session, label, localId, 0)
                    );
                }
            } else {
                // When a reply is unmatched and neither dirty nor changed is set, it counts as a
                // local issue.
                localIssue = true;
            }
        } catch (RuntimeException e) {
            // Runtime failures inside the try, including a failed cast of a map value, are logged
            // and reported as a local issue rather than thrown.
            localIssue = true;
            Log.e("wm_APIScheduler", "Failed to apply sheet-body upload acknowledgement", e);
        } finally {
            // Runs on every exit from the try, early returns included, with localIssue and the
            // tag's callCount.
            s.releaseSlot(session, label, false, localIssue, tag.callCount);
        }
    }

    @Override
    public void onResult(boolean duplicate) {
        String attachmentPath = (String) this.payload;
        AtomicInteger slot = (AtomicInteger) this.extra;
        scheduler.retryAttachment(label, session, attachmentPath, slot, duplicate);
    }

    /**
     * Takes label before session, unlike the first constructor.
     */
    public AckTask(SyncScheduler scheduler, String label, long session, String attachmentPath, AtomicInteger slot) {
        this.scheduler = scheduler;
        this.label = label;
        this.session = session;
        this.payload = attachmentPath;
        this.extra = slot;
    }
}
