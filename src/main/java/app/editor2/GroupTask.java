/*
 * Turns tree-rebuild requests into GroupUpdateTasks on the group thread. Action 0 posts one
 * action-3 task to "main" only if none is pending. Repeated action-0 requests before it runs
 * collapse into one. Action 3, and any unlisted action, clears pending and queues update action 5.
 * Actions 1 and 2 queue the same number.
 */
package app.editor2;

import java.util.HashSet;

import app.sync.ExecutorUtil;

public final class GroupTask implements Runnable {
    public final int action;
    public final GroupManager manager;

    public GroupTask(GroupManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                GroupManager manager = this.manager;
                // pending is read and set without a lock, so coalescing relies on these calls
                // sharing one thread.
                if (!manager.pending) {
                    manager.pending = true;
                    ExecutorUtil.execute2("main", new GroupTask(this.manager, 3));
                    return;
                }
                break;
            }
            default: {
                GroupManager manager = this.manager;
                manager.pending = false;
                // The snapshot keeps later edits to expandedIds out of the queued rebuild.
                HashSet ids = new HashSet(manager.expandedIds);
                ExecutorUtil.execute2("co.renbevio.android.group_thread",
                        new GroupUpdateTask(this.manager, ids, 5));
                break;
            }
            case 1: {
                GroupManager manager = this.manager;
                HashSet ids = new HashSet(manager.expandedIds);
                ExecutorUtil.execute2("co.renbevio.android.group_thread",
                        new GroupUpdateTask(this.manager, ids, 1));
                break;
            }
            case 2: {
                HashSet ids = new HashSet(this.manager.expandedIds);
                ExecutorUtil.execute2("co.renbevio.android.group_thread",
                        new GroupUpdateTask(this.manager, ids, 2));
            }
        }
    }
}
