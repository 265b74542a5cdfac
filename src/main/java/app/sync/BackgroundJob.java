/*
 * Runnable run on a worker, whose kind picks one of two jobs for a user account and which reports
 * through the event bus or a posted EventPoster.
 */
package app.sync;

import android.text.TextUtils;

import java.io.File;

import app.events.Event;
import app.events.ExportEvent;
import org.greenrobot.eventbus.EventBus;

/**
 * Kind 0 posts the settingsChanged event and then the storage warning. Any other kind downloads
 * the avatar into the file cache.
 */
public final class BackgroundJob implements Runnable {
    public final int kind;
    public final UserAccount account;

    public BackgroundJob(UserAccount account, int kind) {
        this.kind = kind;
        this.account = account;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        UserAccount account = this.account;
        switch (kind) {
            case 0: {
                EventBus bus = EventBus.getDefault();
                ExportEvent exportEvent = new ExportEvent();
                exportEvent.settingsChanged = true;
                bus.post(exportEvent);
                // Subscribed accounts never get the storage warning; the export event above is
                // posted for every account.
                if (!account.isSubscribed()) {
                    long space = account.space;
                    // Warn once 80% of the storage is used
                    if (space > 0L && account.usedSpace * 1.0 / space >= 0.8) {
                        EventBus warningBus = EventBus.getDefault();
                        Event event = new Event();
                        event.storageAlmostFull = true;
                        warningBus.post(event);
                    }
                }
                return;
            }
            default:
                if (!TextUtils.isEmpty(account.avatarUrl)) {
                    String avatarUrl = account.avatarUrl;
                    String fileName = DisplayUtils.cacheFileName(avatarUrl == null ? "" : avatarUrl);
                    // A null result means the download gave nothing, so no file is written and no
                    // EventPoster is sent.
                    byte[] bytes = DisplayUtils.download(account.avatarUrl, 60000, null, null);
                    if (bytes != null) {
                        File directory = (File) FileCache.getInstance().target;
                        if (!TextUtils.isEmpty(fileName)) {
                            // The cache directory is created on demand before the first write into
                            // it.
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }

                            FileCache.writeBytes(new File(directory, fileName), bytes);
                        }

                        // EventPoster(8) runs on the "main" executor after any non-null download,
                        // even when fileName was empty and nothing was written.
                        ExecutorUtil.execute("main", new EventPoster(8));
                    }
                }
                return;
        }
    }
}
