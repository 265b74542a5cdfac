/*
 * Maps an integer mode, fixed at construction, to one action on the clicked dialog: cancel it,
 * dismiss it, or do nothing. The button index passed to onClick is ignored, so an instance behaves
 * the same for every button it is attached to.
 */
package app.ui2;

import android.content.DialogInterface;

/**
 * Cancels or dismisses the dialog, depending on the mode.
 */
public final class DialogDismissListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 27 have explicit cases, and any other value,
     * including negatives, falls to the default dismiss.
     */
    public final int mode;

    public DialogDismissListener(int mode) { this.mode = mode; }

    @Override public void onClick(android.content.DialogInterface dialog, int which) {
        // cancel() also runs any registered cancel listener before the dialog closes, while
        // dismiss() skips it, so the mode decides whether that listener fires.
        switch (mode) {
            case 0: dialog.cancel(); break;
            case 1: dialog.cancel(); break;
            case 2: dialog.cancel(); break;
            case 3: dialog.dismiss(); break;
            case 4: dialog.cancel(); break;
            case 5: dialog.dismiss(); break;
            case 6: dialog.dismiss(); break;
            case 7: dialog.cancel(); break;
            case 8: dialog.cancel(); break;
            case 9: dialog.cancel(); break;
            case 10: dialog.cancel(); break;
            case 11: dialog.cancel(); break;
            case 12: dialog.cancel(); break;
            case 13: dialog.cancel(); break;
            case 14: dialog.cancel(); break;
            // Modes 15 and 24 leave the dialog showing.
            case 15: break; // no action
            case 16: dialog.cancel(); break;
            case 17: dialog.cancel(); break;
            case 18: dialog.cancel(); break;
            case 19: dialog.cancel(); break;
            case 20: dialog.cancel(); break;
            case 21: dialog.cancel(); break;
            case 22: dialog.cancel(); break;
            case 23: dialog.cancel(); break;
            case 24: break; // no action
            case 25: dialog.dismiss(); break;
            case 26: dialog.dismiss(); break;
            case 27: dialog.dismiss(); break;
            default: dialog.dismiss(); break;
        }
    }
}
