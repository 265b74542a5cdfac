/*
 * Lists the fonts offered by DisplaySettings in a vertical, divider-separated RecyclerView backed
 * by a FontAdapter. initContent builds the list and the adapter once, onInitViews refills the
 * shared fonts list and refreshes, and refreshChrome reapplies the theme background. Both
 * onInitViews and refreshChrome dereference fields that initContent assigns, so initContent must
 * run before either of them.
 */
package co.renbevio.android.activities.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.FontAdapter;

import java.util.ArrayList;

import app.sync.DisplaySettings;

import app.theme.ThemeManager;

public class wm_FontActivity extends BaseActivity {

    public RecyclerView fontView;
    public FontAdapter adapter;
    /**
     * A raw list refilled from DisplaySettings on each onInitViews; because it is final, it is
     * cleared and refilled rather than replaced.
     */
    public final ArrayList fonts = new ArrayList<>();

    @Override
    public final String getTitleText() {
        return getString(R.string.font);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_font;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        fontView = findViewById(R.id.font_view);
        fontView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        fontView.setLayoutManager(manager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // The divider color is read from the theme only here; refreshChrome does not update it, so
        // after a theme change the dividers keep the color read at creation.
        itemDecoration.setDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dividerColor()));
        fontView.addItemDecoration(itemDecoration);

        adapter = new FontAdapter(this);
        fontView.setAdapter(adapter);
    }

    @Override
    public final void onInitViews() {
        // Clearing first keeps repeated calls from appending a second copy of every font.
        fonts.clear();
        fonts.addAll(DisplaySettings.getInstance().availableFonts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        fontView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }
}
