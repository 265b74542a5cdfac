/*
 * A dialog that lists group icon names in an eight-column grid and marks the one passed in its
 * arguments. setupView creates the adapter, and onAfterCreate then fills icons and notifies that
 * adapter, so this order is required. onLayoutReady tints the close button and rebinds the grid
 * for the current theme.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.navigation.g_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

import co.renbevio.android.R;

import java.util.ArrayList;
import java.util.Locale;

public class GroupIconFragment extends BaseDialogFragment {

    public GroupIconAdapter adapter;
    public ImageView closeButton;

    public ArrayList<String> icons;
    public String selectedIcon;

    @Override
    public final boolean usesEventBus() {
        return true;
    }

    @Override
    public final int getBackgroundRes() {
        return R.drawable.wm_tablet_dialog_background;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_group_icon;
    }

    @Override
    public final void setupView(View rootView) {
        RecyclerView iconView = (RecyclerView) rootView.findViewById(R.id.group_icon_view);
        iconView.setHasFixedSize(true);
        iconView.setLayoutManager(new GridLayoutManager(getContext(), 8));

        this.adapter = new GroupIconAdapter(this);
        iconView.setAdapter(this.adapter);

        this.closeButton = (ImageView) rootView.findViewById(R.id.close_btn);

        this.closeButton.setOnClickListener(new g_2(18, this));
    }

    @Override
    public final void onAfterCreate() {
        this.icons = new ArrayList<>();

        // Names are built in display order. When i is 21, the eleven names 91 to 101 are inserted
        // first, so the list reads 01 to 20, then 91 to 101, then 21 to 65, giving 65 plus 11, or
        // 76 names.
        for (int i = 1; i < 66; i++) {
            String iconName;
            if (i == 21) {
                int j = 91;
                while (j <= 101) {
                    String string = String.format("group_icon_%02d", Integer.valueOf(j));
                    this.icons.add(string);
                    j++;
                }
                iconName = "group_icon_21";
            } else {
                iconName = String.format(Locale.getDefault(), "group_icon_%02d", Integer.valueOf(i));
            }
            this.icons.add(iconName);
        }
        this.icons.add("group_iocn_introduce");
        // The range 91 to 101 is skipped because it was added above. After one extra fixed name,
        // this loop adds 99 minus 11, or 88 names, giving 165 in all.
        for (int i = 81; i <= 179; i++) {
            if (i < 91 || i > 101) {
                String iconName = String.format(Locale.getDefault(), "group_icon_%02d", Integer.valueOf(i));
                this.icons.add(iconName);
            }
        }

        Bundle arguments = getArguments();
        // Without arguments, selectedIcon stays null; a missing key gives an empty string. Either
        // way, no icon is checked unless a name matches.
        if (arguments != null) {
            this.selectedIcon = arguments.getString("default_icon", "");
        }

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onLayoutReady() {
        ImageView image = this.closeButton;
        ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, image);

        RecyclerView.Adapter adapter2 = this.adapter;
        if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
        }
    }
}
