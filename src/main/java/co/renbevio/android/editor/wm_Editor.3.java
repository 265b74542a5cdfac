package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import app.apiclient.StringUtils;

import app.editor.AiActionItem;
import editing.AiBlockBounds;
import editing.AiCardBounds;
import editing.BlockRect;
import editing.BulletItem;
import editing.DividerItem;
import app.editor.EditorActionRunnable;
import app.editor.EditorTask;
import editing.GuideLine;
import editing.HeadingMarker;
import app.editor.NotifyingSpannableBuilder;
import editing.TableMarker;
import app.editor.TextEditorOps;
import app.editor.TitleLevelPair;

import app.markdown.AiCardEmbed;
import app.markdown.AiThinkingEmbed;
import markdown.MarkdownStyle;
import markdown.MarkdownText;
import app.markdown.StyledNode;

import app.editor2.Sheet;

import settings.CategoryStore;

import app.span.BaseReplacementSpan;
import app.span.ColorSpan;
import app.span.IndentSpan;
import app.span.LabelSpan;
import app.span.LineHeightSpanner;
import app.span.StrikeTitleSpan;
import app.span.TableSpan;

import app.theme.ThemeManager;

import utils.AppConstants;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.UiHandler;

/**
 * An EditText whose public collections hold the decorations that refreshSpans rebuilds around the
 * visible text.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public boolean dirty;
    public boolean batchEdit;
    public Sheet cacheEntry = null;
    public final ArrayList footnotes = new ArrayList<>();
    public final ArrayList blockRects = new ArrayList<>();
    public final HashMap aiBlocks = new HashMap<>();
    public final HashMap blockCache = new HashMap<>();
    public final ArrayList actions = new ArrayList<>();
    public final HashMap cardIndentKeys = new HashMap<>();
    public final ArrayList dividerItems = new ArrayList<>();
    public final ArrayList bullets = new ArrayList<>();
    public final HashMap bulletMarkers = new HashMap<>();
    public final HashSet bulletKeys = new HashSet<>();
    public final HashMap tableMarkers = new HashMap<>();
    public final ArrayList guides = new ArrayList<>();
    /**
     * Spans currently copied from content onto the Editable.
     */
    public final HashSet activeSpans = new HashSet<>();
    public final ArrayList headingSpans = new ArrayList<>();
    public TextPaint headingPaint = null;
    public TextPaint textPaint = null;
    public TextPaint codePaint = null;
    public Bitmap checkBitmap = null;
    public Bitmap bulletBitmap = null;
    public Bitmap markerBitmap = null;
    public Bitmap dividerBitmap = null;
    public int headingHeight = 0;
    public int lineHeight = 0;
    public int codeHeight = 0;
    public int lineGap = 0;
    public boolean readOnly = false;
    public boolean composing = false;
    /**
     * Lets one refreshSpans run during composition, then is cleared.
     */
    public boolean contentLoaded = false;
    public boolean hasFocusBlock = false;
    public int scrollOffset = 0;
    public NotifyingSpannableBuilder content = null;
    /**
     * Raised whenever refreshSpans adds, moves or removes spans on the Editable. It then posts
     * focusHandler.
     */
    public boolean scrollLocked = false;
    public final EditorTask focusHandler = new EditorTask(this, 3);
    public boolean aiInsertPending;
    /**
     * Replacement spans taken off the Editable at the start of the next refreshSpans.
     */
    public final ArrayList pendingSpans;
    public boolean censorSelected;
    public boolean censorHovered;
    public final HashSet blockTypes;
    public final HashMap spanCache;
    public String lastRemovedType;
    public final Bitmap[] bulletIcons;
    public Bitmap cachedBitmap;
    public TextPaint blockTextPaint;
    public final Timer blinkTimer;
    public boolean isScrolling;
    public boolean redrawPending;
    public boolean autoScroll;
    public final Object lock;
    public final int blockMarginStart;
    public final int blockMarginEnd;
    public final int blockRadius;
    public final int actionGap;
    public final int listIndent;
    public final int tabletListIndent;

    /**
     * Rebuilds the drawn decorations (block backgrounds, gutter labels, list markers, guide lines,
     * AI block and card bounds) for the text around the visible area.
     */
    public final void refreshSpans() {
        // The whole clear-and-refill runs under lock, so no other code synchronizing on lock can
        // see a half-built set of collections.
        synchronized (lock) {
            if (content != null) {
                if (getLayout() != null && getWidth() > 0 && getHeight() > 0) {
                    Editable editableText = getEditableText();
                    if (editableText == null) {
                        return;
                    }
                    Rect rect = new Rect();
                    if (getLocalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0) {
                        float rectLeft = rect.left;
                        float centerX = rect.width() / 2.0F + rectLeft;
                        // The rebuild covers one view height above and below the visible part.
                        // Example: top 1000, height 800, paddingTop 16 probes y 216 above and y
                        // 2616 below. The top probe is clamped to 0.
                        int probeTop = rect.top - rect.height() + getPaddingTop();
                        int indent = 0;
                        int viewStart = getOffsetForPosition(centerX, Math.max(probeTop, 0));
                        int viewEnd = Math.min(getOffsetForPosition(rect.right,
                                rect.bottom + rect.height() + getPaddingTop()), content.length());
                        // While an IME composition is active, the rebuild runs only once per
                        // contentLoaded, which it consumes. Otherwise a delayed EditorTask is
                        // posted.
                        if (viewStart >= 0 && viewEnd >= 0 && (!composing || contentLoaded)) {
                            contentLoaded = false;
                            int firstLineStart = findLineStart(viewStart, content);
                            float extendedLeft = rect.left;
                            // The span scan covers two view heights each way, so spans just
                            // outside the decorated range are already attached when scrolled in.
                            // Example: top 1000, height 800 gives -584, which is clamped to 0.
                            int startExtended = getOffsetForPosition(rect.width() / 2.0F + extendedLeft,
                                    Math.max(rect.top - rect.height() * 2 + getPaddingTop(), 0));
                            float extendedRight = rect.right;
                            int rectBottom = rect.bottom;
                            int endExtended = Math.min(getOffsetForPosition(extendedRight,
                                    rect.height() * 2 + rectBottom + getPaddingTop()), content.length());
                            int spanScanStart = findLineStart(startExtended, content);
                            // Every collection is cleared and fully rebuilt. Entries for text
                            // outside the scanned range disappear until a later pass reaches them.
                            footnotes.clear();
                            blockRects.clear();
                            headingSpans.clear();
                            aiBlocks.clear();
                            blockCache.clear();
                            this.actions.clear();
                            cardIndentKeys.clear();
                            dividerItems.clear();
                            bullets.clear();
                            bulletMarkers.clear();
                            bulletKeys.clear();
                            tableMarkers.clear();
                            guides.clear();
                            this.spanCache.clear();
                            // Spans queued in pendingSpans come off the Editable and out of
                            // activeSpans before anything else is rebuilt. Every removal raises
                            // scrollLocked, which later schedules focusHandler.
                            if (!this.pendingSpans.isEmpty()) {
                                ArrayList pending = this.pendingSpans;
                                int size = pending.size();
                                int index = 0;
                                while (index < size) {
                                    Object item = pending.get(index);
                                    index++;
                                    BaseReplacementSpan span = (BaseReplacementSpan) item;
                                    if (!scrollLocked) {
                                        scrollLocked = true;
                                    }
                                    editableText.removeSpan(span);
                                    activeSpans.remove(span);
                                }
                                this.pendingSpans.clear();
                            }
                            if (isEnabled()) {
                                HashSet active = activeSpans;
                                // Drop block spans that now start below the extended range.
                                for (Object span : new HashSet<>(active)) {
                                    if (content.getSpanStart(span) > endExtended && !(span instanceof AbsoluteSizeSpan)
                                            && StyledNode.blockSpanTypes.contains(span.getClass())) {
                                        if (!scrollLocked) {
                                            scrollLocked = true;
                                        }
                                        editableText.removeSpan(span);
                                        activeSpans.remove(span);
                                    }
                                }
                            }
                            HashMap indentSpans = new HashMap<>();
                            HashMap lineExtras = new HashMap<>();
                            ArrayList spans = DisplayUtils.getSpans(content, spanScanStart, endExtended, Object.class);
                            int spanCount = spans.size();
                            int spanIndex = 0;
                            while (spanIndex < spanCount) {
                                Object span = spans.get(spanIndex);
                                spanIndex++;
                                if (span instanceof LineHeightSpanner) {
                                    LineHeightSpanner lineHeightSpan = (LineHeightSpanner) span;
                                    lineExtras.put(content.getSpanStart(span), lineHeightSpan.getExtra());
                                }
                                // IndentSpans flagged firstLine are skipped entirely. They are
                                // never activated and never indexed in indentSpans, so no line is
                                // classified by them.
                                if (span instanceof IndentSpan && ((IndentSpan) span).firstLine) {
                                    indent = 0;
                                    continue;
                                }
                                // content holds the spans, and the EditText's Editable only
                                // displays them. An inline span is copied across at content's
                                // offsets only while its end fits inside the Editable. It is
                                // re-set only when its position there differs, so unchanged spans
                                // do not trigger extra change events.
                                if (StyledNode.inlineSpanTypes.contains(span.getClass())) {
                                    int spanStart = content.getSpanStart(span);
                                    if (!activeSpans.contains(span) && isEnabled()) {
                                        int spanEnd = content.getSpanEnd(span);
                                        if (spanEnd <= editableText.length()) {
                                            if (editableText.getSpanStart(span) != spanStart
                                                    || editableText.getSpanEnd(span) != spanEnd) {
                                                if (!scrollLocked) {
                                                    scrollLocked = true;
                                                }
                                                editableText.setSpan(span, spanStart, spanEnd, 33);
                                            }
                                            activeSpans.add(span);
                                        }
                                    }
                                    // indentSpans is keyed by start offset, so two IndentSpans
                                    // starting at the same offset keep only the one seen last.
                                    // Only IndentSpans whose exact class is in inlineSpanTypes are
                                    // indexed.
                                    if (span instanceof IndentSpan) {
                                        indentSpans.put(spanStart, (IndentSpan) span);
                                    }
                                }
                                indent = 0;
                            }
                            int previousLineEmpty = 0;
                            int lastBulletBottom = 0;
                            BlockRect commentRect = null;
                            BlockRect codeRect = null;
                            BlockRect quoteRect = null;
                            int indentSpanEnd = -1;
                            int guideLevel = -1;
                            int orderedNumber = -1;
                            HeadingMarker headingMarker = null;
                            BulletItem lastBullet = null;
                            HeadingMarker listMarker = null;
                            HeadingMarker previousHeadingMarker = null;
                            int lastBulletLevel = -1;
                            // Lines before firstLineStart are skipped but still counted from 0.
                            // The loop stops at the first line starting past viewEnd.
                            for (int line = 0; line < getLineCount(); line++) {
                                int lineEnd = getLayout().getLineEnd(line);
                                if (lineEnd >= firstLineStart) {
                                    int lineStart = getLayout().getLineStart(line);
                                    if (lineStart > viewEnd) {
                                        break;
                                    }
                                    // Layout coordinates are inside the text area, so paddingTop
                                    // is added to get view coordinates.
                                    int top = getLayout().getLineTop(line) + getPaddingTop();
                                    int bottom = getLayout().getLineBottom(line) + getPaddingTop();
                                    // A line gets a block kind only when an indexed IndentSpan
                                    // starts exactly at its first offset. indentSpanEnd lets the
                                    // wrapped lines after it, which have no span of their own,
                                    // keep extending the same block.
                                    IndentSpan indentSpan = (IndentSpan) indentSpans.get(lineStart);
                                    if (indentSpan != null) {
                                        indentSpanEnd = content.getSpanEnd(indentSpan);
                                        // The line's LineHeightSpanner extra is looked up by the
                                        // line start and pushes decorations down past the added
                                        // spacing. Lines without an entry get 0.
                                        top += ((Integer) lineExtras.getOrDefault(lineStart, 0)).intValue();
                                    }
                                    // On every line except the last, bottom - gap trims lineGap
                                    // off the bottom. On the last line it adds lineGap instead.
                                    // Example: lineGap 8, bottom 500 gives 492 normally and 508 on
                                    // the last line.
                                    int gap = line < getLineCount() - 1 ? lineGap : -lineGap;
                                    float baseHeight = MarkdownStyle.getInstance().baseLineHeight;
                                    if (indentSpan != null) {
                                        String tag = indentSpan.tag;
                                        int level = indentSpan.level;
                                        lineKind: {
                                            // A divider is drawn only while the selection is not
                                            // inside its line. A divider closes any open block and
                                            // list run, and its y is the middle of the base line
                                            // height. Example: top 200 and baseHeight 40 give 220.
                                            if (tag.endsWith("sep")) {
                                                if (!isSelectionWithin(lineStart, lineEnd)) {
                                                    int dividerBottom = bottom - lineGap;
                                                    DividerItem divider = new DividerItem((int) (baseHeight / 2.0F + top),
                                                            top, dividerBottom);
                                                    dividerItems.add(divider);
                                                }
                                                indent = 0;
                                                previousLineEmpty = 0;
                                                previousHeadingMarker = headingMarker;
                                                commentRect = null;
                                                codeRect = null;
                                                quoteRect = null;
                                                guideLevel = -1;
                                                orderedNumber = -1;
                                                headingMarker = null;
                                            } else if (tag.endsWith("_heading")) {
                                                // Levels other than 1 to 3 use the small heading
                                                // height. The label's baseline is found by
                                                // subtracting the font's top metric, which is
                                                // negative.
                                                float headingLineHeight = level == 1 ? MarkdownStyle.getInstance().headingHeight1
                                                        : level == 2 ? MarkdownStyle.getInstance().headingHeight2
                                                        : level == 3 ? MarkdownStyle.getInstance().headingHeight3
                                                        : MarkdownStyle.getInstance().headingHeightSmall;
                                                float lineTop = top;
                                                int labelY = Math.round(StringUtils.interpolate(headingLineHeight,
                                                        headingHeight, 2.0F, lineTop) - headingPaint.getFontMetrics().top);
                                                String label = "H" + level;
                                                TitleLevelPair headingLabel = new TitleLevelPair(label, labelY);
                                                footnotes.add(headingLabel);
                                                // Heading markers are right-aligned and centred in
                                                // the heading's line height. Example: height 60,
                                                // bitmap 24, top 300 give y 318. The marker is kept
                                                // so a list below can reuse it.
                                                int markerX = getWidth() - getPaddingRight() - markerBitmap.getWidth();
                                                int markerY = Math.round((headingLineHeight - markerBitmap.getHeight()) / 2.0F
                                                        + lineTop);
                                                headingMarker = new HeadingMarker(tag, lineStart, markerX, markerY);
                                                indent = 0;
                                                previousLineEmpty = 0;
                                                commentRect = null;
                                                codeRect = null;
                                                previousHeadingMarker = null;
                                                quoteRect = null;
                                                guideLevel = -1;
                                                orderedNumber = -1;
                                            } else {
                                                if (tag.endsWith("_commentblock")) {
                                                    // Consecutive comment lines extend one rect, and its
                                                    // "%%" label is added only when the rect is created.
                                                    // Switching to code or quote closes this rect.
                                                    if (commentRect == null) {
                                                        int color = ThemeManager.getInstance().theme.captionTextColor();
                                                        int blockLeft = blockMarginStart;
                                                        int blockTop = top - lineGap;
                                                        // The right edge subtracts both margins from the
                                                        // width.
                                                        int blockRight = getWidth() - blockMarginEnd - blockMarginStart;
                                                        int radius = blockRadius;
                                                        commentRect = new BlockRect(color, blockLeft, blockTop, blockRight,
                                                                bottom - gap, radius);
                                                        blockRects.add(commentRect);
                                                        int labelY = (int) StringUtils.interpolate(baseHeight,
                                                                checkBitmap.getHeight(), 2.0F, top);
                                                        TitleLevelPair commentLabel = new TitleLevelPair("%%", labelY);
                                                        footnotes.add(commentLabel);
                                                    } else {
                                                        commentRect.bottom = bottom - gap;
                                                    }
                                                    indent = 0;
                                                    previousLineEmpty = 0;
                                                    previousHeadingMarker = headingMarker;
                                                    codeRect = null;
                                                    quoteRect = null;
                                                } else if (tag.endsWith("_codeblock")) {
                                                    if (codeRect == null) {
                                                        int color = ThemeManager.getInstance().theme.codeTextColor();
                                                        int blockLeft = blockMarginStart;
                                                        int blockTop = top - lineGap;
                                                        int blockRight = getWidth() - blockMarginEnd - blockMarginStart;
                                                        int radius = blockRadius;
                                                        codeRect = new BlockRect(color, blockLeft, blockTop, blockRight,
                                                                bottom - gap, radius);
                                                        blockRects.add(codeRect);
                                                        int labelY = (int) (StringUtils.interpolate(baseHeight, codeHeight,
                                                                2.0F, top) - codePaint.getFontMetrics().top);
                                                        TitleLevelPair codeLabel = new TitleLevelPair("</>", labelY);
                                                        footnotes.add(codeLabel);
                                                    } else {
                                                        codeRect.bottom = bottom - gap;
                                                    }
                                                    indent = 0;
                                                    previousLineEmpty = 0;
                                                    previousHeadingMarker = headingMarker;
                                                    commentRect = null;
                                                    quoteRect = null;
                                                } else if (tag.endsWith("_quote")) {
                                                    if (quoteRect == null) {
                                                        int color = ThemeManager.getInstance().theme.quoteTextColor();
                                                        int blockLeft = blockMarginStart;
                                                        int blockTop = top - lineGap;
                                                        int blockRight = getWidth() - blockMarginEnd - blockMarginStart;
                                                        int radius = blockRadius;
                                                        quoteRect = new BlockRect(color, blockLeft, blockTop, blockRight,
                                                                bottom - gap, radius);
                                                        blockRects.add(quoteRect);
                                                        int labelY = (int) (StringUtils.interpolate(baseHeight, lineHeight,
                                                                2.0F, top) - textPaint.getFontMetrics().top);
                                                        // The quote label is a left curly quotation mark,
                                                        // placed with the text paint's metrics.
                                                        TitleLevelPair quoteLabel = new TitleLevelPair("\u201c", labelY);
                                                        footnotes.add(quoteLabel);
                                                    } else {
                                                        quoteRect.bottom = bottom - gap;
                                                    }
                                                    indent = 0;
                                                    previousLineEmpty = 0;
                                                    previousHeadingMarker = headingMarker;
                                                    commentRect = null;
                                                    codeRect = null;
                                                } else {
                                                    if (tag.endsWith("_unorderlist")) {
                                                        if (!indentSpan.firstLine) {
                                                            // Bullet x grows with depth, using the tablet indent
                                                            // on tablets. Example: level 2 with listIndent 40
                                                            // gives 80. The bullet icon is centred vertically in
                                                            // the base line height.
                                                            int bulletX = level * (DisplayUtils.isTablet() ? this.tabletListIndent
                                                                    : listIndent);
                                                            float lineTop = top;
                                                            int bulletY = Math.round((baseHeight - bulletBitmap.getHeight()) / 2.0F
                                                                    + lineTop);
                                                            BulletItem bullet = new BulletItem(tag, level, lineStart, bulletX,
                                                                    bulletY);
                                                            bullet.typed = blockTypes.contains(tag);
                                                            bullets.add(bullet);
                                                            // Only the immediately preceding bullet is marked
                                                            // nested, and only when this one is deeper. Any
                                                            // non-list line resets lastBullet to null, so
                                                            // nesting never spans across other lines.
                                                            if (lastBullet != null && level > lastBullet.level) {
                                                                lastBullet.nested = true;
                                                            }
                                                            this.spanCache.put(tag, bullet);
                                                            if (!readOnly && listMarker == null) {
                                                                int markerLineStart;
                                                                int markerY;
                                                                // The marker belongs to the heading right above the list, if any.
                                                                if (headingMarker == null && previousHeadingMarker == null
                                                                        || headingMarker == null && previousLineEmpty == 0) {
                                                                    markerY = Math.round((baseHeight - markerBitmap.getHeight())
                                                                            / 2.0F + lineTop);
                                                                    markerLineStart = lineStart;
                                                                } else if (headingMarker != null) {
                                                                    tag = headingMarker.tag;
                                                                    markerLineStart = headingMarker.lineStart;
                                                                    markerY = headingMarker.y;
                                                                } else {
                                                                    tag = previousHeadingMarker.tag;
                                                                    markerLineStart = previousHeadingMarker.lineStart;
                                                                    markerY = previousHeadingMarker.y;
                                                                }
                                                                int markerX = getWidth() - getPaddingRight()
                                                                        - markerBitmap.getWidth();
                                                                listMarker = new HeadingMarker(tag, markerLineStart, markerX,
                                                                        markerY);
                                                                bulletMarkers.put(tag, listMarker);
                                                                bulletKeys.add(tag);
                                                                lastBullet = bullet;
                                                            } else {
                                                                lastBullet = bullet;
                                                            }
                                                        }
                                                        int levelIndent = level * (DisplayUtils.isTablet() ? this.tabletListIndent
                                                                : listIndent);
                                                        // The first level uses listIndent and deeper levels
                                                        // add level * (tablet or phone indent). Example on a
                                                        // phone with listIndent 40: level 0 gives 40, level
                                                        // 1 gives 80.
                                                        indent = listIndent + levelIndent;
                                                        // Going deeper than the previous bullet draws one
                                                        // guide per ancestor level (0..lastBulletLevel).
                                                        // Each runs from just above the previous bullet's
                                                        // bottom to this line, bridging the gap between
                                                        // parent and child. The first bullet of a run has
                                                        // lastBulletLevel -1, so no guides are drawn.
                                                        if (level > 0 && lastBulletLevel < level) {
                                                            for (int guide = 0; guide <= lastBulletLevel; guide++) {
                                                                // A guide's x is the centre of the bullet at that
                                                                // level, because bullets sit at level * indent.
                                                                // Example: listIndent 40 and bullet width 20 put
                                                                // level 1's guide at 60.
                                                                int guideX = (DisplayUtils.isTablet() ? this.tabletListIndent
                                                                        : listIndent) * guide + bulletBitmap.getWidth() / 2;
                                                                int guideTop = lastBulletBottom - lineGap;
                                                                GuideLine guideLine = new GuideLine(guideX, guideTop, guideX,
                                                                        bottom - gap);
                                                                guides.add(guideLine);
                                                            }
                                                        }
                                                        lastBulletLevel = level;
                                                        previousHeadingMarker = headingMarker;
                                                        lastBulletBottom = bottom;
                                                        commentRect = null;
                                                        codeRect = null;
                                                        quoteRect = null;
                                                        orderedNumber = -1;
                                                        headingMarker = null;
                                                        guideLevel = lastBulletLevel;
                                                        previousLineEmpty = 0;
                                                        break lineKind;
                                                    }
                                                    if (tag.endsWith("_orderedlist")) {
                                                        String number = String.valueOf(indentSpan.kind);
                                                        int levelIndent = level * listIndent;
                                                        int spaceWidth = MarkdownStyle.spaceWidth;
                                                        // Ordered items are indented by the digit count plus
                                                        // 3 spaces, plus the level indent. Example: number
                                                        // 12, spaceWidth 10, level 1, listIndent 40 gives 5
                                                        // * 10 + 40 = 90. The bullet run is reset, so an
                                                        // unordered list after this one gets its own marker.
                                                        indent = (number.length() + 3) * spaceWidth + levelIndent;
                                                        orderedNumber = indentSpan.kind;
                                                        previousHeadingMarker = headingMarker;
                                                        previousLineEmpty = 0;
                                                        codeRect = null;
                                                        quoteRect = null;
                                                        guideLevel = -1;
                                                        headingMarker = null;
                                                        lastBullet = null;
                                                        listMarker = null;
                                                        lastBulletLevel = -1;
                                                        commentRect = null;
                                                        break lineKind;
                                                    }
                                                    // previousLineEmpty becomes 1 only for a
                                                    // one-character line whose text is "\n". That is
                                                    // what lets a list after a blank line reuse the
                                                    // heading's marker.
                                                    previousLineEmpty = lineEnd - lineStart == 1
                                                            && "\n".equals(getLineText(lineStart)) ? 1 : 0;
                                                    indent = MarkdownStyle.getInstance().paragraphIndent;
                                                    previousHeadingMarker = headingMarker;
                                                    commentRect = null;
                                                    codeRect = null;
                                                    quoteRect = null;
                                                }
                                                guideLevel = -1;
                                                orderedNumber = -1;
                                                headingMarker = null;
                                            }
                                            lastBullet = null;
                                            listMarker = null;
                                            lastBulletLevel = -1;
                                        }
                                    } else if (lineEnd <= indentSpanEnd) {
                                        if (lineStart == lineEnd) {
                                            indent = 0;
                                            commentRect = null;
                                            guideLevel = -1;
                                            codeRect = null;
                                            quoteRect = null;
                                            orderedNumber = -1;
                                            lastBullet = null;
                                            lastBulletLevel = -1;
                                        } else {
                                            if (commentRect != null) {
                                                commentRect.bottom = bottom - gap;
                                            } else if (codeRect != null) {
                                                codeRect.bottom = bottom - gap;
                                            } else if (quoteRect != null) {
                                                quoteRect.bottom = bottom - gap;
                                            }
                                            // Wrapped list lines keep their indent. Both
                                            // guideLevel and orderedNumber are -1 outside lists,
                                            // so only then is the indent cleared.
                                            if (guideLevel < 0 && orderedNumber < 0) {
                                                indent = 0;
                                            }
                                        }
                                    }
                                    // Every line inside a nested list, the bullet line included,
                                    // gets a guide for each ancestor level below guideLevel. Level
                                    // 0 draws none.
                                    if (guideLevel > 0) {
                                        for (int guide = 0; guide < guideLevel; guide++) {
                                            int guideX = (DisplayUtils.isTablet() ? this.tabletListIndent : listIndent) * guide
                                                    + bulletBitmap.getWidth() / 2;
                                            int guideTop = top - lineGap;
                                            GuideLine guideLine = new GuideLine(guideX, guideTop, guideX, bottom - gap);
                                            guides.add(guideLine);
                                        }
                                    }
                                    ArrayList colorSpans = DisplayUtils.getSpans(content, lineStart, lineEnd, ColorSpan.class);
                                    if (!colorSpans.isEmpty()) {
                                        int colorCount = colorSpans.size();
                                        int colorIndex = 0;
                                        while (colorIndex < colorCount) {
                                            Object item = colorSpans.get(colorIndex);
                                            colorIndex++;
                                            ColorSpan colorSpan = (ColorSpan) item;
                                            int spanStart = content.getSpanStart(colorSpan);
                                            int spanEnd = content.getSpanEnd(colorSpan);
                                            int highlightLeft;
                                            // A highlight begins at the line's left edge plus the
                                            // current indent when the span started on an earlier
                                            // line. Otherwise it begins at the span's own x.
                                            if (spanStart <= lineStart) {
                                                highlightLeft = Math.round(getLayout().getLineLeft(line)) + indent
                                                        + getPaddingStart();
                                            } else {
                                                int startX = Math.round(getLayout().getPrimaryHorizontal(spanStart));
                                                highlightLeft = getPaddingStart() + startX;
                                            }
                                            // A highlight ends at the line's right edge when the
                                            // span continues past the line. It is a band
                                            // highlightHeight tall at the line bottom, and sits
                                            // half a gap lower on the last line.
                                            int highlightRight = spanEnd >= lineEnd
                                                    ? Math.round(getLayout().getLineRight(line) + getPaddingStart())
                                                    : Math.round(getLayout().getSecondaryHorizontal(spanEnd))
                                                    + getPaddingStart();
                                            int bottomGap = line < getLineCount() - 1 ? lineGap : -lineGap / 2;
                                            int color = colorSpan.color;
                                            int highlightBottom = bottom - bottomGap;
                                            int highlightTop = highlightBottom - MarkdownStyle.getInstance().highlightHeight;
                                            BlockRect highlight = new BlockRect(color, highlightLeft, highlightTop,
                                                    highlightRight, highlightBottom, 0);
                                            blockRects.add(highlight);
                                        }
                                    }
                                    ArrayList replacementSpans = DisplayUtils.getSpans(content, lineStart, lineEnd,
                                            BaseReplacementSpan.class);
                                    if (!replacementSpans.isEmpty()) {
                                        int replacementCount = replacementSpans.size();
                                        int replacementIndex = 0;
                                        while (replacementIndex < replacementCount) {
                                            Object item = replacementSpans.get(replacementIndex);
                                            replacementIndex++;
                                            BaseReplacementSpan replacementSpan = (BaseReplacementSpan) item;
                                            spanKind: {
                                                if (replacementSpan instanceof StrikeTitleSpan && !replacementSpan.isHidden) {
                                                    StrikeTitleSpan thinkingSpan = (StrikeTitleSpan) replacementSpan;
                                                    int spanStart = content.getSpanStart(thinkingSpan);
                                                    int textStart;
                                                    int blockRight;
                                                    int blockLeft;
                                                    // For a thinking embed the block starts at the
                                                    // span's x and is getBlockWidth wide. When
                                                    // CategoryStore is enabled and there is no text yet,
                                                    // it stretches to the full block width instead.
                                                    // Otherwise the block is full width and textStart
                                                    // marks where the span's text begins.
                                                    if (thinkingSpan.source.thinking) {
                                                        blockLeft = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                                + getPaddingStart();
                                                        blockRight = thinkingSpan.getBlockWidth() + blockLeft;
                                                        if (CategoryStore.current().enabled && !thinkingSpan.hasText()) {
                                                            blockRight = getWidth() - blockMarginEnd - blockMarginStart;
                                                        }
                                                        textStart = 0;
                                                    } else {
                                                        blockLeft = blockMarginStart;
                                                        blockRight = getWidth() - blockMarginEnd - blockMarginStart;
                                                        textStart = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                                + getPaddingStart();
                                                    }
                                                    int actionsStart;
                                                    // Action items are added only for an empty block
                                                    // while CategoryStore is enabled and the view is
                                                    // editable.
                                                    if (CategoryStore.current().enabled && !thinkingSpan.hasText()
                                                            && !readOnly) {
                                                        int lineSpan = bottom - top;
                                                        int iconSize = DisplayUtils.dp(28.0F);
                                                        // A thinking block centres its icon in the whole
                                                        // line, and any other block centres it in the upper
                                                        // half. Both measure from top - lineGap.
                                                        int iconTop = thinkingSpan.source.thinking
                                                                ? Math.round((lineSpan - iconSize) / 2.0F + (top - lineGap))
                                                                : Math.round((lineSpan / 2.0F - iconSize) / 2.0F
                                                                + (top - lineGap));
                                                        AiThinkingEmbed embed = thinkingSpan.source;
                                                        String key = embed.key;
                                                        int iconBottom = iconTop + iconSize;
                                                        int areaTop = top - lineGap;
                                                        int areaBottom = bottom - gap;
                                                        boolean thinking = embed.thinking;
                                                        Context context = getContext();
                                                        AiActionItem moreItem = new AiActionItem(key, -1, iconTop, iconBottom,
                                                                areaTop, areaBottom, context);
                                                        // moreItem is right-aligned to the content edge, and
                                                        // retryItem sits 5dp to its left. Example: width
                                                        // 1080, paddingRight 48, icon 84. more covers
                                                        // 948..1032 and retry ends at 933; a measured width
                                                        // of 200 puts actionsStart at 733.
                                                        moreItem.offset = (moreItem.totalWidth = getWidth()
                                                                - getPaddingRight()) - iconSize;
                                                        this.actions.add(moreItem);
                                                        AiThinkingEmbed retryEmbed = thinkingSpan.source;
                                                        String retryKey = retryEmbed.key;
                                                        int retryAreaTop = top - lineGap;
                                                        boolean retryThinking = retryEmbed.thinking;
                                                        Context retryContext = getContext();
                                                        AiActionItem retryItem = new AiActionItem(retryKey, -2, iconTop,
                                                                iconBottom, retryAreaTop, areaBottom, retryContext);
                                                        retryItem.offset = (retryItem.totalWidth = moreItem.offset
                                                                - DisplayUtils.dp(5.0F)) - retryItem.measureWidth();
                                                        this.actions.add(retryItem);
                                                        actionsStart = retryItem.offset;
                                                    } else {
                                                        actionsStart = 0;
                                                    }
                                                    // The AI block reaches half a gap above the line and
                                                    // 1.5 gaps below the trimmed bottom.
                                                    int boundsTop = top - lineGap / 2;
                                                    int boundsBottom = bottom - gap - gap / 2;
                                                    boolean thinking = thinkingSpan.source.thinking;
                                                    boolean hasText = thinkingSpan.hasText();
                                                    AiBlockBounds bounds = new AiBlockBounds(blockLeft, boundsTop, blockRight,
                                                            boundsBottom, textStart, actionsStart, thinking, hasText);
                                                    // Keyed by the embed key, so a second span with the
                                                    // same key replaces the first.
                                                    aiBlocks.put(thinkingSpan.source.key, bounds);
                                                } else {
                                                    if (replacementSpan instanceof LabelSpan) {
                                                        LabelSpan cardSpan = (LabelSpan) replacementSpan;
                                                        if (!replacementSpan.isHidden) {
                                                            int spanStart = content.getSpanStart(cardSpan);
                                                            int spanEnd = content.getSpanEnd(cardSpan);
                                                            int newlineOffset;
                                                            // The marker text ends right before the span, or one
                                                            // character earlier when a newline separates them.
                                                            // Example: marker length 6 and spanStart 50 with
                                                            // '\n' at 49 give marker range 43..49.
                                                            if (spanStart > 0 && content.charAt(spanStart - 1) == '\n') {
                                                                newlineOffset = 1;
                                                            } else {
                                                                newlineOffset = 0;
                                                            }
                                                            // This guard keeps markerStart from going negative.
                                                            // If the span starts too early, EditorActionRunnable
                                                            // with 1 is posted on "main". If the text in front
                                                            // does not match the marker, it is posted with 0
                                                            // instead. No bounds are recorded in either case.
                                                            if (spanStart >= cardSpan.getMarker().length() + newlineOffset) {
                                                                int markerStart = spanStart - cardSpan.getMarker().length()
                                                                        - newlineOffset;
                                                                int markerEnd = cardSpan.getMarker().length() + markerStart;
                                                                String markerText = content.subSequence(markerStart, markerEnd)
                                                                        .toString();
                                                                if (cardSpan.getMarker().equals(markerText)) {
                                                                    int paddingStart = getPaddingStart();
                                                                    int contentRight = getWidth() - getPaddingRight();
                                                                    int markerLine = getLayout()
                                                                            .getLineForOffset(markerStart);
                                                                    int markerGap = markerLine < getLineCount() - 1 ? lineGap
                                                                            : -lineGap;
                                                                    // The card's top is the top of the marker's line,
                                                                    // not the span's line, so the bounds cover the
                                                                    // marker text as well.
                                                                    int cardTop = getLayout().getLineTop(markerLine)
                                                                            + getPaddingTop() - markerGap;
                                                                    int textLeft;
                                                                    // A selected card starts its text at the embed's
                                                                    // indent. Each IndentSpan inside its marker range is
                                                                    // mapped from tag to card key in cardIndentKeys.
                                                                    if (cardSpan.isSelected()) {
                                                                        textLeft = cardSpan.source.indent + paddingStart;
                                                                        ArrayList nestedIndents = DisplayUtils.getSpans(content,
                                                                                markerStart, markerEnd, IndentSpan.class);
                                                                        int nestedCount = nestedIndents.size();
                                                                        int nestedIndex = 0;
                                                                        while (nestedIndex < nestedCount) {
                                                                            Object nested = nestedIndents.get(nestedIndex);
                                                                            nestedIndex++;
                                                                            IndentSpan nestedIndent = (IndentSpan) nested;
                                                                            cardIndentKeys.put(nestedIndent.tag,
                                                                                    cardSpan.getKey());
                                                                        }
                                                                    } else {
                                                                        textLeft = paddingStart;
                                                                    }
                                                                    // Footer height is 50dp plus half of cardPadding.
                                                                    // Example at density 3 with cardPadding 30: 150 + 15
                                                                    // = 165.
                                                                    int footerHeight = DisplayUtils.dp(50.0F)
                                                                            + Math.round(MarkdownStyle.getInstance().cardPadding
                                                                            / 2.0F);
                                                                    int actionsLeft;
                                                                    if (!cardSpan.isHidden && !readOnly) {
                                                                        int iconSize = DisplayUtils.dp(28.0F);
                                                                        int actionsBottom = bottom - gap;
                                                                        // Icons are centred in the footer band at the card
                                                                        // bottom. Example: footer 165 and icon 84 give
                                                                        // iconTop = actionsBottom - 165 + 40.
                                                                        int iconTop = Math.round((footerHeight - iconSize) / 2.0F
                                                                                + (actionsBottom - footerHeight));
                                                                        int copyWidth;
                                                                        AiActionItem copyItem;
                                                                        if (!cardSpan.isSelected()) {
                                                                            String copyKey = cardSpan.getKey();
                                                                            cardSpan.isSelected();
                                                                            Context copyContext = getContext();
                                                                            copyItem = new AiActionItem(copyKey, 0, iconTop,
                                                                                    iconTop + iconSize, cardTop, actionsBottom,
                                                                                    copyContext);
                                                                            copyItem.offset = paddingStart;
                                                                            copyItem.totalWidth = copyItem.measureWidth()
                                                                                    + paddingStart;
                                                                            this.actions.add(copyItem);
                                                                            copyWidth = copyItem.measureWidth();
                                                                        } else {
                                                                            copyWidth = 0;
                                                                            copyItem = null;
                                                                        }
                                                                        String sendKey = cardSpan.getKey();
                                                                        int iconBottom = iconTop + iconSize;
                                                                        cardSpan.isSelected();
                                                                        Context sendContext = getContext();
                                                                        AiActionItem sendItem = new AiActionItem(sendKey, 2,
                                                                                iconTop, iconBottom, cardTop, actionsBottom,
                                                                                sendContext);
                                                                        this.actions.add(sendItem);
                                                                        // All card action items share the widest measured
                                                                        // width, so the buttons line up. Example:
                                                                        // contentRight 1032, itemWidth 200, actionGap 24,
                                                                        // blockMarginEnd 16. Send covers 832..1032, retry
                                                                        // covers 608..808, and actionsLeft is 592.
                                                                        int maxWidth = Math.max(copyWidth,
                                                                                sendItem.measureWidth());
                                                                        String retryKey = cardSpan.getKey();
                                                                        cardSpan.isSelected();
                                                                        Context retryContext = getContext();
                                                                        AiActionItem retryItem = new AiActionItem(retryKey, 1,
                                                                                iconTop, iconBottom, cardTop, actionsBottom,
                                                                                retryContext);
                                                                        this.actions.add(retryItem);
                                                                        int itemWidth = Math.max(maxWidth,
                                                                                retryItem.measureWidth());
                                                                        if (copyItem != null) {
                                                                            // With a copy item, the card's text start moves to
                                                                            // just right of it, at blockMarginEnd past its right
                                                                            // edge.
                                                                            int copyRight = copyItem.totalWidth = copyItem.offset
                                                                                    + itemWidth;
                                                                            paddingStart = blockMarginEnd + copyRight;
                                                                        }
                                                                        sendItem.totalWidth = contentRight;
                                                                        actionsLeft = (retryItem.offset = (retryItem.totalWidth
                                                                                = (sendItem.offset = contentRight - itemWidth)
                                                                                - actionGap) - itemWidth) - blockMarginEnd;
                                                                        if (copyItem != null) {
                                                                            int sendLeft;
                                                                            int margin;
                                                                            // A marker equal to the ai_censor string wrapped in
                                                                            // "**" keeps only the retry item, moved into the
                                                                            // send slot. The text start returns to the normal
                                                                            // padding.
                                                                            if (("**" + getResources()
                                                                                    .getString(co.renbevio.android.R.string.ai_censor)
                                                                                    + "**").equals(markerText)) {
                                                                                this.actions.remove(copyItem);
                                                                                paddingStart = getPaddingStart();
                                                                                this.actions.remove(sendItem);
                                                                                sendLeft = sendItem.offset;
                                                                                retryItem.offset = sendLeft;
                                                                                retryItem.totalWidth = sendItem.totalWidth;
                                                                                margin = blockMarginEnd;
                                                                                actionsLeft = sendLeft - margin;
                                                                            } else {
                                                                                // Narrow views: copy is dropped when it would
                                                                                // overlap retry. Retry is dropped when it would
                                                                                // start left of the padding, and actionsLeft then
                                                                                // follows send.
                                                                                if (copyItem.totalWidth > retryItem.offset) {
                                                                                    this.actions.remove(copyItem);
                                                                                    paddingStart = getPaddingStart();
                                                                                }
                                                                                if (retryItem.offset < getPaddingStart()) {
                                                                                    this.actions.remove(retryItem);
                                                                                    sendLeft = sendItem.offset;
                                                                                    margin = blockMarginEnd;
                                                                                    actionsLeft = sendLeft - margin;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            // Without a copy item the marker is compared after
                                                                            // stripListMarker and a_2.r. In this branch only
                                                                            // send is dropped on a match, and no overlap check
                                                                            // is made.
                                                                            String plainText = com.tencent.mm.opensdk.modelbiz.a_2
                                                                                    .r(MarkdownText.stripListMarker(markerText));
                                                                            if (("**" + getResources()
                                                                                    .getString(co.renbevio.android.R.string.ai_censor)
                                                                                    + "**").equals(plainText)) {
                                                                                this.actions.remove(sendItem);
                                                                                retryItem.offset = sendItem.offset;
                                                                                retryItem.totalWidth = sendItem.totalWidth;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        actionsLeft = contentRight;
                                                                    }
                                                                    String cardKey = cardSpan.getKey();
                                                                    int boundsLeft = blockMarginStart;
                                                                    int boundsRight = getWidth() - blockMarginEnd
                                                                            - blockMarginStart;
                                                                    int cardBottom = bottom - gap;
                                                                    int footerTop = cardBottom - footerHeight;
                                                                    boolean selected = cardSpan.isSelected();
                                                                    // blockStart includes the separating newline when
                                                                    // there is one. A null title or prompt is passed as
                                                                    // "".
                                                                    int blockStart = spanStart - newlineOffset;
                                                                    AiCardEmbed embed = cardSpan.source;
                                                                    String title = embed.title;
                                                                    String defaultText = AppConstants.defaultText;
                                                                    String titleText = title != null ? title : "";
                                                                    String prompt = embed.prompt;
                                                                    String promptText = prompt != null ? prompt : "";
                                                                    AiCardBounds cardBounds = new AiCardBounds(cardKey,
                                                                            boundsLeft, cardTop, boundsRight, cardBottom,
                                                                            paddingStart, footerTop, actionsLeft, cardBottom,
                                                                            textLeft, contentRight, selected, markerStart,
                                                                            spanEnd, blockStart, spanEnd, markerStart, markerEnd,
                                                                            markerText, titleText, promptText);
                                                                    // Bounds are keyed by card key, so a repeated key
                                                                    // keeps the later card.
                                                                    blockCache.put(cardSpan.getKey(), cardBounds);
                                                                    break spanKind;
                                                                }
                                                                ExecutorUtil.execute("main",
                                                                        new EditorActionRunnable(this, cardSpan, 0));
                                                                break spanKind;
                                                            }
                                                            ExecutorUtil.execute("main",
                                                                    new EditorActionRunnable(this, cardSpan, 1));
                                                            break spanKind;
                                                        }
                                                    }
                                                    if (!readOnly && replacementSpan instanceof TableSpan) {
                                                        TableSpan tableSpan = (TableSpan) replacementSpan;
                                                        if (!replacementSpan.isHidden) {
                                                            int spanStart = content.getSpanStart(tableSpan);
                                                            int spanLine = getLayout().getLineForOffset(spanStart);
                                                            // Table markers drop by lineGap plus 4dp below the
                                                            // line top, or by lineGap alone on the last line.
                                                            // Example: lineGap 8 and 4dp = 12 give +20. One
                                                            // marker is kept per span start.
                                                            int tableGap = spanLine < getLineCount() - 1
                                                                    ? -lineGap - DisplayUtils.dp(4.0F) : -lineGap;
                                                            int markerTop = getLayout().getLineTop(spanLine)
                                                                    + getPaddingTop() - tableGap;
                                                            int markerX = getWidth() - getPaddingRight()
                                                                    - dividerBitmap.getWidth();
                                                            String title = tableSpan.source.title;
                                                            String defaultText = AppConstants.defaultText;
                                                            if (title == null) {
                                                                title = "";
                                                            }
                                                            TableMarker tableMarker = new TableMarker(title, spanStart,
                                                                    markerX, markerTop);
                                                            tableMarkers.put(spanStart, tableMarker);
                                                        }
                                                    }
                                                }
                                            }
                                            // Re-set a span when it moves onto or off the last line so it gets redrawn.
                                            int resetStart;
                                            int resetEnd;
                                            int reset;
                                            // skipDraw tracks whether a replacement span sits on
                                            // the last layout line. When that state flips, the
                                            // span is set again over its own range so the Editable
                                            // reports a change. LabelSpan is left out of this
                                            // toggle, and a span already in the right state is not
                                            // touched.
                                            if (line == getLineCount() - 1) {
                                                if (replacementSpan.skipDraw || replacementSpan instanceof LabelSpan) {
                                                    resetStart = -1;
                                                    resetEnd = -1;
                                                    reset = 0;
                                                } else {
                                                    replacementSpan.skipDraw = true;
                                                    resetStart = editableText.getSpanStart(replacementSpan);
                                                    resetEnd = editableText.getSpanEnd(replacementSpan);
                                                    if (resetStart < 0 || resetEnd < 0) {
                                                        reset = 0;
                                                    } else {
                                                        reset = 1;
                                                    }
                                                }
                                            } else if (!replacementSpan.skipDraw || replacementSpan instanceof LabelSpan) {
                                                resetStart = -1;
                                                resetEnd = -1;
                                                reset = 0;
                                            } else {
                                                replacementSpan.skipDraw = false;
                                                resetStart = editableText.getSpanStart(replacementSpan);
                                                resetEnd = editableText.getSpanEnd(replacementSpan);
                                                if (resetStart < 0 || resetEnd < 0) {
                                                    reset = 0;
                                                } else {
                                                    reset = 1;
                                                }
                                            }
                                            if (reset == 0 && replacementSpan.measured) {
                                                resetStart = editableText.getSpanStart(replacementSpan);
                                                resetEnd = editableText.getSpanEnd(replacementSpan);
                                                // A span that was measured is re-set even when its
                                                // last-line state did not change, as long as it is
                                                // still attached (getSpanStart and getSpanEnd give
                                                // -1 for a detached span).
                                                if (resetStart >= 0 && resetEnd >= 0) {
                                                    reset = 1;
                                                }
                                            }
                                            if (reset != 0 && isEnabled()) {
                                                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                                                // Re-setting a span over the same range does not
                                                // move it, but the Editable still reports the
                                                // change. This write does not set scrollLocked.
                                                editableText.setSpan(replacementSpan, resetStart, resetEnd, 33);
                                            }
                                        }
                                    }
                                }
                            }
                            // AI cards below the visible range still need their bounds.
                            if (viewEnd < content.length()) {
                                SpannableStringBuilder builder = content;
                                ArrayList trailingCards = DisplayUtils.getSpans(builder, viewEnd, builder.length(),
                                        LabelSpan.class);
                                if (!trailingCards.isEmpty()) {
                                    int cardCount = trailingCards.size();
                                    int cardIndex = 0;
                                    while (cardIndex < cardCount) {
                                        Object item = trailingCards.get(cardIndex);
                                        cardIndex++;
                                        LabelSpan cardSpan = (LabelSpan) item;
                                        int spanStart = content.getSpanStart(cardSpan);
                                        int spanEnd = content.getSpanEnd(cardSpan);
                                        int spanLine = getLayout().getLineForOffset(spanStart);
                                        int newlineOffset;
                                        if (spanStart > 0 && content.charAt(spanStart - 1) == '\n') {
                                            newlineOffset = 1;
                                        } else {
                                            newlineOffset = 0;
                                        }
                                        if (spanStart >= cardSpan.getMarker().length() + newlineOffset) {
                                            int markerStart = spanStart - cardSpan.getMarker().length() - newlineOffset;
                                            int markerEnd = cardSpan.getMarker().length() + markerStart;
                                            String markerText = content.subSequence(markerStart, markerEnd).toString();
                                            if (cardSpan.getMarker().equals(markerText)) {
                                                int paddingStart = getPaddingStart();
                                                int contentRight = getWidth() - getPaddingRight();
                                                // Same layout as the visible-card branch, but a
                                                // marker mismatch here is skipped silently instead
                                                // of posting EditorActionRunnable.
                                                int lineBottom = getLayout().getLineBottom(spanLine) + getPaddingTop();
                                                int bottomGap = spanLine < getLineCount() - 1 ? lineGap : -lineGap;
                                                int markerLine = getLayout().getLineForOffset(markerStart);
                                                int markerGap = markerLine < getLineCount() - 1 ? lineGap : -lineGap;
                                                int cardTop = getLayout().getLineTop(markerLine) + getPaddingTop() - markerGap;
                                                int textLeft;
                                                if (cardSpan.isSelected()) {
                                                    textLeft = cardSpan.source.indent + paddingStart;
                                                    ArrayList nestedIndents = DisplayUtils.getSpans(content, markerStart,
                                                            markerEnd, IndentSpan.class);
                                                    int nestedCount = nestedIndents.size();
                                                    int nestedIndex = 0;
                                                    while (nestedIndex < nestedCount) {
                                                        Object nested = nestedIndents.get(nestedIndex);
                                                        nestedIndex++;
                                                        IndentSpan nestedIndent = (IndentSpan) nested;
                                                        cardIndentKeys.put(nestedIndent.tag, cardSpan.getKey());
                                                    }
                                                } else {
                                                    textLeft = paddingStart;
                                                }
                                                int footerHeight = DisplayUtils.dp(50.0F)
                                                        + Math.round(MarkdownStyle.getInstance().cardPadding / 2.0F);
                                                int actionsLeft;
                                                if (!cardSpan.isHidden && !readOnly) {
                                                    int iconSize = DisplayUtils.dp(28.0F);
                                                    int actionsBottom = lineBottom - bottomGap;
                                                    int iconTop = Math.round((footerHeight - iconSize) / 2.0F
                                                            + (actionsBottom - footerHeight));
                                                    AiActionItem copyItem;
                                                    int copyWidth;
                                                    if (!cardSpan.isSelected()) {
                                                        String copyKey = cardSpan.getKey();
                                                        cardSpan.isSelected();
                                                        Context copyContext = getContext();
                                                        copyItem = new AiActionItem(copyKey, 0, iconTop, iconTop + iconSize,
                                                                cardTop, actionsBottom, copyContext);
                                                        copyItem.offset = paddingStart;
                                                        copyItem.totalWidth = copyItem.measureWidth() + paddingStart;
                                                        this.actions.add(copyItem);
                                                        copyWidth = copyItem.measureWidth();
                                                    } else {
                                                        copyItem = null;
                                                        copyWidth = 0;
                                                    }
                                                    String sendKey = cardSpan.getKey();
                                                    int iconBottom = iconTop + iconSize;
                                                    cardSpan.isSelected();
                                                    Context sendContext = getContext();
                                                    AiActionItem sendItem = new AiActionItem(sendKey, 2, iconTop, iconBottom,
                                                            cardTop, actionsBottom, sendContext);
                                                    this.actions.add(sendItem);
                                                    int maxWidth = Math.max(copyWidth, sendItem.measureWidth());
                                                    String retryKey = cardSpan.getKey();
                                                    cardSpan.isSelected();
                                                    Context retryContext = getContext();
                                                    AiActionItem retryItem = new AiActionItem(retryKey, 1, iconTop,
                                                            iconBottom, cardTop, actionsBottom, retryContext);
                                                    this.actions.add(retryItem);
                                                    int itemWidth = Math.max(maxWidth, retryItem.measureWidth());
                                                    if (copyItem != null) {
                                                        int copyRight = copyItem.totalWidth = copyItem.offset + itemWidth;
                                                        paddingStart = blockMarginEnd + copyRight;
                                                    }
                                                    sendItem.totalWidth = contentRight;
                                                    actionsLeft = (retryItem.offset = (retryItem.totalWidth = (sendItem.offset
                                                            = contentRight - itemWidth) - actionGap) - itemWidth)
                                                            - blockMarginEnd;
                                                    if (copyItem != null) {
                                                        Resources resources = getResources();
                                                        int sendLeft;
                                                        int margin;
                                                        if (("**"
                                                                + resources.getString(co.renbevio.android.R.string.ai_censor)
                                                                + "**").equals(markerText)) {
                                                            this.actions.remove(copyItem);
                                                            paddingStart = getPaddingStart();
                                                            this.actions.remove(sendItem);
                                                            sendLeft = sendItem.offset;
                                                            retryItem.offset = sendLeft;
                                                            retryItem.totalWidth = sendItem.totalWidth;
                                                            margin = blockMarginEnd;
                                                            actionsLeft = sendLeft - margin;
                                                        } else {
                                                            if (copyItem.totalWidth > retryItem.offset) {
                                                                this.actions.remove(copyItem);
                                                                paddingStart = getPaddingStart();
                                                            }
                                                            if (retryItem.offset < getPaddingStart()) {
                                                                this.actions.remove(retryItem);
                                                                sendLeft = sendItem.offset;
                                                                margin = blockMarginEnd;
                                                                actionsLeft = sendLeft - margin;
                                                            }
                                                        }
                                                    } else {
                                                        String plainText = com.tencent.mm.opensdk.modelbiz.a_2
                                                                .r(MarkdownText.stripListMarker(markerText));
                                                        if (("**" + getResources()
                                                                .getString(co.renbevio.android.R.string.ai_censor) + "**")
                                                                .equals(plainText)) {
                                                            this.actions.remove(sendItem);
                                                            retryItem.offset = sendItem.offset;
                                                            retryItem.totalWidth = sendItem.totalWidth;
                                                        }
                                                    }
                                                } else {
                                                    actionsLeft = contentRight;
                                                }
                                                String cardKey = cardSpan.getKey();
                                                int boundsLeft = blockMarginStart;
                                                int boundsRight = getWidth() - blockMarginEnd - blockMarginStart;
                                                int cardBottom = lineBottom - bottomGap;
                                                int footerTop = cardBottom - footerHeight;
                                                boolean selected = cardSpan.isSelected();
                                                int blockStart = spanStart - newlineOffset;
                                                AiCardEmbed embed = cardSpan.source;
                                                String title = embed.title;
                                                String defaultText = AppConstants.defaultText;
                                                String titleText = title != null ? title : "";
                                                String prompt = embed.prompt;
                                                String promptText = prompt != null ? prompt : "";
                                                AiCardBounds cardBounds = new AiCardBounds(cardKey, boundsLeft, cardTop,
                                                        boundsRight, cardBottom, paddingStart, footerTop, actionsLeft,
                                                        cardBottom, textLeft, contentRight, selected, markerStart, spanEnd,
                                                        blockStart, spanEnd, markerStart, markerEnd, markerText, titleText,
                                                        promptText);
                                                blockCache.put(cardSpan.getKey(), cardBounds);
                                            }
                                        }
                                    }
                                }
                            }
                            invalidate();
                            // Cancel before posting, so back-to-back refreshes leave at most one
                            // focusHandler queued. It is posted again, 10 ms later, only if this
                            // pass or an earlier one changed the Editable's spans and raised
                            // scrollLocked.
                            UiHandler.cancel(focusHandler);
                            if (scrollLocked) {
                                UiHandler.postDelayed(focusHandler, 10L);
                            }
                            return;
                        }
                        UiHandler.postDelayed(new EditorTask(this, 0), 6L);
                        return;
                    }
                    // With no visible area, only autoScroll is raised and the previous decorations
                    // stay untouched.
                    autoScroll = true;
                    return;
                }
                // Before layout or sizing, only autoScroll is raised and the previous decorations
                // stay untouched.
                autoScroll = true;
                return;
            }
        }
    }
}
