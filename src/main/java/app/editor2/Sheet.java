/*
 * Holds one sheet's metadata and, once it is loaded, its text, and derives two views from that
 * text: a laid-out preview and a short plain-text abstract with bold ranges for headers.
 * editContent records an edit by storing the text, bumping changeSeq and scheduling a debounced
 * save on the shared single-thread SCHEDULER. saveToDatabase writes the text in a locked
 * transaction and may keep a history snapshot of the replaced text. It clears the edited flag only
 * when no newer edit or save request arrived while it ran. The object's monitor guards content,
 * flags and counters, while parsing and database I/O run outside it on values copied under it.
 */
package app.editor2;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import app.editor.NotifyingSpannableBuilder;
import app.events.SheetEvent;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser;
import app.markdown.PlainTextBuilder;
import app.mindmap.layout.ActionTask;
import app.renbevio.sheet.PrefsHelper;
import app.sync.Database;
import app.sync.ExportRunnable;
import app.sync.DisplayUtils;
import app.sync.EditorRepairTask;
import app.sync.ExecutorUtil;
import app.sync.IntRef;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.greenrobot.eventbus.EventBus;
import app.sync.CallbackResult;
import android.text.Spanned;

public final class Sheet {

	public final String guid;
	public final String title;
	public final String label;
	public final Date createTime;
	/**
	 * Set to the current time on each edit; saveToDatabase stores its milliseconds as the row's
	 * update_time.
	 */
	public volatile Date updateTime;
	public int position = 0;
	public final int type;
	public boolean shared;
	public boolean pinned = false;
	public boolean favorite = false;
	/**
	 * Null until loaded; editContent stores an empty string rather than null.
	 */
	public volatile String content = null;
	/**
	 * Built by refreshLayout and set back to null whenever the content is replaced through
	 * setContent or restoreContent.
	 */
	public NotifyingSpannableBuilder layout = null;
	/**
	 * Holds the parser's splitIndex from the last refreshLayout; 0 means nothing is measured, so
	 * the next edit always triggers a relayout.
	 */
	public final IntRef measure = new IntRef();
	/**
	 * Null marks the abstract as stale; getAbstract rebuilds it lazily.
	 */
	public String abstractText = null;
	/**
	 * Each entry is an int[]{start, end} offset pair into abstractText; null when there are no
	 * headers to bold.
	 */
	public ArrayList boldRanges = null;
	public int wordCount = 0;
	/**
	 * While false, editContent ignores edits, and saveToDatabase reports success only if nothing
	 * is marked edited.
	 */
	public volatile boolean loaded = false;
	public volatile boolean empty = true;
	public volatile boolean edited = false;
	/**
	 * Set after a clean save whose callback value is false; copyFrom overwrites this sheet only
	 * when this flag is false or the source's flag is also true.
	 */
	public volatile boolean pendingSync = false;
	/** When false, the sheet is dropped from the store after a clean save. */
	public boolean keepLoaded = false;
	public boolean deleted;
	/** Checked in the list's edit mode; the checked sheets are the selection. */
	public boolean closed;
	/**
	 * Upper bound on characters in the built abstract.
	 */
	private static final int MAX_ABSTRACT_LENGTH = 360;
	/**
	 * Upper bound on source characters counted by processedLength in buildAbstract, so very long
	 * text stops early.
	 */
	private static final int MAX_ABSTRACT_SOURCE_LENGTH = 1000;
	/**
	 * Caps the backoff exponent, so failed saves retry after 1, 2, 4, 8, then 16 seconds, and 16
	 * seconds after that, because 1000 << 4 stays under the 30 s cap.
	 */
	private static final int MAX_SAVE_RETRIES = 4;
	private static final long MAX_SAVE_RETRY_DELAY_MS = 30000;
	/**
	 * One thread, so scheduled saves for all sheets run one at a time in scheduled order.
	 */
	public static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new SheetThreadFactory());
	/**
	 * The most recently scheduled save; replaced and cancelled on each reschedule.
	 */
	public ScheduledFuture pendingSave;
	/**
	 * Incremented on every schedule and cancel, so each scheduled EditorRepairTask gets a distinct
	 * token.
	 */
	public long editSeq = 0;
	/**
	 * Count of failed commits since the last clean save; drives the retry delay.
	 */
	public int retryCount = 0;
	/** Incremented on every edit; a save only clears the edited flag when no edit happened while it ran. */
	public volatile long changeSeq = 0;

	/**
	 * Appends one character to the abstract and returns the new pending-space state. A deferred
	 * space is written first, but only between words, never at the start. Example: text "ab",
	 * pendingSpace true, c 'c' gives "ab c" and returns false. At the cap nothing is written and
	 * the pending state passes through unchanged.
	 */
	public static boolean appendChar(StringBuilder text, char c, boolean pendingSpace) {
		if (text.length() >= MAX_ABSTRACT_LENGTH) {
			return pendingSpace;
		}
		if (pendingSpace && text.length() > 0) {
			text.append(' ');
			// The space alone can reach the cap, and then the character is dropped.
			if (text.length() >= MAX_ABSTRACT_LENGTH) {
				return false;
			}
		}
		text.append(c);
		return false;
	}

	/**
	 * Adds at most one newline, never at the start or at the cap, so consecutive headers never
	 * produce blank lines.
	 */
	public static void appendNewline(StringBuilder text) {
		if (text.length() <= 0 || text.length() >= MAX_ABSTRACT_LENGTH) {
			return;
		}
		if (text.charAt(text.length() - 1) != '\n') {
			text.append('\n');
		}
	}

	public static boolean isLineBreak(char c) {
		// LF, CR and the Unicode line and paragraph separators.
		return c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029';
	}

	/**
	 * Length of the emphasis marker at index: 1 for a single * or _, 2 for a doubled ~, + or :,
	 * and 0 otherwise. A single ~ therefore stays as text. Example: "~~x" at 0 gives 2.
	 */
	public static int markerRunLength(int index, String str) {
		char c = str.charAt(index);
		if (c == '*' || c == '_') {
			return 1;
		}
		if ((c == '~' || c == '+' || c == ':') && index + 1 < str.length() && str.charAt(index + 1) == c) {
			return 2;
		}
		return 0;
	}

	/**
	 * If the text at index starts with two copies of c and a space, returns the position after
	 * that prefix and any following spaces or tabs; otherwise returns index. Example:
	 * skipPrefix('`', 0, "``  code") returns 4.
	 */
	public static int skipPrefix(char c, int index, String str) {
		int len = str.length();
		if (index + 2 < len && str.charAt(index) == c && str.charAt(index + 1) == c && str.charAt(index + 2) == ' ') {
			int i = index + 3;
			while (i < len && (str.charAt(i) == ' ' || str.charAt(i) == '\t')) {
				i++;
			}
			return i;
		}
		return index;
	}

	public static String tagLabel(int resId) {
		return "[" + wm_Application.getStringResource(resId) + "]";
	}

	/**
	 * Backticks toggle a code span whose characters are copied verbatim. Outside it, a backslash
	 * copies the next character literally, emphasis markers are dropped, and square brackets are
	 * removed. The result is trimmed. Example: "**a** [b]" becomes "a b".
	 */
	public static String stripMarkup(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		StringBuilder result = new StringBuilder(text.length());
		boolean inCodeSpan = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '`') {
				inCodeSpan = !inCodeSpan;
				continue;
			}
			if (inCodeSpan) {
				result.append(c);
				continue;
			}
			if (c == '\\' && i + 1 < text.length()) {
				result.append(text.charAt(i + 1));
				i++;
				continue;
			}
			int markerLen = markerRunLength(i, text);
			if (markerLen > 0) {
				i += markerLen - 1;
				continue;
			}
			if (c == '[' || c == ']') {
				continue;
			}
			result.append(c);
		}
		return result.toString().trim();
	}

	/**
	 * Appends a whole string, truncated so the target never passes MAX_ABSTRACT_LENGTH. The
	 * deferred space is added before the remaining room is computed, so it counts against the cap.
	 * Example: a target of length 358 with a pending space and the text "hello" gains " h".
	 */
	public static boolean appendText(String text, StringBuilder target, boolean pendingSpace) {
		if (TextUtils.isEmpty(text) || target.length() >= MAX_ABSTRACT_LENGTH) {
			return pendingSpace;
		}
		if (pendingSpace && target.length() > 0) {
			target.append(' ');
		}
		int remaining = MAX_ABSTRACT_LENGTH - target.length();
		if (text.length() > remaining) {
			target.append(text, 0, remaining);
			return false;
		}
		target.append(text);
		return false;
	}

	public final synchronized Date getUpdateTime() {
		return updateTime;
	}

	public final synchronized boolean isEdited() {
		return edited;
	}

	public final synchronized boolean isLoaded() {
		return loaded;
	}

	public final synchronized boolean isEmpty() {
		return empty;
	}

	public final synchronized String getContent() {
		return content;
	}

	/**
	 * Parses the current text into a spannable preview. The first width argument is 106dp, and the
	 * second is the screen width minus two 16dp and two 15dp margins. Content is read under the
	 * monitor, but parsing runs outside it. An empty sheet clears both layout and measure.
	 */
	public final void refreshLayout() {
		if (empty) {
			layout = null;
			measure.value = 0;
			return;
		}
		String text = getContent();
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		PlainTextBuilder parser = new PlainTextBuilder(DisplayUtils.dpToPx(106.0F, true),
				displayMetrics.widthPixels - DisplayUtils.dpToPx(16.0F, true) * 2 - DisplayUtils.dpToPx(15.0F, true) * 2);
		parser.splitIndex = 0;
		AttributedString parsed = parser.parseBlocks(text, true);
		// splitIndex is how much of the text the parser consumed; editContent uses it to skip
		// rebuilds for edits beyond it.
		measure.value = parser.splitIndex;
		layout = parsed.getSpannable(false);
	}

	/**
	 * Scans the markdown source once and builds a plain preview of at most MAX_ABSTRACT_LENGTH
	 * characters. Whitespace runs collapse to single spaces, and line-start syntax such as rules,
	 * headers, list, quote and code prefixes is consumed. Embedded tags become bracketed labels,
	 * link labels keep only their text, and header text is recorded in boldRanges. The result is
	 * trimmed, and the ranges are shifted to match.
	 */
	public final void buildAbstract() {
		if (empty) {
			abstractText = "";
			boldRanges = null;
			return;
		}
		String fileContent = getContent();
		if (fileContent == null) {
			fileContent = "";
		}
		StringBuilder result = new StringBuilder(Math.min(fileContent.length(), MAX_ABSTRACT_LENGTH));
		boldRanges = new ArrayList();
		boolean pendingSpace = false;
		boolean wasInCodeBlock = false;
		boolean wasInCodeSpan = false;
		// Starts true so the first line gets the same line-start handling as every later line.
		boolean prevWasNewline = true;
		boolean inHeader = false;
		int headerStart = -1;
		// Counts consumed source characters, plus the length of each inserted label. Text skipped
		// by jumping i, such as rules, prefixes and link targets, is not counted.
		int processedLength = 0;
		for (int i = 0; i < fileContent.length() && result.length() < MAX_ABSTRACT_LENGTH && processedLength < MAX_ABSTRACT_SOURCE_LENGTH; i++) {
			char c = fileContent.charAt(i);
			// A line break closes any open header, adding its bold range and a newline, and resets
			// the code-block and code-span flags. Other whitespace only defers a single space.
			if (Character.isWhitespace(c)) {
				processedLength++;
				if (isLineBreak(c)) {
					if (inHeader) {
						addBoldRange(result, headerStart);
						appendNewline(result);
						inHeader = false;
						headerStart = -1;
						pendingSpace = false;
					} else if (result.length() > 0) {
						pendingSpace = true;
					}
					prevWasNewline = true;
					wasInCodeBlock = false;
					wasInCodeSpan = false;
				} else if (result.length() > 0) {
					pendingSpace = true;
				}
				continue;
			}
			if (prevWasNewline) {
				int strLen = fileContent.length();
				char firstChar = fileContent.charAt(i);
				int hrStart = i;
				// A horizontal rule starts with three identical -, * or _ characters. Example:
				// "----" or "***  " is skipped whole, but "* * *" is not, because the second
				// character must repeat the first.
				if (firstChar == '-' || firstChar == '*' || firstChar == '_') {
					if (i + 2 < strLen && fileContent.charAt(i + 1) == firstChar && fileContent.charAt(i + 2) == firstChar) {
						int k = i + 3;
						while (k < strLen && !isLineBreak(fileContent.charAt(k))) {
							char ch2 = fileContent.charAt(k);
							if (ch2 != firstChar && ch2 != ' ' && ch2 != '\t') {
								break;
							}
							k++;
						}
						// Only a line made of the marker, spaces and tabs is a horizontal rule
						if (k >= strLen || isLineBreak(fileContent.charAt(k))) {
							hrStart = k;
						}
					}
				}
				// hrStart moves past i only when a rule was found; setting i to one before it
				// makes the next pass land on the line break.
				if (hrStart > i) {
					i = hrStart - 1;
					continue;
				}
				// Counts up to six leading '#'. A header also needs the next character to be a
				// space or tab and not a seventh '#'. Example: "## Title" sets headerPos to 3, and
				// "Title" is then bolded until the line ends.
				int hashCount = 0;
				int k = i;
				int strLen2 = fileContent.length();
				while (k < strLen2 && fileContent.charAt(k) == '#' && hashCount < 6) {
					k++;
					hashCount++;
				}
				int headerPos = i;
				if (hashCount != 0 && (k >= strLen2 || fileContent.charAt(k) != '#') && k < strLen2 && (fileContent.charAt(k) == ' ' || fileContent.charAt(k) == '\t')) {
					while (k < strLen2 && (fileContent.charAt(k) == ' ' || fileContent.charAt(k) == '\t')) {
						k++;
					}
					headerPos = k;
				}
				if (headerPos > i) {
					// Keeps each header on its own line in the abstract.
					if (result.length() > 0 && result.charAt(result.length() - 1) != '\n') {
						appendNewline(result);
					}
					i = headerPos - 1;
					headerStart = result.length();
					inHeader = true;
					prevWasNewline = false;
					pendingSpace = false;
					continue;
				}
				// A "`` " prefix marks a code line; the flag is applied only if the prefix is
				// consumed below, and it lasts until the line break.
				boolean codeBlockStart = i + 2 < fileContent.length() && fileContent.charAt(i) == '`' && fileContent.charAt(i + 1) == '`' && fileContent.charAt(i + 2) == ' ';
				char ch = fileContent.charAt(i);
				int posCheck = i;
				int strLen3 = fileContent.length();
				if (ch == '`') {
					posCheck = skipPrefix('`', i, fileContent);
				} else if (ch == '%') {
					posCheck = skipPrefix('%', i, fileContent);
				} else if (ch == '>' || ch == '-' || ch == '*' || ch == '+' || ch == '\u2022') {
					int next = i + 1;
					if (next < strLen3 && fileContent.charAt(next) == ' ') {
						if (ch == '-' && i + 4 < strLen3 && fileContent.charAt(i + 1) == ' ' && fileContent.charAt(i + 2) == '[' && (fileContent.charAt(i + 3) == ' ' || fileContent.charAt(i + 3) == 'x' || fileContent.charAt(i + 3) == 'X') && fileContent.charAt(i + 4) == ']') {
							next = i + 5;
						}
						while (next < strLen3 && (fileContent.charAt(next) == ' ' || fileContent.charAt(next) == '\t')) {
							next++;
						}
						posCheck = next;
					}
				} else if (Character.isDigit(ch)) {
					// Ordered list numbers such as "12. " are skipped, including any extra spaces
					// after the dot.
					int j = i + 1;
					while (j < strLen3 && Character.isDigit(fileContent.charAt(j))) {
						j++;
					}
					if (j + 1 < strLen3 && fileContent.charAt(j) == '.' && fileContent.charAt(j + 1) == ' ') {
						int j2 = j + 2;
						while (j2 < strLen3 && fileContent.charAt(j2) == ' ') {
							j2++;
						}
						posCheck = j2;
					}
				}
				// The prefix is dropped without emitting text, and the line no longer counts as
				// starting.
				if (posCheck > i) {
					i = posCheck - 1;
					wasInCodeBlock = codeBlockStart;
					prevWasNewline = false;
					continue;
				}
			}
			// Footnote tags produce no text. If no closing bracket follows, the abstract ends
			// here.
			if (i + 6 <= fileContent.length() && fileContent.startsWith("![fnt:", i)) {
				int closeBracket = fileContent.indexOf(']', i + 6);
				if (closeBracket <= i) {
					break;
				}
				i = closeBracket;
			} else if (i + 6 <= fileContent.length() && fileContent.startsWith("![img:", i)) {
				String label = tagLabel(R.string.flag_img);
				pendingSpace = appendText(label, result, pendingSpace);
				processedLength += label.length();
				int closeBracket = fileContent.indexOf(']', i + 6);
				if (closeBracket <= i) {
					break;
				}
				i = closeBracket;
				if (i + 1 < fileContent.length() && fileContent.charAt(i + 1) == '(') {
					int closeParen = fileContent.indexOf(')', i + 2);
					if (closeParen > i) {
						i = closeParen;
					}
				}
			} else {
				// A generic "![kind:...]" tag becomes a bracketed label chosen by its prefix;
				// kinds that are not recognised are labelled as images.
				if (c == '!' && i + 1 < fileContent.length() && fileContent.charAt(i + 1) == '[') {
					int closeBracket = fileContent.indexOf(']', i + 2);
					if (closeBracket > i) {
						String rest = fileContent.substring(i + 2, closeBracket);
						String label2;
						if (rest.startsWith("img:")) {
							label2 = tagLabel(R.string.flag_img);
						} else if (rest.startsWith("tbl:")) {
							label2 = tagLabel(R.string.flag_tbl);
						} else if (rest.startsWith("ait:") || rest.startsWith("aic:")) {
							label2 = tagLabel(R.string.flag_ai);
						} else if (rest.startsWith("lnk:")) {
							// Link labels use a display name derived from the URL without its
							// query string, falling back to the generic link string when that is
							// empty or throws.
							String linkUrl = rest.substring("lnk:".length());
							int queryIndex = linkUrl.indexOf("?");
							if (queryIndex >= 0) {
								linkUrl = linkUrl.substring(0, queryIndex);
							}
							String linkTitle = "";
							try {
								linkTitle = DisplayUtils.linkDisplayName(linkUrl);
							} catch (Exception ex) {
							}
							if (TextUtils.isEmpty(linkTitle)) {
								linkTitle = wm_Application.getStringResource(R.string.link);
							}
							label2 = "[" + stripMarkup(linkTitle) + "]";
						} else if (rest.startsWith("fnt:")) {
							label2 = "";
						} else {
							label2 = tagLabel(R.string.flag_img);
						}
						pendingSpace = appendText(label2, result, pendingSpace);
						processedLength += label2.length();
						i = closeBracket;
						if (i + 1 < fileContent.length() && fileContent.charAt(i + 1) == '(') {
							int closeParen = fileContent.indexOf(')', i + 2);
							if (closeParen > i) {
								i = closeParen;
							}
						}
						prevWasNewline = false;
						continue;
					}
				}
				if (c == '[') {
					int closeBracket = fileContent.indexOf(']', i + 1);
					// Only references with at least one character after '^', all of them digits,
					// such as "[^3]", are treated as footnotes.
					if (closeBracket > i + 2 && i + 1 < fileContent.length() && fileContent.charAt(i + 1) == '^') {
						int refPos = i + 2;
						while (refPos < closeBracket && Character.isDigit(fileContent.charAt(refPos))) {
							refPos++;
						}
						if (refPos >= closeBracket) {
							// Footnote references such as [^1] are left out
							i = closeBracket;
							prevWasNewline = false;
							continue;
						}
					}
					// A bracket that does not open a link is dropped and keeps the line-start state
					if (closeBracket <= i || closeBracket + 1 >= fileContent.length() || fileContent.charAt(closeBracket + 1) != '(') {
						continue;
					}
					// A link contributes only its markup-free label. The "(...)" target is
					// skipped, or just the bracket when no ')' follows.
					String linkLabel = stripMarkup(fileContent.substring(i + 1, closeBracket));
					pendingSpace = appendText(linkLabel, result, pendingSpace);
					processedLength += linkLabel.length();
					int closeParen = fileContent.indexOf(')', closeBracket + 2);
					if (closeParen > closeBracket) {
						i = closeParen;
					} else {
						i = closeBracket;
					}
				} else if (c == ']') {
					// A stray ']' is dropped, along with any parenthesised target right after it.
					if (i + 1 < fileContent.length() && fileContent.charAt(i + 1) == '(') {
						int closeParen = fileContent.indexOf(')', i + 2);
						if (closeParen > i) {
							i = closeParen;
						}
					}
					continue;
				} else if (wasInCodeBlock) {
					pendingSpace = appendChar(result, c, pendingSpace);
					processedLength++;
				} else if (c == '`') {
					wasInCodeSpan = !wasInCodeSpan;
					processedLength++;
				} else if (wasInCodeSpan) {
					pendingSpace = appendChar(result, c, pendingSpace);
					processedLength++;
				} else if (c == '\\' && i + 1 < fileContent.length() && !isLineBreak(fileContent.charAt(i + 1))) {
					pendingSpace = appendChar(result, fileContent.charAt(i + 1), pendingSpace);
					processedLength += 2;
					i++;
				} else {
					int markerLen = markerRunLength(i, fileContent);
					if (markerLen > 0) {
						processedLength += markerLen;
						i += markerLen - 1;
					} else {
						pendingSpace = appendChar(result, c, pendingSpace);
						processedLength++;
					}
				}
			}
			prevWasNewline = false;
		}
		// A header that runs to the end of the scanned text still gets its bold range.
		if (inHeader) {
			addBoldRange(result, headerStart);
		}
		String textResult = result.toString();
		if (!TextUtils.isEmpty(textResult)) {
			// Trims whitespace from both ends and moves each bold range into the trimmed
			// coordinates, clipping it at the end. Example: "# Hi" builds "Hi\n" with range [0,2];
			// trimming gives "Hi" and keeps [0,2].
			int start = 0;
			int end = textResult.length();
			while (start < end && Character.isWhitespace(textResult.charAt(start))) {
				start++;
			}
			while (end > start && Character.isWhitespace(textResult.charAt(end - 1))) {
				end--;
			}
			if (boldRanges != null) {
				ArrayList adjustedBoldRanges = new ArrayList();
				int length = Math.max(0, end - start);
				Iterator i = boldRanges.iterator();
				while (i.hasNext()) {
					int[] range = (int[]) i.next();
					if (range == null || range.length < 2) {
						continue;
					}
					int rangeStart = Math.max(range[0], start) - start;
					int rangeEnd = Math.min(range[1], end) - start;
					// Ranges that clipping leaves empty or out of bounds are dropped, and an empty
					// list becomes null.
					if (rangeStart >= 0 && rangeEnd > rangeStart && rangeEnd <= length) {
						adjustedBoldRanges.add(new int[]{rangeStart, rangeEnd});
					}
				}
				boldRanges = adjustedBoldRanges.isEmpty() ? null : adjustedBoldRanges;
			}
			abstractText = textResult.substring(start, end);
		} else {
			abstractText = "";
			boldRanges = null;
		}
	}

	/**
	 * Records header text from start to the current end, ignoring trailing whitespace. Nothing is
	 * added when the header produced no text or boldRanges is null.
	 */
	public final void addBoldRange(StringBuilder result, int start) {
		if (start < 0 || start >= result.length()) {
			return;
		}
		int end = result.length();
		while (end > start && Character.isWhitespace(result.charAt(end - 1))) {
			end--;
		}
		if (end > start && boldRanges != null) {
			boldRanges.add(new int[]{start, end});
		}
	}

	/**
	 * Builds lazily under the monitor, so concurrent callers never see a partly built abstract.
	 */
	public final synchronized String getAbstract() {
		if (abstractText == null) {
			buildAbstract();
		}
		return abstractText;
	}

	/**
	 * Applies a bold span for each valid header range, then a 15dip size span over the whole
	 * abstract.
	 */
	public final synchronized SpannableStringBuilder getStyledAbstract() {
		CharSequence text = getAbstract();
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		if (boldRanges != null) {
			int length = spannable.length();
			Iterator i = boldRanges.iterator();
			while (i.hasNext()) {
				int[] range = (int[]) i.next();
				if (range.length >= 2 && range[0] >= 0 && range[1] > range[0] && range[1] <= length) {
					// Ranges that do not fit the current abstract are skipped.
					spannable.setSpan(new StyleSpan(Typeface.BOLD), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		if (spannable.length() > 0) {
			spannable.setSpan(new AbsoluteSizeSpan(15, true), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * Applies an edit only to a loaded sheet, with offset being where the edit happened. A
	 * relayout is needed only if the offset lies within the measured prefix or nothing is
	 * measured. Example: with measure 500, an edit at 800 skips refreshLayout, though the abstract
	 * is still rebuilt later because it was cleared. Each call restarts the 600 ms save timer, so
	 * a burst of typing saves once, 600 ms after the last keystroke.
	 */
	public final void editContent(int offset, String newContentStr) {
		if (offset < 0) {
			return;
		}
		boolean shouldRefresh;
		synchronized (this) {
			if (loaded) {
				content = newContentStr != null ? newContentStr : "";
				edited = true;
				changeSeq++;
				updateTime = new Date();
				empty = TextUtils.isEmpty(content);
				abstractText = null;
				shouldRefresh = offset <= measure.value || measure.value == 0;
			} else {
				return;
			}
		}
		scheduleSaveDelayed(600);
		if (shouldRefresh) {
			try {
				// Runs outside the monitor; the layoutChanged event is posted only after a
				// relayout, while the plain edit event below is always posted.
				refreshLayout();
				SheetEvent evt = new SheetEvent();
				HashMap params = new HashMap();
				params.put("guid", guid);
				evt.data = params;
				evt.layoutChanged = true;
				EventBus.getDefault().post(evt);
			} catch (RuntimeException re) {
				Log.e("wm_Sheet", "Failed to refresh sheet abstract after an edit", re);
			}
		}
		try {
			SheetEvent event = new SheetEvent();
			HashMap params = new HashMap();
			params.put("guid", guid);
			event.data = params;
			EventBus.getDefault().post(event);
		} catch (RuntimeException re) {
			Log.e("wm_Sheet", "Failed to notify sheet edit", re);
		}
	}

	/**
	 * Replaces any scheduled save with a new one carrying a fresh token; a negative delay becomes
	 * 0. cancel(false) does not interrupt a save that is already running.
	 */
	public final void scheduleSaveDelayed(long delayMs) {
		synchronized (this) {
			if (pendingSave != null) {
				pendingSave.cancel(false);
			}
			editSeq++;
			long token = editSeq;
			pendingSave = SCHEDULER.schedule(new EditorRepairTask(this, token, 2), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Replaces the text and clears the derived layout and abstract; edited and changeSeq stay as
	 * they are.
	 */
	public final synchronized void setContent(String contentStr, boolean isLoaded) {
		content = contentStr;
		loaded = isLoaded;
		empty = TextUtils.isEmpty(this.content);
		layout = null;
		abstractText = null;
	}

	/**
	 * Same as setContent, except the sheet is always marked loaded.
	 */
	public final synchronized void restoreContent(String contentStr) {
		content = contentStr;
		loaded = true;
		empty = TextUtils.isEmpty(contentStr);
		layout = null;
		abstractText = null;
	}

	public final synchronized void setKeepLoaded(boolean keep) {
		keepLoaded = keep;
	}

	/**
	 * True while saveToDatabase is writing; a second save arriving meanwhile sets saveRequested
	 * instead of writing.
	 */
	public boolean saving = false;
	public boolean saveRequested = false;
	public boolean saveQueued = false;

	/**
	 * Queues a save task on the named save thread at most once while saveQueued is set.
	 */
	public final void scheduleSave() {
		synchronized (this) {
			if (saveQueued) {
				return;
			}
			saveQueued = true;
		}
		ExecutorUtil.execute2("co.renbevio.android.sheet_save_thread", new ActionTask(2, this));
	}

	/**
	 * Returns true when the sheet ends up clean. Under the monitor it copies the text, time and
	 * changeSeq, or bails out if another save is running. It then writes inside db.lock and a
	 * transaction. Afterwards it settles the flags, any backoff, whether to save again, and
	 * whether to drop the sheet from the store.
	 */
	public final boolean saveToDatabase() {
		if (!isLoaded()) {
			return !isEdited();
		}
		// Any timer-driven save is superseded by this direct save.
		cancelPendingSave();
		String currentContent;
		Date currentUpdateTime;
		long savedSeq;
		synchronized (this) {
			if (!edited) {
				retryCount = 0;
				return true;
			}
			if (saving) {
				// The running save sees this flag when it finishes and schedules another pass.
				saveRequested = true;
				return false;
			}
			currentContent = content != null ? content : "";
			currentUpdateTime = updateTime != null ? new Date(updateTime.getTime()) : null;
			savedSeq = changeSeq;
			saving = true;
			saveRequested = false;
		}
		Database db = Database.getInstance();
		String safeGuid = guid != null ? guid : "";
		SQLiteDatabase sqlDb = db.db;
		long updateTimeMs = (currentUpdateTime != null ? currentUpdateTime : new Date()).getTime();
		boolean didCommit = false;
		boolean contentMerged = false;
		boolean inTransaction = false;
		db.lock.lock();
		try {
			try {
				sqlDb.beginTransaction();
				inTransaction = true;
				ArrayList historyRows = db.query("SELECT update_time, content from sheets_history where sheet_guid = ? ORDER BY update_time DESC limit 1", new String[]{safeGuid});
				long lastHistoryTime = 0L;
				String lastHistoryContent = "";
				if (!historyRows.isEmpty()) {
					lastHistoryTime = Database.parseTime((String) ((ArrayList) historyRows.get(0)).get(0));
					lastHistoryContent = (String) ((ArrayList) historyRows.get(0)).get(1);
					if (lastHistoryContent == null) {
						lastHistoryContent = "";
					}
				}
				String savedContent = "";
				long dbTime = 0L;
				ArrayList dbVersionData = db.query("SELECT need_sync, need_sync_content, content, update_time from sheets where guid = ?", new String[]{safeGuid});
				// If the sheet row is missing, nothing is written and the transaction is not
				// committed.
				boolean rowUpdated = !dbVersionData.isEmpty();
				if (rowUpdated) {
					ArrayList row = (ArrayList) dbVersionData.get(0);
					String ns = (String) row.get(0);
					if (ns == null) {
						ns = "";
					}
					int needSync = 0;
					try {
						needSync = Integer.parseInt(ns);
					} catch (Exception e) {
					}
					String ncs = (String) row.get(1);
					if (ncs == null) {
						ncs = "";
					}
					int needSyncContent = 0;
					try {
						needSyncContent = Integer.parseInt(ncs);
					} catch (Exception e2) {
					}
					String dbContent = (String) row.get(2);
					if (dbContent == null) {
						dbContent = "";
					}
					String dbUpdateTime = (String) row.get(3);
					dbTime = Database.parseTime(dbUpdateTime != null ? dbUpdateTime : "");
					// When need_sync is 2 or the guid is in the new-sheet set, the text is written
					// with need_sync_content 0. Otherwise, need_sync_content 2 or 4 sends the text
					// through updateConflictedContent, and any other value writes it and sets
					// need_sync_content to 1.
					if (needSync != 2 && !((HashSet) Database.getNewSheetGuids()).contains(safeGuid)) {
						if (needSyncContent == 2 || needSyncContent == 4) {
							contentMerged = db.updateConflictedContent(safeGuid, currentContent);
							rowUpdated = contentMerged;
						} else {
							rowUpdated = db.execute("UPDATE sheets set content = ?, need_sync_content = 1, update_time = ? where guid = ?", new String[]{currentContent, String.valueOf(updateTimeMs), safeGuid}, true);
						}
					} else {
						rowUpdated = db.execute("UPDATE sheets set content = ?, need_sync_content = 0, update_time = ? where guid = ?", new String[]{currentContent, String.valueOf(updateTimeMs), safeGuid}, true);
					}
					savedContent = dbContent;
				}
				// Keep a history snapshot of the previous content when it differs enough from the last snapshot
				if (rowUpdated && !contentMerged && savedContent.length() > 3) {
					long timeSpanSeconds = (updateTimeMs - lastHistoryTime) / 1000L;
					if (!savedContent.equals(lastHistoryContent)) {
						boolean takeSnapshot = true;
						// Small changes, at most 30 characters of length difference and an edit
						// distance of 50, skip the snapshot when the last snapshot is under 30
						// seconds old or within 10 edits of the stored text.
						if (Math.abs(currentContent.length() - savedContent.length()) <= 30
								&& DisplayUtils.boundedEditDistance(50, savedContent, currentContent) <= 50) {
							if (timeSpanSeconds < 30L || DisplayUtils.boundedEditDistance(10, lastHistoryContent, savedContent) < 10) {
								takeSnapshot = false;
							} else {
								// Otherwise the skip depends on the distance from the last
								// snapshot and on the elapsed time. The allowed distance is 100 up
								// to 10 minutes, then 90 up to 30 minutes, 70 up to an hour, 50 up
								// to three hours, and 30 beyond. Example: after 2700 s, a distance
								// of 60 skips the snapshot, and 80 keeps it.
								int distance = DisplayUtils.boundedEditDistance(100, lastHistoryContent, currentContent);
								if (distance <= 100 && (timeSpanSeconds <= 10800L || distance <= 30)
										&& (timeSpanSeconds <= 3600L || distance <= 50)
										&& (timeSpanSeconds <= 1800L || distance <= 70)
										&& (timeSpanSeconds <= 600L || distance <= 90)) {
									takeSnapshot = false;
								}
							}
						}
						if (takeSnapshot) {
							String historyGuid = DisplayUtils.newGuid().toLowerCase();
							IntRef charCount = new IntRef();
							IntRef historyWords = new IntRef();
							// The snapshot stores the replaced text, its word count and its own
							// update time, not the new ones.
							PrefsHelper.countWords(savedContent, 0, charCount, historyWords);
							String[] values = new String[]{historyGuid, safeGuid, savedContent, String.valueOf(historyWords.value), String.valueOf(dbTime)};
							if (db.execute("INSERT INTO sheets_history (guid, sheet_guid, content, word_count, update_time) Values (?, ?, ?, ?, ?)", values, true)) {
								// Runs only after a successful insert and removes the oldest row
								// once there are more than 10, so at most 10 snapshots remain.
								db.execute("DELETE FROM sheets_history WHERE rowid IN (SELECT rowid FROM sheets_history WHERE sheet_guid = ? ORDER BY update_time ASC LIMIT 1) and (SELECT count(*) FROM sheets_history WHERE sheet_guid = ?) > 10", new String[]{safeGuid, safeGuid}, false);
							}
						}
					}
				}
				if (rowUpdated) {
					sqlDb.setTransactionSuccessful();
					didCommit = true;
				}
			} catch (RuntimeException e3) {
				Log.e("wm_DB", "Failed to save sheet ".concat(safeGuid), e3);
				didCommit = false;
			} finally {
				if (inTransaction) {
					try {
						sqlDb.endTransaction();
					} catch (RuntimeException e4) {
						Log.e("wm_DB", "Failed to commit sheet save ".concat(safeGuid), e4);
						didCommit = false;
					}
				}
			}
		} finally {
			db.lock.unlock();
		}
		if (!didCommit) {
			Log.e("wm_DB", "Sheet save was not committed (guid: " + safeGuid + ", length: " + currentContent.length() + ")");
		}
		// The callback value is true only when the commit went through the conflict-merge path.
		boolean saveSucceeded = didCommit && contentMerged;
		CallbackResult callbackData = new CallbackResult();
		callbackData.value = saveSucceeded;
		boolean cleanState;
		long retryDelayMs;
		boolean shouldSaveAgain;
		synchronized (this) {
			saving = false;
			// Clean only if the commit succeeded, no edit bumped changeSeq since the copy was
			// taken, and no save was requested meanwhile.
			cleanState = didCommit && savedSeq == changeSeq && !saveRequested;
			if (cleanState) {
				edited = false;
				retryCount = 0;
				if (!saveSucceeded) {
					pendingSync = true;
				}
				retryDelayMs = 0;
			} else {
				edited = true;
				if (!didCommit) {
					// Example: on the third consecutive failure, retryCount is 2 before the
					// increment, so the retry waits 4000 ms.
					long delayShift = Math.min(retryCount++, MAX_SAVE_RETRIES);
					retryDelayMs = Math.min(MAX_SAVE_RETRY_DELAY_MS, 1000L << delayShift);
				} else {
					retryDelayMs = 0;
				}
			}
			shouldSaveAgain = saveRequested || edited;
			saveRequested = false;
		}
		if (didCommit) {
			// The result is handed to the main thread only after a commit.
			ExecutorUtil.runOnMain(new ActionTask(3, callbackData));
		}
		if (cleanState) {
			boolean keepLoaded;
			synchronized (this) {
				keepLoaded = this.keepLoaded;
			}
			if (!keepLoaded) {
				SheetStore store = SheetStore.getInstance();
				String storeKey = guid;
				if (!TextUtils.isEmpty(storeKey)) {
					// The two-argument remove drops the entry only if it still maps to this
					// instance, so a newer object for the same guid stays in the store.
					store.sheetsByGuid.remove(storeKey, this);
				}
			}
		}
		if (shouldSaveAgain) {
			// A save request that was ignored while an older save was running must still persist the newer text.
			scheduleSaveDelayed(didCommit ? 0 : retryDelayMs);
		}
		return cleanState;
	}

	/**
	 * Cancels the timer, runs a save on the save thread and waits for it, returning the result
	 * read from savedBox. It returns false on timeout or on a runtime exception.
	 */
	public final boolean waitForSave() {
		String snapshotGuid = guid;
		cancelPendingSave();
		try {
			final boolean[] savedBox = new boolean[1];
			final Sheet targetSheet = this;
			boolean done = ExecutorUtil.runOnSaveThread(new ExportRunnable(16, targetSheet, savedBox));
			if (!done) {
				Log.w("wm_Sheet", "Timed out waiting for sheet save " + snapshotGuid);
				return false;
			}
			return savedBox[0];
		} catch (RuntimeException re) {
			Log.e("wm_Sheet", "Failed to wait for sheet save " + snapshotGuid, re);
			return false;
		}
	}

	/**
	 * Adopts another instance's loaded state for the same sheet. The source is copied under its
	 * own monitor, with bold ranges deep-copied, and applied under this monitor afterwards, so
	 * both locks are never held at once. The layout object itself is shared, not copied.
	 */
	public final void copyFrom(Sheet source) {
		if (source == null) {
			return;
		}
		boolean sourceLoaded;
		boolean sourcePendingSync;
		boolean sourceEdited;
		boolean sourceKeepLoaded;
		Date sourceUpdateTime;
		String sourceContent;
		NotifyingSpannableBuilder sourceLayout;
		int sourceMeasure;
		String sourceAbstract;
		ArrayList sourceBoldRanges;
		int sourceWordCount;
		boolean sourceEmpty;
		long sourceChangeSeq;
		synchronized (source) {
			sourceLoaded = source.loaded;
			sourcePendingSync = source.pendingSync;
			sourceEdited = source.edited;
			sourceKeepLoaded = source.keepLoaded;
			sourceUpdateTime = source.updateTime == null ? null : new Date(source.updateTime.getTime());
			sourceContent = source.content;
			sourceLayout = source.layout;
			sourceMeasure = source.measure.value;
			sourceAbstract = source.abstractText;
			ArrayList boldRanges = source.boldRanges;
			if (boldRanges == null) {
				sourceBoldRanges = null;
			} else {
				sourceBoldRanges = new ArrayList(boldRanges.size());
				Iterator iterator = boldRanges.iterator();
				while (iterator.hasNext()) {
					int[] range = (int[]) iterator.next();
					if (range != null) {
						sourceBoldRanges.add(range.clone());
					}
				}
			}
			sourceWordCount = source.wordCount;
			sourceEmpty = source.empty;
			sourceChangeSeq = source.changeSeq;
		}
		// Nothing is copied from an unloaded source, or from one that is neither kept loaded nor
		// edited.
		if (!sourceLoaded || (!sourceKeepLoaded && !sourceEdited)) {
			return;
		}
		synchronized (this) {
			if (!pendingSync || sourcePendingSync) {
				edited = sourceEdited;
				// updateTime only moves forward, and wordCount only grows.
				if (updateTime == null || (sourceUpdateTime != null && sourceUpdateTime.getTime() > updateTime.getTime())) {
					updateTime = sourceUpdateTime == null ? null : new Date(sourceUpdateTime.getTime());
				}
				content = sourceContent;
				loaded = true;
				layout = sourceLayout;
				measure.value = sourceMeasure;
				abstractText = sourceAbstract;
				boldRanges = sourceBoldRanges;
				wordCount = Math.max(wordCount, sourceWordCount);
				empty = sourceEmpty;
				changeSeq = sourceChangeSeq;
				keepLoaded = sourceKeepLoaded;
			}
		}
	}

	/**
	 * Sets the local flag, then writes fav under db.lock. need_sync values 2 and 3 are left as
	 * they are; any other value becomes 1 so the change gets synced.
	 */
	public final void setFavorite(boolean isFavorite) {
		favorite = isFavorite;
		Database db = Database.getInstance();
		String fav = isFavorite ? "1" : "0";
		db.lock.lock();
		ArrayList syncData = db.query("SELECT need_sync from sheets where guid = ?", new String[]{guid});
		int needSync = 0;
		if (!syncData.isEmpty()) {
			String s = (String) ((ArrayList) syncData.get(0)).get(0);
			if (s == null) {
				s = "";
			}
			try {
				needSync = Integer.parseInt(s);
			} catch (Exception e) {
			}
		}
		if (needSync == 2 || needSync == 3) {
			db.query("UPDATE sheets set fav = ? where guid = ?", new String[]{fav, guid});
		} else {
			db.query("UPDATE sheets set fav = ?, need_sync = 1 where guid = ?", new String[]{fav, guid});
		}
		db.lock.unlock();
	}

	/**
	 * Same flow as setFavorite, but for the pin column.
	 */
	public final void setPinned(boolean isPinned) {
		pinned = isPinned;
		Database db = Database.getInstance();
		String pin = isPinned ? "1" : "0";
		db.lock.lock();
		ArrayList syncData = db.query("SELECT need_sync from sheets where guid = ?", new String[]{guid});
		int needSync = 0;
		if (!syncData.isEmpty()) {
			String s = (String) ((ArrayList) syncData.get(0)).get(0);
			if (s == null) {
				s = "";
			}
			try {
				needSync = Integer.parseInt(s);
			} catch (Exception e) {
			}
		}
		if (needSync == 2 || needSync == 3) {
			db.query("UPDATE sheets set pin = ? where guid = ?", new String[]{pin, guid});
		} else {
			db.query("UPDATE sheets set pin = ?, need_sync = 1 where guid = ?", new String[]{pin, guid});
		}
		db.lock.unlock();
	}

	/**
	 * Increments editSeq even when nothing is pending, so every token issued before this call
	 * differs from the current one.
	 */
	public final void cancelPendingSave() {
		synchronized (this) {
			editSeq++;
			if (pendingSave != null) {
				pendingSave.cancel(false);
				pendingSave = null;
			}
		}
	}

	/**
	 * Starts unloaded and empty; a null title or label is stored as an empty string.
	 */
	public Sheet(String guid, String title, String label, int position, int type, Date updateTime, Date createTime, int wordCount, boolean shared, boolean isFavorite, boolean isPinned) {
		this.guid = guid;
		this.title = title != null ? title : "";
		this.label = label != null ? label : "";
		this.position = position;
		this.type = type;
		this.updateTime = updateTime;
		this.createTime = createTime;
		this.wordCount = wordCount;
		this.shared = shared;
		this.favorite = isFavorite;
		this.pinned = isPinned;
		this.content = null;
		this.loaded = false;
		this.empty = true;
		this.edited = false;
		this.deleted = false;
	}
}
