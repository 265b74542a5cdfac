/*
 * Represents one styled range of text. It holds a start and a length, a set of fixed visual
 * properties chosen at construction, and changeable structural data: the paragraph flag, level,
 * index, a text tag and a string attribute map. The visual properties are final, so builders such
 * as PlainTextBuilder make a template once, copy it through the copy constructor, and set the
 * range on the copy. Three static sets group Android and app span classes into block, inline and
 * plain-text kinds. toString prints a compact debug form of the range, tag, style flags and
 * attributes.
 */
package app.markdown;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import app.span.AccentColorSpan;
import app.span.ColorSpan;
import app.span.CountBadgeSpan;
import app.span.EmptyReplacementSpan;
import app.span.FootnoteSpan;
import app.span.ImageAttachmentSpan;
import app.span.IndentSpan;
import app.span.LabelSpan;
import app.span.LabelSpan2;
import app.span.LineHeightSpanner;
import app.span.PlainSpan;
import app.span.StrikeTitleSpan;
import app.span.TableSpan;
import app.span.TextData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class StyledNode {
    /**
     * The range is a start plus a length, not an end index; toString prints start and
     * start+length.
     */
    public int start;
    public int length;
    public boolean linkFlag = false;
    public boolean codeFlag = false;
    public int depth = 0;

    // 标识是段落还是内联格式
    public boolean paragraph;

    public int level = -1;
    public int index = -1;
    public String text = null;
    /**
     * Created with the node and never replaced, so the copy constructor fills the new node's own
     * map with putAll.
     */
    public final HashMap<String,String> attributes = new HashMap<>();

    /**
     * toString prints only non-zero colors, a non-null typeface and true flags, and treats the
     * rest as unset.
     */
    public final int backgroundColor;
    public final int foregroundColor;
    public final Typeface typeface;
    public final boolean italic;
    public final boolean bold;
    public final boolean strikethrough;
    public final boolean hidden;
    /**
     * The only style value that can change after construction. It is -1 from the default
     * constructor, 0 prints as auto, and a positive value prints as an explicit size.
     */
    public int   fontSize;

    /**
     * Compared with the inline set, this set lacks image attachment, label, second label, count
     * badge, table and strike title spans; the two sets share every other class.
     */
    public static final HashSet<Class> blockSpanTypes =  new HashSet<>(Arrays.asList(
            PlainSpan.class,
            EmptyReplacementSpan.class,
            IndentSpan.class,
            FootnoteSpan.class,

            ColorSpan.class,
            BackgroundColorSpan.class,
            ForegroundColorSpan.class,
            TypefaceSpan.class,
            StyleSpan.class,
            StrikethroughSpan.class,
            UnderlineSpan.class,

            AbsoluteSizeSpan.class,
            AccentColorSpan.class,
            TextData.class
    ));

    /**
     * This is the block set plus six inline-only kinds: image attachments, both label span
     * classes, count badges, tables and strike titles.
     */
    public static final HashSet<Class> inlineSpanTypes =  new HashSet<>(Arrays.asList(
            PlainSpan.class,
            EmptyReplacementSpan.class,
            IndentSpan.class,
            FootnoteSpan.class,

            ColorSpan.class,
            BackgroundColorSpan.class,
            ForegroundColorSpan.class,
            TypefaceSpan.class,
            StyleSpan.class,
            StrikethroughSpan.class,
            UnderlineSpan.class,
            AbsoluteSizeSpan.class,

            ImageAttachmentSpan.class,
            LabelSpan2.class,
            CountBadgeSpan.class,
            TableSpan.class,
            StrikeTitleSpan.class,

            LabelSpan.class,
            AccentColorSpan.class,
            TextData.class
    ));

    // 纯文本输出时保留的样式类型
    public static final HashSet<Class> plainSpanTypes =  new HashSet<>(Arrays.asList(
            PlainSpan.class,
            EmptyReplacementSpan.class,
            FootnoteSpan.class,

            ColorSpan.class,
            BackgroundColorSpan.class,
            ForegroundColorSpan.class,
            TypefaceSpan.class,
            StyleSpan.class,
            StrikethroughSpan.class,
            UnderlineSpan.class,
            AbsoluteSizeSpan.class,
            TextData.class,
            LineHeightSpanner.class
    ));

    /**
     * Leaves all styles unset and fontSize at -1, so toString prints no size. The structural
     * fields keep their defaults: paragraph false, and level and index -1.
     */
    public StyledNode() {
        this.backgroundColor = 0;
        this.foregroundColor = 0;
        this.typeface = null;
        this.italic = false;
        this.bold = false;
        this.strikethrough = false;
        this.hidden = false;
        this.fontSize = -1;
        start = 0;
        length = 0;
    }

    public StyledNode(
            int backgroundColor,
            int foregroundColor,
            Typeface typeface,
            boolean italic, boolean bold,
            boolean strikethrough, boolean hidden,
            int fontSize, boolean paragraph) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.typeface = typeface;
        this.italic = italic;
        this.bold = bold;
        this.strikethrough = strikethrough;
        this.hidden = hidden;
        this.fontSize = fontSize;

        this.start = 0;
        this.length = 0;

        this.paragraph = paragraph;
    }

    /**
     * Copies every field, including the range and paragraph data. The attribute map is copied
     * entry by entry, so later puts on either node do not affect the other.
     */
    public StyledNode(StyledNode other) {
        this.backgroundColor = other.backgroundColor;
        this.foregroundColor = other.foregroundColor;
        this.typeface = other.typeface;
        this.italic = other.italic;
        this.bold = other.bold;
        this.strikethrough = other.strikethrough;
        this.hidden = other.hidden;
        this.fontSize = other.fontSize;

        this.start = other.start;
        this.length = other.length;

        this.level = other.level;
        this.index = other.index;
        this.text = other.text;
        this.attributes.putAll(other.attributes);

        this.linkFlag = other.linkFlag;
        this.codeFlag = other.codeFlag;
        this.paragraph = other.paragraph;
        this.depth = other.depth;
    }

    /**
     * Builds a paragraph node over 0 to maxLen, with no visual styles, fontSize -1, and the given
     * text as its tag.
     */
    public final static StyledNode createParagraph(
            int maxLen, String text) {
        StyledNode n = new StyledNode(
                0,
                0,
                null,
                false, false, false, false,
                -1,
                true);

        n.setRange(0, maxLen);
        n.text = text;

        return n;
    }

    public final int getLength(){
        return this.length;
    }
    /**
     * The second argument is a length, so setRange(3, 4) prints as 3 - 7 in toString.
     */
    public final void setRange(int start, int length){
        this.start = start;
        this.length = length;
    }
    public final int getStart(){
        return this.start;
    }

    /**
     * For example, a bold paragraph node at start 2, length 5, with text id1 and level 1 prints
     * para:2 - 7: id1;level=1;b;. A paragraph always prints its text and level, with a null text
     * shown as null; an inline node prints its text only when it is non-empty.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        if (this.paragraph) {
            sb.append("para:");
        } else {
            sb.append("attr:");
        }

        sb.append(start);
        sb.append(" - ");
        sb.append(start+length);

        sb.append(": ");
        if(this.paragraph){
            sb.append(text);
            sb.append(";");

            sb.append("level=");
            sb.append(this.level);
            sb.append(";");
        }else if(!TextUtils.isEmpty(text)){
            sb.append(text);
            sb.append(";");
        }

        // A hidden node prints hidden; and none of its color, font or size values.
        if (hidden) {
            sb.append("hidden;");
        } else {
            if (backgroundColor != 0) {
                sb.append("bg;");
            }
            if (foregroundColor != 0) {
                sb.append("fg;");
            }
            if (typeface != null) {
                sb.append("font;");
            }
            if (italic) {
                sb.append("em;");
            }
            if (bold) {
                sb.append("b;");
            }
            if (strikethrough) {
                sb.append("del;");
            }

            if (fontSize > 0) {
                sb.append("size:");
                sb.append(fontSize);
                sb.append(";");
            }else if(fontSize == 0) {
                sb.append("size:auto;");
            }
        }

        if(!attributes.isEmpty()) {
            sb.append("{");

            // Keys come out in HashMap iteration order, which is unspecified.
            for (String key: attributes.keySet()) {
                sb.append(key);
                sb.append("=");

                sb.append(attributes.get(key));
                sb.append(";");
            }

            sb.append("}");
        }


        return  sb.toString();
    }
}
