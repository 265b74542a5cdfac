/*
 * Builds Markdown-style plain text in two buffers, body and footnotes, which begin() replaces with
 * empty ones before any write. Most write hooks append to body, and footnote text is sent to the
 * footnotes buffer by swapping the body reference for the length of the call. saveFile appends the
 * footnotes after the body, writes the result to a .txt file in the public Documents directory and
 * reports its path. Code blocks, comment-block newlines and rich text are kept only when the
 * instance is a StringExporter.
 */
package app.export;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import app.apiclient.StringUtils;
import app.sync.DisplayUtils;
import app.sync.FileCache;
import app.ui.JsResultDispatcher;

public class TextExporter extends DocumentExporter {
    public StringBuilder body = null;
    public StringBuilder footnotes = null;
    /**
     * footnoteCount numbers footnote references from 1 across the whole export; footnoteItemCount
     * counts items inside the current footnote and is reset by each new reference.
     */
    public int footnoteCount = 0;
    public int footnoteItemCount = 0;

    @Override
    public final boolean begin() {
        this.body = new StringBuilder();
        this.footnotes = new StringBuilder();
        this.footnoteCount = 0;
        this.footnoteItemCount = 0;
        return true;
    }

    @Override
    public final void writeBlock(String textContent, String sectionId, boolean hideTags, boolean addSeparator, boolean postRemark, String skipReminderId) {
    }

    @Override
    public final void writeInlineCode(String footnoteText, String hideTags, String addSeparator) {
        // writeLinkText appends only to this.body, so pointing body at the footnotes buffer
        // redirects its output; the finally block puts the real body back even if writing fails.
        StringBuilder rendererFootnotes = this.body;
        this.body = this.footnotes;
        try {
            this.writeLinkText(footnoteText, hideTags, addSeparator);
        } finally {
            this.body = rendererFootnotes;
        }
    }

    @Override
    public final void writeFootnote(String footnoteText, boolean hideTags, boolean addSeparator, boolean postRemark, boolean hideDefaultSymbol, boolean decreaseIndent, boolean customIndicator, boolean showLineNumbers, boolean showReminder, boolean isCodeBlock, boolean postSyncSpacing) {
        StringBuilder rendererFootnotes = this.body;
        this.body = this.footnotes;
        try {
            this.writeText(footnoteText, "", hideTags, addSeparator, postRemark, hideDefaultSymbol, decreaseIndent, customIndicator, showLineNumbers);
        } finally {
            this.body = rendererFootnotes;
        }
    }

    @Override
    public final void writeLinkText(String footnoteText, String hideTags, String addSeparator) {
        this.body.append(footnoteText);
        // A non-empty second argument is added after the link text through appendWrapped, with
        // parentheses as the delimiters.
        if (!TextUtils.isEmpty(hideTags)) {
            StringUtils.appendWrapped(this.body, "(", hideTags, ")");
        }
    }

    @Override
    public final void writeText(String str, String parseFlags, boolean pageBreak, boolean consumeParagraph, boolean dontWrap, boolean isInList, boolean isCodeBlock, boolean useOutlineIndicator, boolean helpMode) {
        if (!isCodeBlock || this instanceof StringExporter) {
            this.body.append(str);
        }
    }

    @Override
    public final void writeNewline() {
        this.body.append("\n");
    }

    @Override
    public final void writeBlockEnd(String token, String context) {
        // Comment blocks end without a newline except in a StringExporter.
        if (!"commentblock".equals(context) || this instanceof StringExporter) {
            this.body.append("\n");
        }
    }

    @Override
    public final void writeTableCell(int row, int column, boolean withIcon, boolean indented) {
        // The first cell opens with a bar and later cells with a spaced bar, and writeTableCellEnd
        // closes only the last column, so two cells a and b give "| a | b |".
        if (column == 0) {
            this.body.append("| ");
        } else {
            this.body.append(" | ");
        }
    }

    @Override
    public final void writeTableCellEnd(int row, int column, int columnCount, boolean withIcon, boolean indented) {
        if (column == columnCount - 1) {
            this.body.append(" |");
        }
    }

    @Override
    public final void writeTableRowStart(int nRows, int nCols, boolean isRemark) {
        // Only when nRows is 0 and the row is not a remark are an empty header row and separator
        // written; for example, nCols 2 yields "| | |" then "| --- | --- |".
        if (!isRemark && nRows == 0) {
            for (int i = 0; i < nCols; ++i) {
                this.body.append("| ");
            }

            this.body.append("|\n");

            for (int i = 0; i < nCols; ++i) {
                this.body.append("| --- ");
            }

            this.body.append("|\n");
        }
    }

