/*
 * Base activity for the app's screens. Its final onCreate fixes the setup order: inflate
 * getLayoutId(), bind the toolbar from getToolbarId(), call initContent, paint the bars and icons,
 * call onInitViews, register with the default EventBus, then set the title and orientation and
 * create the window-layout tracker. Subclasses supply the layout and the content hooks, and most
 * colour and icon choices branch on which layout id the subclass returns. The stopped flag and the
 * layout listener follow onStart/onStop, while EventBus registration lasts from onCreate to
 * onDestroy. StateEvent posts drive theme refreshes, pending database messages and sheet-size
 * warnings, and static helpers animate floating action buttons.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowInfoTracker;

import app.editor2.SheetStore;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import app.sync.WhatsNewChecker;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.sync.DatabaseLock;

import app.events.StateEvent;

import java.util.ArrayList;
import java.util.HashMap;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Stays null when getToolbarId returns 0; applyToolbarColors then does nothing.
     */
    public Toolbar toolbar = null;
    /**
     * True from onStop until the next onStart; onEvent uses it to skip every case except the theme
     * refresh while the activity is stopped.
     */
    public boolean stopped = false;

    /**
     * Created in onCreate and used by onStart and onStop; onCreate always runs before onStart, so
     * it is set before its first use.
     */
    public WindowInfoTrackerCallbackAdapter windowInfoAdapter;


    /**
     * Kept in a final field so onStop removes the very same instance that onStart added; removing
     * a fresh instance would leave the original one registered.
     */
    public final LayoutInfoConsumer layoutChangeCallback = new LayoutInfoConsumer(this, 0);

    // Main-thread executor for window layout updates.
    public final java.util.concurrent.Executor uiCallback = androidx.core.os.ExecutorCompat.create(new Handler(Looper.getMainLooper()));

    /**
     * Hook called from onStart after stopped is cleared and before the layout listener is added.
     */
    public void onStartPrepare() {
    }

    /**
     * Uses instanceof, so subclasses of the account activity also count as the account screen.
     */
    public boolean isAccountScreen() {
        return this instanceof wm_AccountActivity;
    }

    /**
     * The layout inflated in onCreate; the same id is also the key that the colour and icon
     * methods compare against.
     */
    public abstract int getLayoutId();

    /**
     * Returning 0 makes onCreate skip both the toolbar lookup and setSupportActionBar.
     */
    public int getToolbarId() {
        return R.id.tool_bar;
    }

    /**
     * Runs after the toolbar is installed and before the colours are applied; it receives null on
     * a first creation, as Android passes no saved state then.
     */
    public abstract void initContent(Bundle msavedInstanceState);

    public final void applyActionBarIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0f);
        }
        // The main layout shows a menu icon instead of a back arrow.
        if (getLayoutId() == R.layout.wm_activity_main) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                UserAccount acc = UserAccount.getInstance();
                // If either account flag is set, the pre-coloured red icon is used, and its night
                // variant when the theme is dark; these icons are not tinted.
                if (acc.hasReceivedItems || acc.hasMoreItems) {
                    Drawable drawable;
                    if (ThemeManager.getInstance().theme.isDark())
                        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_menu_24_red_night, null);
                    else
                        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_menu_24_red, null);
                    actionBar.setHomeAsUpIndicator(drawable);
                } else {
                    // With neither flag set, the plain menu icon is tinted with the theme's icon
                    // colour.
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_menu_24, null);
                    if (drawable != null) {
                        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().theme.iconColor());
                        actionBar.setHomeAsUpIndicator(wrapDrawable);
                    }
                }
            }
        } else if (getLayoutId() == R.layout.wm_activity_login) {
            // The login layout has no action bar at all.
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // Every other layout gets a back arrow whose tint depends on the layout.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_arrow_back_24, null);
            if(drawable != null) {
                Drawable wrapDrawable = DrawableCompat.wrap(drawable);
                if (getLayoutId() == R.layout.wm_activity_edit_passsword) {
                    DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().theme.iconColor());
                    if (actionBar != null)
                        actionBar.setHomeAsUpIndicator(wrapDrawable);
                } else if (getLayoutId() == R.layout.wm_activity_forgot_password) {
                    UserAccount acc = UserAccount.getInstance();
                    // The forgot-password screen uses the theme icon colour when a user is logged
                    // in and the fixed dark colour otherwise.
                    if (acc.isLoggedIn()) {
                        DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().theme.iconColor());
                    } else {
                        DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().darkColor());
                    }
                    if (actionBar != null)
                        actionBar.setHomeAsUpIndicator(wrapDrawable);
                } else if (getLayoutId() == R.layout.wm_activity_forgot_password_light) {
                    DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().darkColor());
                    if (actionBar != null)
                        actionBar.setHomeAsUpIndicator(wrapDrawable);
                } else if (getLayoutId() == R.layout.wm_activity_password) {
                    DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().darkColor());
                    if(actionBar != null)
                        actionBar.setHomeAsUpIndicator(wrapDrawable);
                } else if (getLayoutId() == R.layout.wm_activity_invite) {
                    // The invite screen is the only one that uses the fixed light colour for the
                    // arrow.
                    DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().lightColor());
                    if (actionBar != null)
                        actionBar.setHomeAsUpIndicator(wrapDrawable);
                } else {
                    // Any layout not listed above falls back to the theme icon colour.
                    DrawableCompat.setTint(wrapDrawable, ThemeManager.getInstance().theme.iconColor());
                    if (actionBar != null)
                        actionBar.setHomeAsUpIndicator(wrapDrawable);
                }
            }
        }
    }

    public void applyToolbarColors() {
        if (toolbar != null) {
            // Only the light forgot-password layout gets a fixed light background with a dark
            // title; every other layout takes both colours from the theme.
            if (getLayoutId() == R.layout.wm_activity_forgot_password_light) {
                toolbar.setBackgroundColor(ThemeManager.getInstance().lightColor());
                toolbar.setTitleTextColor(ThemeManager.getInstance().darkColor());
            } else if (getLayoutId() == R.layout.wm_activity_muse || getLayoutId() == R.layout.wm_activity_editor) {
                toolbar.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
                toolbar.setTitleTextColor(ThemeManager.getInstance().theme.titleTextColor());
            } else {
                toolbar.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
                toolbar.setTitleTextColor(ThemeManager.getInstance().theme.titleTextColor());
            }
        }
    }

    /**
     * setSystemUiVisibility replaces the whole flag set. In a dark theme, passing only
     * LAYOUT_STABLE therefore also clears the light-bar flags that an earlier light-theme call
     * set, so a theme switch through refreshChrome flips the bar icon contrast in both directions.
     */
    public void applySystemBarColors() {
        if (getLayoutId() == R.layout.wm_activity_forgot_password_light) {
            getWindow().setNavigationBarColor(ThemeManager.getInstance().lightColor());
            getWindow().setStatusBarColor(ThemeManager.getInstance().lightColor());
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().setNavigationBarColor(ThemeManager.getInstance().theme.navigationBarColor());
            getWindow().setStatusBarColor(ThemeManager.getInstance().theme.statusBarColor());
            if (ThemeManager.getInstance().theme.isDark())
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            else
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }
    }

    /**
     * Called once from onCreate and again on each themeChanged event, so the three methods must
     * stay safe to repeat.
     */
    public void refreshChrome() {
        applyActionBarIcon();
        applySystemBarColors();
        applyToolbarColors();
    }

    /**
     * Hook that runs after the colours are applied and before EventBus registration.
     */
    public void onInitViews() {
    }

    /**
     * Read once in onCreate, after initContent and onInitViews, so an override may use state those
     * hooks set up.
     */
    public String getTitleText() {
        return "";
    }

    /**
     * Applied through setRequestedOrientation in onCreate; UNSPECIFIED leaves the choice to the
     * system.
     */
    public int defaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * Resource drawables, to avoid code to break when may not exist some drawable.
     *
     * @param drawableName The name of the resource drawable.
     * @return The drawable or a default one (group_icon_01).
     */
    public final Drawable getDrawableByName(String drawableName) {
        try {
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
            // Resources.NotFoundException, which the inner catch turns into the group_icon_01
            // fallback.
            int drawableResourceId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
            try {
                return ContextCompat.getDrawable(this, drawableResourceId);
            } catch (Exception e) {
                return ContextCompat.getDrawable(this, R.drawable.group_icon_01);
            }
        } catch (Exception except) {
            return ContextCompat.getDrawable(this, R.drawable.group_icon_01);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, so that findViewById below can find the toolbar.
        setContentView(getLayoutId());

        final int toolbarId = getToolbarId();
        if (toolbarId != 0) {
            // The toolbar is installed before initContent, so getSupportActionBar is already
            // non-null inside the subclass hooks.
            toolbar = findViewById(toolbarId);
            setSupportActionBar(toolbar);
        }

        initContent(savedInstanceState);

        refreshChrome();

        onInitViews();

        // EventBus throws if an object is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getTitleText());
        }

        // Each creation resets the orientation to the subclass's default.
        setRequestedOrientation(defaultOrientation());

        windowInfoAdapter = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));

        // Below API 35 setup ends here, so the decor background and the insets listener exist only
        // on API 35 and above.
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }

        // The sheets and search layouts get the same theme background as the default branch; only
        // the two invite layouts use a fixed opaque colour.
        if ((R.layout.wm_activity_sheets == getLayoutId()) || (R.layout.wm_activity_search == getLayoutId())) {
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        } else if ((R.layout.wm_activity_invite == getLayoutId()) || (R.layout.wm_activity_invite_landspace == getLayoutId())) {
            getWindow().getDecorView().setBackgroundColor(Color.argb(255, 58, 36, 111));
        } else {
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new WindowInsetsPaddingListener());
    }


    @Override
    public void onDestroy() {
        // Mirrors the registration check in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    @Subscribe
    public void onEvent(StateEvent state) {
        // The theme refresh runs before the handled/stopped test, so every registered activity,
        // stopped ones included, repaints its bars.
        if ( state.themeChanged ) {
            refreshChrome();
        }

        // EventBus hands the same event object to each subscriber, so the first non-stopped
        // activity to act sets handled and later subscribers skip the event.
        if ( state.handled || stopped ) {
            return;
        }

        if ( state.messageAvailable ) {
            // The pending message is a map with the keys content, format and msg_id.
            HashMap message = Database.getInstance().getPendingMessage();
            if (message != null && message.size() > 0) {
                String mcontent = (String) message.get("content");
                String mformat = (String) message.get("format");
                String msg_id = (String) message.get("msg_id");
                // A text message opens a dialog and a url message opens a view intent; any other
                // format shows nothing but is still marked shown below.
                if ("text".equals(mformat)) {
                    AlertDialog.Builder msg_bldr = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                    msg_bldr.setMessage(mcontent);
                    msg_bldr.setPositiveButton(getString(R.string.ok), new DialogDismissListener(1));
                    msg_bldr.show();
                } else if ("url".equals(mformat)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mcontent));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No installed app can open the link; the message is still marked shown.
                    }
                }
                // Mettiamo il messaggio a shown = 1, pur restando in archivio, significa che non dobbiamo piu' mostrarlo.
                Database db = Database.getInstance();
                // The lock is held only around the update, and finally releases it even if execSQL
                // throws.
                DatabaseLock lock = db.lock;
                lock.lock();
                try {
                    db.execSQL("UPDATE messages set shown = 1 where msg_id = ?", new String[]{msg_id});
                } finally {
                    lock.unlock();
                }
            } else {
                // With no pending message, only the main screen opens the what's-new display.
                if ( getLayoutId() == R.layout.wm_activity_main ) {
                    WhatsNewChecker.getInstance().showWhatsNew(this);
                }
            }
            // Set whether or not a message existed, so the event is consumed either way.
            state.handled = true;
        } else if ( state.sheetTooBig ) {
            String guid = (String)state.data.get("guid");
            if ( guid != null ) {
                ArrayList<String> g = new ArrayList<>();
                g.add(guid);
                String sheet_name = SheetStore.extractTitle(Database.getInstance().getSheets(g));
                String original_name = "[";
                // Titles longer than 10 characters keep their first 9 plus an ellipsis; for
                // example "Quarterly Report" (16) becomes "[Quarterly…]", while a 10-character
                // title is kept whole.
                if (sheet_name.length() > 10) {
                    original_name = original_name + sheet_name.substring(0, 9) + "\u2026";
                } else {
                    original_name = original_name + sheet_name;
                }
                original_name = original_name + "]\n\n";

                original_name = original_name + getString(R.string.sheet_toobig);
                AlertDialog.Builder msg_bldr = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                msg_bldr.setMessage(original_name);
                msg_bldr.setPositiveButton(getString(R.string.ok), new DialogDismissListener(2));
                msg_bldr.show();
            }
            // Set even when the event carries no guid, in which case no dialog is shown.
            state.handled = true;
        } else if ( state.background ) {
            // Background events are consumed without any action.
            state.handled = true;
        }
    }

    /**
     * Overrides onStart, registers the window layout listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Cleared before the hook, so onStartPrepare and later events already see the activity as
        // started.
        stopped = false;

        onStartPrepare();

        // The listener is registered with the main-thread executor, so layout callbacks arrive on
        // the UI thread.
        windowInfoAdapter.addWindowLayoutInfoListener(this, uiCallback, layoutChangeCallback);
    }

    /**
     * Overrides onStop, removes the window layout listener.
     */
    @Override
    public void onStop() {

        // Set before super.onStop, so events arriving during the stop are already filtered.
        stopped = true;
        windowInfoAdapter.removeWindowLayoutInfoListener(layoutChangeCallback);

        super.onStop();
    }

    /**
     * Launches the next activity.
     *
     * @param activity The calling activity.
     * @param nextActivity The new activity.
     * @param forResult Request code; a value above 0 starts the activity for a result.
     */
    public final void launchActivity(Activity activity, Class nextActivity, int forResult) {
        // A null activity launches nothing; a request code of 0 or below starts the activity
        // without a result.
        if (activity != null) {
            Intent intent = new Intent(activity, nextActivity);
            if ( forResult > 0 ) {
                activity.startActivityForResult(intent, forResult);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Passing a key Bundle to switch in a new activity.
     *
     * @param activity The activity.
     * @param nextActivity The destination activity.
     * @param key The bundle to pass in.
     */
    public final void launchActivityWithExtras(Activity activity, Class nextActivity, Bundle key, int forResult) {
        if (activity != null) {
            Intent intent = new Intent(activity, nextActivity);
            // putExtras copies the bundle's entries into the intent.
            intent.putExtras(key);
            if ( forResult > 0 ) {
                activity.startActivityForResult(intent, forResult);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Posts the refresh task to the main executor.
     */
    public void refreshData() {
        // Does the same work as reloadData; both go through postToMainLooper.
        postToMainLooper();
    }

    /**
     * Posts the refresh task to the main executor.
     */
    public void reloadData() {
        postToMainLooper();
    }

    /**
     * Runs the refresh task on the "main" executor.
     */
    public final void postToMainLooper() {
        ExecutorUtil.execute2("main", new androidx.constraintlayout.helper.widget.a_2(11, this));
    }

    /**
     * Utility function to show the soft keyboard for the given view.
     *
     * @param target Focused view.
     */
    public void show_keyboard(View target) {
        // Focus is requested at once, and the keyboard runnable is posted to the view's queue to
        // run 250 ms later.
        target.requestFocus();
        target.postDelayed(new com.google.android.material.bottomappbar.ShowKeyboardRunnable(target, 1), 250);
    }

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    public final void hideSoftKeyboard() {
        // When nothing has focus the method does nothing; otherwise it hides the keyboard through
        // the focused view's window token.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Only the two floating-button types are handled; any other view is ignored.
     */
    public static void showFabAnimated(View fab) {
        if (fab instanceof ExtendedFloatingActionButton) {
            ExtendedFloatingActionButton button = (ExtendedFloatingActionButton) fab;
            BaseActivity.fadeInView(new FabVisibilityAction(button, 0), button);
        } else if (fab instanceof FloatingActionButton) {
            FloatingActionButton button = (FloatingActionButton) fab;
            BaseActivity.fadeInView(new FabVisibilityAction2(button, 0), button);
        }
    }

    public static void hideFabAnimated(View fab) {
        if (fab instanceof ExtendedFloatingActionButton) {
            ExtendedFloatingActionButton button = (ExtendedFloatingActionButton) fab;
            // Fades out only a button that is currently shown, so repeated hide calls do not
            // replay the animation.
            if(button.isShown()) {
                BaseActivity.fadeOutView(new FabVisibilityAction(button, 1), button);
            }
        } else if (fab instanceof FloatingActionButton) {
            FloatingActionButton button = (FloatingActionButton) fab;
            if(button.isShown()) {
                BaseActivity.fadeOutView(new FabVisibilityAction2(button, 1), button);
            }
        }
    }


    public static void fadeInView(final AnimationCallback callback, View view) {
        // A null view returns before any animator is built.
        if (view == null) return;

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
        fadeInAnimator.setDuration(15);
        fadeInAnimator.setInterpolator(new FastOutLinearInInterpolator());

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f);
        scaleXAnimator.setDuration(50);
        scaleXAnimator.setInterpolator(new FastOutLinearInInterpolator());

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f);
        scaleYAnimator.setDuration(50);
        scaleYAnimator.setInterpolator(new FastOutLinearInInterpolator());

        set.playTogether(scaleXAnimator, scaleYAnimator, fadeInAnimator);
        // AnimatorSet.setDuration applies to every child animation, so the 15 ms and 50 ms values
        // above are replaced and all three run for 65 ms together.
        set.setDuration(65);
        set.start();

        set.addListener(new AnimatorEndListener(0, callback));
    }

    public static void fadeOutView(final AnimationCallback callback, View view) {
        AnimatorSet set = new AnimatorSet();

        // A single alpha fade from 1 to 0 over 65 ms; the scale is left unchanged.
        Animator fadeOutAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0).setDuration(65);
        set.play(fadeOutAnimator);
        set.setDuration(65);
        set.start();

        set.addListener(new AnimatorEndListener(1, callback));
    }

    public final boolean hasPermission(Activity activity, String permission) {
        // Checks the activity passed in, not this one.
        return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }
}
