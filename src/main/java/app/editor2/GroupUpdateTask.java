/*
 * Maps an action number to a GroupManager.rebuildTree call with the captured ids. Actions 1, 2 and
 * 4 pass false first. Action 0 passes true and false. Action 3 does the same only when
 * hasLockedItems is true, otherwise nothing. Any other action, such as 5, passes true twice.
 */
package app.editor2;

import java.util.HashSet;

public final class GroupUpdateTask implements Runnable {
    public final int action;
    public final GroupManager manager;
    public final HashSet ids;

    public GroupUpdateTask(GroupManager manager, HashSet ids, int action) {
        this.action = action;
        this.manager = manager;
        this.ids = ids;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                this.manager.rebuildTree(true, this.ids, true);
                return;
            }
            case 3: {
                GroupManager manager = this.manager;
                if (manager.hasLockedItems()) {
                    manager.rebuildTree(true, this.ids, false);
                    return;
                }
                break;
            }
            case 0: {
                this.manager.rebuildTree(true, this.ids, false);
                break;
            }
            case 1:
            case 2:
            case 4: {
                this.manager.rebuildTree(false, this.ids, false);
            }
        }
    }
}
