/*
 * Mode 0 only scrolls the group list to its selection. Any other mode first reloads the adapter,
 * then scrolls and syncs the selection.
 */
package app.ui2;

public final class RefreshTask implements Runnable {
    
    public final int mode;
    public final GroupFragment host;
    
    public RefreshTask(GroupFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }
    
    @Override
    public void run() {
        switch (this.mode) {
            case 0: this.host.scrollToSelected(); return;
        }
        GroupFragment fragment = this.host;
        fragment.adapter.notifyDataSetChanged();
        fragment.scrollToSelected();
        fragment.syncSelection(true);
    }
}
