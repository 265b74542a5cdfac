/*
 * Handles a button press on an editor dialog by running the action whose code was given at
 * construction. Code 0 calls closeFootnoteEditor(false, true), code 1 opens the system details
 * settings page for this app, code 2 asks for camera permission through the activity's launcher,
 * and any other code opens the subscribe screen.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_EditorActivity;

public final class EditorDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final wm_EditorActivity activity;

    public EditorDialogClickListener(wm_EditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        final wm_EditorActivity activity = this.activity;
        switch (this.action) {
        default:
            activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
            break;
        case 2:
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            break;
        case 1:
            Intent intent = new Intent();
            // The settings page picks the app from a "package:" URI built from this app's own
            // package name.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            break;
        case 0:
            activity.closeFootnoteEditor(false, true);
            break;
        }
    }
}
