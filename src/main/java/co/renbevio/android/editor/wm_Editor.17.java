package co.renbevio.android.editor;

import apiclient.ApiScheduleTask;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.BaseBundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.widget.EditText;

import co.renbevio.android.wm_Application;

import callback.CallbackResult;
import app.ui.AccountActionTask;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.IntRef;
import app.editor.EditorListener;
import app.editor.EditorTask;
import app.editor.RowColumnPair;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;
import app.editor.EditorTextRunnable;
import app.editor.FormatTextRunnable;

import app.span.BaseReplacementSpan;
import app.span.ImageAttachmentSpan;
import app.span.IndentSpan;
import app.span.LineHeightSpanner;

import app.editor2.Sheet;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {

    public WeakReference listenerRef;
    public boolean composing;
    public boolean skipNextBackspace;
    public int cursorPosition;
    public boolean aiInsertActive;
    public Sheet cacheEntry = null;
    public final HashMap spanCache = new HashMap<>();
    public final HashMap styleCache = new HashMap<>();
    public final HashSet activeSpans = new HashSet<>();
    public TextPaint textPaint = null;
    public Bitmap bitmap = null;
    public Bitmap dividerBitmap = null;
    public Paint cursorPaint = null;
    public boolean batchEdit = false;
    public boolean layoutPending = false;
    public boolean loadPending = false;
    public int expectedVersion = 0;
    public long lastEditTime = 0L;
    public long lastSyncTime = 0L;
    public boolean ignoreChanges = false;
    public boolean contentLoaded = false;
    public boolean formatting = false;
    public int scrollOffset = 0;
    public int anchorStart = -1;
    public int anchorEnd = -1;
    public boolean applied = false;
    public NotifyingSpannableBuilder content = null;
    public final ApiScheduleTask undoManager;
    public int lastCursor;
    public final ArrayList matchPositions;
    public String currentWord;
    public boolean inHeading;
    public boolean dirty;
    public boolean hasSpanAtTouch;
    public TextPaint hintPaint;
    public final Timer blinkTimer;
    public boolean autoContinue;
    public boolean scrolling;
    public final Object lock;
    public boolean needsRedraw;

    /**
     * Flags are reset first, so callers always get defined values, even on an early return.
     * Returns true only when a match was found and the selection task was scheduled.
     */
    public final boolean selectMatch(String word, boolean backward, CallbackResult hasPrevious, CallbackResult hasNext) {
        hasPrevious.value = false;
        hasNext.value = false;

        if (TextUtils.isEmpty(word)) {
            this.matchPositions.clear();
            this.currentWord = null;
            return false;
        }

        String currentWord = this.currentWord;
        // Match offsets are cached per word, ignoring case, and rebuilt only when the word
        // changes. Edits made while the same word stays in use are not reflected in the cached
        // offsets.
        if (currentWord == null || !currentWord.equalsIgnoreCase(word)) {
            this.matchPositions.clear();
            // The search text is matched literally, case-insensitively
            Matcher matcher = Pattern.compile(Pattern.quote(word), 2).matcher(this.content);
            while (matcher.find()) {
                // Matches that start inside a span found by findSpanAt are never offered as
                // results.
                if (!findSpanAt(matcher.start(), null, null)) {
                    CharSequence sequence = this.content.subSequence(matcher.start(), matcher.end());
                    if (sequence.toString().equalsIgnoreCase(word)) {
                        this.matchPositions.add(matcher.start());
                    }
                }
            }
            this.currentWord = word;
        }

        int i = -1;
        if (!this.matchPositions.isEmpty()) {
            int currentSelection;
            if (backward) {
                currentSelection = get_selection_start();
            } else {
                currentSelection = get_selection_end();
            }

            // A negative selection means there is no cursor. The search UI is shown and the first
            // match is chosen.
            if (currentSelection < 0) {
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    ((EditorListener) this.listenerRef.get()).showSearch();
                }
                i = (Integer) this.matchPositions.get(0);
                if (this.matchPositions.size() > 1) {
                    hasNext.value = true;
                }
            } else {
                if (backward) {
                    // Searching backward takes the last match that ends at or before the selection
                    // start. For example, with word "ab", matches at 2 and 10, and a selection
                    // start of 12, 10 + 2 = 12 <= 12, so 10 is chosen.
                    for (int i2 = this.matchPositions.size() - 1; i2 >= 0; i2--) {
                        int intValue = (Integer) this.matchPositions.get(i2);
                        if (word.length() + intValue <= currentSelection) {
                            if (i2 > 0) {
                                hasPrevious.value = true;
                            }
                            if (i2 < this.matchPositions.size() - 1) {
                                hasNext.value = true;
                            }
                            i = intValue;
                            break;
                        }
                    }
                } else {
                    // Searching forward takes the first match that starts at or after the
                    // selection end, so a match exactly at the cursor counts.
                    for (int i3 = 0; i3 < this.matchPositions.size(); i3++) {
                        int intValue2 = (Integer) this.matchPositions.get(i3);
                        if (intValue2 >= currentSelection) {
                            if (i3 > 0) {
                                hasPrevious.value = true;
                            }
                            if (i3 < this.matchPositions.size() - 1) {
                                hasNext.value = true;
                            }
                            i = intValue2;
                            break;
                        }
                    }
                }
            }

            // When no match lies in the search direction, the search wraps to the first match, and
            // only hasNext can be set.
            if (i < 0 && !this.matchPositions.isEmpty()) {
                i = (Integer) this.matchPositions.get(0);
                if (this.matchPositions.size() > 1) {
                    hasNext.value = true;
                }
            }

            if (i >= 0) {
                int finalI = i;
                // The selection is applied on the main executor, not inline.
                ExecutorUtil.execute("main", new AccountActionTask(this, finalI, word, backward));
                return true;
            }
        }
        return false;
    }

    /**
     * The pair's first field is used as a start offset and the sum of its two fields as an end
     * offset. Both are widened to line boundaries, and the result holds the start and the length.
     * Returns null if either boundary lookup is negative.
     */
    public final RowColumnPair mapRange(RowColumnPair pair) {
        int start = findLineStart(pair.row, this.content);
        int end = findNextLineStart(pair.row + pair.column, this.content);

        if (start >= 0 && end >= 0) {
            return new RowColumnPair(start, end - start);
        }
        return null;
    }

    public final ArrayList getLinkUrls() {
        ArrayList urls = new ArrayList();
        SpannableStringBuilder builder = this.content;
        // The end is at least 1, so an empty builder is never queried with a zero-length range.
        ArrayList spans = DisplayUtils.getSpans(builder, 0, Math.max(1, builder.length()), ImageAttachmentSpan.class);
        if (!spans.isEmpty()) {
            for (Object span : spans) {
                urls.add(((ImageAttachmentSpan) span).source.url);
            }
        }
        return urls;
    }

    /**
     * When z is true, HTML clip data is ignored and only plain text is pasted.
     */
    public final void pasteFromClipboard(boolean z) {
        if (isEditable()) {
            ClipboardManager manager = (ClipboardManager) wm_Application.instance.getSystemService("clipboard");
            if (manager == null) return;

            String htmlText = null;
            String plainText = null;
            boolean fromOriginal = false;

            try {
                if (!manager.hasPrimaryClip()) return;
                ClipData clip = manager.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0) return;
                ClipDescription desc = clip.getDescription();
                BaseBundle bundle = (desc != null) ? desc.getExtras() : null;

                if (bundle != null) {
                    // Text stored under this description extra takes precedence over every clip
                    // item and is pasted as-is. It is passed with false to insertMarkdown, while
                    // text taken from clip items is passed with true.
                    String orig = bundle.getString("co.renbevio.original", null);
                    if (!TextUtils.isEmpty(orig)) {
                        plainText = orEmpty(orig);
                        if (!TextUtils.isEmpty(plainText)) fromOriginal = true;
                    }
                }

                // When the selection overlaps a block, HTML is skipped and newlines become spaces,
                // so the pasted text stays on a single line.
                boolean hasInlineSettings2 = this.overlapsBlock(this.get_selection_start(), this.get_selection_end());

                // Iterate to find best content
                for (int i = 0; TextUtils.isEmpty(plainText) && TextUtils.isEmpty(htmlText) && i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    if (!z && !hasInlineSettings2 && !TextUtils.isEmpty(item.getHtmlText())) {
                        htmlText = item.getHtmlText();
                    } else if (!TextUtils.isEmpty(item.getText())) {
                        CharSequence text = item.getText();
                        String textStr = text.toString();
                        if (hasInlineSettings2 && textStr.contains("\n")) {
                            textStr = textStr.replace("\n", " ");
                        }
                        plainText = textStr;
                    } else if (item.getUri() != null) {
                        CharSequence coerced = item.coerceToText(wm_Application.instance);
                        // Text coerced from a URI is dropped when it is an "intent:" string.
                        if (!TextUtils.isEmpty(coerced) && !coerced.toString().startsWith("intent:")) {
                            plainText = coerced.toString();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("wm_Editor", "Failed to read clipboard for paste", e);
                return;
            }

            boolean isEmpty = TextUtils.isEmpty(plainText) && TextUtils.isEmpty(htmlText);
            if (!isEmpty) {
                this.trimSelectionToBlock(false, false);
                if (!TextUtils.isEmpty(plainText)) {
                    this.insertMarkdown(plainText, !fromOriginal);
                } else if (this.isEditable()) {
                    // The sheet, content, edit and sync times, and selection are captured at paste
                    // time and passed to the background HTML formatter.
                    Sheet cache = this.cacheEntry;
                    NotifyingSpannableBuilder content = this.content;
                    long time1 = this.lastEditTime;
                    long time2 = this.lastSyncTime;
                    int start = this.get_selection_start();
                    int end = this.get_selection_end();
                    if (this.isValidRange(start, end)) {
                        boolean inlineSettings = this.isSelectionInBlock();
                        IndentSpan heading = this.getHeadingAt(this.currentPosition().row);
                        // The formatter is told the paste is in a code block when the heading tag
                        // at the cursor row ends with "codeblock".
                        boolean isCodeBlock = heading != null && heading.tag.endsWith("codeblock");
                        ExecutorUtil.execute("co.renbevio.android.editor_html_paste",
                                new FormatTextRunnable(this, htmlText, isCodeBlock, inlineSettings, cache, content, time1, time2, start, end));
                    }
                }
            }
        }
    }

    /**
     * Copies line-height, replacement, and absolute-size spans from content onto the editable text
     * for the range [i, j). Only non-empty spans that start at or after i and end within the
     * editable text are copied, so spans straddling i are skipped. Copied replacement and size
     * spans are also recorded in activeSpans.
     */
    public final void copySpansInRange(int i, int j) {
        Editable text = this.getEditableText();
        if (text != null && i >= 0 && j > i) {
            int l = Math.min(j, this.content.length());
            LineHeightSpanner[] spans = this.content.getSpans(i, l, LineHeightSpanner.class);
            for (LineHeightSpanner span : spans) {
                int start = this.content.getSpanStart(span);
                int end = this.content.getSpanEnd(span);
                if (start >= i && end <= text.length() && end > start) {
                    text.setSpan(span, start, end, this.content.getSpanFlags(span));
                }
            }
            int max = Math.min(j, this.content.length());
            BaseReplacementSpan[] replacementSpans = this.content.getSpans(i, max, BaseReplacementSpan.class);
            for (BaseReplacementSpan replacementSpan : replacementSpans) {
                int start = this.content.getSpanStart(replacementSpan);
                int end = this.content.getSpanEnd(replacementSpan);
                if (start >= i && end <= text.length() && end > start) {
                    text.setSpan(replacementSpan, start, end, this.content.getSpanFlags(replacementSpan));
                    this.activeSpans.add(replacementSpan);
                }
            }
            int l2 = Math.min(j, this.content.length());
            AbsoluteSizeSpan[] sizeSpans = this.content.getSpans(i, l2, AbsoluteSizeSpan.class);
            for (AbsoluteSizeSpan sizeSpan : sizeSpans) {
                int start = this.content.getSpanStart(sizeSpan);
                int end = this.content.getSpanEnd(sizeSpan);
                if (start >= i && end <= text.length() && end > start) {
                    text.setSpan(sizeSpan, start, end, this.content.getSpanFlags(sizeSpan));
                    this.activeSpans.add(sizeSpan);
                }
            }
        }
    }

    public String orEmpty(String text) {
        String defaultValue = Database.value;
        return text != null ? text : "";
    }

    /**
     * Acts only when the heading at the position carries exactly the given tag.
     */
    public final void replaceSpanText(int position, String text, String tag) {
        if (this.isEditable()) {
            IndentSpan heading = getHeadingAt(position);
            if (heading != null && heading.tag.equals(tag)) {
                int start = this.content.getSpanStart(heading);
                int end = this.content.getSpanEnd(heading);

                IntRef startRef = new IntRef();
                IntRef endRef = new IntRef();

                if (findSpanAt(position, startRef, endRef)) {
                    // When findSpanAt succeeds, the start becomes the sum of the two values it
                    // reports.
                    start = endRef.value + startRef.value;
                }

                String substring = this.content.subSequence(start, end).toString();
                // A trailing newline is left out of the replaced range, so the line break remains.
                if (substring.endsWith("\n")) {
                    end--;
                }

                replaceTextRange(start, end, text, true);
            }
        }
    }

    public final void applyText(int expectedVersion, String data) {
        // A load for a different expectedVersion, or one arriving when no load is pending, is
        // ignored.
        if (expectedVersion == this.expectedVersion && this.loadPending) {
            CharSequence current = this.getEditableText();
            // setText runs only when the current text differs, avoiding an unneeded reset.
            if (current == null || current.length() != data.length() || !data.contentEquals(current)) {
                this.setText(data);
                current = this.getEditableText();
            }
            if (current == null || current.length() != data.length()) {
                // If the length still does not match, the load is retried on the next animation
                // frame with stage 2.
                this.postOnAnimation(new EditorTextRunnable(this, data, expectedVersion, 2));
            } else {
                this.setText(this.getStyledSlice(data.length()));
                Editable editable = this.getEditableText();
                // The styled slice must reproduce the data exactly. Otherwise the load is retried
                // with stage 3, and the flags stay pending.
                if (editable == null || editable.length() != data.length() || !data.contentEquals(editable)) {
                    this.postOnAnimation(new EditorTextRunnable(this, data, expectedVersion, 3));
                } else {
                    Object[] spans = editable.getSpans(0, editable.length(), BaseReplacementSpan.class);
                    List list = Arrays.asList((BaseReplacementSpan[]) spans);
                    this.activeSpans.addAll(list);
                    Object[] absoluteSizeSpans = editable.getSpans(0, editable.length(), AbsoluteSizeSpan.class);
                    this.activeSpans.addAll(Arrays.asList((AbsoluteSizeSpan[]) absoluteSizeSpans));
                    this.applyTrailingNewlineSpan(editable);
                    this.loadPending = false;
                    this.layoutPending = false;
                    this.updateCursorState();
                    this.contentLoaded = true;

                    this.undoManager.run();

                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        ((EditorListener) this.listenerRef.get()).onCancel();
                    }

                    // The saved anchors are clamped to the new length. For example, an anchor of
                    // 50 in 30 characters of text selects 30.
                    if (this.anchorStart >= 0 && this.anchorEnd >= 0) {
                        this.setSafeSelection(
                                Math.min(this.anchorStart, editable.length()),
                                Math.min(this.anchorEnd, editable.length())
                        );
                    }

                    // The anchors are cleared after every successful load, so they apply only
                    // once.
                    this.anchorStart = -1;
                    this.anchorEnd = -1;
                    this.requestLayout();
                    this.postOnAnimation(new EditorTask(this, 0));
                }
            }
        }
    }
}
