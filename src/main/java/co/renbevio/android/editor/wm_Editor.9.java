package co.renbevio.android.editor;

import app.apiclient.ChangeHistory;
import app.apiclient.StringUtils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import androidx.core.content.FileProvider;

import co.renbevio.android.wm_Application;

import files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import sync.ImageStore;
import app.editor.AppendStep;
import app.editor.EditorListener;
import app.editor.HistoryNode;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.editor.SpanRefreshRunnable;
import app.editor.TextEditorOps;

import app.markdown.AttributedString;
import app.markdown.FootnoteEmbed;
import markdown.ImageEmbed;
import markdown.LinkEmbed;
import markdown.TableEmbed;
import render.CellHtmlRenderer;
import render.CellTextRenderer;
import app.export.HtmlRenderer;
import render.PlainTextRenderer;
import app.span.BaseReplacementSpan;
import app.span.ExtraLineSpan;
import span.FootnoteSpan;
import span.ImageBlockSpan;
import app.span.IndentSpan;
import app.span.LabelSpan2;
import app.span.TableSpan;
import app.span.TextData;

import app.editor2.Sheet;
import app.editor2.TableDocument;

/**
 * An EditText that keeps the document in content and shows text taken from it. Copying, replacing,
 * undo and list toggling all work on content.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public WeakReference listenerRef;
    public boolean autoContinue;
    public boolean autoSave;
    public int lineCount;
    public int cursorPosition;
    public boolean dirty;
    public Sheet sheet = null;
    public final ArrayList actions = new ArrayList<>();
    public final HashMap spanCache2 = new HashMap<>();
    public final HashMap spanCache3 = new HashMap<>();
    public final HashSet activeSpans = new HashSet<>();
    public TextPaint textPaint = null;
    public TextPaint paintFront = null;
    public Paint backgroundPaint = null;
    public Paint blackTextPaint = null;
    public boolean readOnly = false;
    public boolean batchEdit = false;
    public boolean composing2 = false;
    /**
     * streamText appends chunks only while this is set.
     */
    public boolean batching = false;
    /**
     * streamText compares against this and stops appending once it changes.
     */
    public int expectedVersion = 0;
    public long lastEditTime = 0L;
    public long lastEditTime2 = 0L;
    public long lastSaveTime = -1L;
    public boolean contentLoaded = false;
    public boolean inH3 = false;
    public int cachedStart = -1;
    public int scrollOffset = 0;
    public int anchorStart = -1;
    public int anchorEnd = -1;
    public boolean reformatting = false;
    public boolean applied = false;
    public boolean autoLinking = false;
    public NotifyingSpannableBuilder content = null;
    public boolean scrollLocked = false;
    public final ChangeHistory undoManager;
    public final ArrayList undoStack;
    public boolean aiInsertActive;
    public final ArrayList pendingSpans;
    public boolean batchEdit2;
    public boolean composing4;
    public final HashSet blockTypes;
    public final HashMap spanCache;
    public int blinkCount;
    public final Timer blinkTimer;
    public boolean aiInsertPending;
    public boolean uiActive;
    public boolean isScrolling;
    public boolean dirty3;
    public boolean composing3;
    public final Object lock;
    public final int dpThree;
    public final int dpForty;
    public final int codeColor;

    /**
     * A selected embed (image, link, footnote or table) is copied in its own clip format.
     * Otherwise the selected Markdown is copied as plain text plus rendered HTML. Every clip
     * stores its source form under "co.renbevio.original".
     */
    public final void copySelection() {
        // cutSelection checks this flag after copying and deletes only when it is set, so it must
        // be cleared before the copy runs.
        this.composing4 = false;
        if (hasSelection()) {
            commitComposition(false, true);
            BaseReplacementSpan selected = getSelectedSpan();
            if (selected != null) {
                if (selected instanceof ImageBlockSpan) {
                    ImageEmbed image = ((ImageBlockSpan) selected).data;
                    File source = ImageStore.getInstance().getImageFile(image.id);
                    File dir = FileCache.getCacheDirectory();
                    String name = "img_" + image.id;
                    File copy = new File(dir, name);
                    // An existing cached copy is reused as it is. Only a fresh copy gets the
                    // current time as its modification time.
                    if (!copy.exists()) {
                        try {
                            // Throwing sends a missing source into the same catch as a failed
                            // copy. Whether the cached file exists afterwards decides the message.
                            if (source == null || !source.isFile()) {
                                throw new IOException("Source image is unavailable");
                            }
                            FileUtils.copy(source, copy);
                            copy.setLastModified(new Date().getTime());
                        } catch (IOException e) {
                            // A missing copy is reported below
                        }
                    }
                    if (!copy.isFile()) {
                        // The listener is held weakly, so messages are dropped once it has been
                        // collected.
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copy_failed, true);
                        }
                    } else {
                        try {
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the provider's configured paths. The RuntimeException catch
                            // below turns that into the copy-failed message.
                            Uri uriForFile = FileProvider.getUriForFile(wm_Application.instance,
                                    wm_Application.instance.getPackageName() + ".fileprovider", copy);
                            String type = wm_Application.instance.getContentResolver().getType(uriForFile);
                            String[] mimeTypes = {type == null ? "image/*" : type, "text/plain"};
                            ClipDescription description = new ClipDescription("image", mimeTypes);
                            PersistableBundle bundle = new PersistableBundle();
                            bundle.putString("co.renbevio.original", image.toSource());
                            // The system honours this key from API 33 on, where the clipboard
                            // preview hides clips marked sensitive.
                            if (Build.VERSION.SDK_INT >= 33) {
                                bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                            }
                            description.setExtras(bundle);
                            // Text-only targets receive the bracketed flag string instead of the
                            // image.
                            String label = "[" + getResources().getString(co.renbevio.android.R.string.flag_img) + "]";
                            ClipData.Item item = new ClipData.Item(label, null, uriForFile);
                            boolean copied = writeClip(new ClipData(description, item));
                            Reference reference = listenerRef;
                            if (reference != null && reference.get() != null) {
                                if (copied) {
                                    ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copied, false);
                                } else {
                                    ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copy_failed, true);
                                }
                            }
                        } catch (RuntimeException e) {
                            Log.e("wm_Editor", "Failed to prepare image clipboard data", e);
                            Reference reference = listenerRef;
                            if (reference != null && reference.get() != null) {
                                ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copy_failed, true);
                            }
                        }
                    }
                } else {
                    boolean isLink = selected instanceof LabelSpan2;
                    // Holds the plain text for the link and footnote branches. The footnote branch
                    // overwrites it with the footnote text when that is non-null.
                    String empty = "";
                    if (isLink) {
                        LabelSpan2 linkSpan = (LabelSpan2) selected;
                        LinkEmbed link = linkSpan.data;
                        // href, title and text are HTML-escaped, and a null title or text becomes
                        // an empty string.
                        StringBuilder builder = new StringBuilder("<a href=\"")
                                .append(TextUtils.htmlEncode(String.valueOf(linkSpan.getHref()))).append("\" title=\"");
                        String title = link.title;
                        StringBuilder builder1 = builder.append(TextUtils.htmlEncode(title == null ? "" : title)).append("\">");
                        String linkText = link.text;
                        String html = builder1.append(TextUtils.htmlEncode(linkText == null ? "" : linkText)).append("</a>")
                                .toString();
                        String[] mimeTypes = {"text/plain", "text/html"};
                        ClipDescription description = new ClipDescription("html", mimeTypes);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("co.renbevio.original", link.toSource());
                        description.setExtras(bundle);
                        String linkText1 = link.text;
                        // The plain text is the link text only, without the address.
                        String plain = linkText1 != null ? linkText1 : empty;
                        ClipData.Item item = new ClipData.Item(plain, html);
                        boolean copied = writeClip(new ClipData(description, item));
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            if (copied) {
                                ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copied, false);
                                return;
                            }
                            ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copy_failed, true);
                            return;
                        }
                    } else if (selected instanceof FootnoteSpan) {
                        FootnoteSpan footnoteSpan = (FootnoteSpan) selected;
                        FootnoteEmbed footnote = footnoteSpan.data;
                        String footnoteText = footnote.text;
                        if (footnoteText != null) {
                            empty = footnoteText;
                        }
                        int number = footnote.number;
                        // Numbers of zero or below are written as 1. The anchor ids are fixed,
                        // since the clip holds a single footnote.
                        String html = StringUtils.wrap(number <= 0 ? 1 : number, "<sup><a href=\"#fn1\" id=\"fn1\" class=\"footnote\">[",
                                "]</a></sup><footer><ol><li id=\"fn1\">").append(TextUtils.htmlEncode(empty))
                                .append("<a href=\"#ref1\">&#8617;</a></li></ol></footer>").toString();
                        String[] mimeTypes = {"text/plain", "text/html"};
                        ClipDescription description = new ClipDescription("html", mimeTypes);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("co.renbevio.original", footnoteSpan.data.toSource());
                        description.setExtras(bundle);
                        ClipData.Item item = new ClipData.Item(empty, html);
                        boolean copied = writeClip(new ClipData(description, item));
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            if (copied) {
                                ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copied, false);
                                return;
                            }
                            ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copy_failed, true);
                            return;
                        }
                    } else if (selected instanceof TableSpan) {
                        TableEmbed tableEmbed = ((TableSpan) selected).data;
                        String source = tableEmbed.source;
                        String markdown = source == null ? "" : source;
                        TableDocument table = new TableDocument(markdown);
                        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/><style>body{font-size:18px;}</style></head><body><table>");
                        StringBuilder plain = new StringBuilder();
                        // Without a header row, an empty header keeps the plain text a valid Markdown table
                        if (!table.hasHeaderRow) {
                            // For two columns, the empty header is "| | |\n| --- | --- |\n".
                            for (int column = 0; column < table.columnCount; column++) {
                                plain.append("| ");
                            }
                            plain.append("|\n");
                            for (int column = 0; column < table.columnCount; column++) {
                                plain.append("| --- ");
                            }
                            plain.append("|\n");
                        }
                        for (int row = 0; row < table.rowCount; row++) {
                            html.append("<tr>");
                            for (int column = 0; column < table.columnCount; column++) {
                                int isHeader;
                                // && binds tighter than ||, so header cells are row 0 of a
                                // header-row table and column 0 of a header-column table.
                                if (table.hasHeaderRow && row == 0 || table.hasHeaderColumn && column == 0) {
                                    html.append("<th>");
                                    isHeader = 1;
                                } else {
                                    html.append("<td>");
                                    isHeader = 0;
                                }
                                plain.append("| ");
                                String cell = table.cellAt(row, column);
                                // A fresh renderer is used for each cell. A null output adds
                                // nothing for that cell.
                                CellTextRenderer textRenderer = new CellTextRenderer();
                                textRenderer.enabled = false;
                                try {
                                    textRenderer.render(cell, "", null);
                                } finally {
                                    textRenderer.enabled = false;
                                }
                                StringBuilder output = textRenderer.output;
                                plain.append(output == null ? "" : output.toString());
                                html.append(new CellHtmlRenderer().toHtml(cell));
                                if (isHeader != 0) {
                                    html.append("</th>");
                                } else {
                                    html.append("</td>");
                                }
                            }
                            plain.append("|\n");
                            // The separator follows row 0. A two-column table with a header row
                            // and cells a and b starts "| a| b|\n| --- | --- |\n".
                            if (table.hasHeaderRow && row == 0) {
                                for (int column = 0; column < table.columnCount; column++) {
                                    plain.append("| --- ");
                                }
                                plain.append("|\n");
                            }
                            html.append("</tr>");
                        }
                        StringBuilder htmlDocument = html.append("</table></body></html>");
                        String plainText = plain.toString();
                        String htmlText = htmlDocument.toString();
                        String[] mimeTypes = {"text/plain", "text/html"};
                        ClipDescription description = new ClipDescription("html", mimeTypes);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("co.renbevio.original", tableEmbed.toSource());
                        description.setExtras(bundle);
                        ClipData.Item item = new ClipData.Item(plainText, htmlText);
                        boolean copied = writeClip(new ClipData(description, item));
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            if (copied) {
                                ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copied, false);
                                return;
                            }
                            ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copy_failed, true);
                            return;
                        }
                    }
                }
            } else {
                String text = content.subSequence(get_selection_start(), get_selection_end()).toString();
                // Inside a code block, the copied text gets a "`` " prefix unless it already
                // starts with one. The HTML, the plain text and the stored original all see the
                // prefixed text.
                if (getHeadingAt(getSelectionParagraph().row).tag.endsWith("codeblock")) {
                    if (!text.startsWith("`` ")) {
                        text = "`` ".concat(text);
                    }
                } else {
                    int selectionStart = get_selection_start();
                    // Only the first selected character is checked. If it carries a TextData whose
                    // marker is a backtick, one backtick is prepended.
                    ArrayList markers = DisplayUtils.spansBetween(content, selectionStart, selectionStart + 1, TextData.class);
                    if ("`".equals(!markers.isEmpty() ? ((TextData) markers.get(0)).marker : null) && !text.startsWith("`")) {
                        text = "`".concat(text);
                    }
                }
                String html = new HtmlRenderer().toHtml(text);
                String plain = new PlainTextRenderer().toPlainText(text);
                String[] mimeTypes = {"text/plain", "text/html"};
                ClipDescription description = new ClipDescription("html", mimeTypes);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("co.renbevio.original", text);
                description.setExtras(bundle);
                ClipData.Item item = new ClipData.Item(plain, html);
                boolean copied = writeClip(new ClipData(description, item));
                Reference reference = listenerRef;
                if (reference != null && reference.get() != null) {
                    if (copied) {
                        ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copied, false);
                        return;
                    }
                    ((EditorListener) listenerRef.get()).showMessage(co.renbevio.android.R.string.copy_failed, true);
                }
            }
        }
    }

    /**
     * Appends text from offset to totalLength and posts the next chunk for a later animation
     * frame. applyText runs once, after the last chunk. Requires offset <= totalLength <=
     * text.length(), or substring throws.
     */
    public final void streamText(int offset, int totalLength, int version, String text) {
        // Stop when another document has been loaded meanwhile
        if (version == expectedVersion && batching) {
            if (offset == 0) {
                // The first chunk replaces whatever text was shown, and later chunks only append.
                setText(text.substring(0, totalLength));
            } else {
                append(text.substring(offset, totalLength));
            }
            // This is checked again because setText and append run text-change callbacks
            // synchronously, and those can change the version or end batching.
            if (version == expectedVersion && batching) {
                if (totalLength < text.length()) {
                    // The next chunk ends at the line end found from up to 100000 characters
                    // further on. With 250000 characters and 100000 already appended, the search
                    // starts at 200000.
                    int nextEnd = getLineEnd2(Math.min(100000, text.length() - totalLength) + totalLength);
                    postOnAnimation(new AppendStep(this, text, totalLength, nextEnd, version));
                    return;
                }
                applyText(version, text);
            }
        }
    }

    public final boolean isEditable2() {
        // Editing is blocked while read-only or during a batch edit.
        return !readOnly && !batchEdit;
    }

    @Override
    public final boolean bringPointIntoView(int offset) {
        if (!scrollLocked && !isScrolling) {
            return super.bringPointIntoView(offset);
        }
        return false;
    }

    @Override
    public final String textBetween(int start, int end) {
        return content.subSequence(start, end).toString();
    }

    public final void cutSelection() {
        // Deletes only when the copy left composing4 set and a selection remains. The selection is
        // re-applied before the delete.
        if (isEditable() && hasSelection()) {
            copySelection();
            if (composing4 && hasSelection()) {
                setSafeSelection(get_selection_start(), get_selection_end());
                handleBackspace2();
            }
        }
    }

    public final void setContent(int scrollPosition, int scrollIndex, String docData, boolean pause) {
        // A null document loads as empty text.
        AttributedString newHtml = createTextBlock(docData == null ? "" : docData, -1, 0, null, null, 1);
        int len = newHtml.text.length();
        lastEditTime += 1L;
        // composing2 stays set for the whole swap of content and displayed text, and is cleared
        // only after setText.
        composing2 = true;
        activeSpans.clear();
        pendingSpans.clear();
        content = newHtml.getSpannable(false);
        // Both anchors are clamped to [0, len], and the end never falls before the start. With len
        // 50, scrollPosition 80 and scrollIndex 10, both become 50.
        anchorEnd = Math.max(anchorStart = Math.max(0, Math.min(scrollPosition, len)), Math.min(scrollIndex, len));
        // content has to be assigned first, since the displayed text is taken from it.
        setText(getStyledSlice(content.length()));
        // Undo history is kept across the load unless pause is true.
        if (pause) {
            undoManager.reset();
        }
        composing2 = false;
        contentLoaded = true;
        setEnabled(true);
        updateCursorState();
        requestLayout();
        refreshSpans();
    }

    public final void drainHistory() {
        if (isEditable()) {
            ChangeHistory history = undoManager;
            // The history reaches the editor through a weak reference, so once that is cleared,
            // undo does nothing.
            TextEditorOps editor = (TextEditorOps) ((WeakReference) history.holder).get();
            if (editor != null) {
                // Undo needs a node before the head. With only that first node there is nothing to
                // undo.
                HistoryNode head = (HistoryNode) history.head;
                if (head.previous != null) {
                    HistoryNode previous = head.previous;
                    int kind = head.kind;
                    long timestamp = head.timestamp;
                    // Grouping runs only after the head step has been undone. Kind 0 never groups,
                    // and a kind-4 step always takes the step before it along, whatever that
                    // step's kind or age.
                    if (history.moveHistory(editor, true)) {
                        // Undo further steps of the same kind made within two seconds
                        while (kind > 0 && previous != null
                                && (previous.kind == kind && Math.abs(timestamp - previous.timestamp) <= 2000L || kind == 4)) {
                            // Each step is compared with the step before it, not with the first
                            // one undone. Steps of one kind at 0, 1500 and 3000 ms are all undone
                            // together, because each gap is at most 2000 ms.
                            HistoryNode current = (HistoryNode) history.head;
                            previous = current.previous;
                            if (previous == null) {
                                break;
                            }
                            timestamp = current.timestamp;
                            kind = current.kind;
                            if (!history.moveHistory(editor, true)) {
                                break;
                            }
                        }
                        HistoryNode current;
                        // Kind-6 steps left at the head are undone as well. The node with no
                        // previous is never undone.
                        do {
                            current = (HistoryNode) history.head;
                        } while (current.previous != null && current.kind == 6 && history.moveHistory(editor, true));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final boolean replaceRange(int start, int end, String text) {
        boolean reformat = replaceInBlock(start, end, text);
        if (reformat) {
            // The affected range is widened to whole lines before indent spans are dropped.
            int lineStart = findLineStart(start, content);
            int lineEnd = findNextLineStart(end, content);
            if (isCollapsedAt(lineStart)) {
                // Inside a collapsed region, each ExtraLineSpan found moves the start to the line
                // before the span and the end to at least the span's end. This repeats until no
                // span is found at the start.
                for (ExtraLineSpan span = findSpanAtLine(lineStart); span != null; span = findSpanAtLine(lineStart)) {
                    lineStart = Math.max(0, findLineStart(Math.min(lineStart, content.getSpanStart(span) - 1), content));
                    lineEnd = Math.max(lineEnd, content.getSpanEnd(span));
                }
            }
            // All IndentSpans on the widened lines are removed before the text is replaced.
            ArrayList indents = DisplayUtils.spansBetween(content, lineStart, lineEnd, IndentSpan.class);
            if (!indents.isEmpty()) {
                int size = indents.size();
                int index = 0;
                while (index < size) {
                    Object span = indents.get(index);
                    index++;
                    removeSpan2((IndentSpan) span);
                }
            }
            reformatting = true;
            replaceTextRange(start, end, text, true);
            reformatting = false;
            // Text containing the ![aic: marker gets its spans refreshed in a task on the "main"
            // executor, after the replacement is done.
            if (text.contains("![aic:")) {
                Editable string = getEditableText();
                if (string != null) {
                    ExecutorUtil.execute2("main", new SpanRefreshRunnable(string, start, text, 1));
                }
            }
        }
        return reformat;
    }

    public final void toggleUnorderedList(boolean force) {
        if (content.length() != 0) {
            // Here row holds the selection start and column its length. The paragraph from
            // mapRange is read the same way, as a start and a length.
            RowColumnPair range = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
            RowColumnPair paragraph = mapRange(range);
            NotifyingSpannableBuilder text = content;
            int paragraphStart = paragraph.row;
            // In this first pass, spans whose tag is in blockTypes are removed. The toggle goes on
            // only if force is set or an indented item starts exactly at the paragraph start.
            ArrayList pool = DisplayUtils.spansBetween(text, paragraphStart, paragraph.column + paragraphStart, IndentSpan.class);
            int size = pool.size();
            boolean expand = force;
            int index = 0;
            HashSet blockTypes;
            while (true) {
                blockTypes = this.blockTypes;
                if (index >= size) {
                    break;
                }
                Object item = pool.get(index);
                index++;
                IndentSpan span = (IndentSpan) item;
                if (blockTypes.contains(span.tag)) {
                    removeSpan2(span);
                }
                int spanStart = content.getSpanStart(span);
                if (!expand && paragraph.row == spanStart && span.level > 0) {
                    expand = true;
                }
            }
            if (!expand) {
                return;
            }
            NotifyingSpannableBuilder text1 = content;
            int paragraphStart1 = paragraph.row;
            ArrayList spans = DisplayUtils.spansBetween(text1, paragraphStart1, paragraph.column + paragraphStart1, IndentSpan.class);
            // Items are edited from last to first, so removing prefix characters never shifts the
            // offsets of items still waiting to be handled.
            Collections.reverse(spans);
            batchEdit2 = true;
            int spansSize = spans.size();
            int skipped = 0;
            int startSkip = 0;
            int spanIndex = 0;
            while (spanIndex < spansSize) {
                Object item = spans.get(spanIndex);
                spanIndex++;
                IndentSpan span2 = (IndentSpan) item;
                String tag = span2.tag;
                int prefixLength = span2.level;
                // Nested items are always outdented, but a top-level item only when force is set.
                if (tag.endsWith("unorderlist") && (prefixLength > 0 || force)) {
                    // Top-level items lose "- ", nested ones a single indent character
                    int charsSkipped;
                    if (prefixLength == 0) {
                        charsSkipped = 2;
                    } else {
                        charsSkipped = 1;
                    }
                    int spanStart = content.getSpanStart(span2);
                    int spanEnd = content.getSpanEnd(span2);
                    children:
                    while (true) {
                        RowColumnPair childParagraph = getParagraphRange(spanStart);
                        if (childParagraph == null) {
                            break;
                        }
                        // This is the first offset after the paragraph's trailing newline.
                        int nextLine = childParagraph.row + childParagraph.column + 1;
                        if (content.length() <= nextLine) {
                            break;
                        }
                        SpannableStringBuilder builder = content;
                        ArrayList following = DisplayUtils.spansBetween(builder, nextLine, builder.length(), IndentSpan.class);
                        if (following.isEmpty()) {
                            break;
                        }
                        int followingSize = following.size();
                        int childIndex = 0;
                        while (childIndex < followingSize) {
                            Object child = following.get(childIndex);
                            childIndex++;
                            IndentSpan childSpan = (IndentSpan) child;
                            if (!childSpan.tag.endsWith("unorderlist") || childSpan.level <= prefixLength) {
                                break;
                            }
                            String encoded = (String) spanCache2.get(childSpan.tag);
                            if (!TextUtils.isEmpty(encoded)) {
                                removeSpanByKey(encoded);
                                continue children;
                            }
                        }
                        break;
                    }
                    // The item's text must be at least charsSkipped long, or substring throws.
                    String substring2 = content.subSequence(spanStart, spanEnd).toString().substring(charsSkipped);
                    reformatting = true;
                    // A trailing newline stays out of the replaced range, so the line break itself
                    // is not rewritten.
                    if (substring2.endsWith("\n")) {
                        replaceTextRange(spanStart, spanEnd - 1, StringUtils.sliceText(1, 0, substring2), true);
                    } else {
                        replaceTextRange(spanStart, spanEnd, substring2, true);
                    }
                    // This is the old item end shifted back by the removed prefix. An item at
                    // 10..30 that loses 2 characters now ends at 28.
                    int endOfRow = spanEnd - charsSkipped;
                    if (endOfRow < content.length()) {
                        String selectorTag2 = span2.tag;
                        ArrayList removedSpans = new ArrayList<>();
                        SpannableStringBuilder builder = content;
                        ArrayList newSpans = DisplayUtils.spansBetween(builder, endOfRow, builder.length() - endOfRow, IndentSpan.class);
                        int newSize = newSpans.size();
                        int newIndex = 0;
                        while (newIndex < newSize) {
                            Object next = newSpans.get(newIndex);
                            newIndex++;
                            IndentSpan nextSpan = (IndentSpan) next;
                            String nsTag = nextSpan.tag;
                            int nsLevel = nextSpan.level;
                            if (!nsTag.equals(selectorTag2)) {
                                if (!nsTag.endsWith("unorderlist") || nsLevel <= prefixLength) {
                                    break;
                                }
                                if (blockTypes.contains(nsTag)) {
                                    // Positions are recorded here, and the spans are looked up
                                    // again by position before removal.
                                    removedSpans.add(Integer.valueOf(content.getSpanStart(nextSpan)));
                                }
                            }
                        }
                        if (!removedSpans.isEmpty()) {
                            int removedSize = removedSpans.size();
                            int removedIndex = 0;
                            while (removedIndex < removedSize) {
                                Object position = removedSpans.get(removedIndex);
                                removedIndex++;
                                IndentSpan remove2 = getHeadingAt((Integer) position);
                                if (blockTypes.contains(remove2.tag)) {
                                    removeSpan2(remove2);
                                }
                            }
                        }
                        SpannableStringBuilder builder1 = content;
                        ArrayList remaining = DisplayUtils.spansBetween(builder1, endOfRow, builder1.length() - endOfRow, IndentSpan.class);
                        int remainingSize = remaining.size();
                        int remainingIndex = 0;
                        while (remainingIndex < remainingSize) {
                            Object next = remaining.get(remainingIndex);
                            remainingIndex++;
                            IndentSpan upper = (IndentSpan) next;
                            // Each start is read after the deletions made for earlier spans, so it
                            // reflects the shifted text.
                            int upperStart = content.getSpanStart(upper);
                            String dropTag = upper.tag;
                            int dropLevel = upper.level;
                            if (!dropTag.equals(selectorTag2)) {
                                if (!upper.tag.endsWith("unorderlist") || dropLevel <= prefixLength) {
                                    break;
                                }
                                // Each deeper item that follows loses its first character, which
                                // keeps it one level under the outdented item.
                                deleteRange(upperStart, upperStart + 1);
                            }
                        }
                    }
                    reformatting = false;
                    skipped += charsSkipped;
                    if (spanStart == paragraph.row) {
                        startSkip = charsSkipped;
                    }
                }
                batchEdit2 = false;
            }
            // The start moves back only by what was removed from the item at the paragraph start,
            // while the end moves back by everything removed. With start 100, length 40 and three
            // top-level items, the first at the paragraph start, the result is start 98, length
            // 36, and end 134 instead of 140.
            if (skipped > 0) {
                range.row -= startSkip;
                range.column = range.column - skipped + startSkip;
            }
            commitEdit(range);
            int selectionStart = range.row;
            setSafeSelection(selectionStart, range.column + selectionStart);
            scrollToSelection(true);
            return;
        }
    }
}
