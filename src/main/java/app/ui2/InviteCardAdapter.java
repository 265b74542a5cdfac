/*
 * RecyclerView adapter that draws one invite card per entry in the owning InviteFragment's cards
 * list. Each entry is a map of string fields. Binding reads the code, the status and the received
 * flag, fills in the user's name, avatar and a generated QR bitmap, picks the visible buttons from
 * the status, and sizes the card from the screen density. The download and copy buttons get an
 * InviteCopyClickListener carrying the card's code, and the reward button gets a listener built
 * with this adapter.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.BitmapUtil;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.util.HashMap;

public final class InviteCardAdapter extends RecyclerView.Adapter {

    public final InviteFragment fragment;

    public InviteCardAdapter(InviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getItemCount() {
        // The fragment's list is read on each call, so cards must be set before the adapter is
        // attached; InviteFragment.setupViews does this.
        return this.fragment.cards.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardViewHolder cardViewHolder = (CardViewHolder) holder;
        InviteFragment fragment = this.fragment;
        // Each field is read as a String, and the numeric ones are parsed below.
        HashMap cardInfo = (HashMap) fragment.cards.get(position);
        String code = (String) cardInfo.get("code");
        String isReceiveStr = (String) cardInfo.get("is_receive");
        String databasePath = Database.path;
        // Parse failures, including a missing or null field, leave 0, so a card without is_receive
        // counts as not yet received.
        int isReceive = 0;
        try {
            isReceive = Integer.parseInt(isReceiveStr);
        } catch (Exception e) {
        }
        String statusStr = (String) cardInfo.get("status");
        // The same fallback applies here: an absent or non-numeric status counts as 0, so that
        // card shows as unused with its code visible.
        int status = 0;
        try {
            status = Integer.parseInt(statusStr);
        } catch (Exception e) {
        }
        Bitmap avatar = UserAccount.getInstance().getAvatarBitmap();
        Bitmap qrCode = BitmapUtil.makeQrCode(300, 10, "https://www.notes.example/invited/");
        TextView cardNumberView = cardViewHolder.cardNumberView;
        ImageView maskView = cardViewHolder.maskView;
        View copyButton = cardViewHolder.copyButton;
        TextView downloadButton = cardViewHolder.downloadButton;
        TextView rewardButton = cardViewHolder.rewardButton;
        cardNumberView.setText(code);
        DisplaySettings displaySettings = DisplaySettings.getInstance();
        displaySettings.loadCodeTypeface();
        cardNumberView.setTypeface(displaySettings.codeTypeface);
        cardViewHolder.cardNameView.setText(UserAccount.getInstance().getName());
        cardViewHolder.avatarView.setImageBitmap(avatar);
        cardViewHolder.qrView.setImageBitmap(qrCode);
        // Status 0 shows the code with the download and copy buttons. Any other status masks the
        // card and shows the reward button.
        if (status == 0) {
            cardNumberView.setText(code);
            maskView.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            rewardButton.setVisibility(View.GONE);
        } else {
            cardNumberView.setText(fragment.getString(R.string.card_used));
            maskView.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
            // Example: status "1" with is_receive "0" gives an enabled claim button, while
            // is_receive "1" gives the already-received text on a disabled button.
            if (isReceive == 0) {
                rewardButton.setText(fragment.getString(R.string.get_award));
                rewardButton.setEnabled(true);
            } else {
                rewardButton.setText(fragment.getString(R.string.have_get_reward));
                rewardButton.setEnabled(false);
            }
        }
        // English labels get 2dp of side padding on the download button and other languages get
        // 15dp, chosen by the lang string resource.
        if (fragment.getString(R.string.lang).equals("en")) {
            downloadButton.setPadding(DisplayUtils.dpToPx(2.0f, true), 0, DisplayUtils.dpToPx(2.0f, true), 0);
        } else {
            downloadButton.setPadding(DisplayUtils.dpToPx(15.0f, true), 0, DisplayUtils.dpToPx(15.0f, true), 0);
        }
        cardViewHolder.priceView.setText(fragment.getString(R.string.invites_you));
        cardViewHolder.urlView.setText(String.format(fragment.getString(R.string.card_home_url), new Object[]{"notes.example"}));
        // Mode 0 goes to the download button and mode 1 to the copy button, and both carry this
        // card's code.
        downloadButton.setOnClickListener(new InviteCopyClickListener(this, code, 0));
        copyButton.setOnClickListener(new InviteCopyClickListener(this, code, 1));
        rewardButton.setOnClickListener(new androidx.navigation.g_2(27, this));
        View cardBackground = cardViewHolder.cardBackground;
        View textLayout = cardViewHolder.textLayout;
        WindowManager windowManager = (WindowManager) wm_Application.instance.getSystemService("window");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) cardBackground.getLayoutParams();
        RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
        // Below 400 dpi the card is 390dp tall with the text block 180dp down; at 400 dpi or more
        // it is 350dp tall with the text 150dp down.
        if (displayMetrics.densityDpi < 400) {
            backgroundParams.height = DisplayUtils.dpToPx(390.0f, true);
            textLayoutParams.topMargin = DisplayUtils.dpToPx(180.0f, true);
        } else {
            backgroundParams.height = DisplayUtils.dpToPx(350.0f, true);
            textLayoutParams.topMargin = DisplayUtils.dpToPx(150.0f, true);
        }
        // The params are set back on the views so that each requests a layout with the changed
        // height and margin.
        cardBackground.setLayoutParams(backgroundParams);
        textLayout.setLayoutParams(textLayoutParams);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_tablet_layout_invite_card, parent, false));
    }
}
