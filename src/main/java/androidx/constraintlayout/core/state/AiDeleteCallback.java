package androidx.constraintlayout.core.state;

import app.sync.Database;
import app.sync.DatabaseLock;

/**
 * Result of the server-side delete of one AI entry ("ai/delete/&lt;key&gt;").
 */
public final class AiDeleteCallback {
    public final String key;

    public AiDeleteCallback(String key) {
        this.key = key;
    }

    /**
     * Once the server has deleted the entry its local row (need_sync = -1) goes too. On failure
     * the row stays and the next sync round asks again.
     */
    public final void onDeleted(boolean success) {
        if (success) {
            Database database = Database.getInstance();
            DatabaseLock lock = database.lock;
            lock.lock();
            try {
                database.query("DELETE FROM ai WHERE key = ?", new String[]{this.key});
            } finally {
                lock.unlock();
            }
        }
    }
}
