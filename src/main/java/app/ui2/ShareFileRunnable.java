/*
 * Shares a file with other apps through the system chooser. It builds a SEND intent that carries
 * the title and a FileProvider URI for the file, grants read access to each app that can handle
 * it, then starts the chooser. Mode 0 sends it as a generic binary stream, clears the activity's
 * loading indicator first and shows the export path in a long toast once the chooser starts. Every
 * other mode sends it as image/jpeg with no toast.
 */
package app.ui2;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import android.content.pm.PackageManager;

/**
 * Shares a file through the system chooser: mode 0 an exported document
 * (with a success toast), any other mode a JPEG image.
 */
public final class ShareFileRunnable implements Runnable {
    private final wm_Tablet_MainActivity activity;
    private final String title;
    private final File file;
    private final int mode;

    public ShareFileRunnable(wm_Tablet_MainActivity activity, String title, File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.title = title;
        this.file = file;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Only mode 0 clears the loading indicator, and it does so before building the
                // intent.
                this.activity.display_loading(false);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TITLE", this.title);
                intent.setType("application/octet-stream");
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for the provider, and the authority must match a provider
                // declared for the app under the package name plus .fileprovider.
                Uri uri = FileProvider.getUriForFile(this.activity.getBaseContext(),
                        this.activity.getPackageName() + ".fileprovider", this.file);
                intent.putExtra("android.intent.extra.STREAM", uri);
                // The grants below query the plain SEND intent, not the chooser, because the SEND
                // intent is what resolves to the share targets.
                Intent chooser = Intent.createChooser(intent, this.title);
                // Every app that can take the share gets read access to the URI, so the chosen
                // target can open the file.
                for (ResolveInfo info : this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    this.activity.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                this.activity.startActivity(chooser);
                // The toast appears as soon as the chooser starts, not after the share completes;
                // export_succ is formatted with the file's absolute path.
                Toast.makeText(this.activity, String.format(this.activity.getString(R.string.export_succ),
                        this.file.getAbsolutePath()), Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TITLE", this.title);
                // Same flow as mode 0 except for the image/jpeg type and the absence of loading
                // and toast handling.
                intent.setType("image/jpeg");
                Uri uri = FileProvider.getUriForFile(this.activity.getBaseContext(),
                        this.activity.getPackageName() + ".fileprovider", this.file);
                intent.putExtra("android.intent.extra.STREAM", uri);
                Intent chooser = Intent.createChooser(intent, this.title);
                for (ResolveInfo info : this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    this.activity.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                this.activity.startActivity(chooser);
                break;
            }
        }
    }
}
