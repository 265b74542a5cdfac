package androidx.constraintlayout.core.state;

import app.sync.Database;
import app.sync.DatabaseLock;

/**
 * Result of the server-side delete of one AI entry ("ai/delete/&lt;key&gt;").
 */
public final class a_2 {
    public final String a;

    public a_2(String key) {
        this.a = key;
    }

    /**
     * Once the server has deleted the entry its local row (need_sync = -1) goes too. On failure
     * the row stays and the next sync round asks again.
     */
    public final void f(boolean success) {
        if (success) {
            Database database = Database.getInstance();
            DatabaseLock lock = database.lock;
            lock.lock();
            try {
                database.query("DELETE FROM ai WHERE key = ?", new String[]{this.a});
            } finally {
                lock.unlock();
            }
        }
    }
}
