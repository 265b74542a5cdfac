/*
 * Shows export image templates in a grid and tracks which one is selected and whether a hint is
 * shown. initContent sets up the grid with two columns in portrait and three otherwise.
 * onInitViews checks whether the exported sheets' text starts with a heading, refills the shared
 * template list in FileCache with nine ExportOption entries, and restores the last chosen index
 * from the database setting. updateTipsVisibility fades the tips view in or out from the selected
 * option and the heading check. ExportEvent objects from the event bus are queued in
 * pendingEvents, and the queue is cleared once the activity is not stopped.
 */
package co.renbevio.android.activities;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.editor2.SheetStore;
import app.events.ExportEvent;
import app.export.ExportOption;
import app.sync.Database;
import app.sync.FileCache;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.ExportImageAdapter;
import app.ui.ExportImageClickListener;


import java.util.ArrayList;
import java.util.Iterator;
import org.greenrobot.eventbus.Subscribe;

public class wm_ExportImageActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    public RelativeLayout rootLayout;
    public View tipsView;
    public TextView tipsText;
    public TextView previewButton;
    public ImageView settingsButton;
    public RecyclerView recyclerView;
    public ExportImageAdapter adapter;
    /**
     * The number of grid columns, 2 or 3, fixed when initContent runs. onInitViews divides by it,
     * so initContent must run first; while it is still 0, that division would throw.
     */
    public int spanCount;
    public ArrayList exportGuids;
    public int pageCount;
    /**
     * updateTipsVisibility checks this index against both ends of the list before reading from it.
     */
    public int currentTemplate;
    public boolean isHeadingTitle;
    /**
     * The last state applied to tipsView. It starts false, so a first updateTipsVisibility call
     * that also gives false leaves the view as the layout defines it.
     */
    public boolean tipsVisible;

    @Override
    public final String getTitleText() {
        return getString(R.string.export_image_title);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_export_image;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        this.rootLayout = findViewById(R.id.export_image_root);
        this.tipsView = findViewById(R.id.tips_view);
        this.tipsText = findViewById(R.id.tips_text_view);
        this.previewButton = findViewById(R.id.preview_btn);
        this.settingsButton = findViewById(R.id.image_settings_btn);

        this.previewButton.setOnClickListener(new ExportImageClickListener(this, 0));
        this.settingsButton.setOnClickListener(new ExportImageClickListener(this, 1));

        this.recyclerView = findViewById(R.id.image_view);
        this.recyclerView.setHasFixedSize(true);
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.spanCount = 2;
        } else {
            this.spanCount = 3;
        }
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, this.spanCount);
        this.recyclerView.setLayoutManager(mLayoutManager);
        this.adapter = new ExportImageAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public final void onInitViews() {
        Bundle _initialData = this.getIntent().getExtras();
        if (_initialData != null) {
            // exportGuids stays null when the extras or the key are missing, which skips the
            // heading check and leaves isHeadingTitle false.
            this.exportGuids = _initialData.getStringArrayList("export_sheet_guids");
        }

        if (this.exportGuids != null) {
            SheetStore.getInstance();
            String streamWithout = Database.getInstance().getSheetsText(this.exportGuids);
            final int _len = streamWithout.length();
            int _start = 0;
            do {
                if (_start >= _len) {
                    break;
                }
                final int _cp = Character.codePointAt(streamWithout, _start);
                if (!Character.isWhitespace(_cp)) {
                    break;
                }
                _start += Character.charCount(_cp);
            } while(true);
            int _end = _len;
            do {
                if (_end <= _start) {
                    break;
                }
                final int _cp = Character.codePointBefore(streamWithout, _end);
                if (!Character.isWhitespace(_cp)) {
                    break;
                }
                _end -= Character.charCount(_cp);
            } while (true);
            String text = streamWithout.substring(_start, _end);
            // Leading whitespace is trimmed first, so "  # Plan" counts as a heading, while
            // "#Plan" does not because the space after # is required.
            this.isHeadingTitle = text.startsWith("# ");
        }

        ArrayList modelList = (ArrayList) FileCache.getListInstance().target;
        // Cleared first so that each call leaves exactly nine entries; the second constructor
        // argument is true for positions 3 to 7.
        modelList.clear();
        modelList.add(new ExportOption(R.mipmap.export_model_9, false));
        modelList.add(new ExportOption(R.mipmap.export_model_1, false));
        modelList.add(new ExportOption(R.mipmap.export_model_3, false));
        modelList.add(new ExportOption(R.mipmap.export_model_6, true));
        modelList.add(new ExportOption(R.mipmap.export_model_5, true));
        modelList.add(new ExportOption(R.mipmap.export_model_2, true));
        modelList.add(new ExportOption(R.mipmap.export_model_4, true));
        modelList.add(new ExportOption(R.mipmap.export_model_7, true));
        modelList.add(new ExportOption(R.mipmap.export_model_8, false));
        int modelCount = ((ArrayList) FileCache.getListInstance().target).size();
        // Integer ceiling of modelCount / spanCount: with 9 entries, (9 - 1) / 2 + 1 = 5 rows in
        // portrait and (9 - 1) / 3 + 1 = 3 otherwise.
        this.pageCount = (modelCount - 1) / this.spanCount + 1;

        String template = Database.getInstance().getSetting("last_export_image_template");
        int index = 0;
        try {
            // A missing or non-numeric setting throws inside the try and leaves index at 0.
            index = Integer.parseInt(template);
        } catch (Exception ignored) {

        }
        this.currentTemplate = index;
        // && binds tighter than ||, so the index resets to 0 when it is past the list, or when the
        // user is not subscribed and exportCount is not above zero. Example: a stored "5" with no
        // subscription and exportCount 0 becomes 0.
        if (index >= modelCount || !UserAccount.getInstance().isSubscribed() && UserAccount.getInstance().exportCount <= 0) {
            this.currentTemplate = 0;
        }
        this.adapter.notifyDataSetChanged();
        // Runs after currentTemplate is settled so the tips match the chosen entry; the grid then
        // scrolls that entry into view.
        this.updateTipsVisibility();
        recyclerView.scrollToPosition(this.currentTemplate);
    }

    /**
     * onEvent clears this at once while the activity is not stopped; otherwise onStartPrepare
     * clears it later.
     */
    public final ArrayList pendingEvents = new ArrayList();

    @Override
    public final void onStartPrepare() {
        Iterator iterator = this.pendingEvents.iterator();

        ExportEvent event;
        while(iterator.hasNext()) {
            event = (ExportEvent)iterator.next();
        }

        this.pendingEvents.clear();
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        this.pendingEvents.add(event);
        if (!this.stopped) {
            Iterator iterator = this.pendingEvents.iterator();

            ExportEvent elem;
            while(iterator.hasNext()) {
                elem = (ExportEvent)iterator.next();
            }

            this.pendingEvents.clear();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();

        tipsText.setTextColor(ThemeManager.getInstance().theme.captionTextColor());
        rootLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        previewButton.setTextColor(ThemeManager.getInstance().theme.accentColor());
        settingsButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    /**
     * The tip shows only when the selected option exists, its enabled flag is set and the text did
     * not start with a heading. An enabled entry with isHeadingTitle false shows export_tips_1,
     * while the same entry with a heading shows nothing. The text is set on every call, but the
     * view changes only when the result differs from tipsVisible.
     */
    public final void updateTipsVisibility() {
        ArrayList modelList = (ArrayList) FileCache.getListInstance().target;
        boolean shouldShow;
        String text = null;
        ExportOption option = null;
        if (this.currentTemplate < modelList.size() && this.currentTemplate >= 0) {
            option = (ExportOption) modelList.get(this.currentTemplate);
        }
        if (option != null && option.enabled) {
            shouldShow = !this.isHeadingTitle;
            if (shouldShow) {
                text = this.getString(R.string.export_tips_1);
            }
        } else {
            shouldShow = false;
        }

        this.tipsText.setText(text);
        if (this.tipsVisible == shouldShow) {
            return;
        }
        this.tipsVisible = shouldShow;

        this.tipsView.clearAnimation();
        int duration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (shouldShow) {
            // The fade-in starts from alpha 0, so the view turns visible while transparent and
            // then reaches full opacity over config_shortAnimTime.
            this.tipsView.setAlpha(0.0F);
            this.tipsView.setVisibility(View.VISIBLE);
            this.tipsView.animate().alpha(1.0F).setDuration(duration).setListener(null);
        } else {
            this.tipsView.setAlpha(1.0F);
            this.tipsView.setVisibility(View.GONE);
            this.tipsView.animate().alpha(0.0F).setDuration(duration).setListener(null);
        }
    }

}
