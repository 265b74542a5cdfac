/*
 * Caches the child views of one card row in a RecyclerView, looking each one up by id once when
 * the holder is built so binding code can reuse the references on every rebind.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class CardViewHolder extends RecyclerView.ViewHolder {
    public final TextView cardNumberView, cardName;
    public final ImageView qrView, avatarView;
    public final ImageView maskView;
    public final TextView downloadButton;
    public final TextView copyButton;
    public final TextView rewardButton;
    public final TextView urlView, priceView;

    /**
     * findViewById returns null for an id the inflated layout lacks, so any of these final fields
     * can be null, and none can be reassigned later.
     */
    public CardViewHolder(View itemView) {
        super(itemView);
        cardNumberView = itemView.findViewById(R.id.card_number_view);
        cardName = itemView.findViewById(R.id.card_name);
        qrView = itemView.findViewById(R.id.card_qr_view);
        avatarView = itemView.findViewById(R.id.card_avatar);
        maskView = itemView.findViewById(R.id.card_mask_view);
        downloadButton = itemView.findViewById(R.id.card_download_btn);
        copyButton = itemView.findViewById(R.id.card_copy_btn);
        rewardButton = itemView.findViewById(R.id.card_reward_btn);
        urlView = itemView.findViewById(R.id.card_url_view);
        priceView = itemView.findViewById(R.id.card_price_view);
    }
}
