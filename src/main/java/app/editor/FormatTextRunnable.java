/*
 * Task that reformats an HTML string for a wm_Editor. It resets the editor's render-state fields,
 * parses the text with jsoup's HTML parser, and lets renderNode write output into a StringBuilder
 * using the two format flags. When the output is non-empty, it passes the result to an
 * EditorRunnable through ExecutorUtil.execute2 with "main".
 */
package app.editor;

import android.text.TextUtils;

import co.renbevio.android.editor.wm_Editor;

import app.editor2.Sheet;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import app.sync.ExecutorUtil;

import java.io.StringReader;

public final class FormatTextRunnable implements Runnable {
    public final wm_Editor editor;
    public final String text;
    public final boolean formatLines;
    public final boolean formatWords;
    public final Sheet item;
    /**
     * Never read here, only forwarded to EditorRunnable together with the time and range fields.
     */
    public final NotifyingSpannableBuilder undoState;
    public final long startTime;
    public final long endTime;
    public final int start;
    public final int end;

    public FormatTextRunnable(wm_Editor editor, String text, boolean formatLines, boolean formatWords, Sheet item, NotifyingSpannableBuilder undoState, long startTime, long endTime, int start, int end) {
        this.editor = editor;
        this.text = text;
        this.formatLines = formatLines;
        this.formatWords = formatWords;
        this.item = item;
        this.undoState = undoState;
        this.startTime = startTime;
        this.endTime = endTime;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        // Resets the editor's per-render fields (block and heading flags, pending text, offsets,
        // handlers) before parsing, so this pass does not start from values left by an earlier
        // one. cursorLine and lineCount reset to -1 rather than 0.
        editor.cursorPosition = 0;
        editor.inH5 = false;
        editor.hasPendingEdit = false;
        editor.dirty = false;
        editor.inBlockquote = false;
        editor.autoContinue = false;
        editor.blockquoteOpened = false;
        editor.blockCodeOpened = false;
        editor.dirty2 = false;
        editor.inLink = false;
        editor.composing = false;
        editor.composing2 = false;
        editor.inThead = false;
        editor.pendingText = null;
        editor.lastText = null;
        editor.lastSelectionEnd = 0;
        editor.headingLevel = 0;
        editor.anchorPosition = 0;
        editor.highlightEnabled = false;
        editor.linkHandler = null;
        editor.cellBuilder = null;
        editor.cursorLine = -1;
        editor.lineCount = -1;
        editor.dirty4 = false;
        editor.inH2 = false;
        // Parsed as a whole HTML document, so renderNode starts from the root node jsoup builds
        // around the input.
        Element document = Parser.htmlParser().parseInput(new StringReader(this.text), "");
        StringBuilder result = new StringBuilder();
        // renderNode appends into result, using formatLines and formatWords as its two options.
        editor.renderNode(document, result, this.formatLines, this.formatWords);
        // Empty output schedules nothing, so the editor keeps its current content.
        if (!TextUtils.isEmpty(result)) {
            // The undo state, times and range are passed through unchanged to EditorRunnable.
            ExecutorUtil.execute2("main", new EditorRunnable(editor, this.item, this.undoState, this.startTime, this.endTime, this.start, this.end, result));
        }
    }
}
