package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.EditText;

import app.editor.EditorSelectionRunnable;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;
import html.ElementNode;
import html.TextLeaf;
import html.TextNode;
import app.markdown.MarkdownParser2;
import app.markdown.StyledNode;
import media.ImageMeta;
import app.span.BaseReplacementSpan;
import app.span.ExtraLineSpan;
import app.span.IndentSpan;
import app.apiclient.StringUtils;
import app.editor2.TableDocument;
import util.AttachmentCache;
import app.sync.BitmapUtil;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.IntRef;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public boolean inH5;
    public boolean hasPendingEdit;
    public boolean dirty;
    public boolean inBlockquote;
    public boolean blockquoteOpened;
    public boolean composing;
    public boolean blockCodeOpened;
    public boolean dirty2;
    public boolean inLink;
    public boolean autoContinue;
    public String pendingText;
    public String lastText;
    public int headingLevel;
    public int cursorPosition;
    public int lastSelectionEnd;
    public boolean composing2;
    public int anchorPosition;
    public TableDocument linkHandler;
    public int cursorLine;
    public int lineCount;
    public StringBuilder cellBuilder;
    public boolean inThead;
    public boolean highlightEnabled;
    public boolean dirty4;
    public boolean inH2;
    public boolean inH3;
    public final HashMap spanMap = new HashMap<>();
    public final HashSet activeSpans = new HashSet<>();
    public Paint bulletPaint = null;
    public boolean composing3 = true;
    public NotifyingSpannableBuilder content = null;
    public boolean hasPrevMatch;
    public boolean editFlag;
    public final HashSet blockTypes;
    public final Timer blinkTimer;

    // Converts an HTML element and its children into the editor's markdown text.
    public final void renderNode(ElementNode node, StringBuilder out, boolean skipAppend, boolean plain) {
        String tag = node.info.name.toLowerCase();

        if ("style".equals(tag)) {
            highlightEnabled = true;
        } else if ("h1".equals(tag)) {
            dirty4 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("# ", out);
            }
        } else if ("h2".equals(tag)) {
            inH2 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("## ", out);
            }
        } else if ("h3".equals(tag)) {
            inH3 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("### ", out);
            }
        } else if ("h4".equals(tag)) {
            inH5 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("#### ", out);
            }
        } else if ("h5".equals(tag)) {
            hasPendingEdit = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("##### ", out);
            }
        } else if ("h6".equals(tag)) {
            dirty = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("###### ", out);
            }
        } else if ("pre".equals(tag)) {
            autoContinue = true;
        } else if ("table".equals(tag)) {
            if (linkHandler == null) {
                linkHandler = new TableDocument("");
                lineCount = -1;
                cursorLine = -1;
                inThead = false;
            }
        } else if ("thead".equals(tag)) {
            if (linkHandler != null) {
                inThead = true;
            }
        } else if ("tr".equals(tag)) {
            if (linkHandler != null) {
                linkHandler.appendRow();
                cursorLine++;
                lineCount = -1;
            }
        } else if ("th".equals(tag) || "td".equals(tag)) {
            if (linkHandler != null) {
                lineCount++;
                // Grow every row by one column until the current cell fits
                while (lineCount >= linkHandler.columnCount) {
                    int oldColumns = linkHandler.columnCount;
                    int newColumns = oldColumns + 1;
                    if (newColumns <= oldColumns)
                        continue;
                    for (int r = 0; r < linkHandler.rowCount; r++) {
                        List row = (List) linkHandler.cells.get(r);
                        int c = oldColumns;
                        while (c < newColumns) {
                            row.add("");
                            c++;
                        }
                    }
                    linkHandler.columnCount = newColumns;
                }
                if (inThead) {
                    linkHandler.hasHeaderRow = true;
                } else if ("th".equals(tag)) {
                    if (cursorLine == 0 && lineCount > 0) {
                        linkHandler.hasHeaderRow = true;
                    } else if (lineCount == 0 && cursorLine > 0) {
                        linkHandler.hasHeaderColumn = true;
                    }
                }
                cellBuilder = new StringBuilder();
            }
        } else if ("ol".equals(tag)) {
            cursorPosition++;
        } else if ("ul".equals(tag)) {
            headingLevel++;
        } else if ("li".equals(tag)) {
            lastSelectionEnd++;
            normalizeTrailingNewlines(true, false, out);
            composing2 = false;
        } else if ("blockcode".equals(tag)) {
            dirty2 = true;
            normalizeTrailingNewlines(true, false, out);
            blockCodeOpened = false;
        } else if ("blockquote".equals(tag)) {
            inBlockquote = true;
            normalizeTrailingNewlines(true, false, out);
            blockquoteOpened = false;
        } else if ("p".equals(tag) || "div".equals(tag)) {
            if (!dirty4 && !inH2 && !inH3
                    && !inH5 && !hasPendingEdit
                    && !dirty && !composing
                    && !inBlockquote && out.length() > 0
                    && node.children.size() > 0 && lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, false, out);
            } else if (inBlockquote && !blockquoteOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    appendText("> ", out);
                }
                blockquoteOpened = true;
            } else if (composing && !blockCodeOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    normalizeTrailingNewlines(true, false, out);
                }
                blockCodeOpened = true;
            }
        } else if ("br".equals(tag) || "br/".equals(tag)) {
            normalizeTrailingNewlines(false, false, out);
            if (dirty2) {
                appendText("`", out);
            }
        } else if ("strong".equals(tag) || "b".equals(tag)) {
            if (!skipAppend && !dirty4 && !inH2 && !inH3
                    && !inH5 && !hasPendingEdit && !dirty) {
                appendText("**", out);
            }
        } else if ("em".equals(tag) || "i".equals(tag)) {
            if (!skipAppend) {
                appendText("*", out);
            }
        } else if ("s".equals(tag) || "strike".equals(tag)) {
            if (!skipAppend) {
                appendText("~~", out);
            }
        } else if ("code".equals(tag)) {
            if (autoContinue) {
                composing = true;
                normalizeTrailingNewlines(true, false, out);
                blockCodeOpened = false;
            } else {
                dirty2 = true;
                if (!skipAppend) {
                    appendText("`", out);
                }
            }
        } else if ("hr".equals(tag)) {
            if (!skipAppend) {
                normalizeTrailingNewlines(true, false, out);
                appendText("---\n", out);
            }
        } else if ("a".equals(tag)) {
            inLink = true;
            String href = node.attr("href");
            if (!TextUtils.isEmpty(href)) {
                href = DisplayUtils.wrapWith(href, "\"");
            }
            pendingText = href;
            String title = node.attr("title");
            if (!TextUtils.isEmpty(title)) {
                title = DisplayUtils.wrapWith(title, "\"");
            }
            lastText = title;
        } else if ("img".equals(tag) && !plain) {
            String src = node.attr("src");
            String requestedSize = node.attr("showingsize");
            if (!TextUtils.isEmpty(src)) {
                String url = DisplayUtils.wrapWith(src, "\"");
                String finalSize = requestedSize;

                if (url.startsWith("file:///")) {
                    File file = new File(URI.create(url));
                    if (file.exists()) {
                        IntRef w = new IntRef();
                        IntRef h = new IntRef();
                        ImageMeta meta = new ImageMeta();
                        String hash = AttachmentCache.getInstance().storeFile(file, false, w, h, meta);
                        if (!TextUtils.isEmpty(hash)) {
                            if (!"small".equals(requestedSize) && !"medium".equals(requestedSize)
                                    && !"medium+".equals(requestedSize) && !"large".equals(requestedSize)) {
                                finalSize = DisplaySettings.getInstance().getImageSize();
                            }
                            StringUtils.appendParts(out, "![img:", hash, "?");
                            out.append(meta.rotation);
                            out.append("?");
                            out.append(w.value);
                            out.append("x");
                            out.append(h.value);
                            out.append("?");
                            out.append(finalSize);
                            out.append("]");
                        }
                    }
                } else if (url.startsWith("https://") || url.startsWith("http://")) {
                    File tmp = FileCache.createTempFile();
                    if (DisplayUtils.downloadTo(tmp, url)) {
                        String ext = BitmapUtil.detectImageType(tmp);
                        if (!TextUtils.isEmpty(ext)) {
                            File dest = new File(tmp.getAbsolutePath() + "." + ext);
                            if (tmp.renameTo(dest)) {
                                IntRef w = new IntRef();
                                IntRef h = new IntRef();
                                ImageMeta meta = new ImageMeta();
                                String hash = AttachmentCache.getInstance().storeFile(dest, false, w, h, meta);
                                if (!TextUtils.isEmpty(hash)) {
                                    StringBuilder sb = out;
                                    StringUtils.appendParts(sb, "![img:", hash, "?");
                                    sb.append(meta.rotation);
                                    sb.append("?");
                                    sb.append(w.value);
                                    sb.append("x");
                                    sb.append(h.value);
                                    sb.append("?");
                                    sb.append(DisplaySettings.getInstance().getImageSize());
                                    sb.append("]");
                                }
                                dest.delete();
                            }
                        }
                        if (tmp.exists()) {
                            tmp.delete();
                        }
                    }
                }
            }
        }

        if (!highlightEnabled && node.children.size() > 0) {
            if (lastSelectionEnd > 0 && !composing2) {
                // First content of a list item gets its bullet or number
                if (!skipAppend) {
                    int depth = headingLevel;
                    if (depth > 0) {
                        if (depth > 1) {
                            for (int i = 0; i < headingLevel - 1; i++) {
                                appendText("\t", out);
                            }
                        }
                        out.append("- ");
                    } else if (cursorPosition > 0) {
                        anchorPosition++;
                        appendText(anchorPosition + ". ", out);
                    }
                }
                composing2 = true;
            } else if (composing && !blockCodeOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    appendText("`` ", out);
                }
                blockCodeOpened = true;
            } else if (inBlockquote && !blockquoteOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    appendText("> ", out);
                }
                blockquoteOpened = true;
            }

            for (Object childObj : node.getChildren()) {
                TextNode child = (TextNode) childObj;

                if (child instanceof ElementNode) {
                    renderNode((ElementNode) child, out, skipAppend, plain);
                } else if (child instanceof TextLeaf) {
                    if ("body".equals(tag)) {
                        String normalized = ((TextLeaf) child).getText().replace("\t", "").replace("\r", "");
                        int len = normalized.length();
                        int trimStart = 0;
                        while (trimStart < len) {
                            int cp = normalized.codePointAt(trimStart);
                            if (!Character.isWhitespace(cp)) {
                                break;
                            }
                            trimStart += Character.charCount(cp);
                        }
                        int trimEnd = len;
                        while (trimEnd > trimStart) {
                            int cp = Character.codePointBefore(normalized, trimEnd);
                            if (!Character.isWhitespace(cp)) {
                                break;
                            }
                            trimEnd -= Character.charCount(cp);
                        }
                        String textValue = DisplayUtils.normalizeText(normalized.substring(trimStart, trimEnd));
                        if (!inLink) {
                            appendText(skipAppend ? textValue : MarkdownParser2.toPlainText(textValue, false), out);
                            continue;
                        }
                        if (!textValue.equals(pendingText) || !TextUtils.isEmpty(lastText)) {
                            out.append("![lnk:");
                            out.append(DisplayUtils.escapeField(textValue));
                            out.append("?");
                            out.append(DisplayUtils.escapeField(TextUtils.isEmpty(pendingText) ? "" : pendingText));
                            out.append("?");
                            out.append(DisplayUtils.escapeField(TextUtils.isEmpty(lastText) ? "" : lastText));
                            out.append("]");
                            continue;
                        }
                        if (skipAppend) {
                            appendText(textValue, out);
                            continue;
                        }
                        appendText(MarkdownParser2.toPlainText(textValue, false), out);
                    } else {
                        String tokenText;
                        if (!autoContinue) {
                            String normalized = ((TextLeaf) child).getText().replace("\n", "").replace("\t", "").replace("\r", "");
                            int len = normalized.length();
                            int trimStart = 0;
                            while (trimStart < len) {
                                int cp = normalized.codePointAt(trimStart);
                                if (!Character.isWhitespace(cp)) {
                                    break;
                                }
                                trimStart += Character.charCount(cp);
                            }
                            int trimEnd = len;
                            while (trimEnd > trimStart) {
                                int cp = Character.codePointBefore(normalized, trimEnd);
                                if (!Character.isWhitespace(cp)) {
                                    break;
                                }
                                trimEnd -= Character.charCount(cp);
                            }
                            tokenText = DisplayUtils.normalizeText(normalized.substring(trimStart, trimEnd));
                        } else {
                            tokenText = DisplayUtils.normalizeText(((TextLeaf) child).getText().replace("\r", ""));
                            if (composing) {
                                // Prefix every continued line of a code block with the code marker
                                String[] lines = tokenText.split("\n", -1);
                                boolean endsWithEmptyLine = false;
                                if (lines.length > 0) {
                                    StringBuilder rebuilt = new StringBuilder();
                                    for (int idx = 0; idx < lines.length; idx++) {
                                        String line = lines[idx];
                                        if (idx == lines.length - 1
                                                && rebuilt.length() > 0
                                                && TextUtils.isEmpty(line)) {
                                            rebuilt.append("\n");
                                            endsWithEmptyLine = true;
                                            continue;
                                        }
                                        if (rebuilt.length() > 0) {
                                            rebuilt.append("\n`` ");
                                        }
                                        rebuilt.append(line);
                                    }
                                    tokenText = rebuilt.toString();
                                }
                                if (endsWithEmptyLine) {
                                    blockCodeOpened = false;
                                }
                            }
                        }
                        if (inLink && (!tokenText.equals(pendingText) || !TextUtils.isEmpty(lastText))) {
                            if (!plain) {
                                out.append("![lnk:");
                                out.append(DisplayUtils.escapeField(tokenText));
                                out.append("?");
                                out.append(DisplayUtils.escapeField(TextUtils.isEmpty(pendingText) ? "" : pendingText));
                                out.append("?");
                                out.append(DisplayUtils.escapeField(TextUtils.isEmpty(lastText) ? "" : lastText));
                                out.append("]");
                            } else if (skipAppend) {
                                out.append(tokenText);
                            } else {
                                out.append(MarkdownParser2.toPlainText(tokenText, false));
                            }
                        } else if (skipAppend || composing || dirty2) {
                            appendText(tokenText, out);
                        } else {
                            appendText(MarkdownParser2.toPlainText(tokenText, false), out);
                        }
                    }
                }
            }
        }

        if ("style".equals(tag)) {
            highlightEnabled = false;
        } else if ("h1".equals(tag)) {
            dirty4 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h2".equals(tag)) {
            inH2 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h3".equals(tag)) {
            inH3 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h4".equals(tag)) {
            inH5 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h5".equals(tag)) {
            hasPendingEdit = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h6".equals(tag)) {
            dirty = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("pre".equals(tag)) {
            autoContinue = false;
        } else if ("table".equals(tag)) {
            if (linkHandler != null) {
                if (!TextUtils.isEmpty(out) && !DisplayUtils.endsWith("\n\n", out)) {
                    out.append("\n");
                }
                out.append("![tbl:");
                out.append(linkHandler.toJson());
                out.append("]\n");
                linkHandler = null;
            }
            cellBuilder = null;
        } else if ("thead".equals(tag)) {
            if (linkHandler != null) {
                inThead = false;
            }
        } else if ("tr".equals(tag)) {
            // nothing to close for a row
        } else if ("th".equals(tag) || "td".equals(tag)) {
            if (linkHandler != null && cellBuilder != null && cursorLine >= 0 && lineCount >= 0) {
                String cellText = cellBuilder.toString();
                int len = cellText.length();
                int trimStart = 0;
                while (trimStart < len) {
                    int cp = cellText.codePointAt(trimStart);
                    if (!Character.isWhitespace(cp)) {
                        break;
                    }
                    trimStart += Character.charCount(cp);
                }
                int trimEnd = len;
                while (trimEnd > trimStart) {
                    int cp = Character.codePointBefore(cellText, trimEnd);
                    if (!Character.isWhitespace(cp)) {
                        break;
                    }
                    trimEnd -= Character.charCount(cp);
                }
                linkHandler.setCell(cursorLine, lineCount, cellText.substring(trimStart, trimEnd));
                cellBuilder = null;
            }
        } else if ("ol".equals(tag)) {
            cursorPosition--;
        } else if ("ul".equals(tag)) {
            headingLevel--;
        } else if ("li".equals(tag)) {
            lastSelectionEnd--;
            composing2 = false;
        } else if ("blockcode".equals(tag)) {
            composing = false;
            blockCodeOpened = false;
        } else if ("blockquote".equals(tag)) {
            inBlockquote = false;
            blockquoteOpened = false;
        } else if ("p".equals(tag) || "div".equals(tag)) {
            blockquoteOpened = false;
            blockCodeOpened = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("strong".equals(tag) || "b".equals(tag)) {
            if (!skipAppend && !dirty4 && !inH2 && !inH3
                    && !inH5 && !hasPendingEdit && !dirty) {
                appendText("**", out);
            }
        } else if ("em".equals(tag) || "i".equals(tag)) {
            if (!skipAppend) {
                appendText("*", out);
            }
        } else if ("s".equals(tag) || "strike".equals(tag)) {
            if (!skipAppend) {
                appendText("~~", out);
            }
        } else if ("code".equals(tag)) {
            if (autoContinue) {
                composing = false;
                blockCodeOpened = false;
            } else {
                dirty2 = false;
                if (!skipAppend) {
                    appendText("`", out);
                }
            }
        } else if ("a".equals(tag)) {
            inLink = false;
        }
    }

    public final BaseReplacementSpan getSpanAt(int position) {
        SpannableStringBuilder builder = content;
        ArrayList spans = DisplayUtils.spansOf(builder, position, Math.min(position + 1, builder.length()), BaseReplacementSpan.class);
        if (!spans.isEmpty()) {
            return (BaseReplacementSpan) spans.get(0);
        }
        return null;
    }

    // Text goes into the current table cell if one is open; inside a table but outside a cell it is dropped.
    public final void appendText(String text, StringBuilder out) {
        StringBuilder cell = cellBuilder;
        if (cell != null) {
            cell.append(text);
            return;
        }
        if (linkHandler == null) {
            out.append(text);
        }
    }

    public final void setSpanRange(int start, int level, String name, boolean flag) {
        if (overlapsBlock(start, start)) {
            return;
        }
        blockTypes.add(name);
        int rangeStart = content.length();
        SpannableStringBuilder builder = content;
        ArrayList indentSpans = DisplayUtils.spansOf(builder, start, builder.length(), IndentSpan.class);
        int rangeEnd = -1;
        // Deeper unordered-list spans that follow are gathered into one range
        for (Object item : indentSpans) {
            IndentSpan span = (IndentSpan) item;
            if (span.name.equals(name)) {
                continue;
            }
            if (span.name.endsWith("unorderlist") && span.level > level) {
                int spanStart = content.getSpanStart(span);
                if (spanStart < rangeStart) {
                    rangeStart = spanStart;
                }
                int spanEnd = content.getSpanEnd(span);
                if (spanEnd > rangeEnd) {
                    rangeEnd = spanEnd;
                }
                span.firstLine = true;
            } else {
                break;
            }
        }

        if (rangeEnd > rangeStart) {
            Editable editable = getEditableText();
            ArrayList spans = DisplayUtils.spansOf(content, rangeStart, rangeEnd, Object.class);
            for (Object span : spans) {
                if (StyledNode.plainSpanTypes.contains(span.getClass())) {
                    content.removeSpan(span);
                    editable.removeSpan(span);
                    activeSpans.remove(span);
                    continue;
                }
                if (span instanceof BaseReplacementSpan) {
                    ((BaseReplacementSpan) span).isHidden = true;
                }
            }

            ExtraLineSpan extraLineSpan = new ExtraLineSpan();
            editable.setSpan(extraLineSpan, rangeStart, rangeEnd, 33);
            content.setSpan(extraLineSpan, rangeStart, rangeEnd, 33);
            activeSpans.add(extraLineSpan);
            if (rangeEnd < editable.length() - 1) {
                ArrayList following = DisplayUtils.spansOf(editable, rangeEnd + 1, editable.length(), IndentSpan.class);
                for (Object item : following) {
                    IndentSpan span = (IndentSpan) item;
                    editable.setSpan(span, editable.getSpanStart(span), editable.getSpanEnd(span), 17);
                }
            }
        }

        ExecutorUtil.runOn("main", new EditorSelectionRunnable(this, flag, start, 1));
    }
}
