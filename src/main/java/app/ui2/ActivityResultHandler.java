/*
 * Receives the results of the editor fragment's activity-result launchers and its window-inset
 * changes, and picks the branch from the kind given at construction. Kinds 0 and 1 turn a camera
 * capture or a picked content Uri into a local File and pass it to AttachmentCache.promptCompress.
 * Kind 2 handles the camera permission answer: it either takes the photo or shows an explanation
 * dialog. Every other kind saves the image to the gallery when permission was granted. Inset
 * callbacks ignore kind and only post a FragmentTask back to the fragment.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import app.ui.DialogDismissListener2;
import app.ui.DialogShowListener;
import app.sync.AttachmentCache;
import app.sync.FileCache;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.io.File;
import java.util.Objects;

/**
 * A consolidated handler for {@link ActivityResult} callbacks and window insets.
 * Handles: camera result, picked Uri, permission results.
 */
public final class ActivityResultHandler implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final TabletEditorFragment owner;
    /**
     * Chooses the branch in onActivityResult and fixes the runtime type the result must have:
     * ActivityResult for 0, Uri for 1, Boolean for any other value. A mismatch ends in
     * ClassCastException.
     */
    public final int kind;

    public ActivityResultHandler(TabletEditorFragment targetFragment, int type) {
        this.kind = type;
        this.owner = targetFragment;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                // Camera result; if a photo was taken, pass the file on to the attachment cache.
                ActivityResult res = (ActivityResult) result;
                // Only RESULT_OK counts as a capture; any other code reads nothing.
                if (res.getResultCode() == android.app.Activity.RESULT_OK) {
                    TabletEditorFragment f = owner;
                    // photoPath must already hold the capture path when the result arrives, and a
                    // null path makes the File constructor throw NullPointerException.
                    File photoFile = new File(f.photoPath);
                    // A success code alone does not prove a file was written, so a missing file is
                    // skipped.
                    if (photoFile.exists()) {
                        AttachmentCache.getInstance().promptCompress(photoFile, f.requireContext(), new androidx.navigation.ui.c(4, f, photoFile, false));
                    }
                }
                break;
            }
            case 1: {
                // Picked content; copy it to a local file and pass it on to the attachment cache.
                Uri imgUri = (Uri) result;
                // A null Uri means the picker closed without a choice.
                if (imgUri != null) {
                    Fragment f = owner;
                    // The content is copied into a local cache file so that promptCompress
                    // receives a File, as in the camera branch. A null return, or a file that does
                    // not exist, ends the branch with no action.
                    File file = FileCache.copyUriToCache(f.requireContext(), imgUri);
                    if (file != null && file.exists()) {
                        AttachmentCache.getInstance().promptCompress(file, f.requireContext(), new androidx.navigation.ui.c(4, f, file, true));
                    }
                }
                break;
            }
            case 2: {
                // Camera permission result; explain the request when it was denied
                Boolean granted = (Boolean) result;
                TabletEditorFragment f = owner;
                // Unboxing requires a non-null Boolean here.
                if (granted) {
                    f.takePhoto();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(f.requireContext(), R.style.alert_dialog_theme);
                    builder.setTitle(f.getString(R.string.request_camera_title));
                    builder.setMessage(f.getString(R.string.request_camera_msg));
                    builder.setPositiveButton(R.string.ok, new PermissionDialogClickListener(f, 1));
                    builder.setNegativeButton(R.string.cancel, new DialogDismissListener2(22));
                    AlertDialog alert = builder.create();
                    alert.setOnShowListener(new DialogShowListener(alert, 28));
                    // The window background is tinted with the current theme's dialog colour
                    // before the dialog is shown. requireNonNull throws if create left no window.
                    Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    f.showDialog(alert);
                }
                break;
            }
            default: {
                // Permission result; save the image when granted
                Boolean granted = (Boolean) result;
                TabletEditorFragment f = owner;
                // A denial in this branch shows nothing; only a grant triggers the save.
                if (granted) {
                    f.saveImageToGallery();
                }
            }
        }
    }
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        TabletEditorFragment f = owner;
        // Posting runs the FragmentTask later from the view's message queue, after this inset
        // dispatch returns, rather than inside the callback.
        v.post(new FragmentTask(f, 2));
        // The insets are returned unchanged, so they are not consumed and child views still
        // receive them.
        return insets;
    }
}
