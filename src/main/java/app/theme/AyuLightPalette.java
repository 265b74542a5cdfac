/*
 * Supplies a fixed light palette to the theme system by overriding ThemeColors getters. Most
 * getters return a packed ARGB int from android.graphics.Color; two return strings and one returns
 * a preview resource id. windowBackgroundColor and listBackgroundColor call backgroundColor(), and
 * statusBarColor calls toolbarBackgroundColor(), so those follow edits to their callee.
 * keyboardIconColor and keyboardTextColor choose between two colors by reading
 * DisplayUtils.isAlternateStyle() on every call. loadResources() runs the ThemeColors version
 * first and then swaps in light-theme resources for a subset of fields.
 */
package app.theme;

import android.graphics.Color;

import co.renbevio.android.R;

import app.sync.DisplayUtils;

/**
 * Getters such as scrollThumbColor, pressedOverlayColor, scrollbarColor, placeholderIconColor and
 * shadowColor are not overridden in this class, so calls to them use the ThemeColors
 * implementation.
 */
public final class AyuLightPalette extends ThemeColors {
    /**
     * The themeId is only passed on to ThemeColors. The class declares no fields, so colors depend
     * only on which getter is called and, for the two keyboard getters, on DisplayUtils.
     */
    public AyuLightPalette(int themeId) {
        super(themeId);
    }

    @Override
    public int windowBackgroundColor() {
        // Delegates to backgroundColor(), which the final class always resolves to its own
        // 0xFFFBFCFD.
        return backgroundColor();
    }

    @Override
    public int primaryColor() {
        // Packs to 0xFF8EBAD9 (142=0x8E, 186=0xBA, 217=0xD9) with alpha 255. primaryVariantColor
        // returns the identical value.
        return Color.rgb(142, 186, 217);
    }

    @Override
    public int selectionColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int textColor() {
        return Color.rgb(98, 102, 109);
    }

    @Override
    public int primaryVariantColor() {
        return Color.rgb(142, 186, 217);
    }

    @Override
    public int hintTextColor() {
        return Color.rgb(161, 197, 211);
    }

    @Override
    public int accentColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int iconColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int cardBackgroundColor() {
        return Color.argb(255, 239, 243, 247);
    }

    @Override
    public int strongTextColor() {
        // Pure black, 0xFF000000, darker than the 98/102/109 returned by textColor.
        return Color.rgb(0, 0, 0);
    }

    @Override
    public int statusBarColor() {
        return toolbarBackgroundColor();
    }

    @Override
    public int secondaryTextColor() {
        return Color.rgb(98, 102, 109);
    }

    @Override
    public int toolbarIconColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int backgroundColor() {
        // Base background 0xFFFBFCFD (251=0xFB, 252=0xFC, 253=0xFD). Only windowBackgroundColor
        // and listBackgroundColor read it through a call; dialogBackgroundColor here returns its
        // own literal and does not follow changes.
        return Color.rgb(251, 252, 253);
    }

    @Override
    public int markRedBackgroundColor() {
        // Alpha 115 of 255, about 45% opacity, over the same RGB as markRedColor. The green,
        // purple, gray, yellow and contrast mark backgrounds in this class follow the same
        // pattern.
        return Color.argb(115, 255, 126, 1);
    }

    @Override
    public int markRedColor() {
        return Color.rgb(255, 126, 1);
    }

    @Override
    public int inlineCodeBackgroundColor() {
        return Color.rgb(207, 219, 231);
    }

    @Override
    public int markGreenBackgroundColor() {
        return Color.argb(115, 64, 119, 107);
    }

    @Override
    public int markGreenColor() {
        return Color.rgb(64, 119, 107);
    }

    @Override
    public int codeBlockBackgroundColor() {
        return Color.rgb(207, 219, 231);
    }

    @Override
    public int successColor() {
        return Color.rgb(137, 178, 166);
    }

    @Override
    public int completedColor() {
        return Color.rgb(64, 119, 107);
    }

    @Override
    public int markPurpleBackgroundColor() {
        return Color.argb(115, 177, 108, 215);
    }

    @Override
    public int markPurpleColor() {
        return Color.rgb(177, 108, 215);
    }

    @Override
    public int blockquoteBackgroundColor() {
        return Color.rgb(220, 234, 244);
    }

    @Override
    public int markBlueColor() {
        return Color.rgb(87, 117, 144);
    }

    @Override
    public int markGrayBackgroundColor() {
        return Color.argb(115, 167, 172, 176);
    }

    @Override
    public int markGrayColor() {
        return Color.rgb(167, 172, 176);
    }

    @Override
    public int editorBackgroundColor() {
        return Color.rgb(251, 252, 253);
    }

    @Override
    public int scrollIndicatorColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int linkColor() {
        return Color.rgb(0, 78, 152);
    }

