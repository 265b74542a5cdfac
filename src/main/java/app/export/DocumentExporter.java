/*
 * Drives one export of Markdown text. beginExport parses the text with the calling thread's
 * MarkupBuilder, asks the subclass to begin, and passes the parsed document to a BlockRenderer
 * through a span visit. It then asks the subclass to save. Subclasses hold the output state, which
 * begin() must set up and saveFile() uses, and they override the write and start/end hooks, most
 * of which do nothing here. After each export the exporter can remove itself from the
 * RendererRegistry it belongs to.
 */
package app.export;

import android.graphics.Typeface;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.lang.ref.WeakReference;

import app.markdown.AttributedString;
import app.markdown.MarkupBuilder;
import app.markdown.StyledNode;
import app.sync.DisplaySettings;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.ui.JsResultDispatcher;
import app.markdown.FileStore;

/**
 * Base class for document exporters.
 */
public abstract class DocumentExporter {
    /**
     * Holds the RendererRegistry only weakly; beginExport casts its referent to that type, and a
     * cleared reference just skips the self-removal.
     */
    public WeakReference owner = null; // RendererRegistry
    public String fileName = null;
    public JsResultDispatcher callback = null; // notified when the export is done

    public DocumentExporter() {
    }

    /** Triggers the build/export process. */
    public final void beginExport(String markdown, String inputFileName, JsResultDispatcher exportCallback) {
        // Stored before begin() runs so the subclass's begin and saveFile see this export's name
        // and callback; each call replaces the previous values.
        fileName = inputFileName;
        callback = exportCallback;

        // Parse the markdown first, then write it out via the write*() callbacks.
        AttributedString document = ((MarkupBuilder) ((ThreadLocal) FileStore.getInstance().markupBuilder).get()).parseBlocks(markdown, true);

        // A false return skips the visit and saveFile, but the registry removal below still runs.
        if (begin()) {
            // One-element arrays, starting empty or zero, that BlockRenderer receives by
            // reference, so whatever it stores in them stays visible for the rest of this visit.
            String[] deferredTitle = {""};
            int[] deferredPage = {0};
            String[] deferredId = {""};
            String[] deferredSource = {""};

            BlockRenderer visitor = new BlockRenderer(this, document, deferredTitle, deferredPage, deferredId, deferredSource);
            document.visitNamedSpans(visitor);
            saveFile();
        }

        // Runs after saveFile, so a subclass that keeps isDetachable() true leaves the registry's
        // renderers only once its output is saved.
        if (isDetachable() && owner != null && owner.get() != null) {
            RendererRegistry registry = (RendererRegistry) owner.get();
            registry.renderers.remove(this);
        }
    }

    /**
     * A null name comes back as an empty string, which TextExporter.saveFile treats as a reason to
     * use the default file name.
     */
    public final String getFileName() {
        String safeName = fileName;
        String defaultText = Database.defaultText; // result unused
        if (safeName == null) {
            safeName = "";
        }
        return safeName;
    }

    /** True for the exporter that builds a plain string. */
    public boolean isStringMode() {
        return this instanceof StringExporter;
    }

    public boolean isPdfMode() {
        return false;
    }

    public boolean isRichText() {
        // False only for BreakHtmlRenderer and its subclasses; every other exporter counts as rich
        // text.
        boolean lineBreak = !(this instanceof BreakHtmlRenderer);
        return lineBreak;
    }

    /**
     * String mode is checked before PDF mode, and only the remaining exporters consult the
     * exportIgnoreEmptyLine setting, returning its negation.
     */
    public final boolean isExportAllowed() {
        if (isStringMode()) {
            return true;
        }
        if (isPdfMode()) {
            return false;
        }
        return !DisplaySettings.getInstance().exportIgnoreEmptyLine;
    }

