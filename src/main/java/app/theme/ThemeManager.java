package app.theme;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds every colour theme by name and the one in use. DisplaySettings decides which theme applies
 * (system, light or dark mode and the light and dark theme names it stores in the database) and
 * switches theme and currentThemeName in applyTheme. Every screen reads its colours from theme.
 */
public final class ThemeManager {
    public static ThemeManager instance;

    /**
     * Name to palette. Each palette is listed under its themeKey(). The built-in names "light" and
     * "dark", which DisplaySettings and UserAccount fall back to, lead to the Ayu palettes, the
     * light and dark themes this app ships.
     */
    public final HashMap<String, ThemeColors> themes = new HashMap<>();
    /**
     * The theme lists the appearance screen shows in system, light and dark mode.
     */
    public final ArrayList<ThemeColors> defaultThemes = new ArrayList<>();
    public final ArrayList<ThemeColors> lightThemes = new ArrayList<>();
    public final ArrayList<ThemeColors> darkThemes = new ArrayList<>();
    public ThemeColors theme;
    /**
     * The name applyTheme last switched to. Empty until then, so the first applyTheme always
     * switches and sets the night mode.
     */
    public String currentThemeName = "";
    public int color1;
    public int color2;
    public int color3;
    public int color4;
    public int color5;
    public int color6;
    public int color7;
    public int color8;
    public int color9;
    public int color10;
    public int color11;
    public int color12;
    public int color13;
    public int color14;
    public int color15;
    public int color16;
    public int color17;
    public int color18;
    public int color19;
    public int color20;
    public int color21;

    public ThemeManager() {
        ThemeColors light = new AyuLightPalette(1);
        ThemeColors dark = new AyuDarkPalette(0);
        addTheme(light);
        addTheme(dark);
        themes.put("light", light);
        themes.put("dark", dark);
        // Until DisplaySettings applies the stored theme, screens get the light one.
        theme = light;
    }

    /**
     * The first call builds the instance with every palette.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private void addTheme(ThemeColors colors) {
        themes.put(colors.themeKey(), colors);
        defaultThemes.add(colors);
        if (colors.isDark()) {
            darkThemes.add(colors);
        } else {
            lightThemes.add(colors);
        }
    }

    /**
     * The key of the theme in use, as the theme lists and the web pages name it.
     */
    public String getCurrentThemeName() {
        return theme.themeKey();
    }

    /**
     * Whether the named theme needs a subscription. An unknown name is not one.
     */
    public boolean isProTheme(String name) {
        ThemeColors colors = themes.get(name);
        return colors != null && colors.isPremium();
    }

    /**
     * Background of the screens that always show the built-in light theme, whatever theme is in
     * use.
     */
    public int lightColor() {
        return themes.get("light").backgroundColor();
    }

    /**
     * Text and icon colour of those always-light screens.
     */
    public int darkColor() {
        return themes.get("light").textColor();
    }
}
