/*
 * Binds one invite card per entry of the host activity's invitees list, where each entry is a
 * string map read by the keys code, is_receive and status. Each bind fills the common parts: user
 * name, avatar, a QR code and the card code in the display font. It then switches the card between
 * an unused state, with download and copy buttons, and a used state, with a mask and a reward
 * button. Item count and positions both index the invitees list directly.
 */
package app.settings.adapters;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_InviteActivity;

import java.util.HashMap;

import app.sync.BitmapUtil;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.UserAccount;

public final class InviteCardAdapter extends RecyclerView.Adapter {
    public final wm_InviteActivity activity;

    public InviteCardAdapter(wm_InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        // Portrait and landscape use separate card layouts, chosen by the orientation when the
        // holder is created, not when it is bound.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_invite_card, parent, false);
        } else {
            view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_invite_card_landspace, parent, false);
        }
        return new CardViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CardViewHolder viewHolder = (CardViewHolder) holder;
        final wm_InviteActivity host = activity;
        final HashMap<String, String> item = (HashMap<String, String>) host.invitees.get(position);
        final String inviteCardCode = item.get("code");
        final String isReceive = item.get("is_receive");
        final String text = Database.path;
        int rightStart = 0;
        // A missing or non-numeric is_receive parses as 0, the same as not yet received. status
        // below falls back to 0 the same way, which shows the card as unused.
        try {
            rightStart = Integer.parseInt(isReceive);
        } catch (Exception ignored) {
        }
        final String statusText = item.get("status");
        int status = 0;
        try {
            status = Integer.parseInt(statusText);
        } catch (Exception ignored) {
        }
        // The avatar and QR code are fetched or generated again on every bind; the QR content is
        // the same fixed invite URL for every card.
        final Bitmap avatar = UserAccount.getInstance().getAvatarBitmap();
        final Bitmap qrCode = BitmapUtil.makeQrCode(300, 10, "https://www.app.example/invited/");
        final TextView codeView = viewHolder.cardNumberView;
        final ImageView usedMask = viewHolder.maskView;
        final View copyButton = viewHolder.copyButton;
        final TextView downloadButton = viewHolder.downloadButton;
        final TextView rewardButton = viewHolder.rewardButton;

        codeView.setText(inviteCardCode);
        final DisplaySettings displaySettings = DisplaySettings.getInstance();
        displaySettings.loadFontTypeface();
        codeView.setTypeface(displaySettings.typeface);

        viewHolder.cardName.setText(UserAccount.getInstance().getName());
        viewHolder.avatarView.setImageBitmap(avatar);
        viewHolder.qrView.setImageBitmap(qrCode);
        // Only status 0 counts as unused. Any other value, negatives included, shows the card as
        // used, with its code text replaced.
        if (status == 0) {
            codeView.setText(inviteCardCode);
            usedMask.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            rewardButton.setVisibility(View.GONE);
        } else {
            codeView.setText(activity.getString(R.string.card_used));
            usedMask.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
            // The reward can be claimed only while is_receive is 0; otherwise the button shows the
            // received text and is disabled.
            if (rightStart == 0) {
                rewardButton.setText(activity.getString(R.string.get_award));
                rewardButton.setEnabled(true);
            } else {
                rewardButton.setText(activity.getString(R.string.have_get_reward));
                rewardButton.setEnabled(false);
            }
        }

        final String the_lang = activity.getString(R.string.lang);
        // English strings give the download button 2dp side padding; every other language gets
        // 15dp.
        if (the_lang.equals("en")) {
            downloadButton.setPadding(DisplayUtils.dpToPx(2.0f, true), 0, DisplayUtils.dpToPx(2.0f, true), 0);
        } else {
            downloadButton.setPadding(DisplayUtils.dpToPx(15.0f, true), 0, DisplayUtils.dpToPx(15.0f, true), 0);
        }
        viewHolder.priceView.setText(activity.getString(R.string.invites_you));
        viewHolder.urlView.setText(String.format(activity.getString(R.string.card_home_url), "app.example"));
        // Listener modes 0 and 1 tell the download and copy actions apart; both carry this card's
        // code.
        downloadButton.setOnClickListener(new InviteClickListener(this, inviteCardCode, 0));
        copyButton.setOnClickListener(new InviteClickListener(this, inviteCardCode, 1));
        rewardButton.setOnClickListener(new androidx.navigation.g_2(11, this));
    }

    @Override
    public final int getItemCount() {
        return this.activity.invitees.size();
    }
}
