/*
 * A custom EditText that paints decorations behind and over its text, using precomputed geometry
 * kept in its public lists and maps. onDraw holds the shared lock for the whole frame and walks
 * each collection in a fixed order: rounded block backgrounds, AI boxes showing a limit notice or
 * an animated thinking placeholder, titled sections, action chips, line markers, bullet and
 * checkbox bitmaps, other bitmap markers and guide lines. It then lets the platform draw the text
 * and finally paints divider bands on top. Writers that take the same lock cannot change these
 * collections in the middle of a frame. Configuration events trigger restyling and a content
 * reload.
 */
package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import app.sync.UserAccount;

import editor.AccountAccessorStub;
import app.editor.AiActionItem;
import editor.BatchDeleteCallback;
import editor.DirectoryCreateCallback;
import app.editor.EditorEventB;
import editor.EditorInfoTask;
import app.editor.EditorPositionEvent;
import editor.ExportWebView;
import editor.Section;
import app.editor.TextEditorOps;
import app.editor.TitleLevelPair;

import events.ConfigEvent;
import app.ai.CategoryStore;
import app.apiclient.StringUtils;

/**
 * Extends the platform EditText directly rather than the AppCompat variant, which this lint rule
 * would otherwise flag.
 */
@SuppressLint("AppCompatCustomView")
public class EditorView extends EditText implements TextEditorOps {
    public Bitmap bulletBitmap = null;
    public Bitmap checkedIconBitmap = null;
    public Bitmap dividerBitmap = null;
    public boolean dirty2;
    public final ArrayList footnotes = new ArrayList();
    public final ArrayList blockRects = new ArrayList();
    /**
     * Values are EditorInfoTask boxes; a HashMap gives no defined iteration order, so overlapping
     * boxes have no defined stacking.
     */
    public final HashMap aiBlocks = new HashMap();
    public final HashMap blockCache = new HashMap();
    public final ArrayList actions = new ArrayList();
    public final ArrayList dividerItems = new ArrayList();
    public final ArrayList bullets = new ArrayList();
    public final HashMap bulletMarkers = new HashMap();
    public final HashMap spanCache3 = new HashMap();
    public Bitmap cachedBitmap;
    public final ArrayList guides = new ArrayList();
    public Paint bulletPaint = null;
    public Paint backgroundPaint = null;
    public TextPaint boldPaint = null;
    public TextPaint italicPaint = null;
    public Paint codeBackgroundPaint = null;
    public TextPaint codePaint2 = null;
    public TextPaint headingPaint = null;
    public TextPaint textPaint = null;
    public Bitmap bitmap = null;
    public Paint dividerPaint = null;
    public int blockIndent = 0;
    public int codeIndent = 0;
    public TextPaint measurePaint;
    public TextPaint aiTextPaint;
    public Paint aiBoxStrokePaint = null;
    public Bitmap checkBitmap = null;
    public TextPaint blockTextPaint;
    public Paint gridPaint = null;
    public Paint selectionPaint = null;
    public Paint cursorPaint2 = null;
    public Paint codePaint = null;
    public Paint cursorPaint = null;
    public final ArrayList pendingSpans;
    public boolean autoScroll;
    public final Timer blinkTimer;
    public boolean aiInsertActive;
    public boolean pendingRefresh;
    // Frame (1..3) of the animated icon shown while the AI is thinking
    public int blinkCount;
    /**
     * Needs at least three frames, picked by blinkCount 1, 2 or 3; the height of frame 0 sizes and
     * positions the icon for every frame.
     */
    public final Bitmap[] bulletIcons;
    public boolean contentLoaded = false;
    public boolean hasFocusBlock = false;
    /**
     * Guards every drawing collection; onDraw reads them all under this monitor.
     */
    public final Object lock;
    public final HashMap spanCache;
    public String lastRemovedType;
    public boolean composing4;
    public int scrollOffset = 0;
    public boolean batchEdit2;
    public final int codeMargin;
    public final int markerGap;
    public final int smallSpacing;
    public final int blockPadding;
    public final int innerPadding;
    /**
     * Indexed directly by action kind 0, 1 or 2, and index 0 is reused for kind -2, so at least
     * three entries are required.
     */
    public final Bitmap[] checkIcons;