    @Override
    public int placeholderTextColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int breadcrumbTextColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int progressColor() {
        return Color.rgb(161, 197, 211);
    }

    @Override
    public int headingTextColor() {
        return Color.rgb(54, 58, 66);
    }

    @Override
    public int markYellowBackgroundColor() {
        return Color.argb(115, 182, 139, 4);
    }

    @Override
    public int markYellowColor() {
        return Color.rgb(182, 139, 4);
    }

    @Override
    public int dividerColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int pageBackgroundColor() {
        return Color.rgb(251, 252, 253);
    }

    @Override
    public int tagTextColor() {
        return Color.rgb(0, 78, 152);
    }

    @Override
    public int tagIconColor() {
        return Color.rgb(70, 82, 91);
    }

    @Override
    public int markBackgroundColor() {
        return Color.rgb(223, 237, 255);
    }

    @Override
    public int markContrastBackgroundColor() {
        return Color.argb(115, 28, 31, 54);
    }

    @Override
    public int markContrastColor() {
        return Color.rgb(28, 31, 54);
    }

    @Override
    public int selectionHandleColor() {
        return Color.rgb(169, 204, 230);
    }

    @Override
    public int quoteTextColor() {
        return Color.rgb(136, 155, 167);
    }

    @Override
    public int codeTextColor() {
        return Color.rgb(68, 79, 90);
    }

    @Override
    public int pressedColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int titleTextColor() {
        return Color.rgb(98, 102, 109);
    }

    @Override
    public int cursorColor() {
        return Color.rgb(0, 184, 219);
    }

    @Override
    public int highlightColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int captionTextColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int actionIconColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int searchBarBackgroundColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int inputBackgroundColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int bodyTextColor() {
        return Color.rgb(98, 102, 109);
    }

    @Override
    public int dividerLineColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int contentTextColor() {
        return Color.rgb(54, 58, 66);
    }

    @Override
    public String themeKey() {
        // Fixed identifier string, distinct from the "Ayu Light" label returned by displayName().
        return "ayu_light";
    }

    @Override
    public int secondaryAccentColor() {
        return Color.rgb(103, 140, 165);
    }

    @Override
    public int quoteBarColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int borderColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int labelTextColor() {
        return Color.rgb(103, 140, 165);
    }

    @Override
    public int menuIconColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int panelBackgroundColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int switchTrackColor() {
        return Color.rgb(147, 195, 219);
    }

    @Override
    public int listBackgroundColor() {
        return backgroundColor();
    }

    @Override
    public int keyboardToolbarColor() {
        // Constant, with no DisplayUtils check. In this palette, the alternate style therefore
        // affects only the keyboard icon and text colors.
        return Color.argb(255, 239, 243, 247);
    }

    @Override
    public int toolbarButtonColor() {
        return Color.argb(255, 161, 197, 211);
    }

    @Override
    public int inputTextColor() {
        return Color.argb(255, 54, 58, 66);
    }

    @Override
    public int keyboardBackgroundColor() {
        return Color.argb(255, 179, 208, 230);
    }

    @Override
    public int menuTextColor() {
        return Color.argb(255, 98, 102, 109);
    }

    @Override
    public int buttonTextColor() {
        return Color.argb(255, 98, 102, 109);
    }

    @Override
    public int keyBorderColor() {
        return Color.argb(255, 196, 196, 196);
    }

    @Override
    public int dialogBackgroundColor() {
        // Returns its own literal 239/243/247 instead of calling backgroundColor(), so dialogs sit
        // on a slightly darker tone than the 251/252/253 base.
        return Color.argb(255, 239, 243, 247);
    }

    @Override
    public int buttonBackgroundColor() {
        return Color.argb(255, 179, 208, 230);
    }

    @Override
    public int buttonPressedColor() {
        return Color.argb(255, 161, 197, 211);
    }

    @Override
    public int tabIndicatorColor() {
        return Color.argb(255, 133, 175, 201);
    }

    @Override
    public int fabColor() {
        return Color.argb(255, 179, 208, 230);
    }

    @Override
    public int inverseIconColor() {
        return Color.argb(255, 73, 90, 110);
    }

    @Override
    public int fabPressedColor() {
        // Differs from fabColor's 179/208/230, so the pressed state shows a darker blue,
        // 133/181/211.
        return Color.argb(255, 133, 181, 211);
    }

    @Override
    public String displayName() {
        return "Ayu Light";
    }

    @Override
    public int navigationBarColor() {
        return Color.rgb(251, 252, 253);
    }

    @Override
    public int previewImageRes() {
        // A resource id, not a color: the ayu_light mipmap entry in the generated R class.
        return R.mipmap.theme_ayu_light;
    }

    @Override
    public int checkmarkColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int hoverColor() {
        return Color.rgb(223, 230, 239);
    }

