package co.renbevio.android.editor;

import bus.MessageBus;
import category.CategoryStore;
import app.apiclient.ChangeHistory;
import app.apiclient.StringUtils;
import app.editor.EditorEventB;
import app.editor.EditorItemRunnable;
import app.editor.EditorListener;
import app.editor.EditorPositionRunnable;
import app.editor.EditorTask;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import editing.Section;
import app.editor.TextEditorOps;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser2;
import app.editor2.Sheet;
import app.span.BaseReplacementSpan;
import app.span.CountBadgeSpan;
import app.span.EmptyReplacementSpan;
import app.span.ImageAttachmentSpan;
import app.span.IndentSpan;
import app.span.LabelSpan;
import app.span.LabelSpan2;
import app.span.StrikeTitleSpan;
import app.span.TableSpan;
import sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.IntRef;
import app.sync.SyncScheduler;
import sync.TextDefaults;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
   public static final int defaultValue;
   public final Bitmap[] bulletIcons;
   public TextPaint textPaint = null;
   public Paint bulletPaint = null;
   public Paint backgroundPaint = null;
   public Paint cursorPaint = null;
   public Paint cursorPaint2 = null;
   public boolean autoSave;
   public boolean autoContinue;
   public boolean readOnly = false;
   public boolean enabledFlag = false;
   public int aiDimmedBlockType;
   public int aiDimmedSocket;
   public Sheet cacheEntry = null;
   public boolean batchEdit2;
   public boolean suppressFooter;
   public String studioModel;
   public TextPaint measurePaint;
   public final ChangeHistory undoManager;
   public final ArrayList undoStack;
   public boolean composing3 = false;
   public boolean batching = false;
   public WeakReference listenerRef;
   public int expectedVersion = 0;
   public String currentWord;
   public int scrollOffset = 0;
   public long lastEditTime = 0L;
   public boolean contentLoaded = false;
   public boolean formatting = false;
   public boolean dirty3;
   public final int dpThree;
   public final int dpFive;
   public boolean textLoaded;
   public final int codeColor;
   public boolean called;
   public int lastCursor;
   public final Timer blinkTimer;
   public boolean cursorVisible;
   public int cursorIdx;
   public boolean isScrolling;
   public boolean scrollBlocked;
   public final HashMap blockCache = new HashMap();
   public final ArrayList actions = new ArrayList();
   public StringBuilder cellBuilder;
   public boolean inH3;
   public boolean inThead;
   public int anchorStart = -1;
   public int anchorEnd = -1;
   public boolean applyingSpan = false;
   public boolean reformatting = false;
   public boolean enabled = true;
   public NotifyingSpannableBuilder content = null;
   public String contentCache = null;
   public boolean hasSearchHit;
   public boolean hasPrevMatch;
   public final ArrayList pendingSpans;
   public boolean renumbering;
   public final HashSet blockTypes;
   public final HashMap spanCache;
   public boolean aiInsertActive;
   public final int codeMargin;
   public final int blockPadding;

   /**
    * Returns a span only when the selection covers exactly that span's bounds.
    */
   public final BaseReplacementSpan findSelectedSpan() {
      if (this.get_selection_start() >= 0 && this.hasSelection()) {
         BaseReplacementSpan span = this.getSpanAt(this.get_selection_start());
         if (span != null) {
            int spanStart = this.content.getSpanStart(span);
            int spanEnd = this.content.getSpanEnd(span);
            if (spanStart == this.get_selection_start() && spanEnd == this.get_selection_end()) {
               return span;
            }
         }
      }

      return null;
   }

   public final void applyBlockStyle(int position, String text, String type, boolean nested) {
      if (this.isEditable()) {
         IndentSpan heading = this.getHeadingAt(position);
         if (heading != null) {
            if (heading.type.equals(type)) {
               int spanEnd = this.content.getSpanEnd(heading);
               if (type.endsWith("heading")) {
                  // For headings, walk forward span by span until an unordered-list span is found
                  // or the content ends. The list item is then placed relative to that list.
                  while (heading != null && !heading.type.endsWith("unorderlist") && spanEnd < this.content.length()) {
                     spanEnd++;
                     heading = this.getHeadingAt(spanEnd);
                     spanEnd = this.content.getSpanEnd(heading);
                  }
               }

               if (heading != null && heading.type.endsWith("unorderlist")) {
                  int baseLevel = heading.level;
                  ArrayList spans = DisplayUtils.getSpans(this.content, spanEnd, this.content.length(), IndentSpan.class);
                  int insertAt;
                  if (spans.isEmpty()) {
                     insertAt = -1;
                  } else {
                     Iterator iterator = spans.iterator();

                     // Find the first following span that ends the current item's run. With
                     // nested, items at the same or deeper level are skipped; without it, only
                     // deeper items are. For example, with base level 1 and following levels 2, 1,
                     // 0, the non-nested case stops at the level-1 item and the nested case stops
                     // at the level-0 item.
                     while (true) {
                        if (!iterator.hasNext()) {
                           insertAt = -1;
                           break;
                        }

                        IndentSpan item = (IndentSpan)iterator.next();
                        insertAt = this.content.getSpanStart(item);
                        String itemType = item.type;
                        int itemLevel = item.level;
                        if (!itemType.endsWith("unorderlist")) {
                           break;
                        }

                        if (nested && itemLevel < baseLevel) {
                           break;
                        }

                        if (!nested && itemLevel <= baseLevel) {
                           break;
                        }
                     }
                  }

                  String prefix = "";
                  // position of the new list item once the optional leading newline is inserted
                  int listPosition = insertAt;
                  // When no stopping span exists, append at the end. If the text does not end in a
                  // newline, one is prefixed, which shifts the new item one character later.
                  if (insertAt < 0) {
                     insertAt = this.content.length();
                     listPosition = insertAt;
                     if (!this.content.toString().endsWith("\n")) {
                        prefix = "\n";
                        listPosition = insertAt + 1;
                     }
                  }

                  boolean foldable = false;
                  if (insertAt >= 0) {
                     if (insertAt < this.content.length()) {
                        IndentSpan next = this.getHeadingAt(insertAt);
                        if (next != null && this.blockTypes.contains(next.type)) {
                           foldable = true;
                        }
                     }

                     this.setSafeSelection(insertAt, insertAt);
                     this.applyingSpan = true;
                     StringBuilder builder = StringUtils.newBuilder(prefix);
                     // One tab per level, so level 2 yields "\t\t- ".
                     String tabs = String.join("", Collections.nCopies(baseLevel, "\t"));
                     String inserted = StringUtils.wrapLines(builder.append(tabs).append("- "), text, "\n");
                     this.replaceTextRange(insertAt, insertAt, inserted, true);
                     if (foldable) {
                        // This looks up the span just past the inserted text. If the block that
                        // followed was foldable, that span's type is registered too.
                        IndentSpan added = this.getHeadingAt(inserted.length() + insertAt);
                        if (added != null) {
                           this.blockTypes.add(added.type);
                           this.refreshSpans();
                        }
                     }

                     if (this.listenerRef != null && this.listenerRef.get() != null) {
                        IndentSpan listItem = this.getHeadingAt(listPosition);
                        if (listItem != null) {
                           ((EditorListener)this.listenerRef.get()).applyResult(this.content, listItem.type);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * With a selection, returns true when every indent span on the covered lines is an unordered
    * list, including when there are none.
    */
   public final boolean isUnorderedListSelected() {
      if (this.hasSelection()) {
         int lineStart = findLineStart(this.get_selection_start(), this.content);
         // One past the start of the selection end's line, clamped to the content length.
         int lineEnd = findLineStart(this.get_selection_end(), this.content) + 1;
         if (lineEnd > this.content.length()) {
            lineEnd = this.content.length();
         }

         ArrayList spans = DisplayUtils.getSpans(this.content, lineStart, lineEnd, IndentSpan.class);
         if (!spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
               if (!((IndentSpan)iterator.next()).type.endsWith("unorderlist")) {
                  return false;
               }
            }
         }

         return true;
      } else {
         IndentSpan span = this.getHeadingAt(this.get_selection_start());
         return span != null && span.type.endsWith("unorderlist");
      }
   }

   public final void clearText() {
      // composing3 is raised during the clear and restored in finally, even if clearing throws.
      boolean wasComposing = this.composing3;
      this.composing3 = true;

      try {
         if (this.getEditableText() != null) {
            this.getEditableText().clear();
         }
      } finally {
         this.composing3 = wasComposing;
      }
   }

   public final boolean isCollapsedAt(int position) {
      IndentSpan span = this.getHeadingAt(position);
      return span != null ? span.collapsed : false;
   }

   /**
    * The range is half-open, except when the selection reaches the end of text that lacks a final
    * newline. Then `to` is inclusive, so the caret after the last character still counts.
    */
   public final boolean isSelectionWithin(int from, int to) {
      int selectionStart = this.get_selection_start();
      if (selectionStart < 0) {
         return false;
      } else if (this.get_selection_end() >= this.content.length() && !this.content.toString().endsWith("\n")) {
         return selectionStart < from || selectionStart > to ? false : true;
      } else {
         return selectionStart < from || selectionStart >= to ? false : true;
      }
   }

   /**
    * True only when the whole selection lies in a single block, with both ends inclusive.
    */
   public final boolean isSelectionInBlock() {
      int selectionStart = this.get_selection_start();
      int selectionEnd = this.get_selection_end();
      if (!this.blockCache.isEmpty()) {
         Iterator iterator = this.blockCache.values().iterator();

         while (iterator.hasNext()) {
            Section section = (Section)iterator.next();
            if (selectionStart >= section.start && selectionEnd <= section.end) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns false when the switch is refused or the previous sheet could not be synced; in that
    * case cacheEntry keeps the old sheet. Off the main thread, the call is posted and reports true
    * at once.
    */
   public final boolean setPage(Sheet sheet) {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.post(new EditorItemRunnable(this, sheet, 0));
         return true;
      } else {
         if (this.loadSheetIfNeeded(sheet)) {
            this.contentCache = null;
            Sheet current = this.cacheEntry;
            boolean sheetChanged;
            boolean contentChanged;
            // Same guid means the same sheet; its content counts as changed only if pendingSync or
            // the text differs.
            if (current != null && sheet != null && current.guid.equals(sheet.guid)) {
               sheetChanged = false;
               contentChanged = this.cacheEntry.pendingSync != sheet.pendingSync
                  || !TextUtils.equals(this.cacheEntry.getContent(), sheet.getContent());
            } else {
               sheetChanged = true;
               contentChanged = true;
            }

            boolean wasComposing = this.composing3;
            // While composing or batching, an identical sheet is a no-op. Composing without a
            // batch refuses the switch.
            if (wasComposing || this.batching) {
               if (!sheetChanged && !contentChanged) {
                  return true;
               }

               if (wasComposing && !this.batching) {
                  return false;
               }
            }

            Sheet previous = this.cacheEntry;
            if (previous == sheet) {
               this.updateCursorState();
               return true;
            }

            // The previous sheet's text must be synced before it is replaced; the scheduler is
            // released whether or not the sync succeeds.
            if (previous != null && !this.readOnly) {
               Editable editable = this.getEditableText();
               if (editable != null) {
                  BaseInputConnection.removeComposingSpans(editable);
               }

               boolean synced = this.syncTextStorage();
               SyncScheduler.getInstance().release();
               if (!synced) {
                  return false;
               }
            }

            if (this.batching) {
               this.finishPendingEdit();
            }

            // Same sheet with a new object: carry the previous object's state over.
            if (!sheetChanged && previous != null && sheet != null) {
               sheet.copyFrom(previous);
            }

            if (contentChanged && !this.readOnly) {
               AttachmentCache.getInstance().footnoteCache.clear();
               CategoryStore categories = CategoryStore.instance();
               ((HashMap)categories.categoryMap).clear();
               ((HashMap)categories.aliasMap).clear();
            }

            if (!sheetChanged) {
               this.anchorStart = this.get_selection_start();
               this.anchorEnd = this.get_selection_end();
            }

            if (contentChanged) {
               this.resetState();
            }

            if (previous != null) {
               if (this.isEditable2()) {
                  previous.setKeepLoaded(false);
               }

               evictFromCache(previous);
            }

            if (contentChanged) {
               ++this.lastEditTime;
            }

            this.cacheEntry = sheet;
            if (this.isEditable2()) {
               Sheet loaded = this.cacheEntry;
               if (loaded != null) {
                  loaded.setKeepLoaded(true);
                  this.cacheCurrentSession();
               }
            }

            Sheet loaded = this.cacheEntry;
            // Text is loaded only for a pending sheet or an already loaded same sheet; otherwise
            // the editor is emptied.
            if (loaded != null && (loaded.pendingSync || !sheetChanged && this.cacheEntry.isLoaded())) {
               if (contentChanged) {
                  MarkdownParser2 parser = MarkdownParser2.getInstance();
                  String source = this.cacheEntry.getContent();
                  String defaultText = TextDefaults.defaultText;
                  AttributedString parsed = parser.parse(source == null ? "" : source);
                  // composing3 stays true while the text is set. On the large-text path it is left
                  // true, since loadLargeText sets it again.
                  this.composing3 = true;
                  this.content = parsed.getSpannable(false);
                  if (this.readOnly) {
                     if (DisplayUtils.isAvailable()) {
                        ExecutorUtil.execute2("main", new EditorTask(this, 1));
                     }

                     this.setText(this.content);
                     this.setEnabled(this.enabledFlag);
                     this.undoManager.reset();
                     this.composing3 = false;
                  } else if (parsed.text.toString().length() >= 100000) {
                     this.loadLargeText(parsed.text.toString());
                  } else {
                     this.setText(this.getStyledSlice(this.content.length()));
                     this.undoManager.reset();
                     this.composing3 = false;
                  }

                  if (parsed.text.length() == 0 && !DisplayUtils.isAvailable()) {
                     Sheet emptySheet = this.cacheEntry;
                     ExecutorUtil.execute2("main", new EditorItemRunnable(this, emptySheet, 1));
                  }
               }
            } else {
               this.clearText();
               this.content = new NotifyingSpannableBuilder();
            }

            this.updateCursorState();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Off the main thread, this posts itself. The pending edit is finished before the sheet is
    * evicted, and composing3 is set while the text is cleared.
    */
   public final void reset2() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.post(new EditorTask(this, 12));
      } else {
         this.finishPendingEdit();
         Sheet current = this.cacheEntry;
         if (current != null) {
            evictFromCache(current);
            if (this.isEditable2()) {
               this.cacheEntry.setKeepLoaded(false);
            }
         }

         this.composing3 = true;
         this.resetState();
         ++this.lastEditTime;
         this.cacheEntry = null;
         if (this.getEditableText() != null) {
            this.getEditableText().clear();
         }

         this.content = new NotifyingSpannableBuilder();
         this.composing3 = false;
         this.updateCursorState();
      }
   }

   /**
    * Matches a range that starts before a block and ends inside it, one that starts inside and
    * runs past the end, or one fully inside. A range that encloses a block on both sides matches
    * none of these.
    */
   public final boolean overlapsBlock(int from, int to) {
      if (!this.blockCache.isEmpty()) {
         Iterator iterator = this.blockCache.values().iterator();

         while (iterator.hasNext()) {
            Section section = (Section)iterator.next();
            int blockStart = section.start;
            int blockEnd = section.end;
            if (from <= blockStart && to >= blockStart && to <= blockEnd) {
               return true;
            }

            if (from >= blockStart && from <= blockEnd && to > blockEnd) {
               return true;
            }

            if (from >= blockStart && to <= blockEnd) {
               return true;
            }
         }
      }

      return false;
   }

   // Applies an edit that falls inside an embedded block's text and rewrites the block's tag to match.
   public final boolean replaceInBlock(int start, int end, String text) {
      boolean hasEmbed = text.contains("![img:")
         || text.contains("![lnk:")
         || text.contains("![ait:")
         || text.contains("![aic:")
         || text.contains("![tbl:")
         || text.contains("![fnt:");
      Iterator iterator = this.blockCache.values().iterator();
      String newline;
      ChangeHistory history;
      int tagStart;
      String key;
      String blockText;
      String params;
      boolean inline;
      int tagEnd;

      while (true) {
         boolean hasNext = iterator.hasNext();
         newline = "\n";
         history = this.undoManager;
         if (hasNext) {
            Section section = (Section)iterator.next();
            tagStart = section.textEnd;
            int blockEnd = section.end;
            inline = section.inline;
            tagEnd = section.tagEnd;
            params = section.params;
            int blockStart = section.start;
            key = section.key;
            int textStart = section.textStart;
            if (start <= tagStart && (end == tagStart + 1 && text.endsWith("\n"))) {
               int offset = start - textStart;
               int removed = end - start;
               // This branch handles newline-ended text that reaches one past tagStart. The block
               // text is built with one extra trailing character, so the offsets line up, and that
               // character is cut off before storing.
               StringBuilder builder = new StringBuilder(StringUtils.wrapLines(new StringBuilder(), section.text, "\n"));
               builder.replace(offset, offset + removed, text);
               // An edit that empties a block removes the whole block, unless undo history is
               // replaying.
               if (!history.inProgress && builder.length() == 0) {
                  this.removeBlockByKey(key);
                  return false;
               }

               // Growth past the size limit is not applied inline; a task is scheduled instead and
               // the edit is reported as handled.
               if (!history.inProgress && builder.length() - 1 > section.text.length() && builder.length() > 511 && text.length() > removed) {
                  ExecutorUtil.execute2("main", new EditorTask(this, 8));
                  return false;
               }

               if (!hasEmbed) {
                  blockText = builder.substring(0, builder.length() - 1);
                  section.text = blockText;
                  break;
               }
            } else {
               if ((start < textStart || text.equals("\n")) && start <= textStart || end > section.textLimit) {
                  // Newline-ended text inserted exactly at a block's start is let through; the
                  // loop just moves on to the next block.
                  if (start > blockStart || end != blockStart || !text.endsWith("\n")) {
                     boolean inProgress = history.inProgress;
                     // Outside undo or redo, an edit that crosses a block's start or end, or
                     // covers the first tag character, is refused.
                     if (!inProgress && start < blockStart && end >= blockStart && end <= blockEnd
                        || !inProgress && start >= blockStart && start <= blockEnd && end > blockEnd
                        || !inProgress && start <= tagStart && end >= tagStart + 1) {
                        return false;
                     }
                  }

                  continue;
               }

               int offset = start - textStart;
               int removed = end - start;
               StringBuilder builder = new StringBuilder(section.text);
               builder.replace(offset, offset + removed, text);
               if (!history.inProgress && builder.length() == 0) {
                  this.removeBlockByKey(key);
                  return false;
               }

               if (!history.inProgress && builder.length() > section.text.length() && builder.length() > 512 && text.length() > removed) {
                  ExecutorUtil.execute2("main", new EditorTask(this, 9));
                  return false;
               }

               if (!hasEmbed) {
                  blockText = builder.toString();
                  section.text = blockText;
                  break;
               }
            }
         }

         // Reached only when no block took the edit. The nulls make the key check below return
         // true, leaving the edit to the caller. This also happens when the text holds an embed
         // marker, because those iterations never break.
         params = null;
         tagStart = -1;
         key = null;
         blockText = null;
         tagEnd = -1;
         inline = false;
         break;
      }

      if (key == null) {
         return true;
      }

      ArrayList entries = CategoryStore.load(params);
      CategoryStore.store(blockText, entries);
      String serialized = CategoryStore.serialize(entries);
      StringBuilder tagBuilder = new StringBuilder();
      StringUtils.appendTag(tagBuilder, inline ? "" : newline, "![aic:", key, "?");
      String tag = tagBuilder.append(serialized).append("]").toString();
      this.setCursorVisible(false);
      boolean inProgress = history.inProgress;
      CategoryStore categories = CategoryStore.instance();
      ((HashMap)categories.aliasMap).remove(key);
      ((HashMap)categories.categoryMap).remove(key);
      this.aiInsertActive = true;
      this.reformatting = true;
      this.isScrolling = true;
      ++this.lastCursor;
      // The tag is replaced first, at its stored offsets; the edit then uses its original start
      // and end, and the delta below accounts for both changes.
      this.replaceTextRange(tagStart, tagEnd, tag, false);
      // Post-decrement: savedCursor keeps the raised value and lastCursor drops back by one. When
      // an undo or redo is in progress, the raised value is restored, so the second replacement
      // also runs with lastCursor raised and is lowered after it.
      int savedCursor = this.lastCursor--;
      this.isScrolling = false;
      if (inProgress) {
         this.lastCursor = savedCursor;
      }

      this.replaceTextRange(start, end, text, false);
      if (inProgress) {
         this.lastCursor--;
      }

      this.reformatting = false;
      this.aiInsertActive = false;
      this.setCursorVisible(true);
      int textDelta = text.length() - (end - start);
      // The range passed on covers both replacements. For example, typing "ab" over one character
      // gives textDelta 1; if the new tag is 30 characters and the old one 28, delta is 30 + 1 -
      // 28 = 3, so the range ends at tagEnd + 3.
      int delta = tag.length() + textDelta - (tagEnd - tagStart);
      this.commitEdit(new RowColumnPair(start, tagEnd + delta));
      if (!inProgress) {
         int cursor = text.length() + start;
         this.setSafeSelection(cursor, cursor);
      }

      return false;
   }

   public final void refreshSpan(BaseReplacementSpan span) {
      if (!this.enabledFlag
         || span instanceof ImageAttachmentSpan
         || span instanceof LabelSpan2
         || span instanceof CountBadgeSpan
         || span instanceof TableSpan) {
         this.setSafeSelection(this.content.getSpanStart(span), this.content.getSpanEnd(span));
      }
   }

   /**
    * First looks for an empty replacement span ending after the position, then for any replacement
    * span. The start and length go to the outputs, either of which may be null.
    */
   public final boolean findSpanAt(int position, IntRef startOut, IntRef lengthOut) {
      SpannableStringBuilder builder = this.content;
      if (builder == null) {
         return false;
      } else {
         ArrayList emptySpans = DisplayUtils.getSpans(builder, 0, Math.min(position + 1, builder.length()), EmptyReplacementSpan.class);
         boolean found = false;
         Iterator iterator = emptySpans.iterator();

         while (iterator.hasNext()) {
            EmptyReplacementSpan span = (EmptyReplacementSpan)iterator.next();
            int spanStart = this.content.getSpanStart(span);
            int spanEnd = this.content.getSpanEnd(span);
            if (spanEnd > position) {
               if (startOut != null) {
                  startOut.value = spanStart;
               }

               if (lengthOut != null) {
                  lengthOut.value = spanEnd - spanStart;
               }

               found = true;
               break;
            }
         }

         if (!found) {
            ArrayList spans = DisplayUtils.getSpans(this.content, 0, Math.min(position, this.content.length()), BaseReplacementSpan.class);
            Iterator spanIterator = spans.iterator();

            while (spanIterator.hasNext()) {
               BaseReplacementSpan span = (BaseReplacementSpan)spanIterator.next();
               int spanStart = this.content.getSpanStart(span);
               int spanEnd = this.content.getSpanEnd(span);
               if (spanEnd > position) {
                  if (startOut != null) {
                     startOut.value = spanStart;
                  }

                  if (lengthOut != null) {
                     lengthOut.value = spanEnd - spanStart;
                  }

                  return true;
               }
            }
         }

         return found;
      }
   }

   /**
    * The sheet is evicted only if it holds no edits. lastEditTime is bumped before unregistering.
    */
   public final void detachFromBus() {
      this.enabled = false;
      ++this.lastEditTime;
      if (this.isEditable2()) {
         Sheet current = this.cacheEntry;
         if (current != null) {
            current.setKeepLoaded(false);
            if (!this.cacheEntry.isEdited()) {
               evictFromCache(this.cacheEntry);
            }
         }
      }

      if (MessageBus.getDefault().isRegistered(this)) {
         MessageBus.getDefault().unregister(this);
      }

      this.updateCursorState();
   }

   public final void onToggleClick(EditorEventB event) {
      int level = event.level;
      int position = event.position;
      String type = event.type;
      if (!this.readOnly && (event.foldable || this.blockTypes.contains(type))) {
         boolean wasCollapsed = event.collapsed;
         // The event's collapsed flag is flipped first. A sheet that was expanded gets its range
         // set; one that was collapsed has its block span removed.
         event.collapsed = wasCollapsed ^ true;
         if (!wasCollapsed) {
            this.setSpanRange(position, level, type, true);
         } else {
            RowColumnPair range = this.getParagraphRange(position);
            if (range != null) {
               this.removeBlockSpan(type, range, level, true);
            }
         }
      }
   }

   /**
    * Out of range or without content this returns false. A strike-title span touching the position
    * makes it true; otherwise a locked label blocks editing inside it but not at its end.
    */
   public final boolean isEditableBoundary(int position) {
      SpannableStringBuilder builder = this.content;
      if (builder != null && position >= 0 && position < builder.length()) {
         boolean noStrike = DisplayUtils.getSpans(this.content, Math.max(0, position - 1), Math.min(position + 1, this.content.length()), StrikeTitleSpan.class).isEmpty();
         boolean result = !noStrike;
         if (noStrike) {
            ArrayList labels = DisplayUtils.getSpans(this.content, Math.max(0, position - 1), Math.min(position + 1, this.content.length()), LabelSpan.class);
            if (!labels.isEmpty()) {
               LabelSpan label = (LabelSpan)labels.get(0);
               return !label.source.locked || this.content.getSpanEnd(label) <= position;
            }
         }

         return result;
      } else {
         return false;
      }
   }

   public final void onSpanClick(int position, String type) {
      IndentSpan span = this.getHeadingAt(position);
      if (span != null) {
         String spanType = span.type;
         if (spanType.equals(type)) {
            if (this.blockTypes.contains(type)) {
               this.removeSpan2(span);
            } else {
               int spanStart = this.content.getSpanStart(span);
               this.setSpanRange(spanStart, span.level, spanType, false);
            }
         }
      }
   }

   @Override
   public final void insertAt(int start, int end) {
      // lastCursor is raised only for the duration of commitEdit.
      ++this.lastCursor;
      this.commitEdit(new RowColumnPair(start, end - start));
      --this.lastCursor;
      this.scrollToSelection(true);
   }

   public final void loadLargeText(String text) {
      this.composing3 = true;
      this.batching = true;
      this.updateCursorState();
      if (this.listenerRef != null && this.listenerRef.get() != null) {
         ((EditorListener)this.listenerRef.get()).finishEdit();
      }

      int length = text.length();
      // Each call bumps expectedVersion and hands the new value to the posted task. The first
      // chunk ends at the line end near character 10000, or earlier for shorter text.
      int version = ++this.expectedVersion;
      this.contentLoaded = false;
      this.post(new androidx.window.area.b(this, text, this.getLineEnd2(Math.min(10000, length)), version));
   }

   public final boolean isValidRange(int start, int end) {
      return this.content != null && start >= 0 && end >= start && end <= this.content.length();
   }

   @Override
   public final void deleteAt(int start, int end) {
      ExecutorUtil.execute2("main", new EditorPositionRunnable(this, start, end, 0));
   }
}
