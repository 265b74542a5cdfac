package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;
import app.sync.DisplayUtils;
import app.editor.RowColumnPair;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;
import app.editor.Section;
import app.editor.TextFormatCallback;
import app.sync.SheetTask;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser2;
import app.store.CategoryStore;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import app.span.LabelSpan;
import app.span.IndentSpan;

import app.editor2.Sheet;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps
{
    public WeakReference listenerRef2;
    public boolean imeActive;
    public Sheet cacheEntry = null;
    public final HashMap<String, Section> blockCache = new HashMap<>();
    public final HashMap spanCache3 = new HashMap<>();
    public Paint cursorPaint = null;
    public boolean formatting = false;
    public int anchorStart = -1;
    public boolean applyingSpan = false;
    public boolean reformatting = false;
    public NotifyingSpannableBuilder content = null;
    public int batchDepth = 0;
    public final HashSet dirtySpanKeys = new HashSet<>();
    public boolean batchEdit2;
    public Bitmap cachedBitmap;
    public TextPaint textPaint;
    public int noteSeq;
    public final Timer timer;
    public boolean aiInsertActive;
    public boolean autoContinue;
    public final int dp2;

    /**
     * Runs up to seven passes in a fixed order: label removal, then the flag-selected passes.
     * Removing blank lines before adding them lets both flags together leave exactly one separator
     * between blocks.
     */
    public final void reformatBlocks(boolean removeBlankLines,
                               boolean addBlankLines,
                               boolean handleIsolated,
                               boolean enableMarkdown,
                               boolean twoChineseSpaceIndent,
                               boolean convertToChinsePunctuation)
    {
        // Returns before touching text or the category store when the view is disabled or not
        // editable.
        if(isEnabled()==false)
            return;

        if(isEditable()==false)
            return;

        //删除语义占位符
        ArrayList<LabelSpan> tableSpans = DisplayUtils.getSpans(content, 0, content.length(), LabelSpan.class);
        if(tableSpans.isEmpty()==false) {
            // 从后往前（索引降序），避免删除后索引偏移
            Collections.reverse(tableSpans);
            for (LabelSpan span : tableSpans) {
                String block2Id = span.source.key;
                Section section = blockCache.get(block2Id);
                int blockRow = -1;
                int spanStart = - 1;
                int spanEnd = - 1;
                if(section!=null) {
                    blockRow = section.row;
                    spanStart = section.start;
                    spanEnd = section.end;
                }else {
                    spanStart = content.getSpanStart(span);
                    spanEnd = content.getSpanEnd(span);
                    // With no cached Section, the row is the span start minus the label text
                    // length. Example: start 12, length 5 gives row 7. A start below the length
                    // leaves the row at -1, so no commit follows.
                    if(spanStart >= span.getText2().length()) {
                        blockRow = spanStart - span.getText2().length();
                    }
                }

                // Only a non-empty range is deleted. A missing span reports -1, which fails this
                // test.
                if (spanStart >= 0 && spanEnd > spanStart) 
                {
                    aiInsertActive = true;
                    reformatting = true;
                    replaceTextRange(spanStart, spanEnd, "", true);
                    reformatting = false;
                    if (blockRow >= 0) 
                    {
                        RowColumnPair rc = new RowColumnPair(blockRow, 0);
                        commitEdit(rc);
                    }
                    aiInsertActive = false;
                }
                // Store entries are dropped for every label, even when no text range was deleted
                // above.
                CategoryStore store = CategoryStore.getInstance();
                ((HashMap) store.entries).remove(block2Id);
                ((HashMap) store.secondary).remove(block2Id);
            }
        }

        reformatting = true;
        batchEdit2 = true;

        // Dirty keys are cleared only when no batch is open, so a nested call keeps the outer
        // batch's pending keys.
        if (batchDepth == 0) {
            dirtySpanKeys.clear();
        }
        batchDepth++;
        try {
            if(handleIsolated) {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                // Spans are fetched again in each pass because earlier passes changed the text.
                // Going from the end means an edit to one block leaves the offsets of blocks not
                // yet visited unchanged.
                Collections.reverse(blocks);

                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    // Blocks whose tag ends in "_codeblock" are not parsed or rewritten.
                    boolean equationBlock = sp.tag.endsWith("_codeblock");
                    if (equationBlock) {
                        continue;
                    }
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    AttributedString parsed = MarkdownParser2.getInstance().parse(text);

                    // Same walk as the markdown pass at mode 1, run here with mode 0.
                    TextFormatCallback docFromCells = new TextFormatCallback(this, blockStart, parsed, text, 0);
                    parsed.visitReverse(docFromCells);
                }
            }

            if (removeBlankLines) {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);
                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    // Removes blocks that are blank by the same rule used when adding lines.
                    if ((sp.tag.endsWith("normal") && "\n".equals(text))
                            ||(sp.tag.endsWith("quote") && ("> \n".equals(text)))
                            ||(sp.tag.endsWith("commentblock") && ("%% \n".equals(text)))) {
                        deleteRange(blockStart, blockEnd);
                    }
                }
            }



            if(addBlankLines)
            {
                //add new lines
                String prePrefix = "";
                // Blocks are walked last to first, so prevBlank and prePrefix describe the block
                // that follows in the text. Starting at true means the final block never gets a
                // separator after it.
                boolean prevBlank = true;

                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);
                for (IndentSpan sp : blocks)
                {
                    String prefix = "";
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);

                    if (sp.tag.endsWith("quote"))
                    {
                        prefix = "> ";
                    } else if (sp.tag.endsWith("commentblock"))
                    {
                        prefix = "%% ";
                    }else if (sp.tag.endsWith("unorderlist"))
                    {
                        prefix = "- ";
                    } else if(sp.tag.endsWith("orderedlist"))
                    {
                        prefix = "1. ";
                    } else if (sp.tag.endsWith("codeblock"))
                    {
                        prefix = "`` ";
                    }

                    String text = content.subSequence(blockStart, blockEnd).toString();
                    // A block is blank when its whole text is a bare newline, or a quote or
                    // comment prefix followed by a newline. Example: "> \n" in a quote block.
                    boolean blank = (sp.tag.endsWith("normal") && "\n".equals(text))
                            ||(sp.tag.endsWith("quote") && "> \n".equals(text))
                            ||(sp.tag.endsWith("commentblock") && "%% \n".equals(text));
                    if (!blank)
                    {
                        boolean addNewLine = false;
                        if(prevBlank==true)
                        {
                            // This branch skips the updates at the loop end, so it sets them
                            // itself.
                            prevBlank = blank;
                            prePrefix = prefix;
                            continue;
                        }
                        // Same prefix inserts the prefix plus a newline at the block end. Two
                        // quotes get "> \n" and two normal blocks get "\n". Lists and code get
                        // nothing. A change of prefix always inserts "\n".
                        if(prefix.equals(prePrefix))
                        {
                            String html = "";
                            if ("`` ".equals(prefix) || "- ".equals(prefix) || "1. ".equals(prefix))
                                html = "";
                            else
                                html = prefix+"\n";
                            if (!TextUtils.isEmpty(html)) {
                                applyingSpan = true;
                                replaceTextRange(blockEnd, blockEnd, html, true);
                            }
                        }else
                        {
                            addNewLine = true;
                        }
                        if(addNewLine==true) {
                            String html = "\n";
                            if (!TextUtils.isEmpty(html)) {
                                applyingSpan = true;
                                replaceTextRange(blockEnd, blockEnd, html, true);
                            }
                        }
                    }
                    prevBlank = blank;
                    prePrefix = prefix;
                }
            }

            if(enableMarkdown) {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);

                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    boolean equationBlock = sp.tag.endsWith("_codeblock");
                    if (equationBlock) {
                        continue;
                    }
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    AttributedString parsed = MarkdownParser2.getInstance().parse(text);

                    TextFormatCallback docFromCells = new TextFormatCallback(this, blockStart, parsed, text, 1);
                    parsed.visitReverse(docFromCells);
                }
            }

            if(twoChineseSpaceIndent)
            {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);

                for (IndentSpan sp : blocks) {
                    if(sp.tag.endsWith("normal")==false)
                        continue;

                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    String text = content.subSequence(blockStart, blockEnd).toString();

                    // Table placeholders and empty lines are not indented. Every other normal
                    // block gets two ideographic spaces prepended to its whole text.
                    if (text.startsWith("![tbl:") || "\n".equals(text)) {
                        continue;
                    }


                    applyingSpan = true;
                    replaceTextRange(blockStart, blockEnd, "　　" + text, true);
                }
            }

            if(convertToChinsePunctuation)
            {
                // ASCII punctuation mapped to the full-width form of each character. The map is
                // rebuilt on every call.
                HashMap<String, String> fullWidthMap = new HashMap<>();
                fullWidthMap.put("!", "！");
                fullWidthMap.put("?", "？");
                fullWidthMap.put(",", "，");
                fullWidthMap.put(";", "；");
                fullWidthMap.put(":", "：");
                fullWidthMap.put("(", "（");
                fullWidthMap.put(")", "）");
                fullWidthMap.put("[", "［");
                fullWidthMap.put("]", "］");
                fullWidthMap.put("{", "｛");
                fullWidthMap.put("}", "｝");
                fullWidthMap.put("/", "／");
                fullWidthMap.put("\\", "＼");
                fullWidthMap.put("|", "｜");
                fullWidthMap.put("@", "＠");
                fullWidthMap.put("#", "＃");
                fullWidthMap.put("$", "＄");
                fullWidthMap.put("%", "％");
                fullWidthMap.put("&", "＆");
                fullWidthMap.put("*", "＊");
                fullWidthMap.put("+", "＋");
                fullWidthMap.put("=", "＝");
                fullWidthMap.put("^", "＾");
                fullWidthMap.put("_", "＿");
                fullWidthMap.put("~", "～");
                fullWidthMap.put("`", "｀");
                fullWidthMap.put("<", "＜");
                fullWidthMap.put(">", "＞");

                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);
                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    boolean equationBlock = sp.tag.endsWith("_codeblock");
                    if (equationBlock) {
                        continue;
                    }
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    AttributedString parsed = MarkdownParser2.getInstance().parse(text);

                    SheetTask docFromCells = new SheetTask(this, fullWidthMap, blockStart, text, parsed);
                    parsed.visitReverse(docFromCells);
                }
            }
        }
        finally {
            batchEdit2 = false; // 恢复
            reformatting = false;
            flushPendingSpans();
        }
        // Runs only when every pass finished, with column set to the full text length.
        RowColumnPair pair = new RowColumnPair(0, content.length());
        commitEdit(pair);
    }

}
