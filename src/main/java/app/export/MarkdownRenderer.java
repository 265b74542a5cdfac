/*
 * Builds Markdown text in a buffer as DocumentExporter calls these write hooks, then saves it as a
 * .md file in the public Documents directory. Footnote bodies are written into a second buffer by
 * briefly pointing output at it. flushFootnotes appends that buffer to the end just before saving.
 * begin must run first, since it allocates both buffers and resets the counters.
 */
package app.export;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import app.apiclient.StringUtils;
import app.sync.DisplayUtils;
import app.sync.FileCache;

/** Renders a document to Markdown as a file export. */
public class MarkdownRenderer extends DocumentExporter {
	/**
	 * Current target buffer. Footnote writers swap in the footnotes buffer and restore this one in
	 * finally, so an exception cannot leave main text redirected.
	 */
	public StringBuilder output = null;
	public StringBuilder footnotes = null;
	/**
	 * Set by writeCellSpan; while true, writeText emits text raw, without escaping or linking.
	 */
	public boolean inCodeBlock = false;
	/**
	 * Increments once per reference, giving labels [^1], [^2] and so on.
	 */
	public int footnoteNumber = 0;
	/**
	 * Counts paragraphs inside the current footnote body; writeFootnoteRef resets it.
	 */
	public int footnoteParagraph = 0;
	public boolean inFootnoteParagraph = false;


	/**
	 * Backslash is escaped first so the backslashes added for the other characters are not
	 * doubled. For example, "a_b" becomes "a\_b" and "1<2" becomes "1\<2".
	 */
	public static String escapeMarkdown(String text) {
		return text.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>").replace("_", "\\_").replace("*", "\\*").replace("`", "\\`").replace("|", "\\|").replace("~", "\\~");
	}

	@Override
	public final boolean begin() {
		this.output = new StringBuilder();
		this.footnotes = new StringBuilder();
		this.inCodeBlock = false;
		this.footnoteNumber = 0;
		this.footnoteParagraph = 0;
		this.inFootnoteParagraph = false;
		return true;
	}

	@Override
	public final void writeTableRowEnd(int cell, int prevCell, int nextCell, boolean isSpacer) {
		// A newline is added when cell is below prevCell - 1 or for a spacer at cell 0. That
		// spacer then writes nextCell separators, e.g. 3 gives "| --- | --- | --- |".
		if (cell < prevCell - 1 || (cell == 0 && isSpacer)) {
			this.output.append("\n");
		}

		if (cell == 0 && isSpacer) {
			for (int i = 0; i < nextCell; ++i) {
				this.output.append("| --- ");
			}

			this.output.append("|\n");
		}
	}

	@Override
	public final void writeTableRowStart(int cell, int isSpacer, boolean prevCell) {
		// With prevCell false at cell 0, writes an empty header row and its separator. For
		// example, 2 gives "| | |" then "| --- | --- |".
		if (!prevCell && cell == 0) {
			for (int i = 0; i < isSpacer; ++i) {
				this.output.append("| ");
			}

			this.output.append("|\n");

			for (int i = 0; i < isSpacer; ++i) {
				this.output.append("| --- ");
			}

			this.output.append("|\n");
		}
	}

	@Override
	public final void writeTableCell(int cell, int nextCell, boolean isSpacer, boolean prevCell) {
		// The first cell opens with "| " and later ones with " | ". writeTableCellEnd closes with
		// " |" only when prevCell equals nextCell - 1.
		if (nextCell == 0) {
			this.output.append("| ");
		} else {
			this.output.append(" | ");
		}
	}

	@Override
	public final void writeTableCellEnd(int cell, int prevCell, int nextCell, boolean isSpacer, boolean prevOutput) {
		if (prevCell == nextCell - 1) {
			this.output.append(" |");
		}
	}

	@Override
	public final void writeCellSeparator(boolean nextOutput) {
		if (!nextOutput) {
			// A line break inside a cell becomes <br/> so the table row stays on one line.
			this.output.append("<br/>");
		}
	}

	@Override
	public final void writeCellSpan(String span, int gridBefore, String anchorId, int rowCount, int cellCount) {
		// A codeblock span enters code mode unless anchorId is also "codeblock"; any other span
		// leaves it.
		if ("codeblock".equals(span)) {
			if (!"codeblock".equals(anchorId)) {
				this.inCodeBlock = true;
			}
		} else if (this.inCodeBlock) {
			this.inCodeBlock = false;
		}
	}

	@Override
	public final void writeLink(String href, boolean tag) {
		if (href.startsWith("#")) {
			this.output.append("\\");
		} else if (href.startsWith("\\#")) {
			this.output.append("\\");
		}
	}

