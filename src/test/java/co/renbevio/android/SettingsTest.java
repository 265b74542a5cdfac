package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.theme.ThemeManager;
import co.renbevio.android.activities.settings.wm_FontActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_StyleActivity;
import co.renbevio.android.activities.settings.wm_StylePreviewActivity;
import co.renbevio.android.activities.settings.wm_ThemeActivity;
import org.junit.Before;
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

    /** The screens left behind (stopped) on the way. */
    static final java.util.List<ActivityController<? extends Activity>> behind = new java.util.ArrayList<>();

    @Test
    public void choosingDarkInTheThemeScreenDarkensTheAppAndStaysAfterARestart() {
        ActivityController<? extends Activity> style = styleScreen();
        ActivityController<? extends Activity> theme = follow(style, "Appearance + Theme", wm_ThemeActivity.class);
        assertEquals(false, ThemeManager.getInstance().theme.isDark());

        View dark = find(theme.get().getWindow().getDecorView(), theme.get().getString(R.string.dark));
        dark.performClick();
        assertEquals(2, DisplaySettings.getInstance().themeMode);
        assertTrue(ThemeManager.getInstance().theme.isDark());
        // Nothing idles the main looper from here on: the night-mode switch the app queues would
        // recreate the open screens, which Robolectric cannot do.
        restart();
        assertEquals(2, DisplaySettings.getInstance().themeMode);
        assertTrue(ThemeManager.getInstance().theme.isDark());
    }

    @Test
    public void choosingAFontInTheFontScreenSetsTheEditorFontAndStaysAfterARestart() {
        Activity font = openFromStyleScreen(RuntimeEnvironment.getApplication().getString(R.string.font), wm_FontActivity.class);
        String chosen = DisplaySettings.displayName("LXGWNeoXiHeiPlus.ttf");

        clickText(font, chosen);
        assertEquals("LXGWNeoXiHeiPlus.ttf", DisplaySettings.getInstance().fontName);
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
        assertEquals("2", screen.valueText.getText().toString().replace(".0", ""));
        preview.pause().stop();
        assertEquals(2.0f, DisplaySettings.getInstance().lineHeight, 0.001f);

        restart();
        assertEquals(2.0f, DisplaySettings.getInstance().lineHeight, 0.001f);
    }

    static ActivityController<? extends Activity> styleScreen() {
        app.sync.UserAccount.getInstance().login("token", "user-1");
        ActivityController<? extends Activity> settings = Robolectric.buildActivity(wm_SettingsActivity.class).setup();
        return follow(settings, settings.get().getString(R.string.settings_general), wm_StyleActivity.class);
    }

    static Activity openFromStyleScreen(String row, Class<? extends Activity> expected) {
        return follow(styleScreen(), row, expected).get();
    }

    /** Taps the row, and the screen it starts comes to the front (the one left behind stops). */
    static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from, String row,
            Class<? extends Activity> expected) {
        clickText(from.get(), row);
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        from.pause();
        ActivityController<? extends Activity> to = Robolectric.buildActivity(expected, next).setup();
        from.stop();
        behind.add(from);
        ShadowLooper.idleMainLooper();
        return to;
    }

    /** Clicks the list row (or the button) that shows the text. */
    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    static void clickText(View root, String text) {
        ShadowLooper.idleMainLooper();
        View view = find(root, text);
        assertTrue("no row shows " + text, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View
                && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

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

    /** The stores are opened on this test's files (singletons outlive a Robolectric test). */
    @Before
    public void openStores() {
        behind.clear();
        restart();
        ShadowLooper.idleMainLooper();
    }

    /** The app starts again: every store is read back from the database file. */
    static void restart() {
        Database.instance = null;
        DisplaySettings.instance = null;
        ThemeManager.instance = null;
        DisplaySettings.getInstance();
    }
}
