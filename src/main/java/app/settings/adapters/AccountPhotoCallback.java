/*
 * Serves the account screen in two ways. As a ResultCallback, it passes a success flag to the
 * activity's uiResponse through the executor's "main" key. As an activity-result callback, it
 * takes a picked image Uri, decodes it, crops it square and saves it as the user's avatar,
 * shrinking it first when it is wider than 150 pixels. The two paths share only the activity
 * reference.
 */
package app.settings.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import app.sync.BitmapUtil;
import app.sync.ExecutorUtil;
import app.sync.ResultCallback;
import app.sync.UserAccount;
import co.renbevio.android.activities.settings.wm_AccountActivity;

import java.io.InputStream;

public final class AccountPhotoCallback implements ResultCallback, ActivityResultCallback {
    public final wm_AccountActivity activity;

    public AccountPhotoCallback(wm_AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success) {
        int opt = wm_AccountActivity.NONE;
        // The UI response is posted through the executor under the "main" key rather than run on
        // the calling thread.
        ExecutorUtil.execute2("main", () -> {
            activity.uiResponse(success);
        });
    }

    @Override
    public void onActivityResult(Object result) {
        Uri uri = (Uri) result;
        Context context =  activity;
        int opt = wm_AccountActivity.NONE;
        // A null Uri, such as when the picker is cancelled, leaves the avatar unchanged.
        if (uri != null) {
            // try-with-resources closes the stream even when decoding throws; any failure is
            // swallowed and nothing is saved.
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    Bitmap bm = BitmapUtil.cropToSquare(bitmap);
                    // Large avatars are scaled down before saving.
                    if (bm.getWidth() > 150) {
                        // For example, a 400-pixel square goes through makeThumbnail, while a
                        // 150-pixel square is saved as is.
                        Bitmap ava = BitmapUtil.makeThumbnail(bm);
                        UserAccount.getInstance().saveAvatar(ava);
                    }
                    else UserAccount.getInstance().saveAvatar(bm);
                }
            }
            catch (Exception ignored) {}
        }
    }
}
