/*
 * Dismiss listener for dialogs opened from the sheet list. In every mode it clears the sheet
 * store's changed flags and then refreshes the list adapter, so the list redraws after those flags
 * are reset.
 */
package app.ui2;

import android.content.DialogInterface;

import app.editor2.SheetStore;

public final class SheetDismissListener implements DialogInterface.OnDismissListener {

    /**
     * The three branches are the same, so the mode does not change what a dismiss does.
     */
    public final int mode;

    public final SheetFragment fragment;
    public SheetDismissListener(SheetFragment fragment , int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if(mode == 0){
            final SheetFragment self = this.fragment;
            SheetStore.getInstance().clearChangedFlags();
            self.adapter.refresh();
        }else if(mode == 1){
            final SheetFragment self = this.fragment;
            SheetStore.getInstance().clearChangedFlags();
            self.adapter.refresh();
        }else{
            final SheetFragment self = this.fragment;
            SheetStore.getInstance().clearChangedFlags();
            self.adapter.refresh();
        }
    }
}