    @Override
    public final void writeCellSeparator(boolean isFlatExport) {
        if (!isFlatExport) {
            this.body.append(" ");
        }
    }

    @Override
    public final void writeTableRowEnd(int row, int rowCount, int columnCount, boolean hasHeader) {
        // Newlines go between rows and after a header row, never after the last other row. A
        // header row is followed by the Markdown separator line.
        if (row < rowCount - 1 || (row == 0 && hasHeader)) {
            this.body.append("\n");
        }

        if (row == 0 && hasHeader) {
            for (int i = 0; i < columnCount; ++i) {
                this.body.append("| --- ");
            }

            this.body.append("|\n");
        }
    }

    @Override
    public final void writeFootnoteNewline() {
        this.footnotes.append("\n");
    }

    @Override
    public final void writeFootnoteRef() {
        // The second reference, for example, writes "[2]" into the body and opens a "[2] " entry
        // in the footnotes buffer.
        ++this.footnoteCount;
        this.footnoteItemCount = 0;
        this.body.append("[").append(this.footnoteCount).append("]");
        this.footnotes.append("[").append(this.footnoteCount).append("] ");
    }

    @Override
    public final void writeFootnoteItem() {
        // Items after the first in one footnote start on a new line indented by four spaces.
        if (this.footnoteItemCount > 0) {
            this.footnotes.append("\n    ");
        }

        ++this.footnoteItemCount;
    }

    @Override
    public final void writeRichText(String str, String parseFlags, boolean pageBreak, boolean consumeParagraph, boolean dontWrap, boolean isInList, boolean isCodeBlock, boolean useOutlineIndicator, boolean helpMode, boolean isPageBreakCode) {
        if (this instanceof StringExporter) {
            this.writeText(str, parseFlags, pageBreak, consumeParagraph, dontWrap, isInList, isCodeBlock, useOutlineIndicator, helpMode);
        }
    }

    @Override
    public final void writeListItem(int indentLevel, String checked) {
        if ("list".equals(checked)) {
            int len = this.body.length();
            // For a list context, one newline is removed when the body ends in a blank line, so
            // consecutive items are not separated by an empty line.
            if (len >= 2 && this.body.charAt(len - 1) == '\n' && this.body.charAt(len - 2) == '\n') {
                this.body.delete(len - 1, len);
            }
        }

        if (indentLevel > 0) {
            for (int i = 0; i < indentLevel; ++i) {
                this.body.append("\t");
            }
        }

        this.body.append("- ");
    }

    @Override
    public final void writeOrderedListItem(int indentLevel, int totalItems, String remark) {
        if ("orderedlist".equals(remark)) {
            int len = this.body.length();
            if (len >= 2 && this.body.charAt(len - 1) == '\n' && this.body.charAt(len - 2) == '\n') {
                this.body.delete(len - 1, len);
            }
        }

        if (indentLevel > 0) {
            for (int i = 0; i < indentLevel; ++i) {
                this.body.append("\t");
            }
        }

        // The number printed is totalItems as passed, so 3 gives "3. ".
        this.body.append(totalItems).append(". ");
    }

    public final void flushFootnotes() {
        if (this.footnotes != null && this.footnotes.length() != 0) {
            // Leaves one blank line between body and footnotes: nothing is added if the body is
            // empty or already ends in two newlines, one newline is added after a single newline,
            // and two otherwise. Clearing the buffer makes a second call add nothing.
            if (this.body.length() > 0 && !this.body.toString().endsWith("\n\n")) {
                if (this.body.charAt(this.body.length() - 1) == '\n') {
                    this.body.append("\n");
                } else {
                    this.body.append("\n\n");
                }
            }

            this.body.append(this.footnotes);
            this.footnotes.setLength(0);
        }
    }

    @Override
    public void saveFile() {
        this.flushFootnotes();
        String fileName = this.getFileName();
        // getFileName turns null into empty, so both cases fall back to the default name; the .txt
        // target then goes through FileCache.uniqueFile with parentheses as delimiters.
        if (TextUtils.isEmpty(fileName)) {
            fileName = DisplayUtils.getDefaultFileName();
        }
        File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File outFile = FileCache.uniqueFile(new File(destDir, StringUtils.withExtension(fileName, ".txt")), "(", ")");
        FileCache.writeText(outFile, this.body.toString());
        // A null callback skips the notification; otherwise it receives the absolute path of the
        // written file and true.
        JsResultDispatcher completed = this.callback;
        if (completed != null) {
            completed.dispatch(outFile.getAbsolutePath(), true);
        }
    }
}
