package co.renbevio.android.editor;

import app.apiclient.ChangeHistory;
import app.apiclient.StringUtils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.widget.EditText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.SelectionApplier;

import app.editor.EditorListener;
import app.editor.EditorTask;
import app.editor.RowColumnPair;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;
import app.editor.Section;

import app.storage.WriteLock;
import app.ai.CategoryStore;
import app.ai.ChatMessage;
import app.markdown.AiCardEmbed;
import app.markdown.AiThinkingEmbed;

import app.span.LabelSpan;
import app.span.BaseReplacementSpan;
import app.span.TextData;
import app.span.IndentSpan;
import app.span.SeparatorSpan;

import app.editor2.Sheet;

/**
 * EditText that keeps the note text in content, rewrites block and inline markup in place, and
 * inserts AI prompt markers.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
	public WeakReference listenerRef;
	public boolean hasFocusBlock;
	public boolean dirty;
	public String pendingText;
	public int selectedLine;
	public boolean dirty2;
	public Sheet cacheEntry = null;
	public final HashMap<String, Section> blockCache = new HashMap<>();
	public final ArrayList dividerItems = new ArrayList<>();
	public final ArrayList pendingSpans = new ArrayList<>();
	public TextPaint textPaint = null;
	public Paint backgroundPaint = null;
	public Paint codePaint = null;
	public Paint cursorPaint = null;
	public boolean batchEdit = false;
	public boolean batching3 = false;
	public boolean composing0 = false;
	public long lastEditTime = 0L;
	public boolean dirty3 = false;
	public boolean formatting = false;
	public boolean applyingSpan = false;
	public boolean reformatting = false;
	public int caretPosition = 0;
	public boolean drawing = false;
	public boolean foldingEnabled = false;
	public boolean applied = false;
	public long editSequence = 0L;
	public NotifyingSpannableBuilder content = null;
	public String contentCache = null;
	public int pendingCount = 0;
	public BaseReplacementSpan activeReplacement = null;
	public final ChangeHistory undoManager;
	public final ArrayList undoStack;
	public String currentWord;
	public boolean hasPrevMatch;
	public boolean aiInsertPending;
	public final ArrayList pendingEdits;
	public boolean batching2;
	public boolean dirty4;
	public final HashSet<String> blockTypes;
	public final Bitmap[] checkIcons;
	public final Bitmap[] bulletIcons;
	public TextPaint measurePaint;
	public final Timer blinkTimer;
	public boolean composing3;
	public boolean aiInsertActive;
	public boolean hasFocusBlock2;
	public final int defaultHeight;
	public final int dpThree;
	public KeyListener savedKeyListener;

	/**
	 * Removes the block formatting of the given tag starting at {@code start}, up to the next
	 * block that is not nested in it.
	 */
	public final void removeBlockStyle(int start, String caretAfterReset) {
		if (!isEditable()) return;
		ArrayList<String> removed = new ArrayList<>();
		SpannableStringBuilder builder = content;
		ArrayList<IndentSpan> spans = DisplayUtils.getSpans(builder, start, builder.length(), IndentSpan.class);
		int replacementEnd = -1, i = -1;
		boolean collapsedToHeading = false;
		if (!spans.isEmpty()) {
			for (IndentSpan indentSpan : spans) {
				int spanStartTemp = content.getSpanStart(indentSpan);
				int spanEnd = content.getSpanEnd(indentSpan);
				String formatKey = indentSpan.tag;
				int level = indentSpan.level;
				if (!formatKey.equals(caretAfterReset)) {
					if (formatKey.endsWith("unorderlist")) {
						// A list span under a different tag that is nested deeper than the matched
						// one is removed with it. An equal or shallower one ends the range.
						if (level > i) {
							removed.add(formatKey);
						} else {
							replacementEnd = spanStartTemp;
							break;
						}
					} else if (!collapsedToHeading || spanEnd - spanStartTemp > 1) {
						replacementEnd = spanStartTemp;
						break;
					}
					collapsedToHeading = false;
				} else if (caretAfterReset.endsWith("heading")) {
					collapsedToHeading = true;
					i = -1;
				} else {
					removed.add(formatKey);
					i = level;
					collapsedToHeading = false;
				}
			}
		}
		if (replacementEnd < 0)
            replacementEnd = content.length();
		RowColumnPair range = null;
		// i stays -1 unless a span with the given non-heading tag was met, so a heading tag or no
		// match deletes nothing.
		if (i >= 0)
            range = new RowColumnPair(start, replacementEnd - start);
		if (range != null) {
			if (!removed.isEmpty()) {
				for (String s : removed) {
					blockTypes.remove(s);
				}
			}

			int nextAfter = range.row + range.column;
			IndentSpan nextIndentSpan;
			// Checked before the deletion, while nextAfter still points just past the removed
			// range. nextAfter < length keeps getHeadingAt inside the text.
			boolean undo = (nextAfter - content.length() < 0) &&
					(nextIndentSpan = getHeadingAt(nextAfter)) != null && blockTypes.contains(nextIndentSpan.tag);
			deleteRange(range.row, range.row + range.column);
			// After the deletion, the span now at range.row is the one that followed, so its tag
			// is put back into blockTypes.
			if (undo) {
				IndentSpan indentSpan = getHeadingAt(range.row);
				if (indentSpan != null) {
					blockTypes.add(indentSpan.tag);
					refreshSpans();
				}
			}
		}
	}

	/** Turns the selected lines into a quote, converting existing block markers to "> ". */
	public final void toggleQuote() {
		int start = get_selection_start();
		int len = get_selection_end() - get_selection_start();
		int lineStart = findLineStart(start, content);
		int next = findNextLineStart(start + len, content);
		RowColumnPair ltl = (lineStart >= 0 && next >= 0) ? new RowColumnPair(lineStart, next - lineStart) : null;
		if (ltl == null) return;
		// A line that is empty or holds only "\n" just gets "> " at its start.
		if (ltl.column != 0 && (ltl.column != 1 || content.charAt(ltl.row) != '\n')) {
			NotifyingSpannableBuilder builder = content;
			ArrayList<IndentSpan> span = DisplayUtils.getSpans(builder, ltl.row, ltl.row + ltl.column, IndentSpan.class);
			if (!span.isEmpty()) {
				boolean updated = false;
				for (IndentSpan indentSpan : span) {
					if (blockTypes.contains(indentSpan.tag)) {
						removeSpan2(indentSpan);
						if (!updated) {
							updated = true;
						}
					}
				}
				// If any span had a listed block type, those spans are removed and the task is
				// queued instead of quoting.
				if (updated) {
					ExecutorUtil.run("main", new EditorTask(this, 13));
					return;
				}
				reformatting = true;
				int s = get_selection_start();
				int e = get_selection_end();
				ArrayList<Integer> list = new ArrayList<>();
				// Starts are taken before any edit. pos then carries the net length change so far,
				// so each start is moved to where it now lies.
				for (IndentSpan indentSpan : span) {
					list.add(content.getSpanStart(indentSpan));
				}
				batching2 = true;
				int pos = 0;
				for (int v : list) {
					v += pos;
					IndentSpan indentSpan = getHeadingAt(v);
					// A start with no span left stops the conversion of all remaining lines.
					if (indentSpan == null) break;
					String tag = indentSpan.tag;

					int end = content.getSpanEnd(indentSpan);
					applyingSpan = true;
					if (tag.endsWith("sep")) {
						replaceTextRange(v, end, "> ", true);
						// delta is the marker's new length minus its old one. For example,
						// replacing a 4-character marker with "> " gives -2, so later starts and
						// any selection end after it move 2 left.
						int delta = 2 - (end - v);
						pos += delta;
						// A selection bound moves only when the marker lies at or before it.
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("heading")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;
						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("unorderlist")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;
						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("orderedlist")) {
						RowColumnPair vr = getSpanRangeOf(v);
						if (vr == null) continue;
						end = vr.column;

						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;

						if (v <= s) {
							s += delta;
						}

						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("quote")) {
						continue;
					} else if (tag.endsWith("codeblock")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;

						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;

					} else if (tag.endsWith("commentblock")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;
						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else {
						replaceTextRange(v, v, "> ", true);
						pos += 2;
						if (v <= s) {
							s += 2;
						}
						if (v <= e) {
							e += 2;
						}
						continue;
					}
				}
				reformatting = false;
				// Commits the original line range once every marker is rewritten, while batching2
				// is still set.
				commitEdit(ltl);
				batching2 = false;
				setSafeSelection(s, e);
			}
		} else {
			applyingSpan = true;
			replaceTextRange(ltl.row, ltl.row, "> ", true);
		}
	}

	public final void insertAiPrompt(String inputText, String type, String optionalPrefix) {
		if (!isEditable()) return;
		if ("chat".equals(type) && TextUtils.isEmpty(optionalPrefix)) {
			String textDefault;
			int selectionStart = get_selection_start(), selectionEnd = get_selection_end();
			// A one-character selection counts as none, so the whole plain text is sent.
			if (selectionEnd - selectionStart > 1) {
				textDefault = getTrimmedText(selectionStart, selectionEnd);
			} else {
				textDefault = getPlainText();
			}
			if (!TextUtils.isEmpty(textDefault)) {
				String textInserted = StringUtils.joinWith(inputText, "\n>>>>\n", textDefault);
				requestAiCompletion(textInserted, type, optionalPrefix, "");
				return;
			}
			requestAiCompletion(inputText, type, optionalPrefix, "");
			return;
		}
		requestAiCompletion(inputText, type, optionalPrefix, "");
	}

	public final void deleteRange(int start, int end) {
		Editable editable = getEditableText();
		if (editable == null) return;
		if (!rangeWithinBounds(start, end) || end > editable.length()) {
			return;
		}
		// replaceInBlock returning false vetoes the deletion.
		if (!replaceInBlock(start, end, "")) {
			return;
		}
		setCursorVisible(false);
		formatting = true;
		// Collapses the selection to start before deleting. formatting is set only around this
		// call.
		super.setSelection(start, start);
		formatting = false;
		editable.delete(start, end);

		int endPoint = start;
		// Clamped in case the delete left the text shorter than start.
		if (endPoint > editable.length()) endPoint = editable.length();
		setSafeSelection(endPoint, endPoint);
		setCursorVisible(true);
	}

	/** Wraps the selection in {@code sep} on both sides, or removes an existing wrap of {@code sep}. */
	public final void toggleWrap(String sep) {
		if (getEditableText() == null) return;
		int sepLen = sep.length();
		String frameText = null;
		int frameStart = -1;
		if (!hasSelection()) {
			if (get_selection_start() < content.length()) {
				int selStart = get_selection_start();
				ArrayList<TextData> textDataArrayList = DisplayUtils.getSpans(content, selStart, selStart + 1, TextData.class);
				int frameLen = 0;
				if (!textDataArrayList.isEmpty()) {
					TextData frame = textDataArrayList.get(0);
					frameStart = content.getSpanStart(frame);
					frameLen = content.getSpanEnd(frame) - frameStart;
					frameText = frame.text;
				}
				// With the caret on an empty wrap of this sep (frame length exactly twice sep),
				// the pair is removed.
				if (sep.equals(frameText) && (frameLen == sepLen * 2)) {
					deleteRange(frameStart, frameStart + frameLen);
				} else {
					// Inserts sep at the caret, then a second sep after it, leaving the caret
					// between them. With sep "**" and the caret at 10, sep is inserted at 10 and
					// at 12, and the caret ends at 12.
					int end = get_selection_start() + sepLen;
					drawing = true;
					replaceTextRange(end - sepLen, end - sepLen, sep, true);
					caretPosition = sepLen;

					reformatting = true;
					replaceTextRange(end, end, sep, true);
					reformatting = false;
					drawing = false;
					setSafeSelection(end, end);
				}
			} else {
				int end = get_selection_start() + sepLen;
				drawing = true;
				replaceTextRange(end - sepLen, end - sepLen, sep, true);
				caretPosition = sepLen;
				reformatting = true;
				replaceTextRange(end, end, sep, true);
				reformatting = false;
				drawing = false;
				setSafeSelection(end, end);
			}
		} else {
			int selStart = get_selection_start();
			ArrayList<TextData> textDataArrayList = DisplayUtils.getSpans(content, selStart, selStart + 1, TextData.class);
			int frameLen = 0;
			if (!textDataArrayList.isEmpty()) {
				TextData frame = textDataArrayList.get(0);
				frameStart = content.getSpanStart(frame);
				frameLen = content.getSpanEnd(frame) - frameStart;
				frameText = frame.text;
			}
			int wrapLen = sepLen * 2;
			// A frame ending in a newline is measured without it, and only one sep is counted as
			// the wrap.
			if (!TextUtils.isEmpty(frameText) && content.charAt(frameStart + frameLen - 1) == '\n') {
				frameLen--;
				wrapLen = sepLen;
			}

			// Unwrapping needs the selection to cover exactly the frame's text.
			if (sep.equals(frameText) && (frameStart == get_selection_start() && frameLen == get_selection_end() - get_selection_start())) {
				int total = wrapLen + frameLen;
				int st = frameStart - sepLen;
				// Separators sit just outside the frame, from frameStart - sepLen. The range is
				// cut at the end of the text.
				int rangeLen = st + total > content.length() ? content.length() - frameStart + sepLen : total;
				ArrayList<SeparatorSpan> spans = DisplayUtils.getSpans(content, st, rangeLen + st, SeparatorSpan.class);
				// Collected in reverse so each deletion leaves the earlier ranges valid
				ArrayList<RowColumnPair> locations = new ArrayList<>();
				for (SeparatorSpan span : spans) {
					int spanStart = content.getSpanStart(span);
					int spanEnd = content.getSpanEnd(span);
					locations.add(0, new RowColumnPair(spanStart, spanEnd - spanStart));
				}
				drawing = true;
				for (RowColumnPair location : locations) {
					deleteRange(location.row, location.row + location.column);
				}
				drawing = false;
				// Selects the unwrapped text, which now begins where the leading separator was.
				setSafeSelection(st, frameLen + st);
			} else {
				// A selection containing a newline is cut back to the end of currentPosition(),
				// less a trailing newline.
				if (content.subSequence(get_selection_start(), get_selection_end()).toString().contains("\n")) {

					RowColumnPair rowColumnPair = currentPosition();
					SpannableStringBuilder builder = content;
					if (builder.subSequence(rowColumnPair.row, rowColumnPair.row + rowColumnPair.column).toString().endsWith("\n"))
						rowColumnPair.column--;
					setSafeSelection(get_selection_start(), rowColumnPair.row + rowColumnPair.column);
				}
				int paddingLeft = get_selection_start();
				int ln = get_selection_end() - get_selection_start();
				StringBuilder additionAtWrap = new StringBuilder();
				int currentPosition = paddingLeft + ln;
				int srt = paddingLeft;
				ArrayList<BaseReplacementSpan> replacements =
						DisplayUtils.getSpans(content, paddingLeft, currentPosition, BaseReplacementSpan.class);
				// Plain text between replacement spans is wrapped; the spans keep their own text
				for (BaseReplacementSpan span : replacements) {
					int st = content.getSpanStart(span), et = content.getSpanEnd(span);
					// With sep "*" over "ab", a span, then "cd", the result is "*ab*", the span's
					// text, then "*cd*".
					if (st > srt) {
						additionAtWrap.append(sep).append(
								content.subSequence(srt, st)).append(sep);
					}
					additionAtWrap.append(span.getText());
					srt = et;
				}
				if (srt < currentPosition)
					additionAtWrap.append(sep).append(
							content.subSequence(srt, currentPosition)).append(sep);
				replaceTextRange(paddingLeft, currentPosition, additionAtWrap.toString(), true);
				setSafeSelection(paddingLeft, additionAtWrap.length() + paddingLeft);
			}
		}
		scrollToSelection(true);
	}

	public final void commitEdit(RowColumnPair editRange) {
		RowColumnPair safe = clampSelection(editRange);
		if (safe == null) return;
		RowColumnPair lineRange = getLineRangeWithPrevious(safe);

		ChangeHistory history = undoManager;
		// Reformatting is skipped during batch edits and while the history is in progress.
		if (!batchEdit && lineRange != null && !history.inProgress) {
			formatRange(lineRange, true);
		}
		refreshSpans();

		if (!drawing && !history.inProgress &&
				!hasPrevMatch && !foldingEnabled &&
				!applied && !drawing && !reformatting &&
				isEditable()
		) {
			// foldingEnabled blocks further posts until it is cleared elsewhere. Each post carries
			// a new editSequence and the last edit time.
			foldingEnabled = true;
			long seq = ++editSequence;
			long lastEdit = lastEditTime;
			NotifyingSpannableBuilder content = this.content;
			post(new SelectionApplier(this, seq, lastEdit, content, 1));
		}

		// Cleared on every commit.
		hasPrevMatch = false;
		if (!batching3 && !composing0) {
			Sheet sheet = cacheEntry;
			// With a sheet, the text is stored at safe.row and the listener is told if it is still
			// alive. The undo stack and current word are then reset.
			if (sheet != null) {
				String text = getTextContent();
				sheet.editContent(safe.row, text);
				Reference reference = listenerRef;
				if (reference != null && reference.get() != null) {
					((EditorListener) listenerRef.get()).onResult(content);
				}
				undoStack.clear();
				currentWord = null;
				return;
			}
		}
		// The result of getTextContent is not used here.
		if (!batching3 && !composing0 && batchEdit) {
			getTextContent();
		}
	}

	public final void requestAiCompletion(String inputText, String type, String style, String codeBlockStart) {
		if (!validateAiInput(inputText, type, false)) return;
		ArrayList<ChatMessage> chatMessages = null;
		if (!TextUtils.isEmpty(style)) {
			String msg;
			CategoryStore store = CategoryStore.getInstance();
			// The style is looked up among thinking embeds first, then card embeds. If it is found
			// in neither, msg stays null and no history is passed.
			AiThinkingEmbed embeds = (AiThinkingEmbed) ((HashMap) store.thinkingEmbeds).get(style);
			if (embeds != null) {
				msg = embeds.query;
				if (msg == null) msg = "";
			} else {
				AiCardEmbed embed = (AiCardEmbed) ((HashMap) store.cardEmbeds).get(style);
				if (embed == null) {
					msg = null;
				} else {
					msg = embed.prompt;
					if (msg == null) msg = "";
				}
			}
			if (!TextUtils.isEmpty(msg)) {
				chatMessages = CategoryStore.parseItems(msg);
				// Only the last four messages are passed on
				if (chatMessages != null && chatMessages.size() > 4) {
					while (chatMessages.size() > 4) chatMessages.remove(0);
				}
			}
		}

		String promptSuffix = CategoryStore.buildPrompt(inputText, chatMessages, type);
		// An empty prompt aborts before the sheet is marked or any text changes.
		if (TextUtils.isEmpty(promptSuffix)) return;

		Sheet sheet = cacheEntry;
		// The first AI use of a sheet sets shared and writes used_ai = 1 under the database write
		// lock. cacheEntry must be set here.
		if (!sheet.shared) {
			sheet.shared = true;
			Database db = Database.getInstance();
			String[] args = {sheet.guid};
			WriteLock lock = db.writeLock;
			lock.acquire();
			db.execute("UPDATE sheets set used_ai = 1 where guid = ?", args);
			lock.release();
		}

		RowColumnPair localRowColumnPair;
		if (!TextUtils.isEmpty(style)) {
			localRowColumnPair = new RowColumnPair(get_selection_end(), 0);
			SpannableStringBuilder builder = content;
			ArrayList<LabelSpan> r = DisplayUtils.getSpans(builder, 0, builder.length(), LabelSpan.class);

			int stStyle = -1;
			// With a style, the insert goes at the end of the first label whose source text equals
			// it, preferring the cached section end.
			for (LabelSpan ltl : r) {
				if (ltl.source.text.equals(style)) {
					Section range = blockCache.get(style);
					if (range != null)
                        stStyle = range.endPosition;
					else
						stStyle = content.getSpanEnd(ltl);
					break;
				}
			}
			if (stStyle >= 0) {
				localRowColumnPair.row = stStyle;
			}
		} else {
			if (overlapsBlock(get_selection_start(), get_selection_end()) && !"ext_node".equals(type)) {
				int apos = get_selection_end();
				// Walks forward out of the block, stopping at the last character.
				while (overlapsBlock(apos, apos) && apos < content.length() - 1)
					apos++;
				localRowColumnPair = new RowColumnPair(apos, 0);
			} else {
				if (get_selection_end() > get_selection_start()) {
					int l = get_selection_end();
					// Collapses a selection to its end, so the insert goes there with length 0.
					setSafeSelection(l, l);
				}
				localRowColumnPair = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
			}
		}
		RowColumnPair paragraphRangePair = getParagraphRange(localRowColumnPair.row);

		// An insert at a collapsed caret inside a paragraph longer than one character starts on a
		// new line.
		boolean codeblockFallback = paragraphRangePair != null &&
				paragraphRangePair.column > 1 &&
				get_selection_start() == get_selection_end();

		// A newline follows the insert unless the next character already is one.
		String textSuffix = localRowColumnPair.row + localRowColumnPair.column < content.length() &&
				content.charAt(localRowColumnPair.row + localRowColumnPair.column) == '\n' ?
				"" : "\n";
		ArrayList<ChatMessage> messages = new ArrayList<>();
		messages.add(new ChatMessage("user", inputText));

		StringBuilder edit = new StringBuilder();
		edit.append(codeblockFallback ? "\n" : "");
		// Builds, for example, codeBlockStart, then "![ait:", the prompt, "?", the JSON of the
		// user message, "]" and "\n".
		StringUtils.appendParts(edit, TextUtils.isEmpty(codeBlockStart) ? "" : codeBlockStart, "![ait:", promptSuffix, "?");
		edit.append(CategoryStore.toJson(messages)).append("]").append(textSuffix);

		int start = localRowColumnPair.row;
		setSafeSelection(start, start);
		// Both flags are raised only across the replacement.
		aiInsertPending = true;
		aiInsertActive = true;
		replaceRange(edit.toString(), localRowColumnPair);
		aiInsertActive = false;
		aiInsertPending = false;
		scrollToSelection(true);
	}
}
