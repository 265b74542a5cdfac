/*
 * Deletes the file it was built with when the dialog button is pressed. Kind 0 and every other
 * kind take the same path, so the kind value makes no difference.
 */
package app.ui;

import android.content.DialogInterface;

import java.io.File;

public final class FileDeleteClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final File file;

    public FileDeleteClickListener(File file, int kind) {
        this.kind = kind;
        this.file = file;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final File file = this.file;

        switch (this.kind) {
        default:
            file.delete();
            break;
        case 0:
            file.delete();
            break;
        }
    }
}
