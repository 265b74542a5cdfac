/*
 * Click handler for a download-sharing screen. Kind picks between leaving the screen, copying a
 * fixed download link to the clipboard and sending that link through an ACTION_SEND share intent.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.renbevio.android.R;

public final class ShareClickListener implements View.OnClickListener {
    // 0 = back, 1 = copy, otherwise share
    public final int kind;


    public final SettingsDownloadFragment fragment;

    public ShareClickListener(SettingsDownloadFragment downloadFragment_, int kind) {
        this.kind = kind;

        this.fragment = downloadFragment_;
    }

    private void onClickBack(View view) {
        Fragment downloadFragment = this.fragment;
        // The isAdded check keeps a click on a detached fragment from throwing in
        // getParentFragmentManager.
        if (downloadFragment.isAdded()) {
            downloadFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickCopy(View view) {
        Fragment downloadFragment = this.fragment;
        ClipboardManager clipboardManager = (ClipboardManager) downloadFragment.requireContext().getSystemService("clipboard");
        // The clip holds the link as plain text under the label share_download_url, and a toast
        // confirms the copy.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("share_download_url", "https://www.app.example/downloads"));
        Toast.makeText(downloadFragment.requireContext(), R.string.copied, Toast.LENGTH_SHORT).show();
    }

    private void onClickShare(View view) {
        Fragment downloadFragment = this.fragment;
        String string = downloadFragment.getString(R.string.download_share_text);
        // The download_share_text resource is used as a format string whose first placeholder
        // receives the link. String.format ignores extra arguments, so a resource with no
        // placeholder yields text without the link.
        String shareText = String.format(string, "https://www.app.example/downloads");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        intent.setType("text/plain");
        downloadFragment.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                onClickBack(view);
                return;
            case 1:
                onClickCopy(view);
                return;
            default:
                onClickShare(view);
                return;
        }
    }
}
