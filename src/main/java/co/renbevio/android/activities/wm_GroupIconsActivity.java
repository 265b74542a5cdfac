/*
 * Fills a six-column grid with a fixed, ordered list of icon resource names for the icon adapter.
 * initContent wires up the RecyclerView and adapter. onInitViews builds the names and reads the
 * selected icon from the intent, then notifies the adapter. Names use %02d, so 5 becomes
 * "group_icon_05" and 101 stays "group_icon_101". The final order is 1–20, 91–101, 21–65,
 * "group_iocn_introduce", 81–90, then 102–179, which makes 165 entries.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;
import app.ui.IconGroupAdapter;

import java.util.ArrayList;

import app.theme.ThemeManager;

/**
 * Icon picker for folders: lists the built-in {@code group_icon_*} names in a
 * grid. The currently chosen icon arrives in the {@code "icon"} extra.
 */
public class wm_GroupIconsActivity extends BaseActivity {

    public RecyclerView            iconList;
    public IconGroupAdapter        iconAdapter;
    public ArrayList<String> iconNames;
    /**
     * Stays null when the intent has no extras.
     */
    public String                  selectedIcon;

    @Override
    public final String getTitleText() {
        return getString(R.string.new_group_icon);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_groups_icon;
    }

    @Override
    public final void initContent(final Bundle savedInstanceState) {
        iconList = findViewById(R.id.group_icon_view);
        iconList.setHasFixedSize(true);
        final GridLayoutManager gridLayout = new GridLayoutManager(this, 6);
        iconList.setLayoutManager(gridLayout);
        iconAdapter = new IconGroupAdapter(this);
        iconList.setAdapter(iconAdapter);
    }

    @Override
    public final void onInitViews() {
        // A fresh list is built on each call, so repeat calls do not append duplicates.
        iconNames = new ArrayList<>();
        for (int i = 1; i < 66; i++) {
            if (i == 21) {
                // Icons 91-101 are listed right before icon 21.
                for (int k = 91; k <= 101; k++) {
                    final String name = String.format("group_icon_%02d", k);
                    iconNames.add(name);
                }
                iconNames.add(String.format("group_icon_%02d", i));
            }
            else {
                iconNames.add(String.format("group_icon_%02d", i));
            }
        }

        iconNames.add("group_iocn_introduce");
        // Skipping 91–101 here keeps those icons from appearing twice, since the first loop
        // already added them.
        for (int i = 81; i <= 179; i++) {
            if (i < 91 || i > 101) {
                final String name = String.format("group_icon_%02d", i);
                iconNames.add(name);
            }
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedIcon = extras.getString("icon");
        }

        // The adapter is notified after both the names and the selected icon are set.
        iconAdapter.notifyDataSetChanged();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        // iconList is used without a null check, so this depends on initContent having run.
        iconList.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
        if (iconAdapter != null) {
            iconAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }
}
