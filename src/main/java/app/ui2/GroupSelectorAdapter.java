/*
 * Binds the group tree, flattened into GroupManager's visibleItems, to selector rows. For each
 * position it reads the group and sets the title, the icon from the fragment, the indent by depth,
 * the expand arrow, the lock indicator and, on the "all" row only, the download status from
 * DownloadState. It then applies theme colors. Every visual state is set on both branches, because
 * rows are recycled.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.theme.ThemeManager;
import app.ui.OptionClickListener;

public final class GroupSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final GroupSelectorDialogFragment fragment;

    public GroupSelectorAdapter(GroupSelectorDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getItemCount() {
        // The count follows the flattened visible list, so collapsed children are not counted.
        return GroupManager.getInstance().visibleItems.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GroupItemViewHolder itemView = (GroupItemViewHolder) holder;
        Group nextNode = GroupManager.getInstance().getVisibleAt(position);
        String displayTitle = nextNode.getDisplayTitle();
        // False both when children is null and when it is empty; that disables the tap area and
        // hides the arrow.
        boolean hasChildNodes = false;
        if (nextNode.children != null) {
            hasChildNodes = nextNode.children.size() > 0;
        }
        TextView titleView = itemView.titleView;
        View accessView = itemView.accessView;
        ImageView downloadView = itemView.downloadView;
        TextView countView = itemView.countView;
        ImageView moreButton = itemView.moreButton;
        titleView.setText(displayTitle);
        accessView.setEnabled(hasChildNodes);
        String imageKey = nextNode.getIconKey();

        Drawable drawable = fragment.loadDrawable(imageKey);

        // setCompoundDrawables draws using the drawable's own bounds, so they are fixed here at 17
        // dp square.
        drawable.setBounds(0, 0, DisplayUtils.dpToPx(17.0F, true),
                DisplayUtils.dpToPx(17.0F, true));
        titleView.setCompoundDrawables(drawable, null, null, null);
        // This margin replaces whatever a recycled row carried.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // Raw pixels, not dp: for example, a cachedIndex of 2 gives a left margin of 100 pixels.
        layoutParams.leftMargin = nextNode.cachedIndex * 50;
        titleView.setLayoutParams(layoutParams);
        // The tag records the position the row was bound at.
        itemView.itemView.setTag(position);
        if (nextNode.getGuid().equals("all")) {
            // A failed download takes precedence: when both flags are set, the error icon is
            // shown.
            if (DownloadState.getInstance().downloadFailed || DownloadState.getInstance().downloading) {
                downloadView.setVisibility(View.VISIBLE);
                if (DownloadState.getInstance().downloadFailed) {
                    downloadView.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(),
                            R.drawable.wm_download_err, null));
                } else {
                    downloadView.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(),
                            R.drawable.wm_download_icon, null));
                }
            } else {
                downloadView.setVisibility(View.GONE);
            }
        } else {
            downloadView.setVisibility(View.GONE);
        }
        // A recycled arrow may still be mid-animation or rotated, so both are cleared and the
        // rotation is reset to 0 before the icon is chosen.
        moreButton.clearAnimation();
        moreButton.animate().cancel();
        moreButton.setRotation(0.0F);
        if (hasChildNodes) {
            moreButton.setVisibility(View.VISIBLE);
            // A down arrow marks an expanded group and a right arrow a collapsed one.
            if (nextNode.expanded) {
                moreButton.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(),
                        R.drawable.wm_tablet_arrow_down, null));
            } else {
                moreButton.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(),
                        R.drawable.wm_tablet_arrow_right, null));
            }
        } else {
            moreButton.setVisibility(View.GONE);
        }
        // When canExpand is true for the guid, the lock icon shows at 15 dp; if the icon cannot be
        // loaded, the view still becomes visible but with no drawable set.
        if (GroupManager.getInstance().canExpand(nextNode.getGuid())) {
            countView.setVisibility(View.VISIBLE);
            Drawable countDrawable = AppCompatResources.getDrawable(countView.getContext(),
                    R.mipmap.lock);
            if (countDrawable != null) {
                countDrawable.setBounds(0, 0, DisplayUtils.dpToPx(15.0F, true),
                        DisplayUtils.dpToPx(15.0F, true));
                countView.setCompoundDrawables(countDrawable, null, null, null);
            }
        } else {
            countView.setVisibility(View.GONE);
            // The drawable is also cleared so that a recycled row shows no leftover lock.
            countView.setCompoundDrawables(null, null, null, null);
        }
        // Both listeners capture the position as it was at bind time.
        accessView.setOnClickListener(new OptionClickListener(this, position, itemView, 6));
        itemView.itemView.setOnClickListener(new androidx.navigation.h_2(this, position, 9));
        // Colors are read from the theme on each bind, so notifying the adapter is enough to
        // repaint after a theme change.
        titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        TextViewCompat.setCompoundDrawableTintList(titleView,
                ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        moreButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.mutedForegroundColor()));
        TextViewCompat.setCompoundDrawableTintList(countView,
                ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent,
                R.layout.wm_tablet_layout_group_selector_item, parent, false);
        return new GroupItemViewHolder(view);
    }
}