	@Override
	public void writeBlockEnd(String text, String className) {
		if (!"commentblock".equals(className)) {
			if (text != null) {
				// Skip leading and trailing whitespace code points to see whether any content remains
				int end = text.length();
				int start;
				int codePoint;
				for (start = 0; start < end; start += Character.charCount(codePoint)) {
					codePoint = text.codePointAt(start);
					if (!Character.isWhitespace(codePoint)) {
						break;
					}
				}

				int codePointBefore;
				for (; end > start; end -= Character.charCount(codePointBefore)) {
					codePointBefore = Character.codePointBefore(text, end);
					if (!Character.isWhitespace(codePointBefore)) {
						break;
					}
				}

				// Text that is not blank ends with a paragraph break. Blank or null text adds a
				// single newline, and only when isExportAllowed is true.
				if (!text.substring(start, end).isEmpty()) {
					this.output.append("\n\n");
					return;
				}
			}

			if (this.isExportAllowed()) {
				this.output.append("\n");
			}
		}
	}

	@Override
	public void writeBlock(String tag, String className, boolean page, boolean anchorId, boolean rowCount, String cellCount) {
		// Renders the block into the footnotes buffer, passing an empty alt and a rowSpan of -1.
		this.startFootnoteParagraph();
		StringBuilder previous = this.output;
		this.output = this.footnotes;

		try {
			this.renderBlock(tag, className, page, anchorId, rowCount, "", -1, cellCount);
		} finally {
			this.output = previous;
		}
	}

	@Override
	public void renderBlock(String tag, String href, boolean ordered, boolean loose, boolean cover, String alt, int rowSpan, String className) {
		// Keeps the segment after the last / or \ and replaces spaces with underscores. For
		// example, "img/a b.png" becomes "![](a_b.png)", and an empty name falls back to
		// defaultName.
		int separator = Math.max(href.lastIndexOf("/"), href.lastIndexOf("\\"));
		String fileName = href.substring(separator + 1);
		String safeFileName = (TextUtils.isEmpty(fileName) ? DisplayUtils.defaultName() : fileName).replace(" ", "_");
		StringUtils.appendAll(this.output, "![](", safeFileName, ")");
	}

	@Override
	public final void writeInlineCode(String src, String href, String title) {
		this.startFootnoteParagraph();
		StringBuilder previous = this.output;
		this.output = this.footnotes;

		try {
			this.writeLinkText(src, href, title);
		} finally {
			this.output = previous;
		}
	}

	@Override
	public final void writeTitle(String className) {
		// Trims a trailing blank line to a single newline before a codeblock line, then indents by
		// four spaces.
		if ("codeblock".equals(className) && this.output.toString().endsWith("\n\n")) {
			this.output.delete(this.output.length() - 1, this.output.length());
		}

		this.output.append("    ");
	}

	@Override
	public final void writeText(String text, String href, boolean title, boolean bold, boolean lineBreak, boolean nextLineBreak, boolean prevBreak, boolean breaks, boolean nextBreaks) {
		// A true prevBreak suppresses the whole run. Otherwise nextLineBreak wraps the text in
		// backticks in place of ** (title) and * (bold), and breaks adds ~~ around everything.
		if (!prevBreak) {
			if (breaks) {
				this.output.append("~~");
			}

			if (nextLineBreak) {
				this.output.append("`");
			} else {
				if (title) {
					this.output.append("**");
				}

				if (bold) {
					this.output.append("*");
				}
			}

			if (!nextLineBreak && !this.inCodeBlock) {
				if (lineBreak) {
					String linkUrl = !text.contains("://") && text.contains("@") ? "mailto:".concat(text) : text;
					this.output.append("[").append(escapeMarkdown(text)).append("](").append(linkUrl).append(")");
				} else {
					this.output.append(escapeMarkdown(text));
				}
			} else {
				this.output.append(text);
			}

			if (breaks) {
				this.output.append("~~");
			}

			if (nextLineBreak) {
				this.output.append("`");
			} else {
				if (title) {
					this.output.append("**");
				}

				if (bold) {
					this.output.append("*");
				}
			}
		}
	}

	@Override
	public final void writeListItem(int number, String className) {
		// Trims a preceding blank line to one newline. Then number sets the indent at four spaces
		// per level, e.g. 2 gives eight spaces before "- ".
		if ("list".equals(className) && this.output.toString().endsWith("\n\n")) {
			this.output.delete(this.output.length() - 1, this.output.length());
		}

		if (number > 0) {
			for (int i = 0; i < number; ++i) {
				this.output.append("    ");
			}
		}

		this.output.append("- ");
	}