    @Override
    public final void onDraw(Canvas canvas) {
        synchronized (lock) {
            int size = blockRects.size();
            for (int i = 0; i < size; i++) {
                DirectoryCreateCallback callback = (DirectoryCreateCallback) blockRects.get(i);
                bulletPaint.setColor(callback.color);
                canvas.drawRoundRect(callback.left, callback.top, callback.right, callback.bottom, callback.radius, callback.radius, bulletPaint);
            }
            Iterator it = aiBlocks.values().iterator();
            while (it.hasNext()) {
                EditorInfoTask task = (EditorInfoTask) it.next();
                // Fill first and stroke second, so the outline stays visible over the background.
                canvas.drawRoundRect(task.left, task.top, task.right, task.bottom, blockPadding, blockPadding, backgroundPaint);
                canvas.drawRoundRect(task.left, task.top, task.right, task.bottom, blockPadding, blockPadding, aiBoxStrokePaint);
                // Inline boxes center content in the full box height; the other branch centers it
                // in the upper half of the box only.
                if (task.inline) {
                    String str2;
                    // The limit notice replaces the placeholder, but only while the task is not
                    // done; a done task shows just its box.
                    if (CategoryStore.getInstance().aiLimited && !task.done) {
                        Paint.FontMetrics metrics = aiTextPaint.getFontMetrics();
                        float lineHeight = metrics.bottom - metrics.top;
                        if (UserAccount.getInstance().isSubscribed()) {
                            // Available width is textEnd - left - innerPadding, e.g. left 40,
                            // textEnd 440, padding 24 gives 376 px before the END ellipsis cuts
                            // in.
                            str2 = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited_member), measurePaint, (task.textEnd - task.left) - innerPadding, TextUtils.TruncateAt.END);
                        } else {
                            str2 = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited), measurePaint, (task.textEnd - task.left) - innerPadding, TextUtils.TruncateAt.END);
                        }
                        // metrics.top is negative, so subtracting it moves the computed y down by
                        // the font's top extent, which is the baseline that drawText expects.
                        canvas.drawText(str2, task.left + smallSpacing, StringUtils.centerOffset(task.bottom - task.top, lineHeight, 2.0f, task.top) - metrics.top, measurePaint);
                    } else if (!task.done) {
                        Bitmap icon = bulletIcons[0];
                        // The icon height also serves as the horizontal advance before the label
                        // text.
                        int iconTop = icon.getHeight();
                        int effectiveX4 = task.left + innerPadding;
                        // Centers the icon vertically in the box, e.g. top 100, bottom 180, icon
                        // 24 gives 100 + (80 - 24) / 2 = 128.
                        int iconY = task.top + ((task.bottom - task.top) - iconTop) / 2;
                        int blink = blinkCount;
                        // Any blinkCount other than 1 to 3 draws no icon, but the thinking text is
                        // still drawn at the same offset.
                        if (blink == 1) {
                            canvas.drawBitmap(bulletIcons[0], effectiveX4, iconY, null);
                        } else if (blink == 2) {
                            canvas.drawBitmap(bulletIcons[1], effectiveX4, iconY, null);
                        } else if (blink == 3) {
                            canvas.drawBitmap(bulletIcons[2], effectiveX4, iconY, null);
                        }
                        Paint.FontMetrics metrics2 = aiTextPaint.getFontMetrics();
                        float lineHeight2 = metrics2.bottom - metrics2.top;
                        String placeholderText = getResources().getString(co.renbevio.android.R.string.ai_thinking) + "...";
                        canvas.drawText(placeholderText, effectiveX4 + iconTop + smallSpacing, StringUtils.centerOffset(task.bottom - task.top, lineHeight2, 2.0f, task.top) - metrics2.top, aiTextPaint);
                    }
                } else if (CategoryStore.getInstance().aiLimited && !task.done) {
                    String str;
                    Paint.FontMetrics metrics3 = aiTextPaint.getFontMetrics();
                    float lineHeight3 = metrics3.bottom - metrics3.top;
                    if (UserAccount.getInstance().isSubscribed()) {
                        str = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited_member), measurePaint, (task.textEnd - task.textStart) - innerPadding, TextUtils.TruncateAt.END);
                    } else {
                        str = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited), measurePaint, (task.textEnd - task.textStart) - innerPadding, TextUtils.TruncateAt.END);
                    }
                    // Centers within the top half, e.g. top 100, bottom 180, line height 30,
                    // metrics.top -25 gives (40 - 30) / 2 + 100 = 105, then a baseline of 130.
                    canvas.drawText(str, task.textStart, (((task.bottom - task.top) / 2.0f) - lineHeight3) / 2.0f + task.top - metrics3.top, measurePaint);
                } else if (!task.done) {
                    Bitmap icon = bulletIcons[0];
                    int iconTop = icon.getHeight();
                    int effectiveX4 = task.textStart;
                    // Half-height centering is rounded to whole pixels, e.g. top 100, bottom 180,
                    // icon 24 gives 100 + round((40 - 24) / 2) = 108.
                    int iconY = task.top + Math.round((((task.bottom - task.top) / 2.0f) - iconTop) / 2.0f);
                    int blink = blinkCount;
                    if (blink == 1) {
                        canvas.drawBitmap(bulletIcons[0], effectiveX4, iconY, null);
                    } else if (blink == 2) {
                        canvas.drawBitmap(bulletIcons[1], effectiveX4, iconY, null);
                    } else if (blink == 3) {
                        canvas.drawBitmap(bulletIcons[2], effectiveX4, iconY, null);
                    }
                    Paint.FontMetrics metrics4 = aiTextPaint.getFontMetrics();
                    float lineHeight4 = metrics4.bottom - metrics4.top;
                    String placeholderText2 = getResources().getString(co.renbevio.android.R.string.ai_thinking) + "...";
                    canvas.drawText(placeholderText2, effectiveX4 + iconTop + smallSpacing, (((task.bottom - task.top) / 2.0f) - lineHeight4) / 2.0f + task.top - metrics4.top, aiTextPaint);
                }
            }
            Iterator it2 = blockCache.values().iterator();
            while (it2.hasNext()) {
                Section section = (Section) it2.next();
                canvas.drawRoundRect(section.left, section.top, section.right, section.bottom, blockPadding, blockPadding, backgroundPaint);
                canvas.drawRoundRect(section.left, section.top, section.right, section.bottom, blockPadding, blockPadding, aiBoxStrokePaint);
                // Horizontal rule at dividerY that separates the section title from the area below
                // it.
                canvas.drawLine(section.lineStartX, section.dividerY, section.lineEndX, section.dividerY, gridPaint);
                // The title is drawn only when it is not hidden and not empty; it is ellipsized to
                // the textLeft to textRight width and centered between dividerY and textBottom.
                if (!section.titleHidden && !TextUtils.isEmpty(section.title)) {
                    Paint.FontMetrics metrics5 = blockTextPaint.getFontMetrics();
                    float lineHeight5 = metrics5.bottom - metrics5.top;
                    canvas.drawText((String) TextUtils.ellipsize(section.title, blockTextPaint, section.textRight - section.textLeft, TextUtils.TruncateAt.END), section.textLeft, StringUtils.centerOffset(section.textBottom - section.dividerY, lineHeight5, 2.0f, section.dividerY) - metrics5.top, blockTextPaint);
                }
            }
            Iterator it3 = actions.iterator();
            while (it3.hasNext()) {
                AiActionItem action = (AiActionItem) it3.next();
                int kind = action.kind;
                // Kind 2 uses codePaint for its background and italicPaint for its label; every
                // other kind uses codeBackgroundPaint and boldPaint.
                if (kind == 2) {
                    canvas.drawRoundRect(action.left, action.top, action.right, action.bottom, smallSpacing, smallSpacing, codePaint);
                } else {
                    canvas.drawRoundRect(action.left, action.top, action.right, action.bottom, smallSpacing, smallSpacing, codeBackgroundPaint);
                }
                int effectiveX5 = action.left + innerPadding;
                Bitmap iconBitmap2 = null;
                int i2 = action.kind;
                // Kinds 0 to 2 index checkIcons directly, -2 reuses checkIcons[0] and -1 uses
                // cachedBitmap; any other kind gets no icon, and its label starts at left +
                // innerPadding.
                if (i2 != 0 && i2 != 1 && i2 != 2) {
                    if (i2 == -2) {
                        iconBitmap2 = checkIcons[0];
                    } else if (i2 == -1) {
                        // Icon-only item: center the icon horizontally
                        iconBitmap2 = cachedBitmap;
                        float width2 = (action.right - action.left - iconBitmap2.getWidth()) / 2.0f;
                        effectiveX5 = action.left + Math.round(width2);
                    }
                } else {
                    iconBitmap2 = checkIcons[i2];
                }
                if (iconBitmap2 != null) {
                    // The icon is vertically centered in the chip; its y can be fractional because
                    // drawBitmap takes floats.
                    canvas.drawBitmap(iconBitmap2, effectiveX5, (action.bottom - action.top - iconBitmap2.getHeight()) / 2.0f + action.top, null);
                    // The label starts after the icon width plus smallSpacing; with no icon, it
                    // keeps the padded start.
                    effectiveX5 += iconBitmap2.getWidth() + smallSpacing;
                }
                if (!TextUtils.isEmpty(action.label)) {
                    Paint paint = action.kind == 2 ? italicPaint : boldPaint;
                    Paint.FontMetrics metrics6 = paint.getFontMetrics();
                    float lineHeight6 = metrics6.bottom - metrics6.top;
                    // The label is centered in the full chip height using the chosen paint's own
                    // metrics, since bold and italic paints can differ in height.
                    canvas.drawText(action.label, effectiveX5, (action.bottom - action.top - lineHeight6) / 2.0f + action.top - metrics6.top, paint);
                }
            }
            Iterator it4 = footnotes.iterator();
            while (it4.hasNext()) {
                TitleLevelPair pair = (TitleLevelPair) it4.next();
                // Markers are matched by exact string, and the heading check is only a prefix
                // test; any marker matching none of the four cases is skipped silently.
                if (pair.marker.equals("“")) {
                    // Drawn in the start padding, to the left of the content edge by blockIndent
                    // plus markerGap.
                    canvas.drawText(pair.marker, getPaddingStart() - blockIndent - markerGap, pair.baseline, textPaint);
                } else if (pair.marker.equals("</>")) {
                    canvas.drawText(pair.marker, getPaddingStart() - codeIndent - codeMargin, pair.baseline, codePaint2);
                } else if (pair.marker.equals("%%")) {
                    // Right-aligned to markerGap before the padding; pair.baseline is used as the
                    // bitmap's top edge, not as a text baseline.
                    canvas.drawBitmap(checkBitmap, (getPaddingStart() - checkBitmap.getWidth()) - markerGap, pair.baseline, null);
                } else if (pair.marker.startsWith("H")) {
                    // Heading markers sit at a fixed smallSpacing from the view's left edge,
                    // regardless of padding.
                    canvas.drawText(pair.marker, smallSpacing, pair.baseline, headingPaint);
                }
            }
            Iterator it5 = bullets.iterator();
            while (it5.hasNext()) {
                EditorEventB event = (EditorEventB) it5.next();
                // Checked items get checkedIconBitmap and the rest get bulletBitmap; x is relative
                // to the left padding while y is absolute.
                if (event.checked) {
                    canvas.drawBitmap(checkedIconBitmap, getPaddingLeft() + event.x, event.y, null);
                } else {
                    canvas.drawBitmap(bulletBitmap, getPaddingLeft() + event.x, event.y, null);
                }
            }
            Iterator it6 = bulletMarkers.values().iterator();
            while (it6.hasNext()) {
                ExportWebView webViewCopy = (ExportWebView) it6.next();
                // Every marker uses the same bitmap, with selectionPaint controlling how it is
                // composited.
                canvas.drawBitmap(bitmap, getPaddingLeft() + webViewCopy.x, webViewCopy.y, selectionPaint);
            }
            Iterator it7 = spanCache3.values().iterator();
            while (it7.hasNext()) {
                EditorPositionEvent position = (EditorPositionEvent) it7.next();
                canvas.drawBitmap(dividerBitmap, getPaddingLeft() + position.x, position.y, cursorPaint);
            }
            int guideCount = guides.size();
            for (int guideIndex = 0; guideIndex < guideCount; guideIndex++) {
                AccountAccessorStub stub = (AccountAccessorStub) guides.get(guideIndex);
                // Only x is shifted by the start padding; guide y values are used as stored.
                canvas.drawLine(getPaddingStart() + stub.startX, stub.startY, getPaddingStart() + stub.endX, stub.endY, gridPaint);
            }
            // The text is drawn after all the backgrounds and markers, so it sits over them; the
            // divider bands below are painted after it and cover any text under them.
            super.onDraw(canvas);
            Iterator it8 = dividerItems.iterator();
            while (it8.hasNext()) {
                BatchDeleteCallback batchDelete = (BatchDeleteCallback) it8.next();
                // The band spans the content width, from the start padding to getWidth() -
                // getPaddingRight(), and is filled before its line is drawn.
                canvas.drawRect(getPaddingStart(), batchDelete.top, getWidth() - getPaddingRight(), batchDelete.bottom, cursorPaint2);
                canvas.drawLine(getPaddingStart(), batchDelete.lineY, getWidth() - getPaddingRight(), batchDelete.lineY, dividerPaint);
            }
        }
    }

    @m5.j_2
    public void onEvent(ConfigEvent configEvent) {
        // A layout change is handled on its own and returns early, so any style flags in the same
        // event are not processed here; autoScroll is set before the reload runs.
        if (configEvent.layoutChanged) {
            this.autoScroll = true;
            reloadContent();
            requestLayout();
            return;
        }
        // Any style-related flag restyles the existing spans before reloading; unlike the layout
        // branch, this path does not call requestLayout.
        if (configEvent.fontSizeChanged || configEvent.fontChanged || configEvent.themeChanged || configEvent.paragraphSpacingChanged || configEvent.headingStyleChanged || configEvent.codeStyleChanged || configEvent.markerStyleChanged || configEvent.lineSpacingChanged) {
            reapplyExistingSpanStyles();
            reloadContent();
        }
    }
}
