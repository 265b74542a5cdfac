/*
 * Holds the views of one card row, looking each one up by id once in the constructor so that
 * binding code reuses the references instead of searching the row again.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class CardViewHolder extends RecyclerView.ViewHolder {
    public final TextView cardNumberView, cardNameView;
    public final ImageView qrView, avatarView, maskView;
    public final TextView downloadButton, copyButton;
    public final TextView rewardButton, urlView, priceView;
    public final ImageView cardBackground;
    public final View textLayout;

    /**
     * Any id missing from the inflated layout leaves its field null. The fields are final, so they
     * keep this itemView's views for the holder's whole life.
     */
    public CardViewHolder(@NonNull View itemView) {
        super(itemView);
        cardNumberView = itemView.findViewById(R.id.card_number_view);
        cardNameView = itemView.findViewById(R.id.card_name);
        qrView = itemView.findViewById(R.id.card_qr_view);
        avatarView = itemView.findViewById(R.id.card_avatar);
        maskView = itemView.findViewById(R.id.card_mask_view);
        downloadButton = itemView.findViewById(R.id.card_download_btn);
        copyButton = itemView.findViewById(R.id.card_copy_btn);
        rewardButton = itemView.findViewById(R.id.card_reward_btn);
        urlView = itemView.findViewById(R.id.card_url_view);
        priceView = itemView.findViewById(R.id.card_price_view);
        cardBackground = itemView.findViewById(R.id.card_view_bg);
        textLayout = itemView.findViewById(R.id.card_text_layout);
    }
}
