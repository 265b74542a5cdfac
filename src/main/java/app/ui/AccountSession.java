/*
 * When a dialog button is clicked, this listener imports the stored sheet file through
 * SheetFileUtil.importSheetFile, with its second argument false. The outcome goes to a
 * FileActionCallback that carries the same file, name and overwrite flag. The kind field picks the
 * screen: 0 casts the activity to the phone main activity and tags the callback 0, and any other
 * value casts it to the tablet main activity and tags the callback 1.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import app.renbevio.sheet.SheetFileUtil;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/** Dialog click listener that passes the file on to {@link SheetFileUtil} for the phone or tablet main screen. */
public final class AccountSession implements DialogInterface.OnClickListener {

    public final int kind;
    public final AppCompatActivity activity;
    public final java.io.File file;
    public final String name;
    public final boolean overwrite;

    public AccountSession(int kind, AppCompatActivity activity, java.io.File file, String name, boolean overwrite) {
        this.kind = kind; this.activity = activity; this.file = file; this.name = name; this.overwrite = overwrite;
    }

    /**
     * The which argument is ignored, so any button given this listener starts the same import.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        // If kind does not match the activity's real class, the cast throws ClassCastException
        // before any import starts.
        switch (kind) {
            case 0:
                wm_MainActivity m = (wm_MainActivity) activity;
                SheetFileUtil.importSheetFile(file, false, new FileActionCallback(0, m, file, name, overwrite));
                break;
            default:
                wm_Tablet_MainActivity t = (wm_Tablet_MainActivity) activity;
                SheetFileUtil.importSheetFile(file, false, new FileActionCallback(1, t, file, name, overwrite));
                break;
        }
    }
}
