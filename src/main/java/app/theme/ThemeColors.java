package app.theme;

import co.renbevio.android.R;

/**
 * Base of every colour theme. A palette returns each colour from the getters below; the few that
 * are not abstract follow another colour of the same palette unless the palette overrides them.
 * The drawable ids are set by loadResources(), which the constructor runs once. A palette that has
 * its own icon variants overrides it, calls super.loadResources() first and then replaces the ids
 * it has variants for.
 */
public abstract class ThemeColors {
    /**
     * The themeId the palette passes up: 0 for a dark theme, any other value for a light one.
     */
    public final int mode;
    public int settingsLogoRes;
    public int bulletRes;
    public int bulletFoldedRes;
    public int dragBarRes;
    public int exportPdfRes;
    public int exportDocxRes;
    public int exportMarkdownRes;
    public int exportRenbevioRes;
    public int aiSendRes;
    public int aiSendDisabledRes;
    public int insertTopicRes;
    public int insertSubtopicRes;
    public int checkRes;
    public int checkedRes;
    public int tableMarkerRes;
    public int aiMoreRes;
    public int aiDeleteRes;
    public int aiBlankRes;
    public int mindMapAiRes;
    public int titleArrowRes;
    /**
     * Numbered colour slots a theme may fill. DisplaySettings.applyTheme copies the applied
     * theme's slots into ThemeManager. The Ayu palettes fill none, so they stay 0.
     */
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

    public ThemeColors(int themeId) {
        mode = themeId;
        loadResources();
    }

    public final boolean isDark() {
        return mode == 0;
    }

    /**
     * A theme that needs a subscription returns true. The built-in themes are free.
     */
    public boolean isPremium() {
        return false;
    }

    /**
     * Icons shared by every theme. The bullet, drag bar, AI send and mind-map insert icons exist
     * only as per-theme variants, so each palette sets those itself.
     */
    public void loadResources() {
        exportPdfRes = R.mipmap.export_pdf;
        exportDocxRes = R.mipmap.export_docx;
        exportMarkdownRes = R.mipmap.export_markdown;
        exportRenbevioRes = R.mipmap.export_renbevio;
        checkRes = R.mipmap.check_box;
        checkedRes = R.mipmap.check_box_checked;
        tableMarkerRes = R.mipmap.table_more;
        aiMoreRes = R.mipmap.ai_more;
        aiDeleteRes = R.mipmap.ai_delete;
        aiBlankRes = R.mipmap.ai_blank;
        mindMapAiRes = R.mipmap.mindmap_ai;
        titleArrowRes = R.mipmap.title_arrow;
    }

    public abstract String themeKey();

    public abstract String displayName();

    public abstract int previewImageRes();

    public abstract int windowBackgroundColor();
    public abstract int primaryColor();
    public abstract int selectionColor();
    public abstract int textColor();
    public abstract int primaryVariantColor();
    public abstract int hintTextColor();
    public abstract int accentColor();
    public abstract int iconColor();
    public abstract int cardBackgroundColor();
    public abstract int strongTextColor();
    public abstract int statusBarColor();
    public abstract int secondaryTextColor();
    public abstract int toolbarIconColor();
    public abstract int backgroundColor();
    public abstract int markRedBackgroundColor();
    public abstract int markRedColor();
    public abstract int inlineCodeBackgroundColor();
    public abstract int markGreenBackgroundColor();
    public abstract int markGreenColor();
    public abstract int codeBlockBackgroundColor();
    public abstract int successColor();
    public abstract int completedColor();
    public abstract int markPurpleBackgroundColor();
    public abstract int markPurpleColor();
    public abstract int blockquoteBackgroundColor();
    public abstract int markBlueColor();
    public abstract int markGrayBackgroundColor();
    public abstract int markGrayColor();
    public abstract int editorBackgroundColor();
    public abstract int scrollIndicatorColor();
    public abstract int linkColor();
    public abstract int placeholderTextColor();
    public abstract int breadcrumbTextColor();
    public abstract int progressColor();
    public abstract int headingTextColor();
    public abstract int markYellowBackgroundColor();
    public abstract int markYellowColor();
    public abstract int dividerColor();
    public abstract int pageBackgroundColor();
    public abstract int tagTextColor();
    public abstract int tagIconColor();
    public abstract int markBackgroundColor();
    public abstract int markContrastBackgroundColor();
    public abstract int markContrastColor();
    public abstract int selectionHandleColor();
    public abstract int quoteTextColor();
    public abstract int codeTextColor();
    public abstract int pressedColor();
    public abstract int titleTextColor();
    public abstract int cursorColor();
    public abstract int highlightColor();
    public abstract int captionTextColor();
    public abstract int actionIconColor();
    public abstract int searchBarBackgroundColor();
    public abstract int inputBackgroundColor();
    public abstract int bodyTextColor();
    public abstract int dividerLineColor();
    public abstract int contentTextColor();
    public abstract int secondaryAccentColor();
    public abstract int quoteBarColor();
    public abstract int borderColor();
    public abstract int labelTextColor();

