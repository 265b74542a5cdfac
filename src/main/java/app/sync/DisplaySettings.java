/*
 * Holds the app's display, editing and export preferences in one shared instance; the constructor
 * loads each value from Database settings and clamps or normalizes it to a fixed range or set of
 * allowed values. Setters update the field and write it back with Database.setSetting(value, key),
 * and many also post a PreferenceUpdateTask on the "main" executor. Typefaces are built lazily
 * under the instance lock, from assets or from /system/fonts, and are nulled whenever the font or
 * the preferences are reloaded. The active theme comes from themeMode, the light and dark theme
 * names and the system night flag, and applyTheme copies the chosen ThemeColors into ThemeManager.
 * Line height and paragraph spacing are edited as floats but persisted in tenths.
 */
package app.sync;

import android.graphics.Typeface;
import android.text.TextUtils;

import app.mindmap.layout.ActionTask;
import app.theme.ThemeColors;
import app.theme.ThemeManager;
import app.ui.PreferenceUpdateTask;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class DisplaySettings {

    /**
     * Font files that createTypeface loads from the app assets rather than from /system/fonts;
     * loadPreferences also lists them first in availableFonts, in this order.
     */
    public static final String[] bundledFonts = {
        "LXGWWenKai-Regular.ttf", "LXGWNeoZhiSongPlus.ttf", "LXGWNeoXiHeiPlus.ttf", "Huiwen-mincho.otf"
    };
    /**
     * Created by the first getInstance call, which also runs loadPreferences through the
     * constructor.
     */
    public static DisplaySettings instance;
    public boolean completeQuotes;
    public String customFooter;
    public String darkTheme;
    public boolean exportIgnoreEmptyLine;
    public float lineHeight;
    public float paraSpacing;
    public String lightTheme;
    public String launchFolder;
    public Typeface boldTypeface;
    public Typeface italicTypeface;
    public Typeface codeTypeface;
    public int themeMode;
    public Typeface codeTypefaceAlt;
    public int autoIndent;
    public int readingSpeed;
    public boolean showKeyboardBtn;
    public boolean showFav;
    public boolean showCreationDate;
    public boolean showTags;
    public boolean showIntro;
    public int avatarWhenExport;
    public int fontSize;
    public int heading1Size;
    public int heading2Size;
    public int heading3Size;
    public int tableFontSize;
    public String imageSize;
    public int imageType;
    public String fontName;
    public Typeface typeface;
    /**
     * The delayed tasks below are posted on UiHandler; applyLineHeight and applyParaSpacing cancel
     * their own task before persisting, and applyTheme cancels and reposts themeRefreshTask.
     */
    public final SettingTask lineHeightTask = new SettingTask(this, 0);
    public final SettingTask paraSpacingTask = new SettingTask(this, 1);
    /**
     * File names offered as fonts: the bundled ones, the code font, then every entry of
     * /system/fonts. setFontName and loadPreferences accept only names found here.
     */
    public final ArrayList availableFonts = new ArrayList<>();
    public final HashMap fontCache = new HashMap<>();
    public final SettingTask themeRefreshTask = new SettingTask(this, 2);
    /**
     * Last persisted line height in tenths, for example 16 for 1.6. applyLineHeight compares
     * against it so that an unchanged rounded value is not written again.
     */
    public int lineHeightTenths;
    /**
     * Last persisted paragraph spacing in tenths, used the same way by applyParaSpacing.
     */
    public int paraSpacingTenths;

    /**
     * Loads every preference, the theme included, so the object is fully populated before
     * getInstance returns it.
     */
    public DisplaySettings() {
        loadPreferences();
    }

    public static DisplaySettings getInstance() {
        if (instance == null) {
            instance = new DisplaySettings();
        }
        return instance;
    }

    /**
     * Resolves a font file name to a Typeface. An empty name gives Typeface.DEFAULT. The code font
     * and the bundled fonts come from assets, and any other name is looked up by its last path
     * segment only inside /system/fonts. Any failure, including a missing file, also falls back to
     * Typeface.DEFAULT.
     */
    public static Typeface createTypeface(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return Typeface.DEFAULT;
        }
        try {
            boolean builtin = false;
            if ("SourceCodePro-Regular.ttf".equals(fontName)) {
                builtin = true;
            } else {
                for (String bundled : bundledFonts) {
                    if (bundled.equals(fontName)) {
                        builtin = true;
                        break;
                    }
                }
            }
            if (builtin) {
                return Typeface.createFromAsset(wm_Application.instance.getAssets(), fontName);
            }
            // getName drops any directories in the name, so "a/b/X.ttf" is looked up as
            // /system/fonts/X.ttf and never outside that folder.
            File systemFont = new File("/system/fonts", new File(fontName).getName());
            if (systemFont.isFile()) {
                return Typeface.createFromFile(systemFont);
            }
        } catch (Throwable t) {
        }
        return Typeface.DEFAULT;
    }

    /**
     * Maps known font file names to the label shown to the user. Any other name, system fonts
     * included, is returned unchanged.
     */
    public static String displayName(String fileName) {
        if ("LXGWWenKai-Regular.ttf".equals(fileName)) {
            return "\u971e\u9e5c\u6587\u6977"; // 霞鹜文楷
        }
        if ("LXGWNeoZhiSongPlus.ttf".equals(fileName)) {
            return "\u971e\u9e5c\u65b0\u81f4\u5b8b+"; // 霞鹜新致宋+
        }
        if ("LXGWNeoXiHeiPlus.ttf".equals(fileName)) {
            return "\u971e\u9e5c\u65b0\u6670\u9ed1+"; // 霞鹜新晰黑+
        }
        if ("Huiwen-mincho.otf".equals(fileName)) {
            return "\u6c47\u6587\u660e\u671d\u4f53"; // 汇文明朝体
        }
        if ("Inter-Regular.ttf".equals(fileName)) {
            return "Inter";
        }
        if ("SourceCodePro-Regular.ttf".equals(fileName)) {
            return "Source Code Pro";
        }
        if ("Lora-Regular.ttf".equals(fileName)) {
            return "Lora";
        }
        if ("Merriweather-Regular.ttf".equals(fileName)) {
            return "Merriweather";
        }
        if ("Nunito-Regular.ttf".equals(fileName)) {
            return "Nunito";
        }
        if ("OpenSans-Regular.ttf".equals(fileName)) {
            return "Open Sans";
        }
        if ("Oxygen-Regular.ttf".equals(fileName)) {
            return "Oxygen";
        }
        if ("Synonym-Regular.otf".equals(fileName)) {
            return "Synonym";
        }
        return fileName;
    }

    /**
     * The mask 48 and value 32 match Android's Configuration.UI_MODE_NIGHT_MASK and
     * UI_MODE_NIGHT_YES, so this is true only while the system is in night mode.
     */
    public static boolean isNightMode() {
        return (wm_Application.instance.getResources().getConfiguration().uiMode & 48) == 32;
    }

    /**
     * The boolean setters share one pattern: do nothing when the value is unchanged, otherwise
     * store it as "1" or "0" and post a PreferenceUpdateTask with that setting's own code.
     */
    public final void setShowCreationDate(boolean value) {
        if (showCreationDate != value) {
            showCreationDate = value;
            Database.getInstance().setSetting(showCreationDate ? "1" : "0", "show_creation_date");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(11));
        }
    }

    public final void setShowFav(boolean value) {
        if (showFav != value) {
            showFav = value;
            Database.getInstance().setSetting(showFav ? "1" : "0", "show_fav");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(13));
        }
    }

    /**
     * Non-subscribers always get "small", as does a subscriber passing an empty size. Any value
     * other than "large", "medium" or "medium+" is stored as "small", so setImageSize("huge") by a
     * subscriber ends up as "small".
     */
    public final void setImageSize(String size) {
        String newSize = "small";
        if (UserAccount.getInstance().isSubscribed() && !TextUtils.isEmpty(size)) {
            newSize = size;
        }
        if (!newSize.equals(imageSize)) {
            imageSize = newSize;
            // The change check above compares the raw request, so this normalization can run after
            // imageSize has been assigned and then be persisted.
            if (!"large".equals(imageSize) && !"medium".equals(imageSize) && !"medium+".equals(imageSize)) {
                imageSize = "small";
            }
            Database.getInstance().setSetting(imageSize, "show_image_size");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(17));
        }
    }

    public final void setShowIntro(boolean value) {
        if (showIntro != value) {
            showIntro = value;
            Database.getInstance().setSetting(showIntro ? "1" : "0", "show_intro");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(14));
        }
    }

    public final void setShowTags(boolean value) {
        if (showTags != value) {
            showTags = value;
            Database.getInstance().setSetting(showTags ? "1" : "0", "show_tags");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(15));
        }
    }

    /**
     * Names not present in ThemeManager's theme map are ignored with nothing persisted. A known
     * name is saved and applyTheme runs even when the name equals the current one.
     */
    public final void setDarkTheme(String name) {
        if (ThemeManager.getInstance().themes.containsKey(name)) {
            darkTheme = name;
            Database.getInstance().setSetting(darkTheme, "dark_theme");
            applyTheme();
        }
    }

    public final void setLightTheme(String name) {
        if (ThemeManager.getInstance().themes.containsKey(name)) {
            lightTheme = name;
            Database.getInstance().setSetting(lightTheme, "light_theme");
            applyTheme();
        }
    }

    /**
     * Mode 2 is persisted as "dark", 1 as "light", and every other value as "system" with
     * themeMode reset to 0, so setThemeMode(7) behaves like setThemeMode(0).
     */
    public final void setThemeMode(int mode) {
        if (themeMode != mode) {
            if (mode == 2) {
                Database.getInstance().setSetting("dark", "theme");
                themeMode = 2;
            } else if (mode == 1) {
                Database.getInstance().setSetting("light", "theme");
                themeMode = 1;
            } else {
                Database.getInstance().setSetting("system", "theme");
                themeMode = 0;
            }
            applyTheme();
        }
    }

    /**
     * Never returns null; a missing size reads as an empty string.
     */
    public final String getImageSize() {
        return imageSize != null ? imageSize : "";
    }

    /**
     * Picks the theme name from themeMode, using the system night flag only in mode 0, and
     * switches ThemeManager only when that name differs from the current one and exists in its
     * map. The switch sets the name and theme and posts ActionTask(13) on "main", then copies all
     * twenty-one color fields into ThemeManager.
     */
    public final void applyTheme() {
        String activeTheme = (themeMode == 2) ? darkTheme : (themeMode == 1) ? lightTheme : (isNightMode() ? darkTheme : lightTheme);
        ThemeManager themeManager = ThemeManager.getInstance();
        HashMap availableThemes = themeManager.themes;
        if (!themeManager.currentThemeName.equals(activeTheme) && availableThemes.containsKey(activeTheme)) {
            themeManager.currentThemeName = activeTheme;
            themeManager.theme = (ThemeColors) availableThemes.get(activeTheme);
            ExecutorUtil.execute("main", new ActionTask(13, themeManager));
            ThemeColors colors = themeManager.theme;
            themeManager.color1 = colors.color1;
            themeManager.color2 = colors.color2;
            themeManager.color3 = colors.color3;
            themeManager.color4 = colors.color4;
            themeManager.color5 = colors.color5;
            themeManager.color6 = colors.color6;
            themeManager.color7 = colors.color7;
            themeManager.color8 = colors.color8;
            themeManager.color9 = colors.color9;
            themeManager.color10 = colors.color10;
            themeManager.color11 = colors.color11;
            themeManager.color12 = colors.color12;
            themeManager.color13 = colors.color13;
            themeManager.color14 = colors.color14;
            themeManager.color15 = colors.color15;
            themeManager.color16 = colors.color16;
            themeManager.color17 = colors.color17;
            themeManager.color18 = colors.color18;
            themeManager.color19 = colors.color19;
            themeManager.color20 = colors.color20;
            themeManager.color21 = colors.color21;
        }
        // Themes that need a subscription are re-checked after a minute for non-subscribers.
        if ((ThemeManager.getInstance().isProTheme(lightTheme) || ThemeManager.getInstance().isProTheme(darkTheme)) && !UserAccount.getInstance().isSubscribed()) {
            // Cancelling first keeps a single pending run of themeRefreshTask, even when
            // applyTheme is called several times within the minute.
            SettingTask refreshTask = themeRefreshTask;
            UiHandler.cancel(refreshTask);
            UiHandler.postDelayed(refreshTask, 60000L);
        }
    }

    /**
     * Cancels any pending run of lineHeightTask, then persists lineHeight in tenths only if the
     * rounded value changed. For example, 1.6 gives 16, and if lineHeightTenths is already 16
     * nothing is written or posted.
     */
    public final void applyLineHeight() {
        SettingTask task = lineHeightTask;
        UiHandler.cancel(task);
        int newTenths = Math.toIntExact(Math.round(lineHeight * 10.0f));
        if (lineHeightTenths != newTenths) {
            Database.getInstance().setSetting(String.valueOf(newTenths), "def_lineheight");
            lineHeightTenths = newTenths;
            ExecutorUtil.execute("main", new PreferenceUpdateTask(27));
        }
    }

    /**
     * Same steps as applyLineHeight for paragraph spacing: 0.5 is rounded to 5 tenths and saved
     * under def_paraspacing only when it differs from paraSpacingTenths.
     */
    public final void applyParaSpacing() {
        SettingTask task = paraSpacingTask;
        UiHandler.cancel(task);
        int newTenths = Math.toIntExact(Math.round(paraSpacing * 10.0f));
        if (paraSpacingTenths != newTenths) {
            Database.getInstance().setSetting(String.valueOf(newTenths), "def_paraspacing");
            paraSpacingTenths = newTenths;
            ExecutorUtil.execute("main", new PreferenceUpdateTask(23));
        }
    }

    /**
     * Builds the code font once; both code fields then share that one Typeface until
     * loadPreferences nulls them.
     */
    public final synchronized void loadCodeTypeface() {
        if (codeTypeface == null) {
            codeTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "SourceCodePro-Regular.ttf");
            codeTypefaceAlt = codeTypeface;
        }
    }

    /**
     * Lazily builds the body font from fontName, plus its bold and italic companions. Because this
     * holds the instance lock, a concurrent setFontName or loadPreferences cannot null the fields
     * in the middle of the build.
     */
    public final synchronized void loadFontTypeface() {
        if (typeface == null) {
            typeface = createTypeface(fontName);
            loadStyleTypefaces();
        }
    }

    /**
     * Reads every stored preference and replaces the current values. Missing or unparseable
     * numbers become 0 and then take a default, while other values are clamped. This also rebuilds
     * availableFonts and ends by loading and applying the theme.
     */
    public final void loadPreferences() {
        int parsed;
        int parsedInt;
        float parsedFloat;

        customFooter = Database.getInstance().getSetting("custom_footer");
        if (TextUtils.isEmpty(customFooter)) {
            // An empty or absent footer falls back to the default footer string resource.
            customFooter = wm_Application.getStringResource(R.string.renbevio_footer);
        } else if (customFooter.equals("\t")) {
            // A tab marks a footer the user deliberately left empty.
            customFooter = "";
        }
        // Export skips empty lines unless the setting is exactly "0", so an unset value counts as
        // on.
        if ("0".equals(Database.getInstance().getSetting("export_ignore_empty_line"))) {
            exportIgnoreEmptyLine = false;
        } else {
            exportIgnoreEmptyLine = true;
        }
        availableFonts.clear();
        fontCache.clear();
        int length = bundledFonts.length;
        for (int i = 0; i < length; i++) {
            availableFonts.add(bundledFonts[i]);
        }
        availableFonts.add("SourceCodePro-Regular.ttf");
        // The directory must be listable: requireNonNull throws if listFiles returns null, and the
        // preferences are then not loaded.
        File[] systemFonts = new File("/system/fonts/").listFiles();
        Objects.requireNonNull(systemFonts);
        for (File f : systemFonts) {
            availableFonts.add(f.getName());
        }
        boolean fontNameMissing = false;
        fontName = Database.getInstance().getSetting("def_fontname2");
        // When def_fontname2 is empty, the older def_fontname value is read instead. Only the name
        // "Inter-Regular.ttf" there switches to Lora and sets fontNameMissing, which forces the
        // sizes and the line height below back to their defaults. Lora must still pass the
        // availability check on the next line.
        if (TextUtils.isEmpty(fontName) && "Inter-Regular.ttf".equals(fontName = Database.getInstance().getSetting("def_fontname"))) {
            fontNameMissing = true;
            fontName = "Lora-Regular.ttf";
        }
        if (TextUtils.isEmpty(fontName) || !availableFonts.contains(fontName)) {
            fontName = "LXGWWenKai-Regular.ttf";
        }
        // Drops every cached typeface under the lock, so the next loadFontTypeface or
        // loadCodeTypeface call builds them again for the new fontName.
        synchronized (this) {
            typeface = null;
            boldTypeface = null;
            italicTypeface = null;
            codeTypeface = null;
            codeTypefaceAlt = null;
        }
        String sizeStr = Database.getInstance().getSetting("def_fontsize");
        try {
            parsed = Integer.parseInt(sizeStr);
        } catch (Exception e) {
            parsed = 0;
        }
        fontSize = parsed;
        // A stored size of 0, or a value that failed to parse, takes the default of 18; other
        // values are clamped to 14..30. For example "12" becomes 14 and "40" becomes 30. The
        // heading and table sizes below follow the same rule with their own defaults of 20, 19, 18
        // and 18.
        if (fontNameMissing || fontSize == 0) {
            fontSize = 18;
        } else if (fontSize < 14) {
            fontSize = 14;
        } else if (fontSize > 30) {
            fontSize = 30;
        }
        sizeStr = Database.getInstance().getSetting("def_fontsize_heading1");
        try {
            parsed = Integer.parseInt(sizeStr);
        } catch (Exception e) {
            parsed = 0;
        }
        heading1Size = parsed;
        if (fontNameMissing || heading1Size == 0) {
            heading1Size = 20;
        } else if (heading1Size < 14) {
            heading1Size = 14;
        } else if (heading1Size > 30) {
            heading1Size = 30;
        }
        sizeStr = Database.getInstance().getSetting("def_fontsize_heading2");
        try {
            parsed = Integer.parseInt(sizeStr);
        } catch (Exception e) {
            parsed = 0;
        }
        heading2Size = parsed;
        if (fontNameMissing || heading2Size == 0) {
            heading2Size = 19;
        } else if (heading2Size < 14) {
            heading2Size = 14;
        } else if (heading2Size > 30) {
            heading2Size = 30;
        }
        sizeStr = Database.getInstance().getSetting("def_fontsize_heading3");
        try {
            parsed = Integer.parseInt(sizeStr);
        } catch (Exception e) {
            parsed = 0;
        }
        heading3Size = parsed;
        if (fontNameMissing || heading3Size == 0) {
            heading3Size = 18;
        } else if (heading3Size < 14) {
            heading3Size = 14;
        } else if (heading3Size > 30) {
            heading3Size = 30;
        }
        sizeStr = Database.getInstance().getSetting("def_fontsize_table");
        try {
            parsed = Integer.parseInt(sizeStr);
        } catch (Exception e) {
            parsed = 0;
        }
        tableFontSize = parsed;
        if (fontNameMissing || tableFontSize == 0) {
            tableFontSize = 18;
        } else if (tableFontSize < 14) {
            tableFontSize = 14;
        } else if (tableFontSize > 30) {
            tableFontSize = 30;
        }
        String intStr = Database.getInstance().getSetting("def_lineheight");
        try {
            parsedInt = Integer.parseInt(intStr);
        } catch (Exception e) {
            parsedInt = 0;
        }
        // Line height is stored in tenths, so "16" reads as 1.6.
        parsedFloat = parsedInt / 10.0f;
        lineHeight = parsedFloat;
        // Values below 1.0, including 0 from a missing or unparseable setting, take the default
        // 1.6. Values from 1.0 to just under 1.2 become 1.2, and anything above 4.0 becomes 4.0.
        // For example "11" gives 1.1, which is raised to 1.2.
        if (fontNameMissing || lineHeight < 1.0) {
            lineHeight = 1.6f;
        } else if (lineHeight < 1.2f) {
            lineHeight = 1.2f;
        } else if (lineHeight > 4.0f) {
            lineHeight = 4.0f;
        }
        // Recomputed from the clamped value, so a stored "11" leaves lineHeightTenths at 12 while
        // the database still holds 11 until applyLineHeight writes it.
        lineHeightTenths = Math.toIntExact(Math.round(lineHeight * 10.0f));
        String paraStr = Database.getInstance().getSetting("def_paraspacing");
        if (TextUtils.isEmpty(paraStr)) {
            parsedFloat = 0.0f;
        } else {
            try {
                int parsedParaInt = Integer.parseInt(paraStr);
                parsedFloat = parsedParaInt / 10.0f;
            } catch (Exception e) {
                parsedFloat = 0.0f;
            }
        }
        paraSpacing = parsedFloat;
        // Spacing is clamped to 0.0..2.0, so a stored "25" reads as 2.5 and becomes 2.0. It has no
        // separate default beyond 0.
        if (paraSpacing < 0.0f) {
            paraSpacing = 0.0f;
        } else if (paraSpacing > 2.0f) {
            paraSpacing = 2.0f;
        }
        paraSpacingTenths = Math.toIntExact(Math.round(paraSpacing * 10.0f));
        String autoIndentStr = Database.getInstance().getSetting("def_autoindent");
        try {
            parsedInt = Integer.parseInt(autoIndentStr);
        } catch (Exception e) {
            parsedInt = 0;
        }
        autoIndent = parsedInt;
        // Auto indent is kept within 0..15; an unset value simply reads as 0.
        if (autoIndent < 0) {
            autoIndent = 0;
        } else if (autoIndent > 15) {
            autoIndent = 15;
        }
        String speedStr = Database.getInstance().getSetting("reading_speed");
        try {
            parsedInt = Integer.parseInt(speedStr);
        } catch (Exception e) {
            parsedInt = 0;
        }
        readingSpeed = parsedInt;
        // A reading speed of 0, including unset or unparseable input, becomes 284; other values
        // are clamped to 10..1000.
        if (readingSpeed == 0) {
            readingSpeed = 284;
        } else if (readingSpeed < 10) {
            readingSpeed = 10;
        } else if (readingSpeed > 1000) {
            readingSpeed = 1000;
        }
        // These flags are on unless stored as "0", except showCreationDate, which is on only when
        // stored as "1".
        showIntro = !Database.getInstance().getSetting("show_intro").equals("0");
        showFav = !Database.getInstance().getSetting("show_fav").equals("0");
        showCreationDate = "1".equals(Database.getInstance().getSetting("show_creation_date"));
        showTags = !"0".equals(Database.getInstance().getSetting("show_tags"));
        showKeyboardBtn = !Database.getInstance().getSetting("show_keyboardbtn").equals("0");
        completeQuotes = !Database.getInstance().getSetting("complete_quotes").equals("0");
        String avatarStr = Database.getInstance().getSetting("show_avatar_when_export");
        try {
            parsedInt = Integer.parseInt(avatarStr);
        } catch (Exception e) {
            parsedInt = 0;
        }
        avatarWhenExport = parsedInt;
        // Only 0 and 2 are allowed, and any other stored number reads as 0.
        if (avatarWhenExport != 0 && avatarWhenExport != 2) {
            avatarWhenExport = 0;
        }
        imageSize = Database.getInstance().getSetting("show_image_size");
        if (!"large".equals(imageSize) && !"medium".equals(imageSize) && !"medium+".equals(imageSize)) {
            imageSize = "small";
        }
        String imgTypeStr = Database.getInstance().getSetting("add_image_type");
        try {
            parsedInt = Integer.parseInt(imgTypeStr);
        } catch (Exception e) {
            parsedInt = 0;
        }
        imageType = parsedInt;
        // Only -1 and 0 are kept; every other number becomes 1. An unparseable value reads as 0
        // and is kept.
        if (imageType != -1 && imageType != 0) {
            imageType = 1;
        }
        launchFolder = Database.getInstance().getSetting("launch_folder");
        // Anything other than the two known folder names reads as "other_folder".
        if (!"muse_folder".equals(launchFolder) && !"other_folder".equals(launchFolder)) {
            launchFolder = "other_folder";
        }
        loadThemeSettings();
    }

    /**
     * Reads every preference again, for the session that starts after a sign-out or a change of
     * account. The fonts are built again on next use.
     */
    public final void reset() {
        synchronized (this) {
            typeface = null;
            boldTypeface = null;
            italicTypeface = null;
        }
        loadPreferences();
    }

    /**
     * Returns to following the system night mode with the default "light" and "dark" themes,
     * persists all three settings, then applies the result.
     */
    public final void resetTheme() {
        themeMode = 0;
        darkTheme = "dark";
        lightTheme = "light";
        Database.getInstance().setSetting("system", "theme");
        Database.getInstance().setSetting("dark", "dark_theme");
        Database.getInstance().setSetting("light", "light_theme");
        applyTheme();
    }

    /**
     * Maps the stored mode text to themeMode, where anything but "light" or "dark" means 0 (follow
     * the system). Theme names not present in ThemeManager's map fall back to "light" and "dark"
     * before applyTheme runs.
     */
    public final void loadThemeSettings() {
        String settingTheme = Database.getInstance().getSetting("theme");
        if ("light".equals(settingTheme)) {
            themeMode = 1;
        } else if ("dark".equals(settingTheme)) {
            themeMode = 2;
        } else {
            themeMode = 0;
        }
        lightTheme = Database.getInstance().getSetting("light_theme");
        if (!ThemeManager.getInstance().themes.containsKey(lightTheme)) {
            lightTheme = "light";
        }
        darkTheme = Database.getInstance().getSetting("dark_theme");
        if (!ThemeManager.getInstance().themes.containsKey(darkTheme)) {
            darkTheme = "dark";
        }
        applyTheme();
    }

    /**
     * Same normalization as loading: -1 and 0 are kept and any other value is stored as 1. The
     * change check compares the raw request, so setImageType(5) while imageType is 1 still writes
     * "1" and posts an update.
     */
    public final void setImageType(int type) {
        if (imageType != type) {
            imageType = type;
            if (imageType != -1 && imageType != 0) {
                imageType = 1;
            }
            Database.getInstance().setSetting(String.valueOf(imageType), "add_image_type");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(12));
        }
    }

    /**
     * Sets the bold and italic companions for fonts that ship them as assets. Fonts with only a
     * bold file get a null italic, and every other font, system fonts included, gets both fields
     * null. fontName must already be non-null.
     */
    public final void loadStyleTypefaces() {
        if (fontName.equals("Lora-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Lora-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Lora-Italic.ttf");
        } else if (fontName.equals("LXGWWenKai-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "LXGWWenKai-Bold.ttf");
            italicTypeface = null;
        } else if (fontName.equals("Merriweather-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Merriweather-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Merriweather-Italic.ttf");
        } else if (fontName.equals("Nunito-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Nunito-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Nunito-Italic.ttf");
        } else if (fontName.equals("OpenSans-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "OpenSans-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "OpenSans-Italic.ttf");
        } else if (fontName.equals("Oxygen-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Oxygen-Bold.ttf");
            italicTypeface = null;
        } else if (fontName.equals("Synonym-Regular.otf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Synonym-Bold.otf");
            italicTypeface = null;
        } else {
            boldTypeface = null;
            italicTypeface = null;
        }
    }

    /**
     * Saved immediately with no change check and no PreferenceUpdateTask posted;
     * setExportIgnoreEmptyLine below works the same way.
     */
    public final void setCompleteQuotes(boolean value) {
        completeQuotes = value;
        Database.getInstance().setSetting(completeQuotes ? "1" : "0", "complete_quotes");
    }

    /**
     * An empty footer is stored as a tab, so loadPreferences can tell it apart from an unset
     * footer, which would otherwise revert to the default text.
     */
    public final void setCustomFooter(String footer) {
        if (TextUtils.isEmpty(footer)) {
            customFooter = "";
            Database.getInstance().setSetting("\t", "custom_footer");
        } else {
            customFooter = footer;
            Database.getInstance().setSetting(customFooter, "custom_footer");
        }
        ExecutorUtil.execute("main", new PreferenceUpdateTask(19));
    }

    public final void setExportIgnoreEmptyLine(boolean value) {
        exportIgnoreEmptyLine = value;
        Database.getInstance().setSetting(exportIgnoreEmptyLine ? "1" : "0", "export_ignore_empty_line");
    }

    /**
     * Clamps to 0..15, then always persists and posts, even when the level is unchanged.
     */
    public final void setAutoIndent(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 15) {
            level = 15;
        }
        autoIndent = level;
        Database.getInstance().setSetting(String.valueOf(autoIndent), "def_autoindent");
        ExecutorUtil.execute("main", new PreferenceUpdateTask(26));
    }

    /**
     * Assumes fontName is non-null, which holds once loadPreferences has run. Names that are empty
     * or not in availableFonts become "LXGWWenKai-Regular.ttf". The typefaces are then rebuilt at
     * once under the lock; re-entering the synchronized loadFontTypeface from here is allowed
     * because Java monitors are reentrant.
     */
    public final void setFontName(String name) {
        if (!fontName.equals(name)) {
            fontName = name;
            if (TextUtils.isEmpty(fontName) || !availableFonts.contains(fontName)) {
                fontName = "LXGWWenKai-Regular.ttf";
            }
            synchronized (this) {
                typeface = null;
                boldTypeface = null;
                italicTypeface = null;
                loadFontTypeface();
            }
            // Saved under def_fontname2, the key loadPreferences reads first, so the older
            // def_fontname key no longer applies after any font choice.
            Database.getInstance().setSetting(fontName, "def_fontname2");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(18));
        }
    }

    /**
     * The size setters clamp the request to 14..30 before storing, for example 40 becomes 30. The
     * change check runs on the unclamped request, so asking for 40 while the size is already 30
     * writes 30 again and posts an update.
     */
    public final void setHeading1Size(int size) {
        if (heading1Size != size) {
            if (size < 14) {
                size = 14;
            } else if (size > 30) {
                size = 30;
            }
            heading1Size = size;
            Database.getInstance().setSetting(String.valueOf(heading1Size), "def_fontsize_heading1");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(25));
        }
    }

    public final void setHeading2Size(int size) {
        if (heading2Size != size) {
            if (size < 14) {
                size = 14;
            } else if (size > 30) {
                size = 30;
            }
            heading2Size = size;
            Database.getInstance().setSetting(String.valueOf(heading2Size), "def_fontsize_heading2");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(21));
        }
    }

    public final void setHeading3Size(int size) {
        if (heading3Size != size) {
            if (size < 14) {
                size = 14;
            } else if (size > 30) {
                size = 30;
            }
            heading3Size = size;
            Database.getInstance().setSetting(String.valueOf(heading3Size), "def_fontsize_heading3");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(9));
        }
    }

    public final void setFontSize(int size) {
        if (fontSize != size) {
            if (size < 14) {
                size = 14;
            } else if (size > 30) {
                size = 30;
            }
            fontSize = size;
            Database.getInstance().setSetting(String.valueOf(fontSize), "def_fontsize");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(22));
        }
    }

    public final void setTableFontSize(int size) {
        if (tableFontSize != size) {
            if (size < 14) {
                size = 14;
            } else if (size > 30) {
                size = 30;
            }
            tableFontSize = size;
            Database.getInstance().setSetting(String.valueOf(tableFontSize), "def_fontsize_table");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(24));
        }
    }

    /**
     * Non-subscribers, and subscribers passing an empty value, get "muse_folder". Any value other
     * than "muse_folder" or "other_folder" is stored as "other_folder".
     */
    public final void setLaunchFolder(String folder) {
        String newFolder = "muse_folder";
        if (UserAccount.getInstance().isSubscribed() && !TextUtils.isEmpty(folder)) {
            newFolder = folder;
        }
        if (!newFolder.equals(launchFolder)) {
            launchFolder = newFolder;
            if (!"muse_folder".equals(launchFolder) && !"other_folder".equals(launchFolder)) {
                launchFolder = "other_folder";
            }
            Database.getInstance().setSetting(launchFolder, "launch_folder");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(10));
        }
    }

    /**
     * The default 1.6 corresponds to 16 tenths. The reset also runs when only the persisted tenths
     * differ, and applyLineHeight then writes 16.
     */
    public final void resetLineHeight() {
        float defaultLH = 1.6f;
        int defaultTenths = Math.toIntExact(Math.round(defaultLH * 10.0f));
        if (Float.compare(lineHeight, defaultLH) != 0 || lineHeightTenths != defaultTenths) {
            lineHeight = 1.6f;
            applyLineHeight();
        }
    }

    /**
     * The default spacing is 0, stored as 0 tenths; like resetLineHeight, this also fixes a
     * persisted value that differs from the field.
     */
    public final void resetParaSpacing() {
        float defaultPS = 0.0f;
        int defaultTenths = Math.toIntExact(Math.round(defaultPS * 10.0f));
        if (Float.compare(paraSpacing, defaultPS) != 0 || paraSpacingTenths != defaultTenths) {
            paraSpacing = 0.0f;
            applyParaSpacing();
        }
    }

    /**
     * Clamps to 10..1000, for example 5 is stored as 10. The change check runs on the unclamped
     * request, as in the size setters.
     */
    public final void setReadingSpeed(int speed) {
        if (readingSpeed != speed) {
            if (speed < 10) {
                speed = 10;
            } else if (speed > 1000) {
                speed = 1000;
            }
            readingSpeed = speed;
            Database.getInstance().setSetting(String.valueOf(readingSpeed), "reading_speed");
            ExecutorUtil.execute("main", new PreferenceUpdateTask(20));
        }
    }

    /**
     * Values other than 0 and 2 are ignored entirely, leaving both the field and the database
     * unchanged.
     */
    public final void setAvatarWhenExport(int flag) {
        if (flag == 0 || flag == 2) {
            if (flag != avatarWhenExport) {
                avatarWhenExport = flag;
                Database.getInstance().setSetting(String.valueOf(avatarWhenExport), "show_avatar_when_export");
                ExecutorUtil.execute("main", new PreferenceUpdateTask(16));
            }
        }
    }
}
