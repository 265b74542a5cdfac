/*
 * A posted task that, chosen by kind, either calls cancelSwitch on a SheetFragment or runs a
 * deferred refresh check on it.
 */
package app.ui2;

import app.editor2.SheetStore;

public final class DelayedTask implements Runnable {
    public final SheetFragment fragment;
    // 0 = cancel switch, otherwise refresh
    public final int kind;

    public DelayedTask(SheetFragment sheetFragment_, int kind) {
        this.kind = kind;

        this.fragment = sheetFragment_;
    }

    private void run0() {
        this.fragment.cancelSwitch();
    }

    private void run1() {
        SheetFragment sheetFragment = this.fragment;

        // This is cleared before the early return so that a later refresh can be posted even when
        // this run does nothing.
        sheetFragment.refreshPosted = false;
        if (!sheetFragment.isAdded() || sheetFragment.sheetsView == null) {
            return;
        }
        // While editing, needsRefresh stays set so that a later run can still act on it; otherwise
        // it is cleared, and a sync is scheduled only if it was set and the tag view is showing.
        if (!sheetFragment.editing) {
            boolean pending = false;
            if (sheetFragment.needsRefresh) {
                pending = sheetFragment.isTagView();
            }

            sheetFragment.needsRefresh = false;
            if (pending) {
                SheetStore.getInstance().scheduleSync(true, null);
            }
        }
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                run0();
                break;
            default:
                run1();
                break;
        }
    }
}
