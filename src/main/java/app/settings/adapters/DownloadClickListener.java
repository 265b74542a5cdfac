/*
 * Acts on the download screen's buttons, with the action fixed by the which value given at
 * construction. Code 0 copies the downloads address to the clipboard and shows a short toast; any
 * other code builds share text around that address and sends it to another app as plain text.
 */
package app.settings.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_DownloadActivity;

public final class DownloadClickListener implements View.OnClickListener
{
    public final wm_DownloadActivity activity;
    public final int which;

    public DownloadClickListener(wm_DownloadActivity activity, int which)
    {
        this.which = which;
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v)
    {
        Context context = activity;
        switch (which)
        {
            case 0 : 
            {
                // The label names the clip for the clipboard; the text copied is the downloads
                // address.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("share_download_url", "https://www.quill.example/downloads");
                clipboard.setPrimaryClip(clipData);
                
                // The toast confirms the copy only after setPrimaryClip has been called.
                Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                
                break;
            }
            default : 
            {
                // The resource string must hold one format placeholder; a template such as "Get it
                // here: %s" comes out with the downloads address in place of %s.
                String shareText = context.getString(R.string.download_share_text);
                shareText = String.format(shareText, "https://www.quill.example/downloads");
                
                // An implicit ACTION_SEND intent with a text/plain type lets the system offer any
                // app that accepts shared text.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.setType("text/plain");
                
                context.startActivity(intent);
                break;
            }
        }
    }
}
