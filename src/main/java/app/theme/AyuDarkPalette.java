/*
 * Supplies a fixed dark palette to the theme system by overriding ThemeColors getters. Most
 * getters return a packed ARGB int built with android.graphics.Color; themeKey and displayName
 * return strings and previewImageRes returns a resource id. windowBackgroundColor,
 * listBackgroundColor and dialogBackgroundColor call backgroundColor(), and statusBarColor calls
 * toolbarBackgroundColor(), so editing those two callees moves the delegating getters with them.
 * Three keyboard getters read DisplayUtils.isAlternateStyle() on every call and pick one of two
 * colors. loadResources() first runs the ThemeColors version and then replaces a set of
 * resource-id fields with this theme's variants.
 */
package app.theme;

import android.graphics.Color;

import co.renbevio.android.R;

import app.sync.DisplayUtils;

public final class AyuDarkPalette extends ThemeColors {
    /**
     * The themeId is only forwarded to ThemeColors. No fields are declared here, so each getter's
     * result is fixed, except for the keyboard getters, which also depend on DisplayUtils.
     */
    public AyuDarkPalette(int themeId) {
        super(themeId);
    }

    @Override
    public int windowBackgroundColor() {
        // Delegates instead of repeating rgb(32, 42, 57), so it follows any edit to
        // backgroundColor(). Because the class is final, the call always resolves to this class's
        // backgroundColor().
        return backgroundColor();
    }

    @Override
    public int primaryColor() {
        // Color.rgb fixes alpha at 255, so this packs to 0xFF445A79 (68=0x44, 90=0x5A, 121=0x79).
        // primaryVariantColor returns the identical value.
        return Color.rgb(68, 90, 121);
    }

    @Override
    public int selectionColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int textColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int primaryVariantColor() {
        return Color.rgb(68, 90, 121);
    }

    @Override
    public int hintTextColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int accentColor() {
        return Color.rgb(84, 105, 130);
    }

    @Override
    public int iconColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int cardBackgroundColor() {
        // Color.argb with alpha 255 yields the same int as Color.rgb(54, 71, 95), which is also
        // the value selectionColor returns.
        return Color.argb(255, 54, 71, 95);
    }

    @Override
    public int strongTextColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int statusBarColor() {
        // Reads toolbarBackgroundColor() at call time, so the status bar and the toolbar stay the
        // same color whenever that method's literal is edited.
        return toolbarBackgroundColor();
    }

