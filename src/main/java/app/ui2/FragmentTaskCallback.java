/*
 * Holds one of two field bundles in Object-typed fields, so a single class can serve as a sheet
 * fragment callback or a sync scheduler acknowledgement. Instances from the SheetFragment
 * constructor feed onDone and onResult, which cast target to SheetFragment and tag and value to
 * String; instances from the SyncScheduler constructor feed acknowledgeEmptyTrash. Calling a
 * method on an instance built by the other constructor throws ClassCastException. The fragment
 * methods compare the stored request id with the fragment's sequence counters and drop results
 * that a newer request has superseded.
 */
package app.ui2;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import app.editor2.ActionCallback;
import app.editor2.ResultCallback;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.SheetKey;
import app.sync.SyncScheduler;

import app.report.ReportSession;

/** Callback shared by the sheet fragment and the sync scheduler. */
public final class FragmentTaskCallback implements ResultCallback, ActionCallback {
    public final Object target;
    public final Object tag;
    public final long requestId;
    public final Object value;

    public FragmentTaskCallback(SyncScheduler target, SheetKey sessionKey, long emptyGeneration, ReportSession verificationReport) {
        this.target = target;
        this.tag = sessionKey;
        this.requestId = emptyGeneration;
        this.value = verificationReport;
    }

    @Override
    public void onDone() {
        SheetFragment fragment = (SheetFragment) target;
        long requestId = this.requestId;
        String sessionKey = (String) this.tag;
        String syncKey = (String) this.value;
        // Any of these marks the result stale: the fragment detached, a newer open was issued, no
        // open is pending, or the query changed.
        if (!fragment.isAdded()
                || requestId != fragment.pendingSeq
                || !fragment.pendingOpen
                || !TextUtils.equals(sessionKey, fragment.currentQuery)) {
            return;
        }
        if (fragment.adapter != null) fragment.adapter.refresh();
        fragment.scrollToCurrent();
        SheetStore.getInstance().indexOfSheet(syncKey);
        // lastMetadataSyncTime is reset only when openSheet reports success.
        if (fragment.openSheet(1, syncKey, false)) {
            SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
        }
    }

    @Override
    public void onResult(Sheet sheet) {
        SheetFragment fragment = (SheetFragment) target;
        long requestId = this.requestId;
        String query = (String) this.tag;
        String sheetGuid = (String) this.value;
        // A newer switch makes this result obsolete; tagLoading is then cleared even if the
        // fragment has since detached.
        if (requestId != fragment.switchSeq) return;
        fragment.tagLoading = false;
        if (!fragment.isAdded()) return;
        if (!query.equals(fragment.currentQuery)) {
            fragment.pendingTag = null;
            fragment.pendingGuid = null;
            fragment.tagLoading = false;
            return;
        }
        if (sheet == null) {
            fragment.pendingTag = null;
            fragment.pendingGuid = null;
            fragment.tagLoading = false;
            fragment.cancelSwitch();
        } else if (sheet.pendingSync) {
            SheetStore.getInstance().indexOfSheet(sheetGuid);
            if (fragment.openSheet(0, sheetGuid, false)) {
                fragment.pendingTag = null;
                fragment.pendingGuid = null;
                fragment.tagLoading = false;
            }
        }
    }

    public void acknowledgeEmptyTrash(ArrayList ids, boolean add) {
        SyncScheduler outer = (SyncScheduler) target;
        SheetKey key = (SheetKey) tag;
        long generation = requestId;
        ReportSession report = (ReportSession) value;
        // With add false the try does nothing and the finally releases with notify true.
        boolean notify = !add;
        // This return sits outside the try, so releaseUpload is skipped for a session that is no
        // longer current.
        if (!outer.isCurrentSession(key.generation, key.userId)) return;
        try {
            if (add) {
                boolean current;
                synchronized (outer.trashLock) {
                    current = generation == outer.trashGeneration;
                }
                // A one-element array gives the task a slot to report into; it starts false.
                boolean[] applied = {false};
                if (current && !outer.runIfActive(key,
                        new androidx.browser.trusted.TrustedTaskRunnable(19, applied, report))) return;
                // Worked case: generation current, task ran, applied still false, so notify
                // becomes true and no upload is tried; reaching the else means the generation was
                // stale or applied came back true.
                if (current && !applied[0]) {
                    notify = true;
                } else {
                    boolean upload;
                    // The generation is read again under the lock rather than reusing current; a
                    // mismatch here yields upload false.
                    synchronized (outer.trashLock) {
                        if (generation == outer.trashGeneration) {
                            boolean[] emptied = {false};
                            if (!outer.runIfActive(key,
                                    new androidx.constraintlayout.helper.widget.a_2(21, emptied))) return;
                            outer.syncEmptyTrash = emptied[0];
                            upload = !emptied[0] && ids != null;
                        } else upload = false;
                    }
                    // The upload task runs outside the lock and only when the trash was not
                    // emptied and ids were given.
                    if (upload) {
                        outer.runIfActive(key,
                                new androidx.fragment.app.SheetAckTask(ids, 2));
                    }
                }
            }
        } catch (RuntimeException e) {
            notify = true;
            Log.e("wm_APIScheduler", "Failed to apply empty-trash acknowledgement", e);
        } finally {
            // Runs on every path past the session check, including the returns inside the try and
            // a caught failure.
            outer.releaseUpload(key, notify, false);
        }
    }

    public FragmentTaskCallback(SheetFragment target, long requestId, String tag, String value) {
        this.target = target;
        this.requestId = requestId;
        this.tag = tag;
        this.value = value;
    }
}
