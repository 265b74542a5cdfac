/*
 * Editor-screen callbacks are routed back into the editor activity. Keyboard height changes go to
 * updateKeyboardState, and window inset changes post a layout refresh. Activity results are read
 * according to requestType, which also fixes what the result object is cast to. Type 1 handles a
 * camera capture, type 3 a picked content Uri, and type 4 a camera permission answer. Type 6 is a
 * grant checked before rendering the mind map, and any other value is a grant checked before
 * saving an image to the gallery.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.editor.KeyboardHeightListener;
import app.sync.AttachmentCache;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorActivity;

import java.io.File;
import java.util.Objects;
import app.markdown.FileStore;


/**
 * Callbacks for the editor screen: keyboard height changes, activity results and window insets;
 * the result handling is selected by request type.
 */
public final class ActivityResultHandler implements KeyboardHeightListener, ActivityResultCallback, OnApplyWindowInsetsListener {

    public final int requestType;
    public final wm_EditorActivity activity;

    public ActivityResultHandler(wm_EditorActivity activity, int requestType) {
        this.requestType = requestType; this.activity = activity;
    }

    @Override public void onHeightChanged(int keyboardHeight, boolean isShowKeyboard) {
        activity.updateKeyboardState(keyboardHeight, isShowKeyboard);
    }

    @Override public void onActivityResult(Object result) {
        final wm_EditorActivity a = activity;
        // The result is cast by requestType: ActivityResult for 1, Uri for 3, and Boolean
        // otherwise, so a mismatched pairing throws ClassCastException.
        switch (requestType) {
            case 1:
                ActivityResult cameraResult = (ActivityResult) result;
                if (cameraResult.getResultCode() == android.app.Activity.RESULT_OK) {
                    // The photo is read from the editor's cameraImagePath; if no file exists
                    // there, the result is dropped without any message.
                    File camFile = new File(a.cameraImagePath);
                    if (camFile.exists()) {
                        AttachmentCache.getInstance().promptCompress(camFile, a,
                                new androidx.navigation.ui.c(1, a, camFile, false));
                    }
                }
                break;
            case 3:
                Uri uri = (Uri) result;
                if (uri != null) {
                    // A picked Uri is first copied into a local cache file, and a null copy or a
                    // missing file ends this case silently. The last callback argument is true
                    // here and false on the camera path.
                    File pickedFile = FileCache.copyUriToCache(a, uri);
                    if (pickedFile != null && pickedFile.exists()) {
                        AttachmentCache.getInstance().promptCompress(pickedFile, a,
                                new androidx.navigation.ui.c(1, a, pickedFile, true));
                    }
                }
                break;
            case 4:
                boolean isGranted = (Boolean) result;
                if (isGranted) a.takePhoto();
                else {
                    // On denial, a themed dialog explains the camera request: the positive button
                    // goes to EditorDialogClickListener kind 1, and the negative button goes to
                    // DialogDismissListener kind 6.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(a, R.style.alert_dialog_theme);
                    dialog.setTitle(a.getString(R.string.request_camera_title));
                    dialog.setMessage(a.getString(R.string.request_camera_msg));
                    dialog.setPositiveButton(R.string.ok, new EditorDialogClickListener(a, 1));
                    dialog.setNegativeButton(R.string.cancel, new DialogDismissListener(6));
                    AlertDialog permAlertDialog = dialog.create();
                    permAlertDialog.setOnShowListener(new DialogShowListener(permAlertDialog, 2));
                    // getWindow() is required to be non-null before the background is set, and the
                    // color comes from the current theme.
                    Objects.requireNonNull(permAlertDialog.getWindow()).setBackgroundDrawable(
                            new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    permAlertDialog.show();
                }
                break;
            case 6:
                boolean granted = (Boolean) result;
                if (granted) {
                    // The root node's text is parsed through FileStore.parseLine and sent along
                    // with the bitmap, or an empty string is sent when there is no root node.
                    // Saving then runs through ExecutorUtil.execute2.
                    Bitmap bitmap = a.mindMapView.renderToBitmap();
                    if (bitmap != null) {
                        String rootContent = a.mindMapView.rootNode != null ? FileStore.parseLine(a.mindMapView.rootNode.text).text.toString() : "";
                        ExecutorUtil.execute2(null, new ActionRunnable(a, rootContent, bitmap, 0));
                        break;
                    } else a.setItemChecked(R.string.mindmap_cannot_save, true);
                }
                break;
            default:
                Boolean isGranted2 = (Boolean) result;
                // Unboxing throws NullPointerException if the result is a null Boolean.
                if (isGranted2) a.saveImageToGallery();
                break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Re-run the layout update after the insets change.
        v.post(new EditorRunnable(activity, 1));
        // The insets are returned as received, so this listener does not consume them.
        return insets;
    }
}
