/*
 * Decodes an image picked through an activity result into a square avatar for the current
 * UserAccount, and separately queues boolean results on the "main" executor together with the
 * fragment.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.io.InputStream;

import app.sync.BitmapUtil;
import app.sync.ExecutorUtil;
import app.sync.ResultCallback;
import app.sync.UserAccount;

public final class ImagePickerCallback implements ActivityResultCallback, ResultCallback {

    public final AccountFragment fragment;

    public ImagePickerCallback(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(boolean z) {
        // The result is not handled on the calling thread; it is wrapped with the fragment and the
        // constant 12 and queued on the "main" executor.
        ExecutorUtil.execute2("main", new com.google.android.material.internal.b(fragment, z, 12));
    }

    @Override
    public final void onActivityResult(Object obj) {
        Uri uri = (Uri) obj;
        // A null Uri or a fragment that is no longer added ends the call with nothing saved;
        // isAdded is checked first because requireActivity throws when no activity is attached.
        if (uri != null) {
            AccountFragment accountFragment = fragment;
            if (accountFragment.isAdded()) {
                try {
                    InputStream openInputStream = accountFragment.requireActivity().getContentResolver().openInputStream(uri);
                    try {
                        Bitmap decodeStream = BitmapFactory.decodeStream(openInputStream);
                        // decodeStream returns null for data it cannot decode; in that case
                        // nothing is saved, but the stream is still closed.
                        if (decodeStream != null) {
                            Bitmap cropToSquare = BitmapUtil.cropToSquare(decodeStream);
                            // Images wider than 150 px are shrunk before being stored.
                            if (cropToSquare.getWidth() > 150) {
                                Bitmap makeThumbnail = BitmapUtil.makeThumbnail(cropToSquare);
                                UserAccount.getInstance().saveAvatar(makeThumbnail);
                            } else {
                                UserAccount.getInstance().saveAvatar(cropToSquare);
                            }
                        }
                        if (openInputStream != null) {
                            openInputStream.close();
                        }
                    } catch (Throwable th) {
                        if (openInputStream != null) {
                            try {
                                openInputStream.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                        }
                        throw th;
                    }
                } catch (Exception unused) {
                }
            }
        }
    }
}
