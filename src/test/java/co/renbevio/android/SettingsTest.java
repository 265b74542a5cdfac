/*
 * Opens settings screens through Robolectric controllers as a user would reach them. styleScreen
 * opens Settings and follows its general row. follow taps a row by its text, builds the activity
 * that tap started and moves the previous screen to the background. Every controller goes into the
 * static opened list, so closeAllBut can close the rest. Each test checks the chosen value in
 * DisplaySettings or ThemeManager, then again after restart, which drops those singletons.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.theme.ThemeManager;
import co.renbevio.android.activities.settings.wm_FontActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_StyleActivity;
import co.renbevio.android.activities.settings.wm_StylePreviewActivity;
import co.renbevio.android.activities.settings.wm_ThemeActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Settings → "Appearance and text" → theme / font, as a user taps through them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /** Every screen opened on the way. The night-mode switch recreates every open screen, so each test closes them. */
    static final java.util.List<ActivityController<? extends Activity>> opened = new java.util.ArrayList<>();

    /**
     * closeAllBut(null) keeps nothing, so every screen of this test is closed and the static list
     * is left empty for the next test.
     */
    @After
    public void closeScreens() {
        closeAllBut(null);
    }

    @Test
    public void choosingDarkThenLightInTheThemeScreenSwitchesTheAppBothWaysAndStaysAfterARestart() {
        ActivityController<? extends Activity> style = styleScreen();
        assertTrue(StartTest.shows(style.get().getWindow().getDecorView(), "Match system + Ayu Light"));
        // The row is found by its exact text.
        ActivityController<? extends Activity> theme = follow(style, "Appearance + Theme", wm_ThemeActivity.class);
        // The theme starts light.
        assertEquals(false, ThemeManager.getInstance().theme.isDark());
        // Only the theme screen stays open when the night-mode switch recreates screens.
        closeAllBut(theme);

        // The night-mode switch recreates the open screens: clickText lets the main looper run it.
        clickText(theme.get(), theme.get().getString(R.string.dark));
        // Choosing dark stores mode 2; choosing light stores mode 1.
        assertEquals(2, DisplaySettings.getInstance().themeMode);
        assertTrue(ThemeManager.getInstance().theme.isDark());
        // Still dark after the singletons are rebuilt, so the choice was stored, not only held in
        // memory.
        restart();
        assertTrue(ThemeManager.getInstance().theme.isDark());

        clickText(theme.get(), theme.get().getString(R.string.light));
        assertEquals(1, DisplaySettings.getInstance().themeMode);
        assertFalse(ThemeManager.getInstance().theme.isDark());
        restart();
        assertEquals(1, DisplaySettings.getInstance().themeMode);
        assertFalse(ThemeManager.getInstance().theme.isDark());
    }

    @Test
    public void choosingAFontInTheFontScreenSetsTheEditorFontAndStaysAfterARestart() {
        Activity font = openFromStyleScreen(RuntimeEnvironment.getApplication().getString(R.string.font), wm_FontActivity.class);
        // The font row shows this display name, not the file name, and clickText matches on that
        // text.
        String chosen = DisplaySettings.displayName("LXGWNeoXiHeiPlus.ttf");

        clickText(font, chosen);
        assertEquals("LXGWNeoXiHeiPlus.ttf", DisplaySettings.getInstance().fontName);
        // Choosing the font also loads a typeface.
        assertTrue(DisplaySettings.getInstance().typeface != null);

        restart();
        assertEquals("LXGWNeoXiHeiPlus.ttf", DisplaySettings.getInstance().fontName);
    }

    @Test
    public void movingTheLineHeightSliderSetsTheLineHeightAndStaysAfterARestart() {
        ActivityController<? extends Activity> preview = follow(styleScreen(),
                RuntimeEnvironment.getApplication().getString(R.string.line_height), wm_StylePreviewActivity.class);
        wm_StylePreviewActivity screen = (wm_StylePreviewActivity) preview.get();

        // The slider works in tenths: 20 is a line height of 2.0, stored when the screen is left.
        screen.seekBar.setValue(20f);
        // The value shows as "2.0" or "2"; removing ".0" accepts either.
        assertEquals("2", screen.valueText.getText().toString().replace(".0", ""));
        // Pause then stop, the order in which a screen is left.
        preview.pause().stop();
        assertEquals(2.0f, DisplaySettings.getInstance().lineHeight, 0.001f);

        restart();
        assertEquals(2.0f, DisplaySettings.getInstance().lineHeight, 0.001f);
    }

    static ActivityController<? extends Activity> styleScreen() {
        // setup takes the screen through create, start and resume, so it is on screen and its rows
        // can be found.
        ActivityController<? extends Activity> settings = Robolectric.buildActivity(wm_SettingsActivity.class).setup();
        opened.add(settings);
        return follow(settings, settings.get().getString(R.string.settings_general), wm_StyleActivity.class);
    }

    static Activity openFromStyleScreen(String row, Class<? extends Activity> expected) {
        return follow(styleScreen(), row, expected).get();
    }

    /** Taps the row, and the screen it starts comes to the front (the one left behind stops). */
    static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from, String row,
            Class<? extends Activity> expected) {
        // The previous screen pauses before the new one is set up and stops after it, the order
        // Android uses when one activity starts another. If the tap started nothing,
        // getNextStartedActivity returns null and getComponent throws.
        clickText(from.get(), row);
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        from.pause();
        ActivityController<? extends Activity> to = Robolectric.buildActivity(expected, next).setup();
        from.stop();
        opened.add(to);
        // Runs work the new screen posted while it was set up.
        ShadowLooper.idleMainLooper();
        return to;
    }

    /** Closes every screen opened but keep, as Back would. */
    static void closeAllBut(ActivityController<? extends Activity> keep) {
        for (ActivityController<? extends Activity> screen : opened) {
            // Assumes each opened screen is a LifecycleOwner.
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            // A screen already destroyed is left alone, since destroying it again would break the
            // lifecycle order.
            if (screen == keep || state == Lifecycle.State.DESTROYED) {
                continue;
            }
            // Each screen steps down through pause and stop only as far as its state needs: a
            // stopped screen (CREATED) only gets destroy.
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            screen.destroy();
        }
        // Afterwards the list holds only keep, or nothing when keep is null.
        opened.removeIf(screen -> screen != keep);
    }

    /** Clicks the list row (or the button) that shows the text. */
    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    static void clickText(View root, String text) {
        // Runs pending work, such as a recreation, so the search sees the current views.
        ShadowLooper.idleMainLooper();
        View view = find(root, text);
        assertTrue("no row shows " + text, view != null);
        // Climbs from the matched text to the nearest ancestor with a click listener, stopping at
        // a direct child of a RecyclerView so a list row itself is clicked. With no listener
        // found, the climb ends at the row or the root.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View
                && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs what the click posted, such as starting a screen or recreating screens.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first in child order, returning the first shown TextView whose whole text equals the
     * given text, or null; isShown leaves out views hidden themselves or under a hidden ancestor.
     */
    static View find(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app starts again: every store is read back from the database file. */
    static void restart() {
        // With these fields null, the next getInstance of each builds a new instance.
        Database.instance = null;
        DisplaySettings.instance = null;
        ThemeManager.instance = null;
        DisplaySettings.getInstance();
    }
}