	@Override
	public final void writeOrderedListItem(int number, int prevNumber, String className) {
		if ("orderedlist".equals(className) && this.output.toString().endsWith("\n\n")) {
			this.output.delete(this.output.length() - 1, this.output.length());
		}

		if (number > 0) {
			for (int i = 0; i < number; ++i) {
				this.output.append("    ");
			}
		}

		// prevNumber is the ordinal that is printed; number only controls the indent.
		this.output.append(prevNumber).append(". ");
	}

	@Override
	public final void endList() {
		// intentionally left blank
	}

	@Override
	public final void writeCodeBlock(String className) {
		// Same trimming as lists, so consecutive quote lines are not split by blank lines.
		if ("quote".equals(className) && this.output.toString().endsWith("\n\n")) {
			this.output.delete(this.output.length() - 1, this.output.length());
		}

		this.output.append("> ");
	}

	@Override
	public final void endParagraph() {
		this.output.append("----");
	}

	@Override
	public final void writeNewline() {
		this.output.append("\n\n");
	}

	@Override
	public final void endDocument() {
		// intentionally left blank
	}

	@Override
	public final void writeHeading(int level) {
		for (int i = 0; i < level; ++i) {
			this.output.append("#");
		}

		this.output.append(" ");
	}

	@Override
	public final void writeLinkText(String text, String url, String title) {
		// An empty url falls back to "#". A non-empty title is escaped and appended in quotes.
		this.output.append("[").append(escapeMarkdown(text)).append("](");

		if (TextUtils.isEmpty(url)) {
			this.output.append("#");
		} else {
			this.output.append(url);
		}

		if (!TextUtils.isEmpty(title)) {
			this.output.append(" \"").append(escapeMarkdown(title)).append("\"");
		}

		this.output.append(")");
	}

	@Override
	public final void writeFootnote(String text, boolean italic, boolean strikethrough, boolean inDocument, boolean underline, boolean inComment, boolean selection, boolean mention, boolean hashtag, boolean color, boolean afterImage) {
		// Comment text and empty text are skipped. Because inComment is false past this point, the
		// prevBreak that writeText receives never suppresses the run.
		if (inComment || TextUtils.isEmpty(text)) {
			return;
		}

		this.startFootnoteParagraph();
		StringBuilder previous = this.output;
		this.output = this.footnotes;

		try {
			this.writeText(text, "", italic, strikethrough, inDocument, underline, inComment, selection, mention);
		} finally {
			this.output = previous;
		}
	}

	@Override
	public final void writeFootnoteRef() {
		// Starts a new footnote: the marker goes into the main text, the definition label into
		// footnotes, and the paragraph tracking restarts.
		++this.footnoteNumber;
		this.footnoteParagraph = 0;
		this.inFootnoteParagraph = false;
		this.output.append("[^").append(this.footnoteNumber).append("]");
		this.footnotes.append("[^").append(this.footnoteNumber).append("]: ");
	}

	@Override
	public final void writeFootnoteItem() {
		this.inFootnoteParagraph = false;
	}

	@Override
	public final void writeFootnoteNewline() {
		this.footnotes.append("\n\n");
	}

	public final void flushFootnotes() {
		if (this.footnotes != null && this.footnotes.length() != 0) {
			// Leaves exactly one blank line before the footnotes. Nothing is added if output is
			// empty or already ends in "\n\n", one "\n" after a single newline, and two otherwise.
			if (this.output.length() > 0 && !this.output.toString().endsWith("\n\n")) {
				if (this.output.charAt(this.output.length() - 1) == '\n') {
					this.output.append("\n");
				} else {
					this.output.append("\n\n");
				}
			}

			this.output.append(this.footnotes);
			// Clearing the buffer means a second flush appends nothing.
			this.footnotes.setLength(0);
		}
	}

	public final void startFootnoteParagraph() {
		if (this.inFootnoteParagraph) {
			return;
		}

		// Second and later paragraphs of a footnote start with a blank line plus a four-space
		// indent, so they stay inside the same definition. inFootnoteParagraph stops repeated
		// calls within one paragraph from adding this again.
		if (this.footnoteParagraph > 0) {
			this.footnotes.append("\n\n    ");
		}

		++this.footnoteParagraph;
		this.inFootnoteParagraph = true;
	}

	@Override
	public void saveFile() {
		// Flushed first so the footnotes end the file.
		this.flushFootnotes();
		String name = this.getFileName();
		if (TextUtils.isEmpty(name)) {
			name = DisplayUtils.defaultName();
		}

		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File file = FileCache.uniqueFile(new File(directory, StringUtils.concat(name, ".md")), "(", ")");
		FileCache.writeText(file, this.output.toString());

		if (this.callback != null) {
			// The callback receives the absolute path of the written file together with true.
			this.callback.dispatch(file.getAbsolutePath(), true);
		}
	}
}
