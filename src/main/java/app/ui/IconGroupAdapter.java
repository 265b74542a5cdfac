/*
 * Binds the icon picker grid of wm_GroupIconsActivity: one cell per entry of the activity's
 * iconNames, each showing the drawable for that name tinted with the theme icon color. The cell
 * whose name equals selectedIcon shows a check mark in the accent color, and every cell gets a
 * click listener built from this adapter and its position.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_GroupIconsActivity;

import app.theme.ThemeManager;

public final class IconGroupAdapter extends RecyclerView.Adapter { 
  public final wm_GroupIconsActivity activity;

  public IconGroupAdapter(wm_GroupIconsActivity activity) {
    this.activity = activity;
  }

  @Override
  public int getItemCount() {
    return activity.iconNames.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemViewHolder2 holder2 = (ItemViewHolder2) holder;
    wm_GroupIconsActivity activity = this.activity;
    String name = (String) activity.iconNames.get(position);
    Drawable d = activity.getDrawableByName(name);
    holder2.icon.setImageDrawable(d);
    holder2.icon.setColorFilter(ThemeManager.getInstance().theme.iconColor());
    // Both branches set visibility because holders are reused; without the GONE branch a recycled
    // cell would keep the check mark of the icon it showed before.
    if (name.equals(activity.selectedIcon)) {
      holder2.checkIcon.setVisibility(View.VISIBLE);
    } else {
      holder2.checkIcon.setVisibility(View.GONE);
    }
    ColorStateList s = ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor());
    holder2.checkIcon.setImageTintList(s);
    holder2.itemView.setOnClickListener(
        new androidx.navigation.h_2(this, position, 2));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_icon_item, parent, false);
    return new ItemViewHolder2(v);
  }
}
