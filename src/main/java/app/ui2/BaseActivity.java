/*
 * Base class for the app's screens. Its final onCreate fixes the setup order: window flags, the
 * getLayoutResId layout, initViews, the orientation hook, toolbar styling, then setupContent.
 * isLandscape is set at creation and on each configuration change, and each time the matching
 * onLandscape or onPortrait hook runs. Screens whose isHistoryScreen is true subscribe to the
 * default EventBus; their onEvent shows a pending database message or an oversized-sheet warning
 * and marks the event handled. Dialogs shown through showDialog are tracked by weak reference, and
 * a window-layout listener is attached in onStart and removed in onStop.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowInfoTracker;

import app.editor2.SheetStore;
import app.editor2.VisibilityFilter;
import app.events.StateEvent;
import app.sync.Database;
import app.sync.DownloadState;
import app.sync.WhatsNewChecker;
import app.theme.ThemeManager;
import app.ui.DialogDismissListener2;
import app.ui.LayoutInfoConsumer;
import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.sync.DatabaseLock;

/**
 * Base Activity
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * True only when the current configuration reports landscape; set in onCreate and again in
     * onConfigurationChanged.
     */
    public boolean isLandscape;
    public Toolbar toolBar;
    /**
     * True between onStop and the next onStart; while set, onEvent skips messages and warnings,
     * though theme changes still restyle the toolbar.
     */
    public boolean stopped = false;
    /**
     * Created at the end of onCreate, so onStart and onStop depend on onCreate having run first.
     */
    public WindowInfoTrackerCallbackAdapter windowInfoAdapter;

    /**
     * The same instance is added in onStart and removed in onStop, so every registration has a
     * matching removal.
     */
    public final LayoutInfoConsumer layoutListener = new LayoutInfoConsumer(this, 1);

    /**
     * Weak references let closed dialogs be collected; showDialog prunes entries through
     * VisibilityFilter before adding a new one.
     */
    public final ArrayList<WeakReference<Dialog>> dialogs = new ArrayList<>();
    /**
     * Cleared together with dialogs in onDestroy.
     */
    public final ArrayList pendingDialogs = new ArrayList<>();
    /**
     * Executor that posts to a Handler on the main looper, so the layout callbacks registered in
     * onStart run on the UI thread.
     */
    public final java.util.concurrent.Executor tabsCallback = androidx.core.os.ExecutorCompat.create(new Handler(Looper.getMainLooper()));

    /**
     * Layout inflated in onCreate; onDestroy and onEvent also compare it with the main tablet
     * layout to choose main-screen-only behaviour.
     */
    public abstract int getLayoutResId();
    /**
     * Runs after the content view is set and isLandscape is known, but before toolBar is looked
     * up.
     */
    public abstract void initViews(Bundle savedInstanceState);
    /**
     * Runs after the toolbar is styled and any EventBus registration is done; only the window
     * tracker is built after it.
     */
    public abstract void setupContent();

    /**
     * Called once in onCreate after initViews and again on every configuration change; the default
     * does nothing.
     */
    public void onLandscape() {}
    public void onPortrait() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation that is not landscape, including undefined, takes the portrait path.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.isLandscape = true;
            onLandscape();
        } else {
            this.isLandscape = false;
            onPortrait();
        }
    }

    /**
     * Gates EventBus registration, unregistration and the onHistoryStart hook.
     */
    public boolean isHistoryScreen() {
        return this instanceof wm_Tablet_HistoryActivity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowFlags();
        setContentView(getLayoutResId());
        // Seeds isLandscape from the current configuration, since onConfigurationChanged reports
        // only later changes.
        isLandscape = (getResources().getConfiguration().orientation == 2);
        setRequestedOrientation(10);
        initViews(savedInstanceState);
        if (this.isLandscape) {
            onLandscape();
        } else {
            onPortrait();
        }
        // setSupportActionBar makes this toolbar the action bar, whose title is then set to empty
        // text.
        toolBar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        applyToolbarStyle();

        // The isRegistered check keeps a repeated onCreate from registering twice, which EventBus
        // rejects with an exception.
        if (isHistoryScreen() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setupContent();

        // Must exist before the first onStart, which adds the layout listener through it.
        windowInfoAdapter = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
    }

    @Override
    public void onDestroy() {
        if (isHistoryScreen() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Only the screen using the main tablet layout clears the shared download state.
        if (getLayoutResId() == R.layout.wm_activity_tablet_main) {
            DownloadState.getInstance().clear();
        }
        // Drops the tracked references; the dialogs themselves are not dismissed here.
        dialogs.clear();
        pendingDialogs.clear();
        super.onDestroy();
    }

    public void onHistoryStart() {
    }

    @Subscribe
    public void onEvent(StateEvent event) {
        // Theme changes restyle the toolbar even when the screen is stopped or the event is
        // already handled.
        if (event.themeChanged) {
            applyToolbarStyle();
        }
        if (event.handled || stopped) {
            return;
        }
        if (event.messageAvailable) {
            HashMap<String, String> data = Database.getInstance().getPendingMessage();

            // The pending message is a map with content, format and msg_id keys; null or empty
            // means there is nothing to show.
            if (data != null && data.size() > 0) {
                String content = data.get("content");
                String format = data.get("format");
                String msgID = data.get("msg_id");

                // Text opens an alert and url opens the content as a link; any other format shows
                // nothing but is still marked shown below.
                if ("text".equals(format)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                    builder.setMessage(content);
                    builder.setPositiveButton(getString(R.string.ok), new DialogDismissListener2(19));
                    showDialog(builder.create());
                } else if ("url".equals(format)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app can open the link; the message is still marked shown.
                    }
                }

                // Sets shown = 1 for this msg_id while holding the database lock; unlock is in
                // finally so a failing update cannot leave the lock held.
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                lock.lock();
                String finalMsgID = msgID;
                try {
                    database.execSQL("UPDATE messages set shown = 1 where msg_id = ?", new String[]{finalMsgID});
                } finally {
                    lock.unlock();
                }
            } else if (getLayoutResId() == R.layout.wm_activity_tablet_main) {
                WhatsNewChecker.getInstance().showWhatsNew(this);
            }
            event.handled = true;
        } else if (event.sheetTooBig) {
            // The event carries the sheet guid in its data map; with no guid nothing is shown, but
            // the event is still marked handled.
            String guid = (String) event.data.get("guid");
            if (guid != null) {
                ArrayList<String> guids = new ArrayList<>();
                guids.add(guid);
                String sheetTitle = SheetStore.extractTitle(Database.getInstance().querySheets(guids));
                // Titles longer than 10 characters keep their first 9 plus an ellipsis: a
                // 12-character title becomes 9 characters and "…", while a 10-character title is
                // kept whole.
                String truncated = (sheetTitle.length() > 10)
                    ? sheetTitle.substring(0, 9) + "…"
                    : sheetTitle;

                // The message is the bracketed title, a blank line, then the localised too-big
                // text.
                String message = new StringBuilder()
                    .append("[")
                    .append(truncated)
                    .append("]")
                    .append("\n")
                    .append("\n")
                    .append(getString(R.string.sheet_toobig))
                    .toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.ok), new DialogDismissListener2(20));
                showDialog(builder.create());
            }
            event.handled = true;
        } else if (event.background) {
            event.handled = true;
        }
    }

    /**
     * Runs from onCreate and on every theme change, reading colours from the current theme; the
     * toolBar null check covers layouts without a tool_bar view.
     */
    public void applyToolbarStyle() {
        applyWindowFlags();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0F);
            actionBar.hide();
        }
        if (toolBar != null) {
            toolBar.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
            toolBar.setTitleTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
    }

    /**
     * Sets the status bar colour and picks one of two system UI visibility values by whether the
     * theme is dark; applyToolbarStyle repeats it on theme changes.
     */
    public final void applyWindowFlags() {
        getWindow().addFlags(-2147483648);
        getWindow().clearFlags(67108864);
        getWindow().setStatusBarColor(0);
        if (ThemeManager.getInstance().theme.isDark()) {
            getWindow().getDecorView().setSystemUiVisibility(256);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(8448);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.stopped = false;
        if (isHistoryScreen()) {
            onHistoryStart();
        }
        windowInfoAdapter.addWindowLayoutInfoListener(this, tabsCallback, layoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.stopped = true;
        windowInfoAdapter.removeWindowLayoutInfoListener(layoutListener);
    }

    /**
     * Does nothing for a null activity. A requestCode above zero starts for a result with that
     * code; zero or a negative value starts normally, so 0 means no result is expected.
     */
    public final void startScreen(Activity activity, Class<?> targetActivity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, targetActivity);
            if (requestCode > 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Same rule as startScreen, with the extras copied into the intent first.
     */
    public final void startScreenWithBundle(Activity activity, Class<?> targetActivity, Bundle extras, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, targetActivity);
            intent.putExtras(extras);
            if (requestCode > 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Null is ignored. The dialog is shown, stale entries are pruned through VisibilityFilter mode
     * 2, then the new dialog is tracked.
     */
    public final void showDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        dialog.show();
        dialogs.removeIf(new VisibilityFilter(2));
        dialogs.add(new WeakReference<>(dialog));
    }

    /**
     * Focus is requested at once; the keyboard runnable is posted to the view's queue to run 100
     * ms later.
     */
    public void show_keyboard(View view) {
        view.requestFocus();
        view.postDelayed(new com.google.android.material.bottomappbar.ShowKeyboardRunnable(view, 2), 100L);
    }
}
