/*
 * Turns the calls of a document export into HTML text by appending tags to the output buffer in
 * call order. begin resets the buffers, list stack and footnote counters. writeCellSpan follows
 * changes in paragraph class to open and close lists, blockquotes and code blocks. saveFile closes
 * whatever is still open, appends the footnote section and the document end, and passes the
 * finished HTML to onHtmlComplete. Subclasses change the markup by overriding small string hooks
 * such as documentStart, codeBlockStart, imageSizeAttribute and copyImageFile.
 */
package app.export;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import app.apiclient.StringUtils;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.sync.FileCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import app.sync.FileCopier;

/**
 * Builds an HTML document in output, with footnote content kept apart in footnotes and spliced in
 * by saveFile. begin() must run before any write method, because it creates the buffers and
 * the list stack.
 */
public abstract class HtmlRenderer extends DocumentExporter {
    /**
     * Every append goes to whatever this points at. writeFootnote, writeBlock and writeInlineCode
     * point it at footnotes for one call and restore it in a finally block, so it must refer to
     * the main buffer again once they return.
     */
    public StringBuilder output = null;
    /**
     * Holds the footnote list items that saveFile splices into the section. It stays null until
     * begin, which is why the footnote methods check it before appending.
     */
    public StringBuilder footnotes = null;
    /**
     * Holds ul or ol for each open list, innermost on top, so its size is the number of open
     * lists.
     */
    public Stack<String> tagStack = null;
    /**
     * Set while a blockquote opened by writeCellSpan is still open. Every path that writes the
     * closing tag also clears the flag, so the tag is written only once.
     */
    public boolean inBlockquote = false;
    public boolean inCodeBlock = false;
    /**
     * Number of the latest footnote reference; writeFootnoteNewline uses it for the back link.
     */
    public int footnoteCounter = 0;
    /**
     * Incremented before use, so the first footnote is numbered 1.
     */
    public int footnoteIndex = 0;
    /**
     * Cache copies made by copyImageFile; WebViewHtmlRenderer.finish deletes them and clears the
     * list.
     */
    public final ArrayList<File> tempFiles = new ArrayList<>();

    // Closes open lists until no more than targetLevel + 1 remain open
    public final void closeListsTo(int targetLevel) {
        // A target of -1 closes every list. For example, three open lists and a target of 0 pop
        // two and leave one. Any tag other than ul is closed as ol.
        while (tagStack.size() > targetLevel + 1) {
            String tag = tagStack.pop();
            if (tag.equals("ul")) {
                output.append("</ul>");
            } else {
                output.append("</ol>");
            }
        }
    }

    @Override
    public final void renderBlock(String imagePath, String size, boolean withinList, boolean expanded, boolean isFootnote, String alignClass, int colorIndex, String hash) {
        // The image is skipped silently when the attachment cache has no original or the file does
        // not exist.
        File imageFile = resolveImageFile(imagePath);

        if (imageFile == null || !imageFile.exists())
            return;

        // Decoding only the bounds reads the dimensions without loading the pixels into memory.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;

        // EXIF rotations of 90 or 270 degrees swap width and height, so a 4000x3000 photo rotated
        // 90 is treated as 3000x4000. An unreadable EXIF block keeps the decoded size.
        try {
            ExifInterface exif = new ExifInterface(imageFile);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                int temp = width;
                width = height;
                height = temp;
            }
        } catch (IOException ignored) {
        }

        // BitmapFactory reports non-positive sizes when the file does not decode as an image, so
        // nothing is written for it.
        if (width <= 0 || height <= 0)
            return;

        // copyImageFile is a hook, and an empty result from any override drops the image.
        String outputPath = copyImageFile(imageFile, imagePath, size);
        if (TextUtils.isEmpty(outputPath))
            return;

        output.append("");
        output.append("<img ");

        if (!TextUtils.isEmpty("")) {
            StringUtils.appendParts(output, "class=\"", "", "\" ");
        }

