package app.ui;

import app.ui2.TabletEditorFragment;

/**
 * Work deferred to a later turn of the main thread; kind picks it. 11: the tablet editor
 * fragment's keyboard task, which gives the active editor the focus and the keyboard.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11: {
                TabletEditorFragment fragment = (TabletEditorFragment) target;
                if (fragment.isAdded() && fragment.editor != null && !fragment.readonlyMode) {
                    fragment.focusViewDelayed(fragment.getActiveEditor());
                }
                return;
            }
            default:
                throw new IllegalStateException("unknown kind " + kind);
        }
    }
}
