/*
 * Handles taps on an invite card, with the action fixed at construction. Action 0 hands the invite
 * code to the activity's card-sharing routine. Any other value builds an invitation message and
 * copies it to the clipboard. The adapter supplies the activity that both paths use.
 */
package app.settings.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import app.apiclient.StringUtils;
import app.sync.UserAccount;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_InviteActivity;

public final class InviteClickListener implements View.OnClickListener {
    public final int action;
    public final InviteCardAdapter holder;
    public final String inviteCode;

    public InviteClickListener(InviteCardAdapter inviteCardAdapter, String str, int i) {
        this.action = i;
        this.holder = inviteCardAdapter;
        this.inviteCode = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        String str = this.inviteCode;
        InviteCardAdapter viewHolder = this.holder;
        // Only 0 is special-cased, so every other action value, including negative ones, takes the
        // copy path.
        switch (i) {
            case 0: {
                wm_InviteActivity activity = viewHolder.activity;
                int requestCode = wm_InviteActivity.requestCode;
                activity.cardSharingHandle(str);
                return;
            }
            default:
                wm_InviteActivity mSubscribePosition2 = viewHolder.activity;
                int mSubscribePosition22 = wm_InviteActivity.requestCode;
                // The message has four paragraphs from string resources: the first is formatted
                // with the signed-in user's name, the second is fixed, the third holds the invite
                // code and the fourth holds the invite link base.
                String mSubscribePosition = String.format(mSubscribePosition2.getString(R.string.copy_text1), UserAccount.getInstance().getName());
                String mSubscribeActivity2 = mSubscribePosition2.getString(R.string.copy_text2);
                String mSubscribePosition3 = String.format(mSubscribePosition2.getString(R.string.copy_text3), str);
                String mSubscribeStatus = String.format(mSubscribePosition2.getString(R.string.copy_text4), "https://www.app.example/invited/");
                StringBuilder mSubscribeStatus2 = new StringBuilder().append(mSubscribePosition).append("\n\n")
                        .append(mSubscribeActivity2).append("\n\n").append(mSubscribePosition3);
                // The first three paragraphs are joined with blank lines. StringUtils.concat then
                // receives that builder, another blank-line separator and the link paragraph to
                // form the text. That text is copied as plain text labelled "invite_code", and a
                // short toast confirms it.
                String formatted = StringUtils.concat(mSubscribeStatus2, "\n\n", mSubscribeStatus);
                ((ClipboardManager) mSubscribePosition2.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("invite_code", formatted));
                Toast.makeText(mSubscribePosition2, R.string.copied, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