    @Override
    public int secondaryTextColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int toolbarIconColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int backgroundColor() {
        // Base background, packed as 0xFF202A39. windowBackgroundColor, listBackgroundColor and
        // dialogBackgroundColor read it through this call. editorBackgroundColor,
        // pageBackgroundColor, navigationBarColor and others repeat the literal, so they would not
        // follow a change made here.
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int markRedBackgroundColor() {
        // Alpha 115 of 255 is about 45% opacity, so the tint lets the text behind it show through.
        // Its red channel is 255, while markRedColor uses 225.
        return Color.argb(115, 255, 120, 111);
    }

    @Override
    public int markRedColor() {
        return Color.rgb(225, 120, 111);
    }

    @Override
    public int inlineCodeBackgroundColor() {
        return Color.rgb(25, 37, 53);
    }

    @Override
    public int markGreenBackgroundColor() {
        // Uses the same RGB as markGreenColor at alpha 115, roughly 45% opaque.
        return Color.argb(115, 124, 198, 123);
    }

    @Override
    public int markGreenColor() {
        return Color.rgb(124, 198, 123);
    }

    @Override
    public int codeBlockBackgroundColor() {
        return Color.rgb(25, 37, 53);
    }

    @Override
    public int successColor() {
        return Color.rgb(116, 185, 117);
    }

    @Override
    public int completedColor() {
        return Color.rgb(103, 183, 181);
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
        return Color.rgb(39, 52, 70);
    }

    @Override
    public int markBlueColor() {
        return Color.rgb(142, 186, 201);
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
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int scrollIndicatorColor() {
        return Color.rgb(72, 96, 124);
    }

    @Override
    public int linkColor() {
        return Color.rgb(0, 203, 249);
    }

    @Override
    public int placeholderTextColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int breadcrumbTextColor() {
        return Color.rgb(216, 216, 216);
    }

    @Override
    public int progressColor() {
        return Color.rgb(84, 105, 130);
    }

    @Override
    public int headingTextColor() {
        return Color.rgb(216, 216, 216);
    }

    @Override
    public int markYellowBackgroundColor() {
        return Color.argb(115, 240, 200, 38);
    }

    @Override
    public int markYellowColor() {
        return Color.rgb(240, 200, 38);
    }

    @Override
    public int dividerColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int pageBackgroundColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int tagTextColor() {
        return Color.rgb(20, 181, 217);
    }

    @Override
    public int tagIconColor() {
        return Color.rgb(20, 181, 217);
    }

    @Override
    public int markBackgroundColor() {
        return Color.rgb(111, 114, 106);
    }

    @Override
    public int markContrastBackgroundColor() {
        // The RGB here, 171/173/161 at alpha 115, is not the same as markContrastColor's
        // 245/245/228.
        return Color.argb(115, 171, 173, 161);
    }

    @Override
    public int markContrastColor() {
        return Color.rgb(245, 245, 228);
    }

    @Override
    public int selectionHandleColor() {
        return Color.rgb(21, 31, 44);
    }

    @Override
    public int quoteTextColor() {
        return Color.rgb(111, 116, 119);
    }

    @Override
    public int codeTextColor() {
        return Color.rgb(211, 216, 219);
    }

    @Override
    public int pressedColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int titleTextColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int cursorColor() {
        return Color.rgb(20, 181, 217);
    }

    @Override
    public int highlightColor() {
        return Color.rgb(84, 105, 130);
    }

    @Override
    public int captionTextColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int actionIconColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int searchBarBackgroundColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int inputBackgroundColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int bodyTextColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int dividerLineColor() {
        return Color.rgb(68, 90, 121);
    }

    @Override
    public int contentTextColor() {
        return Color.rgb(216, 216, 216);
    }

    @Override
    public String themeKey() {
        // Fixed identifier string for this palette, kept separate from the human-readable label
        // returned by displayName().
        return "ayu_dark";
    }

    @Override
    public int secondaryAccentColor() {
        return Color.rgb(131, 151, 175);
    }

    @Override
    public int quoteBarColor() {
        return Color.rgb(39, 52, 70);
    }

    @Override
    public int borderColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int labelTextColor() {
        return Color.rgb(216, 216, 216);
    }

    @Override
    public int scrollThumbColor() {
        return Color.rgb(84, 105, 130);
    }

    @Override
    public int menuIconColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int panelBackgroundColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int switchTrackColor() {
        return Color.rgb(84, 105, 130);
    }

    @Override
    public int listBackgroundColor() {
        return backgroundColor();
    }

    @Override
    public int keyboardToolbarColor() {
        // Evaluated on every call rather than cached, so the result follows the current
        // DisplayUtils state. True gives rgb(43, 57, 76); false gives rgb(54, 71, 95).
        if (DisplayUtils.isAlternateStyle()) {
            return Color.argb(255, 43, 57, 76);
        } else {
            return Color.argb(255, 54, 71, 95);
        }
    }

    @Override
    public int toolbarButtonColor() {
        return Color.argb(255, 65, 85, 109);
    }

    @Override
    public int inputTextColor() {
        return Color.argb(255, 208, 210, 213);
    }

    @Override
    public int keyboardBackgroundColor() {
        return Color.argb(255, 46, 61, 83);
    }

    @Override
    public int menuTextColor() {
        return Color.argb(255, 208, 210, 213);
    }

    @Override
    public int buttonTextColor() {
        return Color.argb(255, 208, 210, 213);
    }

    @Override
    public int keyBorderColor() {
        return Color.argb(255, 46, 61, 83);
    }

    @Override
    public int dialogBackgroundColor() {
        // Delegates to backgroundColor(), so dialogs share the base background 0xFF202A39 and
        // follow any edit to it.
        return backgroundColor();
    }

    @Override
    public int buttonBackgroundColor() {
        return Color.argb(255, 54, 71, 95);
    }

    @Override
    public int buttonPressedColor() {
        return Color.argb(255, 54, 71, 95);
    }

    @Override
    public int tabIndicatorColor() {
        return Color.argb(255, 84, 105, 130);
    }

    @Override
    public int fabColor() {
        // fabColor and fabPressedColor both return rgb(179, 208, 230), so these two getters
        // produce no color change between the normal and pressed states.
        return Color.argb(255, 179, 208, 230);
    }

    @Override
    public int inverseIconColor() {
        return Color.argb(255, 32, 42, 57);
    }

    @Override
    public int fabPressedColor() {
        return Color.argb(255, 179, 208, 230);
    }

    @Override
    public String displayName() {
        return "Ayu Dark";
    }

    @Override
    public int navigationBarColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int previewImageRes() {
        // Returns a resource id, not a color: the ayu_dark mipmap entry in the generated R class.
        return R.mipmap.theme_ayu_dark;
    }

    @Override
    public int checkmarkColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int hoverColor() {
        return Color.rgb(68, 90, 121);
    }

    @Override
    public int disabledColor() {
        return Color.rgb(125, 134, 149);
    }

    @Override
    public int switchTrackOffColor() {
        return Color.rgb(65, 85, 114);
    }

    @Override
    public int progressTrackColor() {
        return Color.rgb(65, 85, 109);
    }

    @Override
    public int switchThumbColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int pressedOverlayColor() {
        return Color.rgb(84, 105, 130);
    }

    @Override
    public int chipBackgroundColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int dialogTextColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int sliderTrackColor() {
        return Color.rgb(65, 85, 109);
    }

    @Override
    public int timestampTextColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int tableBorderColor() {
        return Color.rgb(39, 52, 70);
    }

    @Override
    public int mutedForegroundColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int mutedForegroundDisabledColor() {
        // Alpha 167 of 255 (about 65% opacity) over the same RGB as mutedForegroundColor makes the
        // disabled state a faded copy of the enabled one.
        return Color.argb(167, 125, 135, 150);
    }

    @Override
    public int foregroundColor() {
        return Color.rgb(216, 216, 216);
    }

    @Override
    public int foregroundDisabledColor() {
        // Same pattern as mutedForegroundDisabledColor: foregroundColor's 216/216/216 at alpha
        // 167.
        return Color.argb(167, 216, 216, 216);
    }

    @Override
    public int guideLineColor() {
        return Color.rgb(68, 90, 121);
    }

    @Override
    public int outlineColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int headerBackgroundColor() {
        return Color.rgb(68, 90, 121);
    }

    @Override
    public int scrollbarColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int placeholderIconColor() {
        return Color.rgb(200, 210, 224);
    }

    @Override
    public int disabledButtonColor() {
        return Color.rgb(67, 76, 94);
    }

    @Override
    public int subtitleTextColor() {
        return Color.rgb(216, 216, 216);
    }

    @Override
    public int sidebarTextColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int sidebarSecondaryTextColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int sidebarCountColor() {
        return Color.rgb(125, 135, 150);
    }

    @Override
    public int borderHighlightColor() {
        return Color.rgb(68, 90, 121);
    }

    @Override
    public int sidebarBackgroundColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int sidebarIconColor() {
        return Color.rgb(208, 210, 213);
    }

    @Override
    public int focusColor() {
        return Color.rgb(84, 105, 130);
    }

    @Override
    public int popupBackgroundColor() {
        return Color.argb(255, 40, 56, 79);
    }

    @Override
    public int selectionOverlayColor() {
        // Alpha 153 of 255 is 60% opacity over rgb(54, 71, 95), the value selectionColor returns,
        // so content stays visible beneath the overlay.
        return Color.argb(153, 54, 71, 95);
    }

    @Override
    public int inputBorderColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int tableHeaderColor() {
        return Color.rgb(39, 52, 70);
    }

    @Override
    public int tagBackgroundColor() {
        return Color.rgb(54, 71, 95);
    }

    @Override
    public int bookmarkColor() {
        return Color.rgb(179, 208, 230);
    }

    @Override
    public int inverseTextColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int menuBackgroundColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int badgeTextColor() {
        return Color.rgb(216, 216, 216);
    }

    @Override
    public int bottomSheetBackgroundColor() {
        return Color.rgb(32, 42, 57);
    }

    @Override
    public int keyboardIconColor() {
        // Checks DisplayUtils.isAlternateStyle() on each call. True picks textColor's 208/210/213
        // and false picks the 125/135/150 used by hintTextColor. keyboardTextColor makes the
        // identical choice, so keyboard icons and text always match.
        if (DisplayUtils.isAlternateStyle()) {
            return Color.rgb(208, 210, 213);
        } else {
            return Color.rgb(125, 135, 150);
        }
    }

    @Override
    public int keyboardTextColor() {
        if (DisplayUtils.isAlternateStyle()) {
            return Color.rgb(208, 210, 213);
        } else {
            return Color.rgb(125, 135, 150);
        }
    }

    @Override
    public int toolbarBackgroundColor() {
        return Color.rgb(32, 42, 57);
    }

    // Swap in this theme's own icon and drawable variants
    @Override
    public void loadResources() {
        // super.loadResources() runs first so that the assignments below take precedence. Moving
        // it after them would let it overwrite any of these fields it also assigns. Fields not
        // assigned here keep whatever the ThemeColors version left.
        super.loadResources();
        settingsLogoRes = R.mipmap.settings_logo_ayu_dark;
        bulletRes = R.mipmap.bullet_ayu_dark;
        bulletFoldedRes = R.mipmap.bullet_folded_ayu_dark;
        dragBarRes = R.mipmap.drag_bar_ayu_dark;
        exportPdfRes = R.mipmap.export_pdf_ayu_dark;
        exportDocxRes = R.mipmap.export_docx_ayu_dark;
        exportMarkdownRes = R.mipmap.export_markdown_ayu_dark;
        exportRenbevioRes = R.mipmap.export_renbevio_ayu_dark;
        // The AI send and mind-map insert icons come from R.drawable, while the earlier entries
        // come from R.mipmap.
        aiSendRes = R.drawable.kb_ai_send_ayu_dark;
        aiSendDisabledRes = R.drawable.kb_ai_send_disable_ayu_dark;
        insertTopicRes = R.drawable.wm_mindmap_inserttopic_ayu_dark;
        insertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_ayu_dark;
    }

    @Override
    public int shadowColor() {
        // 0 is ARGB 0x00000000 with alpha 0, so the shadow is fully transparent.
        return 0;
    }

    @Override
    public int emphasisTextColor() {
        return Color.rgb(208, 210, 213);
    }

}
