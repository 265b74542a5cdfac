/*
 * Reloads the host fragment's groups whenever a dialog it is attached to is dismissed, however the
 * dismissal happens.
 */
package app.ui2;

import android.content.DialogInterface;

/**
 * Consolidated OnDismissListener that reloads the host's groups.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final GroupFragment host;
    public final int kind;

    public DismissListener(GroupFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Every branch makes the same reloadGroups call, so the kind passed in does not change
        // behaviour.
        switch (kind) {
            case 0: {
            host.reloadGroups();
            break;
        }
        case 1: {
            host.reloadGroups();
            break;
        }
        case 2: {
            host.reloadGroups();
            break;
        }
        case 3: {
            host.reloadGroups();
            break;
        }
        case 4: {
            host.reloadGroups();
            break;
        }
        case 5: {
            host.reloadGroups();
            break;
            }
            default: {
                host.reloadGroups();
                break;
            }
        }
    }
}