    @Override
    public int disabledColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int switchTrackOffColor() {
        return Color.rgb(200, 210, 220);
    }

    @Override
    public int progressTrackColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int switchThumbColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int chipBackgroundColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int dialogTextColor() {
        return Color.rgb(98, 102, 109);
    }

    @Override
    public int sliderTrackColor() {
        return Color.rgb(147, 195, 219);
    }

    @Override
    public int timestampTextColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int tableBorderColor() {
        return Color.rgb(223, 230, 239);
    }

    @Override
    public int mutedForegroundColor() {
        return Color.rgb(133, 175, 201);
    }

    @Override
    public int mutedForegroundDisabledColor() {
        // Alpha 167 of 255 (about 65% opacity) over mutedForegroundColor's 133/175/201 gives the
        // disabled variant.
        return Color.argb(167, 133, 175, 201);
    }

    @Override
    public int foregroundColor() {
        return Color.rgb(54, 58, 66);
    }

    @Override
    public int foregroundDisabledColor() {
        // foregroundColor's 54/58/66 at alpha 167, the same fading rule as
        // mutedForegroundDisabledColor.
        return Color.argb(167, 54, 58, 66);
    }

    @Override
    public int guideLineColor() {
        return Color.rgb(161, 187, 207);
    }

    @Override
    public int outlineColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int headerBackgroundColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int disabledButtonColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int subtitleTextColor() {
        return Color.rgb(95, 98, 102);
    }

    @Override
    public int sidebarTextColor() {
        return Color.rgb(103, 140, 165);
    }

    @Override
    public int sidebarSecondaryTextColor() {
        return Color.rgb(103, 140, 165);
    }

    @Override
    public int sidebarCountColor() {
        return Color.rgb(103, 140, 165);
    }

    @Override
    public int borderHighlightColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int sidebarBackgroundColor() {
        return Color.rgb(251, 252, 253);
    }

    @Override
    public int sidebarIconColor() {
        return Color.rgb(103, 140, 165);
    }

    @Override
    public int focusColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int popupBackgroundColor() {
        return Color.argb(255, 238, 244, 249);
    }

    @Override
    public int selectionOverlayColor() {
        // Alpha 153 of 255 is 60% opacity over the 210/221/231 returned by selectionColor.
        return Color.argb(153, 210, 221, 231);
    }

    @Override
    public int inputBorderColor() {
        return Color.rgb(210, 221, 231);
    }

    @Override
    public int tableHeaderColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int tagBackgroundColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int bookmarkColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int inverseTextColor() {
        return Color.rgb(73, 90, 110);
    }

    @Override
    public int menuBackgroundColor() {
        return Color.rgb(251, 252, 253);
    }

    @Override
    public int badgeTextColor() {
        return Color.rgb(147, 195, 219);
    }

    @Override
    public int bottomSheetBackgroundColor() {
        return Color.rgb(239, 243, 247);
    }

    @Override
    public int keyboardIconColor() {
        // Read on every call. True gives the 103/140/165 used by the sidebar getters; false gives
        // textColor's 98/102/109. keyboardTextColor applies the same rule, so icons and text stay
        // paired.
        if (DisplayUtils.isAlternateStyle()) {
            return Color.rgb(103, 140, 165);
        } else {
            return Color.rgb(98, 102, 109);
        }
    }

    @Override
    public int keyboardTextColor() {
        if (DisplayUtils.isAlternateStyle()) {
            return Color.rgb(103, 140, 165);
        } else {
            return Color.rgb(98, 102, 109);
        }
    }

    @Override
    public int toolbarBackgroundColor() {
        // statusBarColor returns this value, so both use 0xFFFBFCFD. It matches backgroundColor's
        // literal but does not call it.
        return Color.rgb(251, 252, 253);
    }

    // Swap in this theme's own icon and drawable variants
    @Override
    public void loadResources() {
        // Calling super first lets the assignments below override it for these fields. The export
        // PDF, DOCX, Markdown and Renbevio fields are not assigned in this method, so they keep
        // the values left by ThemeColors.loadResources().
        super.loadResources();
        settingsLogoRes = R.mipmap.settings_logo_ayu_light;
        bulletRes = R.mipmap.bullet_ayu_light;
        bulletFoldedRes = R.mipmap.bullet_folded_ayu_light;
        dragBarRes = R.mipmap.drag_bar_ayu_light;
        aiSendRes = R.drawable.kb_ai_send_ayu_light;
        aiSendDisabledRes = R.drawable.kb_ai_send_disable_ayu_light;
        insertTopicRes = R.drawable.wm_mindmap_inserttopic_ayu_light;
        insertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_ayu_light;
    }

    @Override
    public int emphasisTextColor() {
        return Color.rgb(133, 175, 201);
    }

}
