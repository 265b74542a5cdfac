/*
 * Runs a short follow-up of a sync session only while the session captured by timestamp and key is
 * still current. Kind 0 queues ApiScheduleTask 5 on the scheduler thread, and kind 2 queues
 * ApiScheduleTask 3 on the attachment upload thread. Kind 1 posts a refresh event, while kind 3
 * and every other kind post a dirty event.
 */
package app.sync;

import app.events.Event;
import org.greenrobot.eventbus.EventBus;

/**
 * Runs a follow-up step of a sync session if the session given by timestamp and key is still current.
 */
public final class SyncTask2 implements Runnable {
    public final int kind;
    public final String key;
    public final SyncScheduler owner;
    public final long timestamp;

    public SyncTask2(SyncScheduler owner, long timestamp, String key, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.timestamp = timestamp;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                long timestamp = this.timestamp;
                String key = this.key;
                SyncScheduler owner = this.owner;
                // DelayedNotifyTask posts this kind after five minutes; if the session changed in
                // between, the task does nothing.
                if (owner.isCurrentSession(timestamp, key)) {
                    ExecutorUtil.execute2("co.renbevio.android.apischeduler_thread", new ApiScheduleTask(owner, 5));
                }
                break;
            }
            case 1: {
                long timestamp = this.timestamp;
                String key = this.key;
                if (this.owner.isCurrentSession(timestamp, key)) {
                    EventBus bus = EventBus.getDefault();
                    Event event = new Event();
                    event.refresh = true;
                    bus.post(event);
                }
                break;
            }
            case 2: {
                long timestamp = this.timestamp;
                String key = this.key;
                SyncScheduler owner = this.owner;
                if (owner.isCurrentSession(timestamp, key)) {
                    ExecutorUtil.execute2("co.renbevio.android.apischeduler_attachments_upload", new ApiScheduleTask(owner, 3));
                }
                break;
            }
            case 3: {
                long timestamp = this.timestamp;
                String key = this.key;
                if (this.owner.isCurrentSession(timestamp, key)) {
                    EventBus bus = EventBus.getDefault();
                    Event event = new Event();
                    event.dirty = true;
                    bus.post(event);
                }
                break;
            }
            default: {
                long timestamp = this.timestamp;
                String key = this.key;
                if (this.owner.isCurrentSession(timestamp, key)) {
                    EventBus bus = EventBus.getDefault();
                    Event event = new Event();
                    event.dirty = true;
                    bus.post(event);
                }
                break;
            }
        }
    }
}