    /**
     * Follows accentColor(), the colour of the other scroll and progress marks.
     */
    public int scrollThumbColor() {
        return accentColor();
    }

    public abstract int menuIconColor();
    public abstract int panelBackgroundColor();
    public abstract int switchTrackColor();
    public abstract int listBackgroundColor();
    public abstract int keyboardToolbarColor();
    public abstract int toolbarButtonColor();
    public abstract int inputTextColor();
    public abstract int keyboardBackgroundColor();
    public abstract int menuTextColor();
    public abstract int buttonTextColor();
    public abstract int keyBorderColor();
    public abstract int dialogBackgroundColor();
    public abstract int buttonBackgroundColor();
    public abstract int buttonPressedColor();
    public abstract int tabIndicatorColor();
    public abstract int fabColor();
    public abstract int inverseIconColor();
    public abstract int fabPressedColor();
    public abstract int navigationBarColor();
    public abstract int checkmarkColor();
    public abstract int hoverColor();
    public abstract int disabledColor();
    public abstract int switchTrackOffColor();
    public abstract int progressTrackColor();
    public abstract int switchThumbColor();

    /**
     * Follows highlightColor(), so a pressed item shows the highlight.
     */
    public int pressedOverlayColor() {
        return highlightColor();
    }

    public abstract int chipBackgroundColor();
    public abstract int dialogTextColor();
    public abstract int sliderTrackColor();
    public abstract int timestampTextColor();
    public abstract int tableBorderColor();
    public abstract int mutedForegroundColor();
    public abstract int mutedForegroundDisabledColor();
    public abstract int foregroundColor();
    public abstract int foregroundDisabledColor();
    public abstract int guideLineColor();
    public abstract int outlineColor();
    public abstract int headerBackgroundColor();

    /**
     * Follows mutedForegroundColor(), the colour of secondary marks.
     */
    public int scrollbarColor() {
        return mutedForegroundColor();
    }

    /**
     * Follows iconColor().
     */
    public int placeholderIconColor() {
        return iconColor();
    }

    public abstract int disabledButtonColor();
    public abstract int subtitleTextColor();
    public abstract int sidebarTextColor();
    public abstract int sidebarSecondaryTextColor();
    public abstract int sidebarCountColor();
    public abstract int borderHighlightColor();
    public abstract int sidebarBackgroundColor();
    public abstract int sidebarIconColor();
    public abstract int focusColor();
    public abstract int popupBackgroundColor();
    public abstract int selectionOverlayColor();
    public abstract int inputBorderColor();
    public abstract int tableHeaderColor();
    public abstract int tagBackgroundColor();
    public abstract int bookmarkColor();
    public abstract int inverseTextColor();
    public abstract int menuBackgroundColor();
    public abstract int badgeTextColor();
    public abstract int bottomSheetBackgroundColor();
    public abstract int keyboardIconColor();
    public abstract int keyboardTextColor();
    public abstract int toolbarBackgroundColor();

    /**
     * Follows dividerColor(), so a shadow reads as a soft edge.
     */
    public int shadowColor() {
        return dividerColor();
    }

    public abstract int emphasisTextColor();
}
