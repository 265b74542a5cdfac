/*
 * Produces a printable HTML page through the WebViewHtmlRenderer base. It supplies the tag strings
 * for table cells, rules and the page start and end, resolves image files from the attachment
 * cache, and sizes images with inline styles. The inFootnote flag is raised around writeBlock and
 * writeFootnote so images written inside them get the smaller bounds. documentStart opens a
 * wrapper that documentEnd must close, and it embeds the shared footer text.
 */
package app.export;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;

import app.sync.AttachmentCache;

public final class HtmlExporter extends WebViewHtmlRenderer {
    /**
     * Evaluates to 959; used both as the image height cap in imageStyleAttribute and as the CSS
     * max-height for images in documentStart.
     */
    public static final int MAX_IMAGE_HEIGHT = Math.min(968, 959);
    /**
     * True only while writeBlock or writeFootnote is running; both restore the previous value in a
     * finally block, so nested calls and exceptions leave it as it was.
     */
    public boolean inFootnote;
    public boolean pageStarted;
    /**
     * Set by the caller before the export; both stay false for the PDF export, whose page is
     * always a whole document with its images referenced by file.
     */
    public boolean fullDocument;
    public boolean inlineImages;

    public HtmlExporter(WebView webView) {
        super(webView);
    }

    @Override
    public final boolean begin() {
        // Flags are reset before the base class starts so state from an earlier export does not
        // carry over; returning true always lets beginExport go on to the visit and saveFile.
        this.inFootnote = false;
        this.pageStarted = false;
        super.begin();
        return true;
    }

    @Override
    public final File resolveImageFile(String fileId) {
        // Ids that are null, empty or shorter than four characters give null. Otherwise the cached
        // variants are tried from the largest profile to the smallest and the first existing file
        // wins; if none is on disk, the cache's original file is returned as is.
        if (!TextUtils.isEmpty(fileId) && fileId.length() >= 4) {
            AttachmentCache cache = AttachmentCache.getInstance();
            String[] profiles = new String[]{"large", "medium+", "medium", "small"};
            for (String profile : profiles) {
                File variantFile = cache.getVariant(fileId, profile);
                if (variantFile != null && variantFile.exists()) {
                    return variantFile;
                }
            }
            return cache.getOriginal(fileId);
        }
        return null;
    }

    @Override
    public final String tableHeaderStart() {
        // Header and data cells wrap their content in a div; the page CSS gives th and td inside
        // .page their borders, and th its header background.
        return "<th><div>";
    }

    @Override
    public final String tableHeaderEnd() {
        return "</div></th>";
    }

    @Override
    public final String tableDataStart() {
        return "<td><div>";
    }

    @Override
    public final String tableDataEnd() {
        return "</div></td>";
    }

    @Override
    public final String horizontalRuleTag() {
        // A rule becomes an empty pagebreak div, which the page CSS turns into a page break after
        // it when printed.
        return "<div class=\"pagebreak\"> </div>";
    }

    @Override
    public final void writeBlock(String textContent, String sectionId, boolean hideTags, boolean addSeparator, boolean postRemark, String skipReminderId) {
        boolean wasInFootnote = this.inFootnote;
        // Block content is treated like footnote content here, so its images also get the 160 by
        // 106 bounds.
        this.inFootnote = true;
        try {
            super.writeBlock(textContent, sectionId, hideTags, addSeparator, postRemark, skipReminderId);
        } finally {
            this.inFootnote = wasInFootnote;
        }
    }

    @Override
    public final void writeFootnote(String footnoteText, boolean hideTags, boolean addSeparator, boolean postRemark, boolean hideDefaultSymbol, boolean decreaseIndent, boolean customIndicator, boolean showLineNumbers, boolean showReminder, boolean isCodeBlock, boolean postSyncSpacing) {
        boolean wasInFootnote = this.inFootnote;
        this.inFootnote = true;
        try {
            super.writeFootnote(footnoteText, hideTags, addSeparator, postRemark, hideDefaultSymbol, decreaseIndent, customIndicator, showLineNumbers, showReminder, isCodeBlock, postSyncSpacing);
        } finally {
            this.inFootnote = wasInFootnote;
        }
    }

    @Override
    public final String imageStyleAttribute(int width, int height) {
        if (width > 0 && height > 0) {
            // Worked example: a 1286 by 500 image outside a footnote gets scale min(1, 643/1286,
            // 959/500) = 0.5, so 643px by 250px. Inside a footnote the scale is 160/1286, giving
            // 160px by 62px. Images already within bounds keep scale 1, and a zero or negative
            // dimension yields an empty style.
            double maxWidth = this.inFootnote ? 160.0 : 643.0;
            int maxPreferredHeight = this.inFootnote ? 106 : MAX_IMAGE_HEIGHT;
            double scale = Math.min(1.0, Math.min(maxWidth / width, (double) maxPreferredHeight / (double) height));
            return "width:" + (int) Math.floor((double) width * scale) + "px;height:" + (int) Math.floor((double) height * scale) + "px;";
        } else {
            return "";
        }
    }

