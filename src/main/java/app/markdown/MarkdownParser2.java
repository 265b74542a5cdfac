/*
 * Turns markdown-style note text into an AttributedString of StyledNode spans. parseBlocks splits
 * the input on newlines and gives each line a paragraph id. It recognises heading, quote,
 * code-block, comment-block, list and rule prefixes, then scans the rest of the line through
 * parseInlineToken and the image, link, footnote, AI and table tag parsers. Inline markers sit on
 * a stack of StyleRange entries, and the URL, email and inline-code states come back through
 * CallbackResult outputs, which parseBlocks compares with the previous state to open or close
 * ranges. Style templates and measured metrics live on a lazily built singleton that initStyles
 * rebuilds when theme or display events arrive.
 */
package app.markdown;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import app.sync.AttachmentCache;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.IntRef;
import app.events.ConfigEvent;
import app.events.StateEvent;
import app.span.IndentSpan;
import app.util.StringRef;
import app.theme.ThemeManager;
import app.apiclient.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.sync.CallbackResult;

/**
 * Markdown解析器：把文本解析为带样式信息的 AttributedString。
 */
public final class MarkdownParser2 extends MarkdownParser3 {

    /**
     * Leading tabs and spaces are skipped. The line then counts as a numbered item when the first
     * ". " comes after at least one character and every character before it is a digit. Examples:
     * "  12. x" is true; ". x" is false because the separator is at index 0; "1a. x" and "3.5. x"
     * are false because a letter or a dot comes before the first ". ". Character.isDigit also
     * accepts non-ASCII digits. needsParagraphSpacing relies on this test, while parseListItem
     * makes its own check through isCanonicalInteger.
     */
    public static boolean isNumberedListItem(String text) {
        int start = 0;
        // start ends one past the last character of the leading whitespace run, and the loop stops
        // at the first other character. An all-blank line therefore gives start equal to the
        // length and an empty remainder, which has no ". " and returns false.
        for (int i = 0; i < text.length() && (text.charAt(i) == '\t' || text.charAt(i) == ' '); i++) {
            start = i + 1;
        }
        String remaining = text.substring(start);
        int idx = remaining.indexOf(". ");
        if (idx > 0) {
            for (int j = 0; j < idx; j++) {
                if (!Character.isDigit(remaining.charAt(j))) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same leading-whitespace skip as isNumberedListItem. A line is a bullet item only
     * when one of the four markers is followed by a space, so "-x" or a lone "-" is not a bullet.
     * The accepted markers match the unordered-list test in parseListItem.
     */
    public static boolean isBulletListItem(String text) {
        int start = 0;
        for (int i = 0; i < text.length() && (text.charAt(i) == '\t' || text.charAt(i) == ' '); i++) {
            start = i + 1;
        }
        String remaining = text.substring(start);
        return remaining.startsWith("- ") || remaining.startsWith("+ ") || remaining.startsWith("* ") || remaining.startsWith("\u2022 ");
    }

    /**
     * Returns 1 for a quote line, 2 for a comment-block line, 3 for a code-block line and 0
     * otherwise. The marker must sit at column 0 and be followed by a space, so ">x" or " > x"
     * give 0. In this file the codes are only compared with each other by needsParagraphSpacing.
     */
    public static int blockMarkerType(String text) {
        if (text.startsWith("> ")) return 1;
        if (text.startsWith("%% ")) return 2;
        if (text.startsWith("`` ")) return 3;
        return 0;
    }

    /**
     * The caller passes the line from the tag's "![ait:" prefix onward, and the return value
     * counts characters from that point; parseBlocks adds the position itself. The first "]" ends
     * the tag. Example: "![ait:g1?hello] rest" has its bracket at 14, so inner is "g1?hello", guid
     * "g1", context "hello"; the node starts at pos with length 15, and 15 is returned. Only the
     * first "?" splits, so the context may contain further question marks.
     */
    public static int parseAiTag(String text, int pos, ArrayList<StyledNode> results, StringRef parseState, IntRef level, boolean inUrl, CallbackResult urlCb,
                                 boolean inEmail, CallbackResult emailCb, boolean inCode, CallbackResult codeCb, CallbackResult consumedCb) {
        // consumedCb stays false unless a node is created, and parseBlocks flushes open inline
        // ranges only when it is true.
        consumedCb.value = false;
        int end = text.indexOf("]");
        // Without a closing bracket, the six-character prefix is skipped and the URL, email and
        // code states are handed back unchanged. parseBlocks therefore sees no transition, and
        // those six characters never reach inline parsing.
        if (end < 0) {
            urlCb.value = inUrl;
            emailCb.value = inEmail;
            codeCb.value = inCode;
            return 6;
        } else {
            String inner = text.substring(6, end);
            String fullText = StringUtils.join("![ait:", inner, "]");
            String guidPart = inner;
            String contextText = "";
            int qIdx = inner.indexOf("?");
            if (qIdx >= 0) {
                guidPart = inner.substring(0, qIdx);
                contextText = inner.substring(qIdx + 1);
            }
            // A recognised tag clears all three states. If a URL or email was running, parseBlocks
            // closes it at this position.
            urlCb.value = false;
            emailCb.value = false;
            codeCb.value = false;
            consumedCb.value = true;
            StyledNode aiNode = new StyledNode();
            aiNode.attributes.put("ai", "1");
            aiNode.attributes.put("guid", guidPart);
            aiNode.attributes.put("context", contextText);
            aiNode.attributes.put("fulltext", fullText);
            aiNode.start = pos;
            // end + 1 equals the length of fulltext: six prefix characters, end - 6 inner
            // characters and the bracket. Replacing the range with fulltext later therefore keeps
            // the line length unchanged.
            aiNode.length = end + 1;
            // text receives the paragraph id that parseBlocks built for this line, which tags the
            // node as part of that paragraph like every other span of the line.
            aiNode.text = parseState.value;
            aiNode.level = level.value;
            results.add(aiNode);
            return end + 1;
        }
    }

    /**
     * Same parsing as parseAiTag, but for the "![aic:" prefix, and the node is marked with
     * "ai_confirm" instead of "ai". parseBlocks later copies both kinds into standalone strings
     * with the same layout attributes, including in_unorderlist.
     */
    public static int parseAiConfirmTag(String text, int pos, ArrayList<StyledNode> results, StringRef parseState, IntRef level, boolean inUrl, CallbackResult urlCb,
                                        boolean inEmail, CallbackResult emailCb, boolean inCode, CallbackResult codeCb, CallbackResult consumedCb) {
        consumedCb.value = false;
        int end = text.indexOf("]");
        if (end < 0) {
            urlCb.value = inUrl;
            emailCb.value = inEmail;
            codeCb.value = inCode;
            return 6;
        } else {
            String inner = text.substring(6, end);
            String fullText = StringUtils.join("![aic:", inner, "]");
            String guidPart = inner;
            String contextText = "";
            int qIdx = inner.indexOf("?");
            if (qIdx >= 0) {
                guidPart = inner.substring(0, qIdx);
                contextText = inner.substring(qIdx + 1);
            }
            urlCb.value = false;
            emailCb.value = false;
            codeCb.value = false;
            consumedCb.value = true;
            StyledNode confirmNode = new StyledNode();
            confirmNode.attributes.put("ai_confirm", "1");
            confirmNode.attributes.put("guid", guidPart);
            confirmNode.attributes.put("context", contextText);
            confirmNode.attributes.put("fulltext", fullText);
            confirmNode.start = pos;
            confirmNode.length = end + 1;
            confirmNode.text = parseState.value;
            confirmNode.level = level.value;
            results.add(confirmNode);
            return end + 1;
        }
    }

    /**
     * Parses the image tag form key?name?WxH?size. A key shorter than 32 characters rejects the
     * whole tag. When either dimension is missing or zero, the size is read from the cached
     * original file, with EXIF rotation taken into account. The return value follows the same
     * relative-count convention as parseAiTag.
     */
    public static int parseImageTag(String text, int pos, ArrayList<StyledNode> results, StringRef parseState, IntRef level, boolean inUrl, CallbackResult urlCb,
                                    boolean inEmail, CallbackResult emailCb, boolean inCode, CallbackResult codeCb, CallbackResult consumedCb) {
        consumedCb.value = false;
        int endBracket = text.indexOf("]");
        if (endBracket < 0) {
            urlCb.value = inUrl;
            codeCb.value = inCode;
            emailCb.value = inEmail;
            return 6;
        } else {
            String inner = text.substring(6, endBracket);
            String fullText = StringUtils.join("![img:", inner, "]");
            String keyPart = inner;
            String filenamePart = "";
            String sizeSpec = "";
            int width = 0;
            int height = 0;

            // key?原文件名?宽x高?尺寸
            int firstQ = inner.indexOf("?");
            // Worked example: with inner = key + "?a.png?640x480?m", keyPart is the key,
            // filenamePart "a.png", the dimension text "640x480", sizeSpec "m", width 640 and
            // height 480. Inner "key?a.png" gives only a file name. Inner without any "?" is taken
            // whole as the key.
            if (firstQ >= 0) {
                keyPart = inner.substring(0, firstQ);
                String rest = inner.substring(firstQ + 1);
                int secondQ = rest.indexOf("?");
                if (secondQ >= 0) {
                    filenamePart = rest.substring(0, secondQ);
                    String dimPart = rest.substring(secondQ + 1);
                    int thirdQ = dimPart.indexOf("?");
                    // The third "?" separates the size spec from the dimensions, and any later
                    // question marks stay inside sizeSpec.
                    if (thirdQ >= 0) {
                        sizeSpec = dimPart.substring(thirdQ + 1);
                        dimPart = dimPart.substring(0, thirdQ);
                    }
                    // Dimension text without an "x" leaves both values 0. Each half is parsed on
                    // its own, so "640xabc" gives width 640 and height 0, which still triggers the
                    // cache lookup below.
                    int xPos = dimPart.indexOf("x");
                    if (xPos >= 0) {
                        String wStr = dimPart.substring(0, xPos);
                        try {
                            width = Integer.parseInt(wStr);
                        } catch (Exception e) {
                            width = 0;
                        }
                        String hStr = dimPart.substring(xPos + 1);
                        try {
                            height = Integer.parseInt(hStr);
                        } catch (Exception e) {
                            height = 0;
                        }
                    }
                } else {
                    filenamePart = rest;
                }
            }

            // Validate key length
            if (keyPart.length() < 32) {
                urlCb.value = inUrl;
                emailCb.value = inEmail;
                codeCb.value = inCode;
                return 6;
            }

            urlCb.value = false;
            emailCb.value = false;
            codeCb.value = false;
            consumedCb.value = true;

            // Try to resolve actual image dimensions from cache if not provided
            if (width == 0 || height == 0) {
                File imgFile = AttachmentCache.getInstance().getOriginal(keyPart);
                if (imgFile != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // inJustDecodeBounds makes BitmapFactory report the image size without
                    // decoding pixels. If decoding fails, the sizes are not positive, and the
                    // check below keeps the values parsed from the tag.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
                    int outWidth = opts.outWidth;
                    int outHeight = opts.outHeight;
                    try {
                        ExifInterface exif = new ExifInterface(imgFile);
                        // When the tag is absent, 1 is returned, so the width and height are not
                        // swapped.
                        int orientation = exif.getAttributeInt("Orientation", 1);
                        // 旋转90/270度的图片宽高互换
                        if (orientation == 6 || orientation == 8) {
                            int temp = outHeight;
                            outHeight = outWidth;
                            outWidth = temp;
                        }
                    } catch (IOException e) {
                        // 读不到EXIF时按原尺寸
                    }
                    // Both cached dimensions must be positive before either one replaces the
                    // parsed values. Otherwise the node keeps whatever the tag gave, possibly 0.
                    if (outWidth > 0 && outHeight > 0) {
                        width = outWidth;
                        height = outHeight;
                    }
                }
            }

            StyledNode imageNode = new StyledNode();
            imageNode.attributes.put("image", "1");
            imageNode.attributes.put("key", keyPart);
            imageNode.attributes.put("original_name", filenamePart);
            // Dimensions are stored as decimal strings, and "0" means no size was found in the tag
            // or in the cache.
            imageNode.attributes.put("w", String.valueOf(width));
            imageNode.attributes.put("h", String.valueOf(height));
            imageNode.attributes.put("size", sizeSpec != null ? sizeSpec : "");
            imageNode.attributes.put("fulltext", fullText);
            imageNode.text = parseState.value;
            imageNode.level = level.value;
            imageNode.start = pos;
            imageNode.length = endBracket + 1;
            results.add(imageNode);
            return endBracket + 1;
        }
    }

    /**
     * Width of a single "0" in the code typeface. It is written by every initStyles call and,
     * being static, is shared by all instances.
     */
    public static int spaceWidth;

    public static MarkdownParser2 instance;

    public static MarkdownParser2 getInstance() {
        if (instance == null) {
            MarkdownParser2 parser = new MarkdownParser2();
            parser.normalStyle = null;
            parser.boldStyle = null;
            parser.italicStyle = null;
            parser.boldFlagStyle = null;
            parser.italicFlagStyle = null;
            parser.urlStyle = null;
            parser.noDecorationStyle = null;
            parser.heading1Style = null;
            parser.heading2Style = null;
            parser.heading3Style = null;
            parser.heading4Style = null;
            parser.heading5Style = null;
            parser.heading6Style = null;
            parser.headingFlagStyle = null;
            parser.escapeFlagStyle = null;
            parser.quoteStyle = null;
            parser.quoteFlagStyle = null;
            parser.codeBlockStyle = null;
            parser.codeBlockFlagStyle = null;
            parser.codeStyle = null;
            parser.codeFlagStyle = null;
            parser.codeStyleAlt = null;
            parser.codeFlagStyleAlt = null;
            parser.commentBlockStyle = null;
            parser.commentBlockFlagStyle = null;
            parser.commentStyle = null;
            parser.commentFlagStyle = null;
            parser.deleteStyle = null;
            parser.deleteFlagStyle = null;
            parser.markedStyle = null;
            parser.markedFlagStyle = null;
            parser.markedStyleAlt = null;
            parser.markedFlagStyleAlt = null;
            parser.orderedListFlagStyle = null;
            parser.separatorFlagStyle = null;
            parser.firstLineIndent = 0;
            parser.initStyles();
            EventBus.getDefault().register(parser);
            instance = parser;
        }
        return instance;
    }

    /**
     * Prototype nodes built by initStyles. The parsing code copies them with new
     * StyledNode(template) and then sets the range and paragraph id on each copy. The flag
     * variants style the marker characters themselves, and the plain variants style the text
     * between markers.
     */
    public StyledNode normalStyle;
    public StyledNode boldStyle;
    public StyledNode italicStyle;
    public StyledNode boldFlagStyle;
    public StyledNode italicFlagStyle;
    public StyledNode urlStyle;
    public StyledNode noDecorationStyle;
    public StyledNode heading1Style;
    public StyledNode heading2Style;
    public StyledNode heading3Style;
    public StyledNode heading4Style;
    public StyledNode heading5Style;
    public StyledNode headingFlagStyle;
    public StyledNode escapeFlagStyle;
    public StyledNode quoteStyle;
    public StyledNode quoteFlagStyle;
    public StyledNode codeBlockStyle;
    public StyledNode codeStyle;
    public StyledNode codeFlagStyle;

    /**
     * The alt code and marked variants are chosen when parseBlocks runs with altStyles true, as
     * parseForDisplay does. parseInlineToken uses them for "::" ranges, and parseBlocks uses them
     * for inline code.
     */
    public StyledNode codeStyleAlt;
    public StyledNode codeFlagStyleAlt;

    public StyledNode heading6Style;

    public StyledNode markedStyle;
    public StyledNode markedFlagStyle;

    public StyledNode markedStyleAlt;
    public StyledNode markedFlagStyleAlt;

    public StyledNode commentStyle;
    public StyledNode commentFlagStyle;
    public StyledNode deleteStyle;
    public StyledNode deleteFlagStyle;

    public StyledNode orderedListFlagStyle;

    public StyledNode separatorFlagStyle;

    // 段落首行缩进宽度
    public int firstLineIndent;
    /**
     * Rounded product of textHeight and the line-height multiplier from DisplaySettings, in the
     * same units DisplayUtils measures in.
     */
    public int lineHeight;

    /**
     * Added between paragraphs through a "paragraph_spacing" attribute. When it is 0, parseBlocks
     * adds no spacing nodes at all.
     */
    public int paragraphSpacing;

    /**
     * Heights of the sample string in the normal and first four heading styles, measured in
     * initStyles.
     */
    public int textHeight;
    public int heading1Height;
    public int heading2Height;
    public int heading3Height;
    public int heading4Height;
    /**
     * lineHeight minus textHeight: the extra space each body line gets beyond the measured text.
     */
    public int lineSpacingExtra;
    // Height of a first-level heading line with the line spacing applied.
    public int headingLineHeight;
    /**
     * 1.2 times the height of the sample string at size 18, rounded.
     */
    public int iconSize;

    public StyledNode commentBlockStyle;
    public StyledNode commentBlockFlagStyle;
    public StyledNode codeBlockFlagStyle;

    /**
     * Rebuilds every template from the current ThemeManager colours and DisplaySettings typefaces,
     * then measures the spacing metrics. It runs once from getInstance and again on theme or
     * configuration events. The templates must be built first, because the measuring blocks copy
     * normalStyle and the heading styles. Each typeface is read only after loadFontTypeface or
     * loadCodeTypeface has been called on the settings.
     */
    public final void initStyles() {
        DisplaySettings settings;

        // The "type" attribute set on each template is what later code matches on, for example
        // toPlainText keeping "url", "code" and "codeflag" spans.
        normalStyle = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, false, 0, false);
        normalStyle.attributes.put("type", "normal");

        int boldColor = ThemeManager.getInstance().theme.strongTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        boldStyle = new StyledNode(Color.TRANSPARENT, boldColor, settings.boldTypeface, false, true, false, false, 0, false);
        boldStyle.attributes.put("type", "bold");
        // The template's "flag" only records a default marker. parseInlineToken overwrites it on
        // each copy with the marker actually found, such as "__" instead of "**", or "_" instead
        // of "*".
        boldStyle.attributes.put("flag", "**");

        int italicColor = ThemeManager.getInstance().theme.emphasisTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        italicStyle = new StyledNode(Color.TRANSPARENT, italicColor, settings.italicTypeface, true, false, false, false, 0, false);
        italicStyle.attributes.put("type", "italic");
        italicStyle.attributes.put("flag", "*");

        boldFlagStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.placeholderTextColor(), null, false, false, false, false, 0, false);
        boldFlagStyle.attributes.put("type", "boldflag");

        italicFlagStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.placeholderTextColor(), null, false, false, false, false, 0, false);
        italicFlagStyle.attributes.put("type", "italicflag");

        urlStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.linkColor(), null, false, false, false, false, 0, false);
        urlStyle.attributes.put("type", "url");

        noDecorationStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.placeholderTextColor(), null, false, false, false, false, 0, false);
        noDecorationStyle.attributes.put("type", "nd");
        noDecorationStyle.attributes.put("nd", "1");

        // Headings 1 to 3 get their configured size only when it differs from the base font size,
        // and 0 otherwise, the same value headings 4 to 6 always pass. Example: with base size 16,
        // a heading1Size of 24 passes 24, and a heading1Size of 16 passes 0.
        int heading1Size = DisplaySettings.getInstance().heading1Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading1Size : 0;
        int heading1Color = ThemeManager.getInstance().theme.headingTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        heading1Style = new StyledNode(Color.TRANSPARENT, heading1Color, settings.boldTypeface, false, true, false, false, heading1Size, false);
        heading1Style.attributes.put("type", "heading");
        heading1Style.level = 1;

        int heading2Size = DisplaySettings.getInstance().heading2Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading2Size : 0;
        int heading2Color = ThemeManager.getInstance().theme.headingTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        heading2Style = new StyledNode(Color.TRANSPARENT, heading2Color, settings.boldTypeface, false, true, false, false, heading2Size, false);
        heading2Style.attributes.put("type", "heading");
        heading2Style.level = 2;

        int heading3Size = DisplaySettings.getInstance().heading3Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading3Size : 0;
        int heading3Color = ThemeManager.getInstance().theme.headingTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        heading3Style = new StyledNode(Color.TRANSPARENT, heading3Color, settings.boldTypeface, false, true, false, false, heading3Size, false);
        heading3Style.attributes.put("type", "heading");
        heading3Style.level = 3;

        int heading4Color = ThemeManager.getInstance().theme.headingTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        heading4Style = new StyledNode(Color.TRANSPARENT, heading4Color, settings.boldTypeface, false, true, false, false, 0, false);
        heading4Style.attributes.put("type", "heading");
        heading4Style.level = 4;

        int heading5Color = ThemeManager.getInstance().theme.headingTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        heading5Style = new StyledNode(Color.TRANSPARENT, heading5Color, settings.boldTypeface, false, true, false, false, 0, false);
        heading5Style.attributes.put("type", "heading");
        heading5Style.level = 5;

        int heading6Color = ThemeManager.getInstance().theme.headingTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        heading6Style = new StyledNode(Color.TRANSPARENT, heading6Color, settings.boldTypeface, false, true, false, false, 0, false);
        heading6Style.attributes.put("type", "heading");
        heading6Style.level = 6;

        // The heading, quote and comment-block markers use transparent colours and pass true in
        // the seventh constructor argument. The code-block marker here, and the list marker and
        // indent placeholder nodes in parseListItem, do the same.
        headingFlagStyle = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, true, 0, false);
        headingFlagStyle.attributes.put("type", "headingflag");

        escapeFlagStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.placeholderTextColor(), null, false, false, false, false, 0, false);
        escapeFlagStyle.attributes.put("type", "escapeflag");

        quoteStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.quoteTextColor(), null, false, false, false, false, 0, false);
        quoteStyle.attributes.put("type", "quotes");

        quoteFlagStyle = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, true, 0, false);
        quoteFlagStyle.attributes.put("type", "quoteflag");

        int codeBlockColor = ThemeManager.getInstance().theme.codeTextColor();
        settings = DisplaySettings.getInstance();
        // The code typeface is loaded before it is read for each code-related template, the same
        // way the text typeface is loaded for bold, italic and heading templates.
        settings.loadCodeTypeface();
        codeBlockStyle = new StyledNode(Color.TRANSPARENT, codeBlockColor, settings.codeTypeface, false, false, false, false, 0, false);
        codeBlockStyle.attributes.put("type", "codeblock");

        int codeBlockBackground = ThemeManager.getInstance().theme.codeBlockBackgroundColor();
        int codeBlockFlagForeground = ThemeManager.getInstance().theme.placeholderTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadCodeTypeface();
        codeBlockFlagStyle = new StyledNode(codeBlockBackground, codeBlockFlagForeground, settings.codeTypeface, false, false, false, true, 0, false);
        // linkFlag is set on the code-block marker, the inline code style and its marker, and the
        // non-alt marked styles. It is not set on any of the alt variants.
        codeBlockFlagStyle.linkFlag = true;
        codeBlockFlagStyle.attributes.put("type", "codeblockflag");

        int codeBackground = ThemeManager.getInstance().theme.inlineCodeBackgroundColor();
        int codeForeground = ThemeManager.getInstance().theme.codeTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadCodeTypeface();
        codeStyle = new StyledNode(codeBackground, codeForeground, settings.codeTypeface, false, false, false, false, 0, false);
        codeStyle.linkFlag = true;
        codeStyle.attributes.put("flag", "`");
        codeStyle.attributes.put("type", "code");

        int codeFlagBackground = ThemeManager.getInstance().theme.inlineCodeBackgroundColor();
        int codeFlagForeground = ThemeManager.getInstance().theme.placeholderTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadCodeTypeface();
        codeFlagStyle = new StyledNode(codeFlagBackground, codeFlagForeground, settings.codeTypeface, false, false, false, false, 0, false);
        codeFlagStyle.linkFlag = true;
        codeFlagStyle.attributes.put("type", "codeflag");

        // The alt variants use the same colours but do not set linkFlag.
        int codeAltBackground = ThemeManager.getInstance().theme.inlineCodeBackgroundColor();
        int codeAltForeground = ThemeManager.getInstance().theme.codeTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadCodeTypeface();
        codeStyleAlt = new StyledNode(codeAltBackground, codeAltForeground, settings.codeTypeface, false, false, false, false, 0, false);
        codeStyleAlt.attributes.put("flag", "`");
        codeStyleAlt.attributes.put("type", "code");

        int codeFlagAltBackground = ThemeManager.getInstance().theme.inlineCodeBackgroundColor();
        int codeFlagAltForeground = ThemeManager.getInstance().theme.placeholderTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadCodeTypeface();
        codeFlagStyleAlt = new StyledNode(codeFlagAltBackground, codeFlagAltForeground, settings.codeTypeface, false, false, false, false, 0, false);
        codeFlagStyleAlt.attributes.put("type", "codeflag");

        commentBlockStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.captionTextColor(), null, false, false, false, false, 0, false);
        commentBlockStyle.attributes.put("type", "commentblock");

        commentBlockFlagStyle = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, true, 0, false);
        commentBlockFlagStyle.attributes.put("type", "commentblockflag");

        commentStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.captionTextColor(), null, false, false, false, false, 0, false);
        commentStyle.attributes.put("flag", "++");
        commentStyle.attributes.put("type", "comment");

        commentFlagStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.placeholderTextColor(), null, false, false, false, false, 0, false);
        commentFlagStyle.attributes.put("type", "commentflag");

        deleteStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.secondaryTextColor(), null, false, false, true, false, 0, false);
        deleteStyle.attributes.put("flag", "~~");
        deleteStyle.attributes.put("type", "delete");

        deleteFlagStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.placeholderTextColor(), null, false, false, false, false, 0, false);
        deleteFlagStyle.attributes.put("type", "deleteflag");

        // Marked text uses the theme's mark background with its contrast colour. The marker
        // characters keep the same background but take the placeholder colour.
        int markedBackground = ThemeManager.getInstance().theme.markBackgroundColor();
        int markedForeground = ThemeManager.getInstance().theme.markContrastColor();
        markedStyle = new StyledNode(markedBackground, markedForeground, null, false, false, false, false, 0, false);
        markedStyle.linkFlag = true;
        markedStyle.attributes.put("flag", "::");
        markedStyle.attributes.put("type", "marked");

        int markedFlagBackground = ThemeManager.getInstance().theme.markBackgroundColor();
        int markedFlagForeground = ThemeManager.getInstance().theme.placeholderTextColor();
        markedFlagStyle = new StyledNode(markedFlagBackground, markedFlagForeground, null, false, false, false, false, 0, false);
        markedFlagStyle.linkFlag = true;
        markedFlagStyle.attributes.put("type", "markedflag");

        int markedAltBackground = ThemeManager.getInstance().theme.markBackgroundColor();
        int markedAltForeground = ThemeManager.getInstance().theme.markContrastColor();
        markedStyleAlt = new StyledNode(markedAltBackground, markedAltForeground, null, false, false, false, false, 0, false);
        markedStyleAlt.attributes.put("flag", "::");
        markedStyleAlt.attributes.put("type", "marked");

        int markedFlagAltBackground = ThemeManager.getInstance().theme.markBackgroundColor();
        int markedFlagAltForeground = ThemeManager.getInstance().theme.placeholderTextColor();
        markedFlagStyleAlt = new StyledNode(markedFlagAltBackground, markedFlagAltForeground, null, false, false, false, false, 0, false);
        markedFlagStyleAlt.attributes.put("type", "markedflag");

        // Ordered-list numbers are drawn in the heading colour with the code typeface.
        int orderedListColor = ThemeManager.getInstance().theme.headingTextColor();
        settings = DisplaySettings.getInstance();
        settings.loadCodeTypeface();
        orderedListFlagStyle = new StyledNode(Color.TRANSPARENT, orderedListColor, settings.codeTypeface, false, false, false, false, 0, false);
        orderedListFlagStyle.attributes.put("type", "orderedlistflag");

        // The only template in this method whose last constructor argument is true. parseBlocks
        // gives it the whole horizontal-rule line.
        separatorFlagStyle = new StyledNode(Color.TRANSPARENT, ThemeManager.getInstance().theme.placeholderTextColor(), null, false, false, false, false, 0, true);
        separatorFlagStyle.attributes.put("type", "sep_flag");

        {
            // Measures one "0" in the code typeface and stores the width in the static spaceWidth.
            AttributedString spaceString = new AttributedString("0");
            settings = DisplaySettings.getInstance();
            settings.loadCodeTypeface();
            StyledNode spaceStyle = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, settings.codeTypeface, false, false, false, false, 0, false);
            spaceStyle.start = 0;
            spaceStyle.length = 1;
            spaceString.addSpan(spaceStyle);
            spaceWidth = DisplayUtils.measureWidth(spaceString.getSpannable(true));
        }

        {
            // 正文行高和段落间距
            AttributedString testString = new AttributedString("gH我j");
            // The sample "gH我j" mixes Latin letters with ascenders and descenders and a CJK
            // character, and it is measured in a copy of normalStyle. Example: a measured
            // textHeight of 40 with a line-height multiplier of 1.5 gives lineHeight 60 and
            // lineSpacingExtra 20.
            StyledNode testStyle = new StyledNode(normalStyle);
            int testLength = testString.text.length();
            testStyle.start = 0;
            testStyle.length = testLength;
            testString.addSpan(testStyle);

            textHeight = DisplayUtils.measureHeight(testString.getSpannable(true));
            lineHeight = Math.round(textHeight * DisplaySettings.getInstance().lineHeight);
            lineSpacingExtra = lineHeight - textHeight;

            // A multiplier below 0.05 gives 0, which stops parseBlocks from adding spacing nodes.
            // Otherwise, for example, lineHeight 60 with paraSpacing 0.5 gives 30.
            if (DisplaySettings.getInstance().paraSpacing < 0.05f) {
                // almost hide
                paragraphSpacing = 0;
            } else {
                paragraphSpacing = Math.round(lineHeight * DisplaySettings.getInstance().paraSpacing);
            }
        }

        {
            // The blank style passes 18 as its size and transparent colours, so only its measured
            // height matters. Example: a measured height of 50 gives iconSize 60.
            StyledNode blankStyle = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, false, 18, false);
            AttributedString testString = new AttributedString("gH我j");
            StyledNode testStyle = new StyledNode(blankStyle);
            int testLength = testString.text.length();
            testStyle.start = 0;
            testStyle.length = testLength;
            testString.addSpan(testStyle);

            // Side of the list bullets and markers the editor draws.
            iconSize = Math.round(DisplayUtils.measureHeight(testString.getSpannable(true)) * 1.2f);
        }

        {
            AttributedString testString = new AttributedString("gH我j");
            // headingLineHeight applies the same multiplier to the first-level heading height.
            // Example: 56 × 1.5 gives 84.
            StyledNode testStyle = new StyledNode(heading1Style);
            int testLength = testString.text.length();
            testStyle.start = 0;
            testStyle.length = testLength;
            testString.addSpan(testStyle);

            heading1Height = DisplayUtils.measureHeight(testString.getSpannable(true));
            headingLineHeight = Math.round(heading1Height * DisplaySettings.getInstance().lineHeight);
        }

        {
            AttributedString testString = new AttributedString("gH我j");
            // Headings 2 to 4 only have their measured heights stored.
            StyledNode testStyle = new StyledNode(heading2Style);
            int testLength = testString.text.length();
            testStyle.start = 0;
            testStyle.length = testLength;
            testString.addSpan(testStyle);

            heading2Height = DisplayUtils.measureHeight(testString.getSpannable(true));
            Math.round(heading2Height * DisplaySettings.getInstance().lineHeight);
        }

        {
            AttributedString testString = new AttributedString("gH我j");
            StyledNode testStyle = new StyledNode(heading3Style);
            int testLength = testString.text.length();
            testStyle.start = 0;
            testStyle.length = testLength;
            testString.addSpan(testStyle);

            heading3Height = DisplayUtils.measureHeight(testString.getSpannable(true));
            Math.round(heading3Height * DisplaySettings.getInstance().lineHeight);
        }

        {
            AttributedString testString = new AttributedString("gH我j");
            StyledNode testStyle = new StyledNode(heading4Style);
            int testLength = testString.text.length();
            testStyle.start = 0;
            testStyle.length = testLength;
            testString.addSpan(testStyle);

            heading4Height = DisplayUtils.measureHeight(testString.getSpannable(true));
            Math.round(heading4Height * DisplaySettings.getInstance().lineHeight);
        }

        // 首行缩进：每两格按一个汉字宽，奇数时再加一个数字宽
        if (DisplaySettings.getInstance().autoIndent > 0) {
            // Example: autoIndent 4 measures "我我"; autoIndent 3 measures "我" and then adds the
            // width of one "0". Both are measured in normalStyle. parseBlocks puts the result on
            // the depth of paragraph nodes, but only for plain lines and blank lines, not for
            // headings, quotes, blocks or lists.
            StringBuilder spaces = new StringBuilder();
            for (int i = 0; i < DisplaySettings.getInstance().autoIndent / 2; i++) {
                spaces.append("我");
            }
            String spaceString = spaces.toString();

            AttributedString spaceString1 = new AttributedString(spaceString);
            StyledNode spaceStyle = new StyledNode(normalStyle);
            int spaceLength = spaceString1.text.length();
            spaceStyle.start = 0;
            spaceStyle.length = spaceLength;
            spaceString1.addSpan(spaceStyle);

            firstLineIndent = DisplayUtils.measureWidth(spaceString1.getSpannable(true));

            if (DisplaySettings.getInstance().autoIndent % 2 > 0) {
                spaceString1 = new AttributedString("0");
                spaceStyle = new StyledNode(normalStyle);
                spaceLength = spaceString1.text.length();
                spaceStyle.start = 0;
                spaceStyle.length = spaceLength;
                spaceString1.addSpan(spaceStyle);

                int indent = firstLineIndent;
                firstLineIndent = DisplayUtils.measureWidth(spaceString1.getSpannable(true)) + indent;
            }

        } else {
            // A zero or negative autoIndent gives no indent.
            firstLineIndent = 0;
        }
    }

    /**
     * 当前行与上一行是否需要加段落间距；同类引用块、注释块、代码块和列表项之间不加。
     */
    public static boolean needsParagraphSpacing(String line, String previousLine, boolean parseBlockElements, boolean singleLine) {
        if (singleLine || previousLine == null) return false;

        if (parseBlockElements) {
            // The trailing newline is removed before markers are compared. Lines that parseBlocks
            // passes come straight from split and have none; only a previous line supplied by a
            // caller may carry one.
            if (line != null && line.endsWith("\n")) {
                line = StringUtils.substring(1, 0, line);
            }
            if (previousLine.endsWith("\n")) {
                previousLine = StringUtils.substring(1, 0, previousLine);
            }

            if (line != null && previousLine != null) {
                int m0 = blockMarkerType(line);
                if (m0 != 0) {
                    int m1 = blockMarkerType(previousLine);
                    if (m0 == m1) {
                        return false;
                    }
                }

                // A bullet and a numbered item are never grouped, because each test requires both
                // lines to be of the same kind.
                if (isBulletListItem(line)) {
                    if (isBulletListItem(previousLine)) return false;
                }

                if (isNumberedListItem(line)) {
                    if (isNumberedListItem(previousLine)) return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns "" for null. Backslashes are escaped first so that the backslashes inserted by the
     * later replacements are not doubled again. Example outside edit mode: "a_b**c" becomes
     * "a\_b\*\*c". In edit mode that input is left unchanged, while "x++y::z" becomes "x\++y\::z"
     * in both modes. "~~" is escaped as a pair, and a single "~" is left untouched.
     */
    public static String escapeMarkdown(String text, boolean isEdit) {
        if (text == null) {
            return "";
        }

        // 编辑模式下只转义 ++ 和 ::
        if (!isEdit) {
            text = text.replace("\\", "\\\\");
            text = text.replace(("_"), ("\\_"));
            text = text.replace("*", "\\*");
            text = text.replace("`", "\\`");
            text = text.replace("~~", "\\~~");
        }
        text = text.replace("++", "\\++");
        text = text.replace("::", "\\::");

        return text;
    }

    /**
     * 解析markdown并返回文本，网址和代码范围之外的markdown符号会被转义。
     */
    public static String toPlainText(String markdown, boolean isEdit) {
        if (TextUtils.isEmpty(markdown)) return "";

        StringBuilder temp = new StringBuilder();
        MarkdownParser2 parser = MarkdownParser2.getInstance();
        AttributedString parsedAs = parser.parse(markdown);

        StringBuilder parsedString = parsedAs.text;
        ArrayList<int[]> keptRanges = new ArrayList<>();
        int spanEnds = parsedString.length();

        CollectingSink sink = new CollectingSink(keptRanges);
        // The scan below stops at the first span that starts past the end of the text, so the
        // spans must be sorted by start first. A positive batchDepth means that sort has not
        // happened yet.
        if (parsedAs.batchDepth > 0) {
            parsedAs.sortSpans(true);
        }
        ArrayList<StyledNode> spanList = parsedAs.spans;
        for (StyledNode node : spanList) {
            if (node.paragraph) {
                continue;
            }

            // ignore shadowed.
            if (node.start + node.length < 0) continue;

            if (node.start >= spanEnds) break;

            String type = (String) node.attributes.get("type");
            if (type != null) {
                int start = node.start;
                int length = node.length;

                // Email addresses are built from urlStyle, so their type is also "url" and they
                // are kept unescaped, just like URLs.
                if (type.equals("url") || type.equals("code") || type.equals("codeflag")) {
                    sink.items.add(new int[]{start, start + length});
                }
            }
        }

        int spanstart = parsedString.length();

        // order with start of range
        if (!keptRanges.isEmpty()) {
            // Ranges are recorded in span order. Sorting by start lets the loop below walk the
            // text left to right with one cursor.
            keptRanges.sort(Comparator.comparingInt(value -> value[0]));
        }

        int processed = 0;
        for (int[] range : keptRanges) {
            // Both ends are clamped to the range from 0 to the text length before any substring is
            // taken.
            int startIndex = Math.max(0, Math.min(range[0], spanstart));
            int endIndex = Math.max(0, Math.min(range[1], spanstart));

            // The second argument of substring is a length, so the gap from processed to
            // startIndex is passed as processed with startIndex minus processed.
            if (processed < startIndex) {
                temp.append(escapeMarkdown(parsedAs.substring(processed, startIndex - processed).text.toString(), isEdit));
            }

            if (startIndex < endIndex) {
                temp.append(parsedAs.substring(startIndex, endIndex - startIndex).text.toString());
            }

            processed = endIndex;
        }

        // Text after the last kept range is escaped. When no ranges were kept, the whole text is
        // escaped here.
        if (processed < spanstart) {
            temp.append(escapeMarkdown(parsedAs.substring(processed, spanstart - processed).text.toString(), isEdit));
        }

        return temp.toString();
    }

    /**
     * Runs as single-line text: no block prefixes, no paragraph spacing, alt code and marked
     * styles, and embeds are parsed. Afterwards every non-paragraph span gets fontSize set to the
     * table font size, and codeFlag set to true when noCodeFlag is passed.
     */
    public final AttributedString parseForDisplay(String markdown, boolean noCodeFlag) {
        AttributedString parsedAs = parseBlocks(markdown, -1, 0, null, null, 0, true, false, null, true, false, 0, 1);
        ArrayList<StyledNode> spans = parsedAs.spans;
        if (noCodeFlag) {
            for (StyledNode node : spans) {
                if (!node.paragraph) {
                    node.codeFlag = true;
                }
            }
        }

        {
            int fontSize = DisplaySettings.getInstance().tableFontSize;
            for (StyledNode node : spans) {
                if (!node.paragraph) {
                    node.fontSize = fontSize;
                }
            }
        }
        return parsedAs;
    }

    /**
     * Returns how many characters to consume from pos; parseBlocks adds that count to the position
     * itself. A return of 0 makes the loop visit the same position again with the updated state.
     * The three callbacks are first copied from the incoming state, so a callback the method does
     * not touch means no transition. The tests run in this order: code start, URL start, URL
     * continuation or end, email, escape, close the top range, open a new range.
     */
    public final int parseInlineToken(String single, String twoChar, String threeChar, int pos, Stack<StyleRange> openRangeStack,
                                      ArrayList<StyledNode> spans, StringRef parseState, boolean inUrl, CallbackResult urlCb,
                                      boolean inEmail, CallbackResult emailCb, boolean inCode, CallbackResult codeCb, boolean altStyles) {
        urlCb.value = inUrl;
        emailCb.value = inEmail;
        codeCb.value = inCode;
        // A backtick outside code only switches the state on. parseBlocks records codeStart and
        // builds the code spans when the closing backtick arrives.
        if (!inCode && single.equals("`")) {
            codeCb.value = true;
            return 1;
        }
        if (!inCode) {
            // "://" switches URL mode on, and all three characters are consumed. parseBlocks finds
            // where the URL begins by calling findWordBoundary one character before this point.
            if (!inUrl && threeChar.equals("://")) {
                urlCb.value = true;
                return 3;
            }
            boolean closed = false;
            if (inUrl) {
                // 这些字符结束网址
                if ("\uff08\uff09<>{}() ".contains(single)) {
                    urlCb.value = false;
                    return 1;
                }
                if (!twoChar.equals("__") && !twoChar.equals("**") && !twoChar.equals("++") && !twoChar.equals("::")) {
                    return 1;
                }
                urlCb.value = false;
            } else {
                if (!inEmail && single.equals("@")) {
                    emailCb.value = true;
                    return 1;
                }
                if (inEmail) {
                    // Returns 0 so that the star is parsed again on the next pass, now outside
                    // email mode, as a style marker.
                    if (single.equals("*") || twoChar.equals("**")) {
                        emailCb.value = false;
                        return 0;
                    }
                    // Letters, digits, "-" and "." continue the address. Any other character, such
                    // as "_", a space or a second "@", ends email mode and falls through to the
                    // style tests in this same call. That is how a "_" right after the address can
                    // open an italic range that parseBlocks then discards.
                    if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(single) || "-.".contains(single)) {
                        return 1;
                    }
                    emailCb.value = false;
                }
            }

            // The escape span covers only the backslash, and the return of 2 passes over the
            // escaped character without interpreting it. A backslash directly before "![" is
            // treated as an ordinary character, and the tag after it is still parsed.
            if (single.equals("\\") && !"\\![".equals(threeChar)) {
                StyledNode escapeNode = new StyledNode(escapeFlagStyle);
                escapeNode.text = parseState.value;
                escapeNode.start = pos;
                escapeNode.length = 1;
                spans.add(escapeNode);
                return 2;
            }

            int consumed = 1;
            // Only the top of the stack is checked. A marker that matches a lower entry opens a
            // new range instead. For example, in "**a _b**" the second "**" opens another bold
            // range because "_" is on top, and parseBlocks later runs both unclosed ranges to the
            // end of the line.
            if (!openRangeStack.isEmpty()) {
                StyleRange top = openRangeStack.lastElement();
                // A single-character range also closes on the first half of a pair. For "*a**",
                // the italic closes at index 2 consuming one character, and the last "*" then
                // opens a new italic range that ends up empty.
                if (top.label.equals(single) || top.label.equals(twoChar)) {
                    // 闭合标记
                    StyledNode closeFlag = new StyledNode(top.start);
                    int labelLength = top.label.length();
                    closeFlag.start = pos;
                    closeFlag.length = labelLength;
                    closeFlag.text = parseState.value;
                    spans.add(closeFlag);

                    // The content copy comes from the range's end template, which already carries
                    // the actual marker in "flag".
                    StyledNode content = new StyledNode(top.end);
                    int contentStart = top.offset + top.label.length();
                    int contentLength = pos - top.offset - top.label.length();
                    content.start = contentStart;
                    content.length = contentLength;
                    content.text = parseState.value;
                    if (contentLength > 0) {
                        spans.add(content);
                    }
                    consumed = top.label.length();
                    openRangeStack.pop();
                    closed = true;
                }
            }

            // Doubled markers are tested before the single "_" and "*", so "**" and "__" become
            // bold rather than two italics. A lone "+", "~" or ":" does nothing and is consumed as
            // one character.
            if (!closed) {
                if (twoChar.equals("__") || twoChar.equals("**")) {
                    StyleRange range = new StyleRange();
                    range.label = twoChar;
                    range.offset = pos;
                    range.start = new StyledNode(boldFlagStyle);
                    range.end = new StyledNode(boldStyle);
                    range.end.attributes.put("flag", twoChar);
                    openRangeStack.push(range);
                    StyledNode openFlag = new StyledNode(boldFlagStyle);
                    openFlag.start = pos;
                    openFlag.length = 2;
                    openFlag.text = parseState.value;
                    spans.add(openFlag);
                    return 2;
                }
                if (twoChar.equals("++")) {
                    StyleRange range = new StyleRange();
                    range.label = twoChar;
                    range.offset = pos;
                    range.start = new StyledNode(commentFlagStyle);
                    range.end = new StyledNode(commentStyle);
                    range.end.attributes.put("flag", twoChar);
                    openRangeStack.push(range);
                    StyledNode openFlag = new StyledNode(commentFlagStyle);
                    openFlag.start = pos;
                    openFlag.length = 2;
                    openFlag.text = parseState.value;
                    spans.add(openFlag);
                    return 2;
                }
                if (twoChar.equals("~~")) {
                    StyleRange range = new StyleRange();
                    range.label = twoChar;
                    range.offset = pos;
                    range.start = new StyledNode(deleteFlagStyle);
                    range.end = new StyledNode(deleteStyle);
                    range.end.attributes.put("flag", twoChar);
                    openRangeStack.push(range);
                    StyledNode openFlag = new StyledNode(deleteFlagStyle);
                    openFlag.start = pos;
                    openFlag.length = 2;
                    openFlag.text = parseState.value;
                    spans.add(openFlag);
                    return 2;
                }
                if (twoChar.equals("::")) {
                    StyleRange range = new StyleRange();
                    range.label = twoChar;
                    range.offset = pos;
                    range.start = new StyledNode(altStyles ? markedFlagStyleAlt : markedFlagStyle);
                    range.end = new StyledNode(altStyles ? markedStyleAlt : markedStyle);
                    range.end.attributes.put("flag", twoChar);
                    openRangeStack.push(range);
                    StyledNode openFlag = new StyledNode(altStyles ? markedFlagStyleAlt : markedFlagStyle);
                    openFlag.start = pos;
                    openFlag.length = 2;
                    openFlag.text = parseState.value;
                    spans.add(openFlag);
                    return 2;
                }
                if (single.equals("_") || single.equals("*")) {
                    StyleRange range = new StyleRange();
                    range.label = single;
                    range.offset = pos;
                    range.start = new StyledNode(italicFlagStyle);
                    range.end = new StyledNode(italicStyle);
                    range.end.attributes.put("flag", single);
                    openRangeStack.push(range);
                    StyledNode openFlag = new StyledNode(italicFlagStyle);
                    openFlag.start = pos;
                    openFlag.length = 1;
                    openFlag.text = parseState.value;
                    spans.add(openFlag);
                    return 1;
                }
            }
            return consumed;
        }
        // Inside code, every character other than a backtick is consumed unstyled, including
        // "://", "@" and style markers.
        if (single.equals("`")) {
            codeCb.value = false;
            return 1;
        }
        return 1;
    }

    @Override
    public final void finalize() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(StateEvent stateEvent) {
        if (stateEvent.themeChanged) {
            initStyles();
        }
    }

    /**
     * 解析markdown，保留所有标签。
     */
    public final AttributedString parse(String markdown) {
        return parseBlocks(markdown, -1, 0, null, null, 0, false, true, null, false, false, 0, 1);
    }

    /**
     * Returns the number of characters before the item's content, which parseBlocks uses as the
     * point where inline parsing starts, or 0 when the line is not a list item. On a match, it
     * appends a list suffix to the paragraph id, writes level and leftIndent, and adds a
     * whole-line paragraph node, a marker span and a content span to outSpans.
     */
    public final int parseListItem(String line, ArrayList<StyledNode> outSpans, StringRef parseState, IntRef leftIndent, IntRef level) {

        int left = 0;
        for (int i = 0; i < line.length(); i++) {
            if ("\t ".contains(line.substring(i, i + 1))) {
                left = i + 1;
            } else {
                break;
            }
        }

        String trimmedLine;
        if (left >= line.length()) {
            trimmedLine = "";
        } else {
            trimmedLine = line.substring(left);
        }

        // Parse unordered lists (- * +)
        if (trimmedLine.startsWith("- ") || trimmedLine.startsWith("+ ") || trimmedLine.startsWith("* ") || trimmedLine.startsWith("• ")) {
            int markerLength = left + 2;
            // The level counts the leading whitespace after each run of four spaces is folded into
            // one tab. Examples: eight spaces give level 2, six spaces give 3 (a tab plus two
            // spaces), and "\t  " gives 3.
            level.value = line.substring(0, left).replace("    ", "\t").length();

            parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_unorderlist");

            // 增加当前行的离左边的空间。
            int indentCount = level.value;
            // Each nesting level adds 40 dp on tablets and 20 dp elsewhere, on top of a base of 20
            // dp. A level-2 item on a phone therefore gets dp(20) + 2 × dp(20).
            int nestedIndent = DisplayUtils.dp(DisplayUtils.isTablet() ? 40.0f : 20.0f, true) * indentCount;
            leftIndent.value = DisplayUtils.dp(20.0f, true) + nestedIndent;

            // create list item node.
            StyledNode listNode = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, false, -1, true);
            listNode.level = level.value;
            // Unordered items carry index -100 on their paragraph node, while ordered items carry
            // their parsed number.
            listNode.index = -100;
            listNode.start = 0;
            listNode.length = line.length();
            listNode.text = parseState.value;
            outSpans.add(listNode);

            StyledNode flagNode = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, true, -1, false);
            flagNode.attributes.put("type", "unorderlistflag");
            flagNode.start = 0;
            // The unordered marker span covers the indentation as well as the marker and its
            // space, from 0 to left + 2. Ordered items instead split the indentation into a
            // separate placeholder span.
            flagNode.length = markerLength;
            outSpans.add(flagNode);

            StyledNode contentNode = new StyledNode(normalStyle);
            contentNode.start = markerLength;
            contentNode.length = trimmedLine.length() - 2;
            outSpans.add(contentNode);

            return markerLength;
        }

        // Parse ordered lists (1. 2. etc.)
        int markerEnd = trimmedLine.indexOf(". ");
        if (markerEnd > 0) {
            String markerText = trimmedLine.substring(0, markerEnd);

            if (isCanonicalInteger(markerText)) {
                // Worked example for "  12. x\n": left is 2 and the marker text "12", so the
                // return value is 6. The marker span covers 2 to 6, the content span starts at 6
                // with length 8 - 2 - 2 - 2 = 2 ("x\n"), the indent placeholder covers 0 to 2, and
                // the index is 12.
                int markerLength = markerText.length() + left + 2;
                level.value = line.substring(0, left).replace("    ", "\t").length();

                parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_orderedlist");

                // 增加当前行的离左边的空间。
                leftIndent.value = IndentSpan.measureIndent(level.value, markerText, false);

                int indentCount = level.value;
                int number = 0;
                try {
                    // If parseInt throws, for example on digits too large for an int, the
                    // paragraph node's index stays 0.
                    number = Integer.parseInt(markerText);
                } catch (Exception e) {
                    // 保持 0
                }

                // create list item node.
                StyledNode listNode = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, false, -1, true);
                listNode.level = indentCount;
                listNode.index = number;
                listNode.start = 0;
                listNode.length = line.length();
                listNode.text = parseState.value;
                outSpans.add(listNode);

                StyledNode markerNode = new StyledNode(orderedListFlagStyle);
                markerNode.start = left;
                markerNode.length = markerText.length() + 2;
                outSpans.add(markerNode);

                StyledNode contentNode = new StyledNode(normalStyle);
                contentNode.start = markerText.length() + left + 2;
                contentNode.length = line.length() - left - markerText.length() - 2;
                outSpans.add(contentNode);

                if (left > 0) {
                    StyledNode indentPlaceholder = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, true, -1, false);
                    indentPlaceholder.start = 0;
                    indentPlaceholder.length = left;
                    outSpans.add(indentPlaceholder);
                }

                return markerLength;
            }
        }

        return 0;
    }

    /**
     * Each line is handled in turn: assign a paragraph id, decide the paragraph spacing, apply the
     * block prefix or a plain paragraph, scan inline markers and tags, close anything still open
     * at the line end, then assemble the spans, swap in the embed strings, and append. forceSize,
     * fontSize and editorWidth are only copied onto embed nodes. previousLine only affects spacing
     * for the first line. initialFootnoteNumber seeds the footnote renumbering.
     */
    public final AttributedString parseBlocks(String markdown, int highlightStart, int highlightLength, String initialPath, String forceSize,
                                              int fontSize, boolean singleLine, boolean parseBlockElements, String previousLine,
                                              boolean altStyles, boolean skipEmbeds, int editorWidth, int initialFootnoteNumber) {
        AttributedString attributedString = new AttributedString();
        // The -1 limit keeps trailing empty strings. "a\nb\n" splits into "a", "b" and "".
        // "a\n\nb" splits into "a", "" and "b", where the middle entry becomes a lone "\n"
        // paragraph below.
        String[] lines = markdown.split("\n", -1);
        boolean hasTrailingEmpty = lines.length > 0 && "".equals(lines[lines.length - 1]);

        // 批量添加，结束时统一排序，否则频繁调用addSpan()会导致性能低下。
        attributedString.batchDepth++;

        // Process each line
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            String currentLine = lines[lineIndex];

            StringRef parseState = new StringRef();

            // Only the first line may continue an existing paragraph. It keeps the part of
            // initialPath before the first "_", and the block suffix is appended again below.
            // Every other line gets a fresh id from DisplayUtils.newId.
            if (lineIndex == 0 && !TextUtils.isEmpty(initialPath)) {
                parseState.value = initialPath.split("_")[0];
            } else if (lineIndex == lines.length - 1 || (hasTrailingEmpty && lineIndex == lines.length - 2)) {
                parseState.value = DisplayUtils.newId();
            } else {
                parseState.value = DisplayUtils.newId();
            }

            String prevLine = lineIndex > 0 ? lines[lineIndex - 1] : previousLine;
            // The spacing decision uses the raw split lines, before the newline is restored.
            boolean addBlankLine = paragraphSpacing > 0 && needsParagraphSpacing(currentLine, prevLine, parseBlockElements, singleLine);

            if (!TextUtils.isEmpty(currentLine)) {
                // Re-add \n, because it was removed by split(),
                // but it is important to determine code block appearance.
                if (lineIndex < lines.length - 1) {
                    // Every non-empty line except the last regains its newline, so the output text
                    // keeps the input's line breaks, and spans that run to the line end include
                    // the newline.
                    currentLine = StringUtils.addSuffix(currentLine, "\n");
                }

                AttributedString parsedAsLine;

                // A horizontal rule becomes one separator span over the whole line, newline
                // included. It gets no paragraph node and no inline parsing.
                if (parseBlockElements && isHorizontalRule(currentLine)) {
                    StyledNode sStyle = new StyledNode(separatorFlagStyle);
                    sStyle.text = parseState + "_sep";
                    int lineLength = currentLine.length();
                    sStyle.start = 0;
                    sStyle.length = lineLength;
                    parsedAsLine = new AttributedString(currentLine);
                    parsedAsLine.addSpan(sStyle);
                } else {

                    ArrayList<StyledNode> paragraphLevelSpans = new ArrayList<>();
                    ArrayList<StyledNode> characterLevelSpans = new ArrayList<>();
                    IntRef leftIndent = new IntRef(0);
                    // level stays -1 for plain, quote, code-block and comment-block lines. Embed
                    // nodes copy whatever value it holds.
                    IntRef level = new IntRef(-1);

                    int headingLevel = -1;
                    boolean codeBlockLine = false;

                    // Handle block-level elements
                    int lineStart = 0;

                    if (parseBlockElements) {
                        // Example: "### Title\n" gives lineStart 4 and heading level 3, with the
                        // heading span from 4 to the end and the flag span over 0 to 4. "#tag" and
                        // "####### x" match none of the prefixes, so headingStyle stays null,
                        // level becomes -1, and the line falls through to a plain paragraph parsed
                        // from column 0.
                        if (currentLine.startsWith("#")) {

                            StyledNode headingStyle = null;
                            if (currentLine.startsWith("###### ")) {
                                headingStyle = heading6Style;
                                lineStart = 7;
                            } else if (currentLine.startsWith("##### ")) {
                                headingStyle = heading5Style;
                                lineStart = 6;
                            } else if (currentLine.startsWith("#### ")) {
                                headingStyle = heading4Style;
                                lineStart = 5;
                            } else if (currentLine.startsWith("### ")) {
                                headingStyle = heading3Style;
                                lineStart = 4;
                            } else if (currentLine.startsWith("## ")) {
                                headingStyle = heading2Style;
                                lineStart = 3;
                            } else if (currentLine.startsWith("# ")) {
                                headingStyle = heading1Style;
                                lineStart = 2;
                            }

                            if (headingStyle != null) {
                                headingLevel = lineStart - 1;
                                parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_heading");
                                StyledNode paragraphNode = new StyledNode(Color.TRANSPARENT, Color.TRANSPARENT, null, false, false, false, false, -1, true);
                                paragraphNode.level = headingLevel;
                                paragraphNode.start = 0;
                                paragraphNode.length = currentLine.length();
                                paragraphNode.text = parseState.value;
                                paragraphLevelSpans.add(paragraphNode);

                                StyledNode styledNode = new StyledNode(headingStyle);
                                styledNode.text = parseState.value;
                                styledNode.level = headingLevel;
                                styledNode.start = lineStart;
                                styledNode.length = currentLine.length() - lineStart;
                                paragraphLevelSpans.add(styledNode);

                                // Create flag node for the heading marker
                                StyledNode flagNode = new StyledNode(headingFlagStyle);
                                flagNode.text = parseState.value;
                                flagNode.level = headingLevel;
                                flagNode.start = 0;
                                flagNode.length = lineStart;
                                paragraphLevelSpans.add(flagNode);
                            }
                            level.value = headingLevel;

                        } else if (currentLine.startsWith(">")) {

                            StyledNode quoteStyleToUse = null;
                            // A ">" that is not followed by a space adds no spans and becomes a
                            // plain paragraph. Because these prefix tests form an else-if chain,
                            // such a line is also never tested as a list item; the same holds for
                            // "``x" and "%%x".
                            if (currentLine.startsWith("> ")) {
                                quoteStyleToUse = quoteStyle;
                                lineStart = 2;
                            }

                            if (quoteStyleToUse != null) {
                                parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_quote");
                                // createParagraph gives a whole-line paragraph node carrying the
                                // id with its block suffix.
                                paragraphLevelSpans.add(StyledNode.createParagraph(currentLine.length(), parseState.value));

                                StyledNode quoteNode = new StyledNode(quoteStyleToUse);
                                quoteNode.text = parseState.value;
                                quoteNode.start = lineStart;
                                quoteNode.length = currentLine.length() - lineStart;
                                paragraphLevelSpans.add(quoteNode);

                                StyledNode flagStyle = new StyledNode(quoteFlagStyle);
                                flagStyle.text = parseState.value;
                                flagStyle.start = 0;
                                flagStyle.length = lineStart;
                                paragraphLevelSpans.add(flagStyle);
                            }
                        } else if (currentLine.startsWith("``")) {

                            StyledNode currentCodeBlockStyle = null;

                            if (currentLine.startsWith("`` ")) {
                                currentCodeBlockStyle = codeBlockStyle;
                                lineStart = 3;
                            }

                            if (currentCodeBlockStyle != null) {
                                parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_codeblock");
                                paragraphLevelSpans.add(StyledNode.createParagraph(currentLine.length(), parseState.value));

                                StyledNode currentNode = new StyledNode(currentCodeBlockStyle);
                                currentNode.text = parseState.value;
                                currentNode.start = lineStart;
                                currentNode.length = currentLine.length() - lineStart;
                                paragraphLevelSpans.add(currentNode);

                                StyledNode flagStyle = new StyledNode(codeBlockFlagStyle);
                                flagStyle.text = parseState.value;
                                flagStyle.start = 0;
                                flagStyle.length = lineStart;
                                paragraphLevelSpans.add(flagStyle);
                            }

                            // 代码块行不解析行内标记
                            codeBlockLine = lineStart > 0;

                        } else if (currentLine.startsWith("%%")) {

                            StyledNode commentBlockStyle1 = null;

                            if (currentLine.startsWith("%% ")) {
                                commentBlockStyle1 = commentBlockStyle;
                                lineStart = 3;
                            }

                            if (commentBlockStyle1 != null) {
                                parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_commentblock");
                                paragraphLevelSpans.add(StyledNode.createParagraph(currentLine.length(), parseState.value));

                                StyledNode cbnNode = new StyledNode(commentBlockStyle1);
                                cbnNode.text = parseState.value;
                                cbnNode.start = lineStart;
                                cbnNode.length = currentLine.length() - lineStart;
                                paragraphLevelSpans.add(cbnNode);

                                StyledNode flagNode = new StyledNode(commentBlockFlagStyle);
                                flagNode.text = parseState.value;
                                flagNode.start = 0;
                                flagNode.length = lineStart;
                                paragraphLevelSpans.add(flagNode);
                            }

                        } else {

                            // Handle list items
                            lineStart = parseListItem(currentLine, paragraphLevelSpans, parseState, leftIndent, level);

                        }
                    }

                    // This is the fallback when no block rule produced spans, including every line
                    // when block parsing is off. The paragraph node, with the first-line indent as
                    // its depth, goes into the character-level list, while the normal style
                    // covering the whole line goes into the paragraph-level list.
                    if (paragraphLevelSpans.isEmpty()) {
                        parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_normal");
                        StyledNode paragraphNode = StyledNode.createParagraph(currentLine.length(), parseState.value);
                        paragraphNode.depth = firstLineIndent;
                        characterLevelSpans.add(paragraphNode);

                        StyledNode nlStyle = new StyledNode(normalStyle);
                        nlStyle.text = parseState.value;
                        nlStyle.start = 0;
                        nlStyle.length = currentLine.length();

                        paragraphLevelSpans.add(nlStyle);
                    }

                    // Process inline elements
                    int length = currentLine.length();

                    Stack<StyleRange> openRangeStack = new Stack<>();

                    // 网址、邮件地址和行内代码的状态跟踪
                    int urlStart = -1;
                    int emailStart = -1;
                    boolean inUrlPrev = false;
                    boolean inEmailPrev = false;
                    boolean inCodePrev = false;
                    int atPos = -1;
                    int codeStart = -1;

                    int next;
                    // next defaults to one past i, and each branch that consumes more overwrites
                    // it. On a code-block line with no tag, the scan therefore just advances one
                    // character at a time.
                    for (int i = lineStart; i < length; i = next) {
                        next = i + 1;
                        String single = currentLine.substring(i, next);
                        // Near the end of the line the lookahead strings shrink: at the last
                        // character, twoChar equals single, and threeChar falls back to twoChar.
                        String twoChar = (i < length - 1) ? currentLine.substring(i, i + 2) : single;
                        String threeChar = (i < length - 2) ? currentLine.substring(i, i + 3) : twoChar;

                        // With fewer than six characters left, sixChar is shorter than any tag
                        // prefix, so none of the tag branches can match.
                        String sixChar = threeChar;
                        if (i < length - 5) {
                            sixChar = currentLine.substring(i, i + 6);
                        }

                        CallbackResult urlCb = new CallbackResult();
                        CallbackResult emailCb = new CallbackResult();
                        CallbackResult codeCb = new CallbackResult();
                        CallbackResult consumedCb = new CallbackResult();

                        // The image and link branches come first and ignore skipEmbeds. Only
                        // footnote, AI and table tags can be skipped.
                        if ("![img:".equals(sixChar)) {
                            next = i + parseImageTag(currentLine.substring(i), i, characterLevelSpans, parseState, level,
                                    inUrlPrev, urlCb, inEmailPrev, emailCb, inCodePrev, codeCb, consumedCb);
                            if (consumedCb.value) {
                                // 嵌入标签截断所有未闭合的行内样式
                                while (!openRangeStack.isEmpty()) {
                                    StyleRange rng = openRangeStack.pop();
                                    StyledNode styled = new StyledNode(rng.end);
                                    int rangeStart = rng.offset + rng.label.length();
                                    int rangeLength = next - rng.offset - rng.label.length();
                                    styled.start = rangeStart;
                                    styled.length = rangeLength;
                                    styled.text = parseState.value;
                                    styled.level = level.value;
                                    if (rangeLength > 0) characterLevelSpans.add(styled);
                                }
                            }
                        } else if ("![lnk:".equals(sixChar)) {
                            // Link tags have the form text?target?title. Only the first two "?"
                            // split, so any later question marks stay in the title. Without a "?",
                            // the whole inner text becomes the link text, and the target and title
                            // are empty. Each part goes through DisplayUtils.unescapeTagText,
                            // while fulltext keeps the raw inner text.
                            String tagText = currentLine.substring(i);
                            consumedCb.value = false;
                            int end = tagText.indexOf("]");
                            int consumed;
                            if (end < 0) {
                                urlCb.value = inUrlPrev;
                                emailCb.value = inEmailPrev;
                                codeCb.value = inCodePrev;
                                consumed = 6;
                            } else {
                                consumed = end + 1;
                                String inner = tagText.substring(6, end);
                                String fullText = StringUtils.join("![lnk:", inner, "]");
                                String textPart = inner;
                                String urlPart;
                                String titlePart;
                                // 文字?网址?标题
                                int firstQ = inner.indexOf("?");
                                if (firstQ >= 0) {
                                    textPart = inner.substring(0, firstQ);
                                    String rest = inner.substring(firstQ + 1);
                                    int secondQ = rest.indexOf("?");
                                    if (secondQ >= 0) {
                                        urlPart = rest.substring(0, secondQ);
                                        titlePart = rest.substring(secondQ + 1);
                                    } else {
                                        urlPart = rest;
                                        titlePart = "";
                                    }
                                } else {
                                    titlePart = "";
                                    urlPart = "";
                                }
                                String linkText = DisplayUtils.unescapeTagText(textPart);
                                String linkUrl = DisplayUtils.unescapeTagText(urlPart);
                                String linkTitle = DisplayUtils.unescapeTagText(titlePart);
                                urlCb.value = false;
                                emailCb.value = false;
                                codeCb.value = false;
                                consumedCb.value = true;
                                StyledNode linkNode = new StyledNode();
                                linkNode.attributes.put("link", "1");
                                linkNode.attributes.put("text", linkText);
                                linkNode.attributes.put("url", linkUrl);
                                linkNode.attributes.put("title", linkTitle);
                                linkNode.attributes.put("fulltext", fullText);
                                linkNode.start = i;
                                linkNode.length = consumed;
                                linkNode.text = parseState.value;
                                linkNode.level = level.value;
                                characterLevelSpans.add(linkNode);
                            }
                            next = i + consumed;
                            if (consumedCb.value) {
                                while (!openRangeStack.isEmpty()) {
                                    StyleRange rng = openRangeStack.pop();
                                    StyledNode styled = new StyledNode(rng.end);
                                    int rangeStart = rng.offset + rng.label.length();
                                    int rangeLength = next - rng.offset - rng.label.length();
                                    styled.start = rangeStart;
                                    styled.length = rangeLength;
                                    styled.text = parseState.value;
                                    styled.level = level.value;
                                    if (rangeLength > 0) characterLevelSpans.add(styled);
                                }
                            }
                        } else if (skipEmbeds && ("![fnt:".equals(sixChar)
                                || "![ait:".equals(sixChar)
                                || "![aic:".equals(sixChar)
                                || "![tbl:".equals(sixChar))) {
                            // 跳过整个标签
                            urlCb.value = inUrlPrev;
                            emailCb.value = inEmailPrev;
                            codeCb.value = inCodePrev;
                            int tagStart = i + 6;
                            next = currentLine.indexOf("]", tagStart);
                            if (next >= 0) {
                                next++;
                            } else {
                                next = Math.min(length, tagStart);
                            }
                        } else if (!skipEmbeds && "![fnt:".equals(sixChar)) {
                            String tagText = currentLine.substring(i);
                            consumedCb.value = false;
                            int end = tagText.indexOf("]");
                            int consumed;
                            if (end < 0) {
                                urlCb.value = inUrlPrev;
                                emailCb.value = inEmailPrev;
                                codeCb.value = inCodePrev;
                                consumed = 6;
                            } else {
                                consumed = end + 1;
                                String inner = tagText.substring(6, end);
                                // The footnote text is decoded with decodeStrippingMarker, while
                                // fulltext keeps the raw inner text so the replacement string
                                // matches the source characters.
                                String footnoteText = decodeStrippingMarker(inner);
                                String fullText = StringUtils.join("![fnt:", inner, "]");
                                urlCb.value = false;
                                emailCb.value = false;
                                codeCb.value = false;
                                consumedCb.value = true;
                                StyledNode footnoteNode = new StyledNode();
                                footnoteNode.attributes.put("footnote", "1");
                                footnoteNode.attributes.put("text", footnoteText);
                                footnoteNode.attributes.put("fulltext", fullText);
                                footnoteNode.start = i;
                                footnoteNode.length = consumed;
                                footnoteNode.text = parseState.value;
                                footnoteNode.level = level.value;
                                characterLevelSpans.add(footnoteNode);
                            }
                            next = i + consumed;
                            if (consumedCb.value) {
                                while (!openRangeStack.isEmpty()) {
                                    StyleRange rng = openRangeStack.pop();
                                    StyledNode styled = new StyledNode(rng.end);
                                    int rangeStart = rng.offset + rng.label.length();
                                    int rangeLength = next - rng.offset - rng.label.length();
                                    styled.start = rangeStart;
                                    styled.length = rangeLength;
                                    styled.text = parseState.value;
                                    styled.level = level.value;
                                    if (rangeLength > 0) characterLevelSpans.add(styled);
                                }
                            }
                        } else if (!skipEmbeds && "![ait:".equals(sixChar)) {
                            // parseAiTag counts from the tag start, so i is added to get an
                            // absolute position in the line.
                            next = parseAiTag(currentLine.substring(i), i, characterLevelSpans, parseState, level,
                                    inUrlPrev, urlCb, inEmailPrev, emailCb, inCodePrev, codeCb, consumedCb) + i;
                            if (consumedCb.value) {
                                while (!openRangeStack.isEmpty()) {
                                    StyleRange rng = openRangeStack.pop();
                                    StyledNode styled = new StyledNode(rng.end);
                                    int rangeStart = rng.offset + rng.label.length();
                                    int rangeLength = next - rng.offset - rng.label.length();
                                    styled.start = rangeStart;
                                    styled.length = rangeLength;
                                    styled.text = parseState.value;
                                    styled.level = level.value;
                                    if (rangeLength > 0) characterLevelSpans.add(styled);
                                }
                            }
                        } else if (!skipEmbeds && "![aic:".equals(sixChar)) {
                            next = parseAiConfirmTag(currentLine.substring(i), i, characterLevelSpans, parseState, level,
                                    inUrlPrev, urlCb, inEmailPrev, emailCb, inCodePrev, codeCb, consumedCb) + i;
                            if (consumedCb.value) {
                                while (!openRangeStack.isEmpty()) {
                                    StyleRange rng = openRangeStack.pop();
                                    StyledNode styled = new StyledNode(rng.end);
                                    int rangeStart = rng.offset + rng.label.length();
                                    int rangeLength = next - rng.offset - rng.label.length();
                                    styled.start = rangeStart;
                                    styled.length = rangeLength;
                                    styled.text = parseState.value;
                                    styled.level = level.value;
                                    if (rangeLength > 0) characterLevelSpans.add(styled);
                                }
                            }
                        } else if (!skipEmbeds && "![tbl:".equals(sixChar)) {
                            String tagText = currentLine.substring(i);
                            consumedCb.value = false;
                            int end = tagText.indexOf("]");
                            // consumed starts at 6, so a table tag without "]" skips only its
                            // prefix. The raw inner text is stored as "text" and later copied to
                            // "table_text".
                            int consumed = 6;
                            if (end < 0) {
                                urlCb.value = inUrlPrev;
                                emailCb.value = inEmailPrev;
                                codeCb.value = inCodePrev;
                            } else {
                                consumed = end + 1;
                                String inner = tagText.substring(6, end);
                                String fullText = StringUtils.join("![tbl:", inner, "]");
                                urlCb.value = false;
                                emailCb.value = false;
                                codeCb.value = false;
                                consumedCb.value = true;
                                StyledNode tableNode = new StyledNode();
                                tableNode.attributes.put("table", "1");
                                tableNode.attributes.put("text", inner);
                                tableNode.attributes.put("fulltext", fullText);
                                tableNode.start = i;
                                tableNode.length = consumed;
                                tableNode.text = parseState.value;
                                tableNode.level = level.value;
                                characterLevelSpans.add(tableNode);
                            }
                            next = i + consumed;
                            if (consumedCb.value) {
                                while (!openRangeStack.isEmpty()) {
                                    StyleRange rng = openRangeStack.pop();
                                    StyledNode styled = new StyledNode(rng.end);
                                    int rangeStart = rng.offset + rng.label.length();
                                    int rangeLength = next - rng.offset - rng.label.length();
                                    styled.start = rangeStart;
                                    styled.length = rangeLength;
                                    styled.text = parseState.value;
                                    styled.level = level.value;
                                    if (rangeLength > 0) characterLevelSpans.add(styled);
                                }
                            }
                        } else if (!codeBlockLine) {
                            // The count returned is relative, so i is added. A return of 0 leaves
                            // next equal to i, and the same position is scanned again.
                            next = parseInlineToken(single, twoChar, threeChar, i,
                                    openRangeStack,
                                    characterLevelSpans, parseState,
                                    inUrlPrev, urlCb, inEmailPrev, emailCb, inCodePrev, codeCb, altStyles) + i;
                        }

                        // States are compared before and after this step. Only the first matching
                        // transition in this chain is handled per position.
                        if (!inUrlPrev && urlCb.value) {
                            // 网址开始
                            urlStart = findWordBoundary(i - 1, currentLine);
                        } else if (inUrlPrev && !urlCb.value) {
                            // 网址结束
                            if (urlStart >= 0) {
                                StyledNode urlNode = new StyledNode(urlStyle);
                                urlNode.start = urlStart;
                                urlNode.length = i - urlStart;
                                urlNode.text = parseState.value;
                                urlNode.level = level.value;
                                characterLevelSpans.add(urlNode);
                            }
                            urlStart = -1;
                        } else if (!inEmailPrev && emailCb.value) {
                            // 邮件地址的 @
                            emailStart = findAutolinkStart(i - 1, currentLine);
                            if (emailStart < 0) {
                                emailCb.value = false;
                            } else {
                                atPos = i;
                            }
                        } else if (inEmailPrev && !emailCb.value) {
                            // atPos must be above 0, so an "@" at column 0 never yields an
                            // address.
                            if (emailStart >= 0 && atPos > 0) {
                                String tail = trimTrailingDots(currentLine.substring(atPos + 1, i));
                                if (tail.contains(".")) {
                                    // 去掉邮件地址中被当作样式起始的 "_" 和 "__"
                                    if (!openRangeStack.isEmpty()) {
                                        StyleRange top = openRangeStack.lastElement();
                                        // Pops "_" and "__" ranges that opened after the address
                                        // start, including one opened by the character that ended
                                        // the address. It stops at the first other label, or at a
                                        // range that opened at or before the start.
                                        while (top != null && top.offset > emailStart && (top.label.equals("_") || top.label.equals("__"))) {
                                            openRangeStack.pop();
                                            if (!openRangeStack.isEmpty()) {
                                                top = openRangeStack.lastElement();
                                                continue;
                                            }
                                            top = null;
                                        }
                                    }

                                    // 移除邮件地址范围内的行内样式，嵌入标签除外
                                    while (!characterLevelSpans.isEmpty()) {
                                        // The spans are removed from the end of the list, in
                                        // creation order. Removal stops at the first embed node or
                                        // at the first span starting at or before the address.
                                        StyledNode last = (StyledNode) StringUtils.last(characterLevelSpans, 1);
                                        int lastStart = last.start;
                                        HashMap lastAttributes = last.attributes;
                                        if (lastStart <= emailStart || ("1".equals(lastAttributes.get("image")) || "1".equals(lastAttributes.get("link"))
                                                || "1".equals(lastAttributes.get("ai")) || "1".equals(lastAttributes.get("ai_confirm"))
                                                || "1".equals(lastAttributes.get("table")) || "1".equals(lastAttributes.get("footnote")))) {
                                            break;
                                        }
                                        characterLevelSpans.remove(characterLevelSpans.size() - 1);
                                    }

                                    StyledNode emailNode = new StyledNode(urlStyle);
                                    int emailLength = tail.length() + atPos - emailStart + 1;
                                    emailNode.start = emailStart;
                                    emailNode.length = emailLength;
                                    emailNode.text = parseState.value;
                                    emailNode.level = level.value;
                                    characterLevelSpans.add(emailNode);

                                    atPos = -1;
                                    emailStart = -1;
                                } else if (single.equals("@")) {
                                    emailStart = findAutolinkStart(i - 1, currentLine);
                                    if (emailStart < 0) {
                                        emailCb.value = false;
                                    } else {
                                        emailCb.value = true;
                                        atPos = i;
                                    }
                                } else {
                                    atPos = -1;
                                    emailStart = -1;
                                }
                            }
                        } else if (!inCodePrev && codeCb.value) {
                            // codeStart records the position of the opening backtick.
                            codeStart = i;
                        } else if (inCodePrev && !codeCb.value) {
                            // Example for "x `y` z": the backtick at 2 opens and the one at 4
                            // closes. Flag spans go at 2 and 4, and the code span starts at 3 with
                            // length 4 - 2 - 1 = 1.
                            if (codeStart >= 0) {
                                StyledNode openFlag = new StyledNode(altStyles ? codeFlagStyleAlt : codeFlagStyle);
                                openFlag.start = codeStart;
                                openFlag.length = 1;
                                openFlag.text = parseState.value;
                                openFlag.level = level.value;
                                characterLevelSpans.add(openFlag);

                                StyledNode codeNode = new StyledNode(altStyles ? codeStyleAlt : codeStyle);
                                codeNode.setRange(codeStart + 1, i - codeStart - 1);
                                codeNode.text = parseState.value;
                                codeNode.level = level.value;
                                characterLevelSpans.add(codeNode);

                                StyledNode closeFlag = new StyledNode(altStyles ? codeFlagStyleAlt : codeFlagStyle);
                                closeFlag.setRange(i, 1);
                                closeFlag.text = parseState.value;
                                closeFlag.level = level.value;
                                characterLevelSpans.add(closeFlag);
                            }
                            codeStart = -1;
                        }

                        // Update previous states
                        inUrlPrev = urlCb.value;
                        inEmailPrev = emailCb.value;
                        inCodePrev = codeCb.value;
                    }

                    // 行尾仍未结束的网址、邮件地址和行内代码
                    if (inUrlPrev && urlStart >= 0) {
                        StyledNode urlNode = new StyledNode(urlStyle);
                        urlNode.setRange(urlStart, length - urlStart);
                        urlNode.text = parseState.value;
                        urlNode.level = level.value;
                        characterLevelSpans.add(urlNode);
                    } else if (inEmailPrev && emailStart >= 0 && atPos > 0) {
                        String tail = trimTrailingDots(currentLine.substring(atPos + 1, length));
                        if (tail.contains(".")) {
                            if (!openRangeStack.isEmpty()) {
                                StyleRange top = openRangeStack.lastElement();
                                while (top != null) {
                                    if (top.offset <= emailStart || !top.label.equals("_") && !top.label.equals("__")) {
                                        break;
                                    }
                                    openRangeStack.pop();
                                    if (!openRangeStack.isEmpty()) {
                                        top = openRangeStack.lastElement();
                                        continue;
                                    }
                                    top = null;
                                }
                            }

                            while (!characterLevelSpans.isEmpty()) {
                                StyledNode last = (StyledNode) StringUtils.last(characterLevelSpans, 1);
                                int lastStart = last.getStart();
                                HashMap lastAttributes = last.attributes;
                                if (lastStart <= emailStart || "1".equals(lastAttributes.get("image")) || "1".equals(lastAttributes.get("link"))
                                        || "1".equals(lastAttributes.get("ai")) || "1".equals(lastAttributes.get("ai_confirm"))
                                        || "1".equals(lastAttributes.get("table")) || "1".equals(lastAttributes.get("footnote"))) {
                                    break;
                                }
                                characterLevelSpans.remove(characterLevelSpans.size() - 1);
                            }

                            StyledNode emailNode = new StyledNode(urlStyle);
                            emailNode.setRange(emailStart, tail.length() + atPos - emailStart + 1);
                            emailNode.text = parseState.value;
                            emailNode.level = level.value;
                            characterLevelSpans.add(emailNode);
                        }
                    } else if (inCodePrev && codeStart >= 0) {
                        StyledNode openFlag = new StyledNode(altStyles ? codeFlagStyleAlt : codeFlagStyle);
                        openFlag.setRange(codeStart, 1);
                        openFlag.text = parseState.value;
                        openFlag.level = level.value;
                        characterLevelSpans.add(openFlag);

                        StyledNode codeNode = new StyledNode(altStyles ? codeStyleAlt : codeStyle);
                        codeNode.setRange(codeStart + 1, length - codeStart - 1);
                        codeNode.text = parseState.value;
                        codeNode.level = level.value;
                        characterLevelSpans.add(codeNode);
                    }

                    // 处理未闭合的样式范围
                    while (!openRangeStack.isEmpty()) {
                        StyleRange rng = openRangeStack.pop();
                        StyledNode styled = new StyledNode(rng.end);

                        int offset = rng.offset;
                        styled.setRange(rng.label.length() + offset, length - rng.offset - rng.label.length());
                        styled.text = parseState.value;
                        styled.level = level.value;

                        if (styled.getLength() > 0) characterLevelSpans.add(styled);
                    }

                    // Paragraph-level spans are put straight into the span list and sorted,
                    // bypassing addSpan. The cached spannables are cleared because they were built
                    // from the old span list.
                    parsedAsLine = new AttributedString(currentLine);
                    parsedAsLine.spans.addAll(paragraphLevelSpans);
                    parsedAsLine.sortSpans(false);
                    parsedAsLine.cachedWithTypefaces = null;
                    parsedAsLine.cachedWithoutTypefaces = null;

                    ArrayList<StyledNode> embedSpans = new ArrayList<>();

                    // 逆序追加行内样式；嵌入标签另外收集。
                    if (!characterLevelSpans.isEmpty()) {
                        // Character-level spans are added from the last one created to the first.
                        // Embed nodes are held back, which leaves embedSpans with the rightmost
                        // tag first.
                        for (int index = characterLevelSpans.size() - 1; index >= 0; index--) {
                            StyledNode toAppend = characterLevelSpans.get(index);
                            HashMap attributes = toAppend.attributes;
                            if (!"1".equals(attributes.get("image")) && !"1".equals(attributes.get("link")) && !"1".equals(attributes.get("ai"))
                                    && !"1".equals(attributes.get("ai_confirm")) && !"1".equals(attributes.get("table"))
                                    && !"1".equals(attributes.get("footnote"))) {
                                parsedAsLine.addSpan(toAppend);
                            } else {
                                embedSpans.add(toAppend);
                            }
                        }
                    }

                    if (!embedSpans.isEmpty()) {
                        // embedSpans appended in reverse.
                        int len = embedSpans.size();
                        // Each embed's range is replaced by a new string of its fulltext, carrying
                        // one copied node plus layout attributes. Since fulltext has the same
                        // length as the tag, the line length is unchanged.
                        for (int index = 0; index < len; index++) {
                            StyledNode toAppend = embedSpans.get(index);
                            HashMap attributes = toAppend.attributes;
                            String fullText = (String) attributes.get("fulltext");
                            if (fullText != null) {
                                if ("1".equals(attributes.get("image"))) {
                                    AttributedString img = new AttributedString(fullText);
                                    StyledNode node = new StyledNode(toAppend);

                                    // Image nodes also record the forced size, the list indent
                                    // from parseListItem (0 for non-list lines), the heading level
                                    // (-1 outside headings), the single-line flag and the editor
                                    // width, all as strings.
                                    node.attributes.put("force_size", forceSize);
                                    node.attributes.put("font_size", String.valueOf(fontSize));
                                    node.attributes.put("para_left_indent", String.valueOf(leftIndent.value));
                                    node.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                    node.attributes.put("for_single_line", singleLine ? "1" : "0");
                                    node.attributes.put("editor_width", String.valueOf(editorWidth));
                                    node.setRange(0, fullText.length());
                                    img.addSpan(node);

                                    parsedAsLine.replaceRange(img, toAppend.getStart(), toAppend.getLength());
                                } else if ("1".equals(attributes.get("link"))) {
                                    AttributedString link = new AttributedString(fullText);
                                    StyledNode node = new StyledNode(toAppend);

                                    node.attributes.put("font_size", String.valueOf(fontSize));
                                    node.attributes.put("para_left_indent", String.valueOf(leftIndent.value));
                                    node.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                    // Links and footnotes record whether the paragraph id ends
                                    // with the ordered-list suffix. AI tags record the
                                    // unordered-list suffix instead.
                                    node.attributes.put("ordered_list", parseState.value.endsWith("_orderedlist") ? "1" : "0");
                                    node.attributes.put("for_single_line", singleLine ? "1" : "0");
                                    node.attributes.put("editor_width", String.valueOf(editorWidth));

                                    node.setRange(0, fullText.length());
                                    link.addSpan(node);

                                    parsedAsLine.replaceRange(link, toAppend.getStart(), toAppend.getLength());
                                } else if ("1".equals(attributes.get("footnote"))) {
                                    AttributedString fnt = new AttributedString(fullText);
                                    StyledNode node = new StyledNode(toAppend);

                                    node.attributes.put("font_size", String.valueOf(fontSize));
                                    node.attributes.put("para_left_indent", String.valueOf(leftIndent.value));
                                    node.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                    node.attributes.put("ordered_list", parseState.value.endsWith("_orderedlist") ? "1" : "0");
                                    node.attributes.put("for_single_line", singleLine ? "1" : "0");

                                    node.setRange(0, fullText.length());
                                    fnt.addSpan(node);

                                    parsedAsLine.replaceRange(fnt, toAppend.getStart(), toAppend.getLength());
                                } else if ("1".equals(attributes.get("ai"))) {
                                    AttributedString ai = new AttributedString(fullText);
                                    StyledNode node = new StyledNode(toAppend);

                                    node.attributes.put("font_size", String.valueOf(fontSize));
                                    node.attributes.put("para_left_indent", String.valueOf(leftIndent.value));
                                    node.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                    node.attributes.put("in_unorderlist", parseState.value.endsWith("_unorderlist") ? "1" : "0");
                                    node.attributes.put("for_single_line", singleLine ? "1" : "0");
                                    node.setRange(0, fullText.length());
                                    ai.addSpan(node);

                                    parsedAsLine.replaceRange(ai, toAppend.getStart(), toAppend.getLength());
                                } else if ("1".equals(attributes.get("ai_confirm"))) {
                                    AttributedString aiConfirm = new AttributedString(fullText);
                                    StyledNode node = new StyledNode(toAppend);

                                    node.attributes.put("font_size", String.valueOf(fontSize));
                                    node.attributes.put("para_left_indent", String.valueOf(leftIndent.value));
                                    node.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                    node.attributes.put("in_unorderlist", parseState.value.endsWith("_unorderlist") ? "1" : "0");
                                    node.attributes.put("for_single_line", singleLine ? "1" : "0");

                                    node.setRange(0, fullText.length());
                                    aiConfirm.addSpan(node);

                                    parsedAsLine.replaceRange(aiConfirm, toAppend.getStart(), toAppend.getLength());
                                } else if ("1".equals(attributes.get("table"))) {
                                    AttributedString table = new AttributedString(fullText);
                                    StyledNode node = new StyledNode(toAppend);

                                    // Table nodes receive only the raw tag text as table_text,
                                    // without any of the layout attributes.
                                    String tableText = (String) attributes.get("text");
                                    node.attributes.put("table_text", tableText);

                                    node.setRange(0, fullText.length());
                                    table.addSpan(node);

                                    parsedAsLine.replaceRange(table, toAppend.getStart(), toAppend.getLength());
                                }
                            }
                        }
                    }

                }

                // The spacing node covers the line's first character and stores the pixel value as
                // a string.
                if (addBlankLine) {
                    int spacing = paragraphSpacing;
                    StyledNode spacingNode = new StyledNode();
                    spacingNode.start = 0;
                    spacingNode.length = 1;
                    spacingNode.attributes.put("paragraph_spacing", String.valueOf(spacing));
                    parsedAsLine.addSpan(spacingNode);
                }

                attributedString.append2(parsedAsLine);
            } else if (lineIndex < lines.length - 1) {
                // add the \n removed by split() back
                parseState.value = StringUtils.buildString(new StringBuilder(), parseState.value, "_normal");
                StyledNode nlStyle = new StyledNode(normalStyle);

                nlStyle.text = parseState.value;
                nlStyle.start = 0;
                nlStyle.length = 1;

                AttributedString nlParsedAsLine = new AttributedString("\n");
                StyledNode paragraphNode = StyledNode.createParagraph(1, parseState.value);
                paragraphNode.depth = firstLineIndent;
                nlParsedAsLine.addSpan(paragraphNode);

                nlParsedAsLine.addSpan(nlStyle);

                if (addBlankLine) {
                    int spacing = paragraphSpacing;
                    StyledNode spacingNode = new StyledNode();
                    spacingNode.start = 0;
                    spacingNode.length = 1;
                    spacingNode.attributes.put("paragraph_spacing", String.valueOf(spacing));
                    nlParsedAsLine.addSpan(spacingNode);
                }

                attributedString.append2(nlParsedAsLine);
            }
        }

        // 标记指定范围
        if (highlightStart >= 0 && highlightLength > 0 && attributedString.text.length() >= highlightStart + highlightLength) {
            StyledNode highlight = new StyledNode(noDecorationStyle);
            highlight.start = highlightStart;
            highlight.length = highlightLength;
            attributedString.addSpan(highlight);
        }

        // Spans are sorted once, after every line is appended, when the batch depth returns to 0.
        if (--attributedString.batchDepth == 0) {
            attributedString.sortSpans(true);
            attributedString.cachedWithTypefaces = null;
            attributedString.cachedWithoutTypefaces = null;
        }

        // Footnotes are renumbered after sorting. Every entry point in this file starts the
        // numbering at 1.
        attributedString.renumberFootnotes(initialFootnoteNumber);

        return attributedString;
    }

    /**
     * Single-line parse with no block prefixes and default styles. "tag" is passed as forceSize,
     * and the given font size is copied only onto embed nodes.
     */
    public final AttributedString parseTag(int fontSize, String content) {
        return parseBlocks(content, -1, 0, null, "tag", fontSize, true, false, null, false, false, 0, 1);
    }

    @Subscribe
    public void onEvent(ConfigEvent configEvent) {
        if (configEvent.fontChanged || configEvent.heading1SizeChanged || configEvent.paragraphSpacingChanged
                || configEvent.indentChanged || configEvent.lineHeightChanged || configEvent.heading3SizeChanged
                || configEvent.fontSizeChanged || configEvent.heading2SizeChanged) {

            initStyles();
        }
    }

}
