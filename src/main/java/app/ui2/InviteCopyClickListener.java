package app.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.renbevio.android.R;

import app.sync.UserAccount;
import app.apiclient.StringUtils;

/**
 * Click handler for the invite card. Mode 0 hands text to saveCardImage. Any other mode treats
 * text as the invite code and copies a share message built around it.
 */
public final class InviteCopyClickListener implements View.OnClickListener {

    public final int mode;
    public final String text;
    public final InviteCardAdapter host;

    public InviteCopyClickListener(InviteCardAdapter cardAdapter, String str, int mode) {
        this.mode = mode;
        this.host = cardAdapter;
        this.text = str;
    }

    @Override
    public void onClick(View v) {
        switch (this.mode) {
            case 0:
                this.host.fragment.saveCardImage(this.text);
                return;
            default:
                Fragment fragment = this.host.fragment;
                String format = String.format(fragment.getString(R.string.copy_text1), UserAccount.getInstance().getName());
                String string = fragment.getString(R.string.copy_text2);
                String format2 = String.format(fragment.getString(R.string.copy_text3), this.text);
                String format3 = String.format(fragment.getString(R.string.copy_text4), "https://www.acme.example/invited/");
                // The user's name, copy_text2, the code and the link are separated by blank lines;
                // the last part goes through StringUtils.concat with its separator.
                String inviteText = StringUtils.concat(new StringBuilder().append(format).append("\n\n").append(string).append("\n\n").append(format2), "\n\n", format3);
                ((ClipboardManager) fragment.requireActivity().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("invite_code", inviteText));
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(fragment.requireContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