    @Override
    public final String documentEnd() {
        // Closes what documentStart opens, in reverse order, and adds a table footer whose
        // fixed-height spacer, displayed as a table footer group in print, keeps room for the
        // fixed page footer.
        return "</div></td></tr></tbody><tfoot><tr><td><div class=\"page-footer-space\"> </div></td></tr></tfoot></table></body></html>";
    }

    @Override
    public final String documentStart() {
        // The footer text from getFooterText goes inside the fixed-position footer span, and body
        // content is opened inside a table, row, cell and .page div that documentEnd closes. The
        // image height cap appears twice, for plain pages and for PDF page bodies.
        int maxImageHeight = MAX_IMAGE_HEIGHT;
        Typeface typeface = Typeface.DEFAULT;
        String footerText = DocumentExporter.getFooterText();
        return "<html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=697, initial-scale=1, maximum-scale=1\"/><style>body {line-height: 1.6; font-size: 18px; font-family: \"Roboto Regular\", \"Helvetica Neue\", \"Helvetica\"; margin: 0px; overflow-wrap: break-word;word-break: break-word;}tbody {line-height: 1.6; font-size: 18px; font-family: \"Roboto Regular\", \"Helvetica Neue\", \"Helvetica\"; margin: 0px; overflow-wrap: break-word;word-break: break-word;}h1 {font-weight: bold; font-size: 22px; padding-left: 0px; margin:40px 0;}h2 {font-weight: bold; font-size: 20px; padding-left: 0px; margin:20px 0;}h3 {font-weight: bold; font-size: 18px; padding-left: 0px; margin:18px 0;}h4, h5, h6 {font-weight: normal; font-size: 18px; padding-left: 0px; margin: 15px 0 12px 0;}pre code {white-space: pre-wrap;display: block;}a {color: rgb(42, 140, 243);text-decoration: none;}a, code {overflow-wrap: anywhere;word-break: break-word;}ol {padding-left: 60px;} ul {padding-left: 50px;}p, li {margin: 9px 0;}.pagebreak {clear: both; page-break-after:always;}.marked {background-color:yellow;}s {color:rgb(196, 194, 194)}img {max-width:643px;max-height:" + maxImageHeight + "px;}.page-footer-space {height: 75px; min-height: 75px; width: 100%;}.page-footer {position: fixed; left:0; right:0; bottom:4px; width:100%; text-align:center; z-index:2147483647; pointer-events:none;}@media print {tfoot {display: table-footer-group;}}.footnote-ref {font-size:0.75em;line-height:0;vertical-align:super;}.footnotes {font-size:13px;line-height:1.45;}.footnotes p {margin:0 0 2px 0;}.page.renbevio-pdf-footnote-layout {page-break-after:auto;}.renbevio-pdf-page {position:relative;height:1020px;min-height:1020px;display:flow-root;page-break-after:always;break-after:page;page-break-inside:avoid;break-inside:avoid;}.renbevio-pdf-page:last-child {page-break-after:auto;break-after:auto;}.renbevio-pdf-page-footer {position:absolute;left:0;right:0;bottom:4px;width:100%;display:flex;justify-content:center;align-items:flex-end;text-align:center;transform:translateY(31px);z-index:2147483647;pointer-events:none;}.renbevio-pdf-page-body {box-sizing:border-box;display:flow-root;}.renbevio-pdf-page-footnotes {position:absolute;left:0;right:0;top:0;border-top:1px solid rgb(160,160,160);padding-top:6px;font-size:11px;line-height:1.35;}.renbevio-pdf-page-footnotes ol {margin:0;padding-left:32px;}.renbevio-pdf-page-footnotes li {margin:1px 0;}.renbevio-pdf-page-footnotes p {margin:0 0 1px 0;}.renbevio-pdf-page-footnotes img {max-width:160px;max-height:106px;}.renbevio-pdf-page-footnotes .pagebreak {display:none!important;page-break-after:auto!important;break-after:auto!important;}.renbevio-pdf-page-footnotes .footnote-backref {display:none;}.renbevio-pdf-page-body table {width:697px;}.renbevio-pdf-page-body img {max-width:643px;max-height:" + maxImageHeight + "px;}.renbevio-pdf-page-body ol,.renbevio-pdf-page-body ul {margin-block-start:0;margin-block-end:0;}.renbevio-pdf-page-body li {margin-block-start:0;margin-block-end:0;}.page table {border: none; width: 100%; margin: 20px 0; page-break-inside: avoid;border-collapse: separate;border-spacing: 0;}.page th, .page td {border: 1px solid #000; border-bottom:0; border-right:0; height:26px;}.page th {background-color: #f0f0f0; font-weight: bold;}.page tr {page-break-inside: avoid !important; break-inside: avoid !important; page-break-after: avoid; position: relative;}.page tr td:last-child, .page tr th:last-child {border-right: 1px solid #000;}.page tr:last-child td, .page tr:last-child th {border-bottom: 1px solid #000;}</style></head><body><div class=\"page-footer\"><span style=\"font-family:'Roboto Regular', 'Helvetica Neue';vertical-align: bottom;font-weight:300;font-size:18px;color: rgb(153, 153, 153);white-space:nowrap;\">" + footerText + "</span></div><table style=\"width:100%;\"><tbody><tr><td><div class=\"page\">";
    }
}
