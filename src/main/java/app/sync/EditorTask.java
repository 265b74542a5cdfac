/*
 * Runnable that carries one of four deferred actions, picked by kind, in untyped fields that run
 * casts back to what that kind needs. Kinds 0 to 2 act on a SyncScheduler and any other kind on an
 * editor; the two typed constructors fix kind to 1 and 2 and fill the fields in the layout those
 * kinds expect.
 */
package app.sync;

import app.editor.NotifyingSpannableBuilder;
import co.renbevio.android.editor.wm_Editor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class EditorTask implements Runnable {
    public final int kind;
    /**
     * owner, arg, extra and data mean different things per kind; a caller of the generic
     * constructor must pass types matching the casts in run, or run throws ClassCastException.
     */
    public final Object owner;
    public final CharSequence arg;
    public final long session;
    public final Object extra;
    public final Object data;

    public EditorTask(Object owner, CharSequence arg, long session, Object extra, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.session = session;
        this.extra = extra;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0 retries one attachment with the final argument false.
            case 0:
                ((SyncScheduler) this.owner).retryAttachment((String) this.arg, this.session, (String) this.extra,
                        (AtomicInteger) this.data, false);
                return;
            case 1: {
                // Kind 1 drops cached variants for every key, then acts only if the session still
                // matches the note.
                SyncScheduler scheduler = (SyncScheduler) this.owner;
                ArrayList keys = (ArrayList) this.data;
                long session = this.session;
                String noteKey = (String) this.arg;
                String attachmentKey = (String) this.extra;
                try {
                    AttachmentCache cache = AttachmentCache.getInstance();
                    for (Object key : keys) {
                        cache.removeVariants((String) key);
                    }

                    // With a stale session the cache removals stay, but no insert is dispatched
                    // and no SyncTask2 follows.
                    if (scheduler.isCurrentSession(session, noteKey)) {
                        AttachmentCache.getInstance().dispatchInsert(-1, attachmentKey);
                        ExecutorUtil.execute("main", new SyncTask2(scheduler, session, noteKey, 1));
                    }
                } finally {
                    // The finally block clears the batch flag even if removal throws; holding
                    // stateLock keeps the generation check and the write together for other
                    // holders of that lock.
                    synchronized (scheduler.stateLock) {
                        // Only the latest session may clear the flag
                        if (session == scheduler.generation.get()) {
                            scheduler.attachmentBatchRunning = false;
                        }
                    }
                }
                return;
            }
            case 2: {
                SyncScheduler scheduler = (SyncScheduler) this.owner;
                AttachmentState state = (AttachmentState) this.data;
                String noteKey = (String) this.arg;
                long session = this.session;
                String attachmentKey = (String) this.extra;
                // Kind 2 dispatches insert 3 only for a modified state, but enqueues the run
                // either way.
                if (state.modified) {
                    AttachmentCache.getInstance().dispatchInsert(3, noteKey);
                }

                scheduler.enqueueRun(session, noteKey, attachmentKey);
                return;
            }
            default:
                wm_Editor.applySelectionIfCurrent((wm_Editor) this.owner, (NotifyingSpannableBuilder) this.arg,
                        this.session, (IntRef) this.extra, (IntRef) this.data);
                return;
        }
    }

    public EditorTask(SyncScheduler owner, ArrayList data, long session, String arg, String extra) {
        this.kind = 1;
        this.owner = owner;
        this.data = data;
        this.session = session;
        this.arg = arg;
        this.extra = extra;
    }

    public EditorTask(SyncScheduler owner, AttachmentState data, String arg, long session, String extra) {
        this.kind = 2;
        this.owner = owner;
        this.data = data;
        this.arg = arg;
        this.session = session;
        this.extra = extra;
    }
}