    /**
     * Subscribers get their custom footer, or an empty one if it is unset, and others get the
     * trial resource text; the text is styled with one span and cut to fit the width limit.
     */
    public static String getFooterText() {
        Typeface typeface = Typeface.DEFAULT;
        String text;
        if (UserAccount.getInstance().isSubscribed()) {
            DisplaySettings settings = DisplaySettings.getInstance();
            text = settings.customFooter;
            String defaultText = Database.defaultText; // result unused
            if (text == null) {
                text = "";
            }
        } else {
            text = wm_Application.getStringResource(R.string.renbevio_footer_trial);
        }
        String shortenedText = text;
        AttributedString attributedString = new AttributedString(shortenedText);
        StyledNode mutableSpan = new StyledNode(0, 0, typeface, false, false, false, false, 15, false);
        mutableSpan.start = 0;
        mutableSpan.length = attributedString.text.length();
        attributedString.addSpan(mutableSpan);
        int endIndex = text.length();
        // Shorten the footer until it fits into the page width.
        while (DisplayUtils.measureWidth(attributedString.getSpannable(true)) > 1000 && attributedString.text.length() > 0) {
            shortenedText = text.substring(0, --endIndex) + "…";
            attributedString = new AttributedString(shortenedText);
            mutableSpan.start = 0;
            mutableSpan.length = attributedString.text.length();
            attributedString.addSpan(mutableSpan);
        }
        // Rebuilds the same string the last pass measured, so a text that was never cut is
        // returned without an ellipsis.
        if (endIndex < text.length()) {
            shortenedText = text.substring(0, endIndex) + "…";
        }
        return shortenedText;
    }

    // FLOW CONTROL ======================================================

    /** True if the exporter is removed from its registry once the export is done. */
    public boolean isDetachable() {
        return true;
    }

    public boolean shouldWrite(String context) {
        return true;
    }

    public void startDocument() {
    }

    public abstract boolean begin();

    public void endDocument() {
    }

    public void writeTitle(String textContent) {
    }

    public void writeHeading(int level) {
    }

    public void writeHeaderText(String text) {
    }

    public void writeIndent(int indentLevel) {
    }

    /**
     * Forwards to renderBlock with an empty string and -1 filling the two slots this method has no
     * value for.
     */
    public void writeBlock(String textContent, String sectionId, boolean hideTags, boolean addSeparator, boolean postRemark, String skipReminderId) {
        this.renderBlock(textContent, sectionId, hideTags, addSeparator, postRemark, "", -1, skipReminderId);
    }

    public void renderBlock(String textContent, String gotoInstruction, boolean actionCode, boolean syncMode, boolean stripMetadata, String cleanedText, int cursorPos, String includesLinks) {
    }

    public void writeLink(String targetId, boolean isFileLink) {
    }

    public void writeCodeBlock(String textContent) {
    }

    public abstract void writeTableCell(int row, int column, boolean withIcon, boolean rtl);
    public abstract void writeTableRowStart(int nRows, int nCols, boolean isRemark);
    public abstract void writeCellSeparator(boolean isFlatExport);
    public void writeCellSpan(String colJoin, int tag, String spacingClass, int colSpan, int rowSpan) {
    }
    public abstract void writeTableCellEnd(int row, int column, int columnCount, boolean withIcon, boolean rtl);
    public abstract void writeTableRowEnd(int row, int rowCount, int columnCount, boolean hasHeader);

    public void startRow() {
    }

    public void endRow() {
    }

    public void startCell() {
    }

    public void endCell() {
    }

    public void startTable() {
    }

    /** Ends a table; writeQuote starts it. */
    public void endFootnote() {
    }

    /** Called before each paragraph of a table cell. */
    public void endList() {
    }

    public void endTable() {
    }

    public void startHeader() {
    }

    public void endHeader() {
    }

    public abstract void writeFootnoteRef();
    public abstract void writeFootnoteItem();
    public abstract void writeFootnoteNewline();

    public void endParagraph() {
    }

    public void writeBlockEnd(String token, String context) {
    }

    public abstract void writeListItem(int indentLevel, String checked);
    public abstract void writeOrderedListItem(int indentLevel, int totalItems, String remark);

    public void writeQuote(int level, boolean omitTrail, boolean omitOpen) {
    }

    public void writeRichText(String str, String parseFlags, boolean pageBreak, boolean consumeParagraph, boolean dontWrap, boolean isInList, boolean finalParagraph, boolean light, boolean disable, boolean isCodeBlock) {
    }

    public abstract void writeText(String str, String shortType, boolean addWrap, boolean ignorePageBreak, boolean dontWrap, boolean isInList, boolean finalParagraph, boolean light, boolean disable);
    public abstract void writeInlineCode(String str, String shortType, String longType);
    public abstract void writeFootnote(String str, boolean addWrap, boolean ignorePageBreak, boolean dontWrap, boolean isInList, boolean finalParagraph, boolean light, boolean disable, boolean depInherit, boolean includePages, boolean isPdfExport);
    public abstract void writeLinkText(String src, String type, String href);
    /** Just outputs a line-feed, without any additional paragraphs. */
    public void writeNewline() {
    }

    public void writePageBreak() {
    }

    // CALLBACKS FOR SAVING =====================================================

    /** Finishes the export with whatever output was built. */
    public abstract void saveFile();
}
