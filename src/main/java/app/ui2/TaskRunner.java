/*
 * Two-step runnable: mode 0 queues a mode 1 copy on the executor named "main", and any other mode
 * calls the owner's loadGroups, so group loading runs wherever that executor runs it.
 */
package app.ui2;

import app.sync.ExecutorUtil;

public final class TaskRunner implements Runnable {
    public final int mode;
    public final GroupSelectorDialogFragment owner;

    public TaskRunner(GroupSelectorDialogFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ExecutorUtil.execute2("main", new TaskRunner(owner, 1));
                return;
            default:
                owner.loadGroups();
                return;
        }
    }
}
