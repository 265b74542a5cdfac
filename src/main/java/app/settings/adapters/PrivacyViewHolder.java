/*
 * Holds every view that a privacy-list row may contain, each looked up by id in whichever layout
 * PrivacyAdapter chose. Views missing from that layout leave their field null, so the adapter
 * touches only the fields that match the row's view type.
 */
package app.settings.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;

public final class PrivacyViewHolder extends RecyclerView.ViewHolder {

    public final View divider;
    public final TextView headerTitle;
    public final TextView itemDetail;
    public final TextView itemTitle;
    public final MaterialButton subscribeButton;

    public PrivacyViewHolder(View view) {
        super(view);
        headerTitle = (TextView)view.findViewById(R.id.header_title);
        itemTitle = (TextView)view.findViewById(R.id.privacy_item_title);
        itemDetail = (TextView)view.findViewById(R.id.privacy_item_detail);
        subscribeButton = (MaterialButton)view.findViewById(R.id.subscribe_title);
        divider = view.findViewById(R.id.diver_view);
    }
}
