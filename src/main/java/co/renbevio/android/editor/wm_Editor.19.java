package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import co.renbevio.android.R;
import app.ui.ActionRunnable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import app.sync.SyncScheduler;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.IntRef;
import app.editor.EditorListener;
import app.editor.RowColumnPair;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;
import app.editor.SpanRefreshRunnable;

import app.bus.Subscribe;

import app.markdown.MarkdownParser3;

import app.span.IndentSpan;
import app.span.StrikeTitleSpan;
import app.span.ImageAttachmentSpan;

import app.editor2.Sheet;
import app.editor2.TableDocument;

import app.ai.CategoryStore;
import app.event.SheetEvent;
import app.event.Event;
import app.event.StateEvent;
import app.event.AiEvent;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {

    public WeakReference listenerRef;

    public boolean dirty;

    public boolean composing;

    public boolean inHeading;

    public String pendingText;

    public int cursorPosition;

    public int codeMargin;

    public TableDocument linkHandler;

    public StringBuilder cellBuilder;

    public boolean textChanged;

    public Sheet cacheEntry = null;

    public final HashMap spanCache = new HashMap<>();

    public final ArrayList guides = new ArrayList<>();

    public TextPaint textPaint = null;

    public Bitmap bitmap = null;

    public Paint codeBackgroundPaint = null;

    public boolean readOnly = false;

    public boolean allowWhenReadOnly = false;

    public boolean batchEdit = false;

    public boolean settingText = false;

    public boolean batching = false;

    public long lastEditTime = 0L;

    public boolean formatting = false;

    public NotifyingSpannableBuilder content = null;

    public final ArrayList pendingSpans;

    public boolean layoutDirty;

    public final HashMap blockCache;

    public TextPaint measurePaint;

    public final Timer blinkTimer;

    public boolean autoSave;

    public boolean aiInsertActive;

    public boolean isScrolling;

    public boolean selectionDirty;

    public final int imagePadding;


    /**
     * Picks the buffer to tidy: cellBuilder first, else the caller's reusable buffer, but only
     * while linkHandler is null. Otherwise nothing is changed. With requireNonEmpty, an empty
     * buffer is also left alone.
     */
    public final void normalizeTrailingNewlines(boolean requireNonEmpty, boolean standardizeTrailing, StringBuilder reusable) {

        StringBuilder builder = cellBuilder != null ? cellBuilder : (linkHandler == null ? reusable : null);


        if (builder != null && (!requireNonEmpty || !TextUtils.isEmpty(builder))) {

            // Collapse whitespace-only lines, then drop a dangling block marker at the end
            for (int index = builder.indexOf("\n \n"); index != -1; index = builder.indexOf("\n \n", index + 1)) {
                // Each match shrinks the buffer by two characters. The search resumes one past the
                // newline that was kept.
                builder.replace(index, index + 3, "\n");
            }

            // Only the marker is cut, never the newline before it, so "x\n> " becomes "x\n".
            if (DisplayUtils.endsWith("\n`` ", builder)) {
                builder.delete(builder.length() - 3, builder.length());
            } else if (DisplayUtils.endsWith("\n> ", builder)) {
                builder.delete(builder.length() - 2, builder.length());
            } else if (DisplayUtils.endsWith("\n%% ", builder)) {
                builder.delete(builder.length() - 3, builder.length());
            } else if (DisplayUtils.endsWith("\n- ", builder)) {
                builder.delete(builder.length() - 2, builder.length());
            } else if (DisplayUtils.endsWith("\n ", builder)) {
                builder.delete(builder.length() - 1, builder.length());
            }

            // Makes the text end in at least a blank line: "abc" gets "\n\n", "abc\n" gets "\n",
            // and "abc\n\n" is left as is.
            if (standardizeTrailing) {
                if (DisplayUtils.endsWith("\n\n", builder)) {
                    return;
                }
                if (DisplayUtils.endsWith("\n", builder)) {
                    builder.append("\n");
                    return;
                }
                builder.append("\n\n");
            } else if (!DisplayUtils.endsWith("\n\n", builder)) {
                builder.append("\n");
            }
        }
    }

    @Override
    public final void setSelection(int start, int stop) {

        // adjustSelection works on start plus length, not start and end, so (5, 9) is passed as
        // start 5, length 4.
        IntRef startRef = new IntRef(start);
        IntRef stopRef = new IntRef(stop - start);

        // Stays true while the selection is moved, so selection handlers can tell this change came
        // from here.
        formatting = true;

        // When the adjustment is accepted, the rewritten start and length replace the caller's
        // range.
        if (adjustSelection(get_selection_start(), get_selection_end() - get_selection_start(), startRef, stopRef, false)) {
            int s = startRef.value;
            int e = s + stopRef.value;
            super.setSelection(s, e);
            updateHighlight(s, e - s);
        } else {
            super.setSelection(start, stop);
            updateHighlight(start, stop - start);
        }

        formatting = false;
    }

    @Subscribe
    public void onEvent(SheetEvent event) {

        if (!readOnly) {

            if (event.updated || event.removed) {

                HashMap map = event.payload;

                if (map != null) {

                    String s = (String) map.get("guid");

                    // Only the sheet currently shown is reloaded. Events for other guids are
                    // ignored.
                    if (cacheEntry != null && cacheEntry.guid.equals(s)) {

                        Sheet sheet = (Sheet) map.get("object");
                        setPage(sheet);

                    }
                }


            }
        }
    }


    @Subscribe
    public void onEvent(Event event) {

        if (!readOnly || allowWhenReadOnly) {

            if (event.refresh) {

                if (!batching) {

                    if (!isEnabled()) {
                        settingText = true;
                        // Acts as a counter for the text being replaced. settingText marks this
                        // setText as programmatic.
                        lastEditTime += 1L;
                        setText(content);
                        settingText = false;
                        updateCursorState();
                    } else {

                        Editable editable = getEditableText();

                        if (editable != null) {

                            ArrayList arrayList = DisplayUtils.getSpansList(editable, 0, editable.length(), ImageAttachmentSpan.class);

                            if (!arrayList.isEmpty()) {
                                Iterator iterator = arrayList.iterator();

                                while (iterator.hasNext()) {
                                    ImageAttachmentSpan span = (ImageAttachmentSpan) iterator.next();
                                    // Sets each image span again over the same range with
                                    // SPAN_EXCLUSIVE_EXCLUSIVE (33), so the new image is picked
                                    // up. Spans no longer attached report -1 and are skipped.
                                    if (event.key.equals(span.source.key)) {

                                        int start = editable.getSpanStart(span);
                                        int end = editable.getSpanEnd(span);

                                        if (start >= 0 && end >= 0) {
                                            editable.setSpan(span, start, end, 33);
                                        }
                                    }
                                }

                            }

                            refreshSpans();

                        }
                    }

                }

            } else if (event.storageAlmostFull) {

                if (listenerRef != null && listenerRef.get() != null) {
                    String string = getResources().getString(R.string.space_almost_full);
                    ((EditorListener) listenerRef.get()).setStatus(string);
                }

            } else if (event.storageFull) {
                if (listenerRef != null && listenerRef.get() != null) {
                    String string = getResources().getString(R.string.space_full);
                    ((EditorListener) listenerRef.get()).setStatus(string);
                }
            } else if (event.uploadLimited) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.upload_limited, true);
                }
            } else if (event.imageTooBig) {
                if (listenerRef != null && listenerRef.get() != null) {
                    String string = getResources().getString(R.string.image_too_big);
                    ((EditorListener) listenerRef.get()).setHint(String.format(string, DisplayUtils.formatSize(20971520L)));
                }
            }

        }

    }

    @Subscribe
    public void onEvent(StateEvent event) {

        if (!readOnly) {

            if (event.commit) {

                commitComposing();


            } else if (event.reload) {

                reloadContent();

            }
        }

    }

    @Subscribe
    public void onEvent(AiEvent event) {


        if (!readOnly && !batchEdit) {

            if (event.success) {

                String guid = event.key;
                String text = event.text;
                ArrayList arrayList = event.categories;
                String s = MarkdownParser3.stripListMarker(text);
                // A censor reply (the bolded censor string) or a reply containing table markup
                // counts as error text. It is then pasted verbatim, not folded into the
                // placeholder.
                boolean isErrorText =
                        (("**" + getResources().getString(R.string.ai_censor) + "**").equals(s)
                                || s.contains("![tbl:"));

                // Every break out of this block ends handling of the reply. Only autoSave is
                // cleared afterwards.
                search:
                {

                    if (arrayList == null || arrayList.isEmpty()) break search;
                    if (TextUtils.isEmpty(guid)) break search;

                    if (TextUtils.isEmpty(text)) break search;

                    ArrayList arrayList2 = DisplayUtils.getSpansList(content, 0, content.length(), StrikeTitleSpan.class);

                    Iterator iterator = arrayList2.iterator();

                    while (true) {
                        StrikeTitleSpan rectSpan;

                        do {

                            if (!iterator.hasNext()) break search;

                            rectSpan = (StrikeTitleSpan) iterator.next();
                        }
                        while (!guid.equals(rectSpan.source.key));

                        int start = content.getSpanStart(rectSpan);
                        int end = content.getSpanEnd(rectSpan);

                        String string;
                        // A thinking placeholder replaces its whole paragraph with the answer as
                        // list items, followed by an aic marker line.
                        if (rectSpan.source.thinking) {

                            int a = get_selection_start();
                            StringBuilder builder = new StringBuilder();
                            RowColumnPair pair = getParagraphRange(start);

                            if (pair != null) {

                                IndentSpan headingSpan = getHeadingAt(start);
                                int level;
                                if (headingSpan != null) {
                                    level = headingSpan.level;
                                } else {
                                    level = 0;
                                }

                                // Each line of the answer becomes a list item at the block's indent level
                                for (String t : text.split("\n", -1)) {

                                    if (builder.length() > 0) {
                                        builder.append("\n");
                                    }

                                    builder.append(String.join("", Collections.nCopies(level, "\t")));
                                    builder.append("- ");
                                    builder.append(t);
                                }


                                ArrayList chosenCategories = new ArrayList(arrayList);
                                String lowerText = builder.toString();
                                CategoryStore.mergeFromText(lowerText, chosenCategories);

                                String key2 = DisplayUtils.generateId();
                                String join = CategoryStore.join(chosenCategories);

                                String string2 = "![aic:" + key2 + "?" + join + "]\n";

                                string = builder + string2;

                                aiInsertActive = true;
                                // aiInsertActive is true only for the replacement itself, so edit
                                // handlers can tell an inserted reply from typing.
                                replaceRange(string, pair);
                                aiInsertActive = false;

                                // A cursor at or after the replaced range moves forward by the
                                // inserted length. One before it stays put.
                                if (a >= pair.row) {
                                    int len = string.length();
                                    setSafeSelection(a + len, len + a);
                                } else {
                                    setSafeSelection(a, a);
                                }

                                CategoryStore.getInstance().complete(guid);

                                SyncScheduler.getInstance().clearSyncTimes();

                                Editable mutable = getEditableText();

                                if (mutable != null) {
                                    ExecutorUtil.execute2("main", new ActionRunnable(mutable, pair, string, 16));
                                }

                                break search;
                            }

                            // Without a paragraph range this leaves the loop with nothing
                            // inserted.
                            break;
                        }

                        if (isErrorText || autoSave) {

                            int a = get_selection_start();

                            // Adds a newline before or after only when the neighbouring character
                            // is not already one, so the reply and its marker sit on their own
                            // lines.
                            boolean first = start > 0 && content.charAt(start - 1) != '\n';
                            boolean last = end < content.length() && content.charAt(end) != '\n';

                            string = (first ? "\n" : "") + text + "\n" + "![aic:" + DisplayUtils.generateId() + "?" + CategoryStore.join(arrayList) + "]" + (last ? "\n" : "");
                            aiInsertActive = true;
                            replaceTextRange(start, end, string, true);
                            aiInsertActive = false;

                            if (a >= start) {
                                int len = string.length();
                                setSafeSelection(a + len, len + a);
                            } else {
                                setSafeSelection(a, a);
                            }

                            CategoryStore.getInstance().complete(guid);

                            SyncScheduler.getInstance().clearSyncTimes();

                            Editable mutable = getEditableText();

                            if (mutable != null) {
                                ExecutorUtil.execute2("main", new SpanRefreshRunnable(mutable, start, string, 0));
                            }

                        } else {

                            // The normal path keeps the placeholder. It re-parses its source with
                            // the categories and writes its markup back in place.
                            int a = get_selection_start();

                            isScrolling = true;

                            rectSpan.source.parse(CategoryStore.join(arrayList));

                            String string3 = rectSpan.source.toMarkup();
                            aiInsertActive = true;
                            replaceTextRange(start, end, string3, false);
                            aiInsertActive = false;

                            if (a >= start) {
                                int len = string3.length();
                                setSafeSelection(a + len, len + a);
                            } else {
                                setSafeSelection(a, a);
                            }

                            isScrolling = false;

                            CategoryStore.getInstance().complete(guid);

                            SyncScheduler.getInstance().clearSyncTimes();

                        }

                        // Only the first matching placeholder is handled.
                        break;

                    }

                }


                // autoSave applies to one reply only and is cleared after any successful reply.
                if (autoSave) {
                    autoSave = false;
                }

            } else if (event.finished) {

                refreshSpans();

            } else if (event.removed) {

                String key = event.key;
                // An empty key would match no block, so removal is skipped.
                if (!TextUtils.isEmpty(key)) {
                    removeBlockByKey(key);
                }
            }
        }
    }

}