        // The style and size hooks return empty strings in this class, so only src is written
        // unless a subclass overrides them. The size hook receives the hash argument.
        String inlineStyle = imageStyleAttribute(width, height);
        if (!TextUtils.isEmpty(inlineStyle)) {
            StringUtils.appendParts(output, "style=\"", inlineStyle, "\" ");
        }

        String sizeAttr = imageSizeAttribute(hash);
        if (!TextUtils.isEmpty(sizeAttr)) {
            output.append(sizeAttr).append(" ");
        }

        StringUtils.appendParts(output, "src=\"", outputPath, "\"/>");
        output.append("");
    }

    /**
     * Looks the path up in the attachment cache; renderBlock treats a null result as a missing
     * image.
     */
    public File resolveImageFile(String path) {
        return AttachmentCache.getInstance().getOriginal(path);
    }

    public String copyImageFile(File srcFile, String assetPath, String prefix) {
        // The asset path is used as the file name under the cache directory. A copy already there
        // is reused without copying again.
        File cacheFile = new File(FileCache.getCacheDirectory(), assetPath);
        if (!cacheFile.exists()) {
            try {
                FileCopier.copy(srcFile, cacheFile);
                cacheFile.setLastModified(new Date().getTime());
            } catch (IOException ignored) {
                // A failed copy returns an empty string, which makes renderBlock drop the image.
                return "";
            }
        }
        // Every copy handed out is added for deletion, including one that already existed before
        // this call.
        tempFiles.add(cacheFile);
        return "file://" + cacheFile.getAbsolutePath();
    }

    public String imageStyleAttribute(int width, int height) {
        return "";
    }

    public String imageSizeAttribute(String paragraphClass) {
        return "";
    }

    public String documentStart() {
        return "<html><head><meta charset=\"utf-8\"/></head><body>";
    }

    public String documentEnd() {
        return "</body></html>";
    }

    public String codeBlockStart() {
        return "<pre><code>";
    }

    public String codeBlockEnd() {
        return "</code></pre>";
    }

    public boolean showsComments() {
        return false;
    }

    /**
     * saveFile calls this once with the finished document; it does nothing in this class.
     */
    public void onHtmlComplete(String html) {
    }

    @Override
    public boolean begin() {
        // Every begin creates fresh buffers, so a renderer used for a second export starts empty.
        // inBlockquote and inCodeBlock are not touched here; saveFile clears them when it writes
        // their closing tags.
        output = new StringBuilder(documentStart());
        this.footnotes = new StringBuilder();
        this.tagStack = new Stack<>();
        this.footnoteIndex = 0;
        this.footnoteCounter = 0;
        return true;
    }

    @Override
    public final void saveFile() {
        // Closing happens in this order: lists, blockquote, code block, footnotes. That way the
        // footnote section lands after all open blocks and before documentEnd.
        closeListsTo(-1);
        if (inBlockquote) {
            inBlockquote = false;
            output.append("</blockquote>");
        }
        if (inCodeBlock) {
            inCodeBlock = false;
            output.append(codeBlockEnd());
        }
        // The footnote section is written only if something was appended to the footnote buffer.
        if (footnotes != null && footnotes.length() > 0) {
            output.append("<section class=\"footnotes\"><hr/><ol>");
            output.append(footnotes);
            output.append("</ol></section>");
        }
        output.append(documentEnd());
        onHtmlComplete(output.toString());
    }

    @Override
    public final void writeText(String body, String paragraphClass, boolean subId, boolean invokeNextOnNotHandled, boolean clientArg, boolean eventId, boolean surfaceEnabled, boolean showedViewPresent, boolean extraEnabled) {
        // Text with surfaceEnabled set is dropped unless the subclass's showsComments returns
        // true.
        if (surfaceEnabled && !showsComments()) {
            return;
        }

        // Empty text or a lone newline becomes &nbsp;, so an empty paragraph keeps its height.
        if (!TextUtils.isEmpty(body) && !"\n".equals(body)) {
            String strikeOpen = showedViewPresent ? "<s>" : "";
            String strParamVal = extraEnabled ? "<span class=\"marked\">" : "";
            String strikeClose = showedViewPresent ? "</s>" : "";
            String markClose = extraEnabled ? "</span>" : "";
            String boldOpen = subId ? "<b>" : "";
            String italicOpen = invokeNextOnNotHandled ? "<i>" : "";
            String boldClose = subId ? "</b>" : "";
            String italicClose = invokeNextOnNotHandled ? "</i>" : "";
            String codeOpen = eventId ? "<code>" : "";
            String codeClose = eventId ? "</code>" : "";
            String linkOpen = "";
            if (clientArg) {
                // Text without a scheme but with an @ is linked as an e-mail address
                linkOpen = !body.contains("://") && body.contains("@") ? StringUtils.concat("<a href=\"", TextUtils.htmlEncode("mailto:" + body), "\">") : StringUtils.concat("<a href=\"", TextUtils.htmlEncode(body), "\">");
            }
            String linkClose = clientArg ? "</a>" : "";

            StringUtils.appendAll(output, strikeOpen, strParamVal, boldOpen, italicOpen);
            output.append(linkOpen);
            output.append(codeOpen);
            // The body is HTML-encoded, so characters such as < and & in the text appear
            // literally.
            output.append(TextUtils.htmlEncode(body));
            output.append(codeClose);
            StringUtils.appendAll(output, linkClose, italicClose, boldClose, markClose);
            output.append(strikeClose);
        } else {
            output.append("&nbsp;");
        }
    }

    @Override
    public void writeFootnote(String text, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9, boolean b10) {
        // Footnote content is written into the separate footnote buffer
        StringBuilder saved = output;
        // Pointing output at the footnote buffer lets writeText be reused unchanged, and finally
        // restores the main buffer even if writeText throws. Only b1 to b7 are passed on; b8 to
        // b10 have no effect.
        output = footnotes;
        try {
            writeText(text, "", b1, b2, b3, b4, b5, b6, b7);
        } finally {
            output = saved;
        }
    }

    @Override
    public void writeLink(String paragraphClass, boolean blockQuote) {
        StringBuilder target = blockQuote ? output : output;
        StringUtils.appendParts(target, "<p class=\"", "", "\">");
    }

    @Override
    public final void writeTitle(String classAttr) {
        output.append("<p>");
    }

    @Override
    public final void writeCodeBlock(String classAttr) {
        output.append("<p>");
    }

    @Override
    public void writeHeaderText(String text) {
        output.append("</p>");
    }

    @Override
    public final void writeHeading(int level) {
        // Locale.ROOT keeps the level number in ASCII digits whatever the device locale is.
        output.append(String.format(Locale.ROOT, "<h%d>", level));
    }

    @Override
    public final void writeIndent(int level) {
        output.append(String.format(Locale.ROOT, "</h%d>", level));
    }

    @Override
    public final void startDocument() {
        if (showsComments()) {
            output.append("<p class=\"commentblock\">");
        }
    }

    @Override
    public final void endDocument() {
        if (footnotes != null) {
            footnotes.append("<p>&nbsp;</p>");
        }
    }

    @Override
    public final void startHeader() {
        output.append("</li>");
    }

    @Override
    public final void endHeader() {
        output.append("</p>");
    }

    @Override
    public final void writeFootnoteRef() {
        // The reference and its list item share one number, so for the first footnote fnref-1 and
        // fn-1 link to each other.
        int index = ++footnoteIndex;
        footnoteCounter = index;
        output.append("<sup id=\"fnref-" + index + "\" class=\"footnote-ref\"><a href=\"#fn-" + index + "\">[" + index + "]</a></sup>");
        if (footnotes != null) {
            // Opens this footnote's list item. writeFootnoteNewline closes it, so each reference
            // needs a matching newline call before the next reference.
            footnotes.append("<li id=\"fn-").append(footnoteCounter).append("\">");
        }
    }

    @Override
    public final void writeFootnoteItem() {
        if (footnotes != null) {
            footnotes.append("<p>");
        }
    }

    @Override
    public final void writeFootnoteNewline() {
        if (footnotes != null) {
            // The back link uses footnoteCounter, which always holds the latest reference number,
            // so it points at the reference that opened this item only if no newer reference came
            // in between.
            footnotes.append(" <a href=\"#fnref-" + footnoteCounter + "\" class=\"footnote-backref\">&#8617;</a>");
            footnotes.append("</li>");
        }
    }

    @Override
    public final void endFootnote() {
        output.append("</table>");
    }

    @Override
    public final void endParagraph() {
        output.append(horizontalRuleTag());
    }

    public String horizontalRuleTag() {
        return "<hr/>";
    }

    @Override
    public final void startRow() {
        output.append("</p>");
    }

    @Override
    public final void endRow() {
        if (showsComments()) {
            output.append("</p>");
        }
    }

    @Override
    public void writeBlock(String path, String sizeSerial, boolean withinList, boolean expanded, boolean isFootnote, String paragraphClass) {
        StringBuilder saved = output;
        // Blocks written this way go into the footnote buffer, with the same swap and restore as
        // writeFootnote. alignClass and colorIndex are fixed to empty and -1.
        output = footnotes;
        try {
            renderBlock(path, sizeSerial, withinList, expanded, isFootnote, "", -1, paragraphClass);
        } finally {
            output = saved;
        }
    }

    @Override
    public final void writeQuote(int style, boolean isFirst, boolean hasPadding) {
        output.append("<table>");
    }

    @Override
    public final void writeListItem(int indent, String classAttr) {
        output.append("<li>");
    }

    @Override
    public final void writeOrderedListItem(int order, int indent, String classAttr) {
        output.append("<li>");
    }

    @Override
    public final void writeCellSpan(String paragraphClass, int viewStyle, String fontSize, int style, int replSize) {
        // The code treats paragraphClass as the class of the paragraph now starting and fontSize
        // as the class of the previous one, and compares viewStyle and replSize as the new and
        // previous list levels.
        boolean isList = "list".equals(paragraphClass);
        boolean isOrderedList = "orderedlist".equals(paragraphClass);

        if (isList || isOrderedList) {
            if (inBlockquote) {
                inBlockquote = false;
                output.append("</blockquote>");
            }
            if (inCodeBlock) {
                inCodeBlock = false;
                output.append(codeBlockEnd());
            }

            boolean sameList = "list".equals(fontSize) || "orderedlist".equals(fontSize);

            // When the previous paragraph was not a list, a new list opens on top of the stack.
            if (!sameList) {
                String listTag = isList ? "ul" : "ol";
                String listOpen;
                if (isList) {
                    listOpen = "<" + listTag + " class=\"" + "" + "\">";
                } else {
                    // Numbered lists take their start value from style, so style 4 gives start="4"
                    // and numbering can continue across breaks.
                    listOpen = String.format(Locale.ROOT, "<ol class=\"%s\" start=\"%d\">", "", style);
                }
                tagStack.push(listTag);
                output.append(listOpen);
            } else if (!paragraphClass.equals(fontSize)) {
                closeListsTo(-1);
                String listTag = isList ? "ul" : "ol";
                String listOpen;
                if (isList) {
                    listOpen = "<" + listTag + " class=\"" + "" + "\">";
                } else {
                    listOpen = String.format(Locale.ROOT, "<ol class=\"%s\" start=\"%d\">", "", style);
                }
                tagStack.push(listTag);
                output.append(listOpen);
            } else if (viewStyle > replSize) {
                String listTag = isList ? "ul" : "ol";
                String listOpen;
                if (isList) {
                    listOpen = "<" + listTag + " class=\"" + "" + "\">";
                } else {
                    listOpen = String.format(Locale.ROOT, "<ol class=\"%s\" start=\"%d\">", "", style);
                }
                tagStack.push(listTag);
                output.append(listOpen);
            } else if (viewStyle < replSize) {
                closeListsTo(viewStyle);
            }
        } else if ("quote".equals(paragraphClass)) {
            closeListsTo(-1);
            if (inCodeBlock) {
                inCodeBlock = false;
                output.append(codeBlockEnd());
            }
            // A blockquote opens only when a quote run starts, so consecutive quote paragraphs
            // share one blockquote.
            if (!"quote".equals(fontSize)) {
                inBlockquote = true;
                output.append("<blockquote>");
            }
        } else if ("codeblock".equals(paragraphClass)) {
            closeListsTo(-1);
            if (inBlockquote) {
                inBlockquote = false;
                output.append("</blockquote>");
            }
            // As with quotes, consecutive code block paragraphs share one code block.
            if (!"codeblock".equals(fontSize)) {
                inCodeBlock = true;
                output.append(codeBlockStart());
            }
        } else {
            // Any other paragraph class ends all open lists, the blockquote and the code block.
            closeListsTo(-1);
            if (inBlockquote) {
                inBlockquote = false;
                output.append("</blockquote>");
            }
            if (inCodeBlock) {
                inCodeBlock = false;
                output.append(codeBlockEnd());
            }
        }
    }

    @Override
    public final void endList() {
    }

    @Override
    public final void endCell() {
        output.append("</li>");
    }

    public String tableDataStart() {
        return "<td>";
    }

    public String tableDataEnd() {
        return "</td>";
    }

    public String tableHeaderStart() {
        return "<th>";
    }

    public String tableHeaderEnd() {
        return "</th>";
    }

    @Override
    public final void writeTableRowStart(int rowIndex, int uniformIndex, boolean headerRow) {
        output.append("<tr>");
    }

    @Override
    public final void writeTableRowEnd(int count, int rowIndex, int uniformIndex, boolean headerRow) {
        output.append("</tr>");
    }

    @Override
    public final void writeTableCell(int col, int row, boolean useImageStyle, boolean isEmpty) {
        // A cell opens as a header cell in column 0 when useImageStyle is set, or in row 0 when
        // isEmpty is set. writeTableCellEnd makes the same kind of test on its own arguments, so
        // both calls need consistent flags for the tags to match.
        if ((useImageStyle && col == 0) || (isEmpty && row == 0)) {
            output.append(tableHeaderStart());
        } else {
            output.append(tableDataStart());
        }
    }

    @Override
    public final void writeCellSeparator(boolean isLast) {
        // Line breaks go only between items; the last item gets none.
        if (!isLast) {
            output.append("<br/>");
        }
    }

    @Override
    public final void endTable() {
        if (footnotes != null) {
            footnotes.append("</p>");
        }
    }

    @Override
    public final void writeTableCellEnd(int tblWidth, int row, int deviceWidth, boolean headerRow, boolean colPadding) {
        if ((headerRow && tblWidth == 0) || (colPadding && row == 0)) {
            output.append(tableHeaderEnd());
        } else {
            output.append(tableDataEnd());
        }
    }

    @Override
    public final void writeInlineCode(String text, String pattern, String replacement) {
        StringBuilder saved = output;
        // Uses the same buffer swap as writeFootnote, so this link text lands in the footnote
        // buffer.
        output = footnotes;
        try {
            writeLinkText(text, pattern, replacement);
        } finally {
            output = saved;
        }
    }

    @Override
    public final void writeLinkText(String text, String target, String anchor) {
        String link;
        // A non-empty anchor becomes a title attribute. Target, anchor and text are each
        // HTML-encoded, and null becomes an empty string.
        if (!TextUtils.isEmpty(anchor)) {
            String name = Database.name;
            link = StringUtils.buildString(
                    new StringBuilder("<a href=\"")
                            .append(TextUtils.htmlEncode(target != null ? target : ""))
                            .append("\" title=\"")
                            .append(TextUtils.htmlEncode(anchor != null ? anchor : ""))
                            .append("\">"),
                    TextUtils.htmlEncode(text != null ? text : ""),
                    "</a>"
            );
        } else {
            String name = Database.name;
            // Without an anchor, text Docs and target x.html give <a href="x.html">Docs</a>.
            link = "<a href=\"" + TextUtils.htmlEncode(target != null ? target : "") + "\">" +
                    TextUtils.htmlEncode(text != null ? text : "") + "</a>";
        }
        output.append(link);
    }
}
