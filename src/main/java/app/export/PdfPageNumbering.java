/*
 * Stamps a page number in the lower right corner of each page of a PDF by appending an incremental
 * update, so the original bytes stay in place. loadFile reads the file as text, and parseStartXref
 * follows the newest cross-reference table back through its /Prev chain, then walks the page tree
 * into pageObjects. addPageNumbers rewrites each page dictionary to reference one shared Helvetica
 * font object and a new per-page content stream. writeOutput copies the original bytes, then
 * appends the changed and new objects, a fresh xref table and a trailer. A second instance
 * re-parses that temporary file before it replaces the source; the public fields carry parsed
 * state between these steps and are valid only after loadFile and parseStartXref ran on the same
 * instance.
 */
package app.export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.sync.IntRef;
import app.sync.WhatsNewChecker;

/**
 * Добавляет номера страниц к PDF с сохранением содержимого исходных страниц.
 * Изменения дописываются как обновление PDF во временный файл, который заменяет
 * исходный только после успешной проверки.
 */
public final class PdfPageNumbering {

    /**
     * Cap on Page leaves for collectPages; a tree with more pages fails the parse.
     */
    private static final int MAX_PAGES = 10000;
    /**
     * Depth limit shared by three walks: the /Prev chain of xref sections, the page tree recursion
     * and the /Parent climb in withInheritedResources.
     */
    private static final int MAX_XREF_SECTIONS = 32;
    /**
     * Font size in points, used both in the Tf operator and in the width estimate.
     */
    private static final double FONT_SIZE_PT = 9.0;
    /**
     * Gap in points between the MediaBox right edge and the right end of the number.
     */
    private static final double RIGHT_MARGIN_PT = 36.0;
    /**
     * Height in points of the text baseline above the MediaBox bottom.
     */
    private static final double BOTTOM_MARGIN_PT = 8.0;
    /**
     * Assumed width of one digit as a fraction of the font size; a single digit is estimated at 9
     * × 0.556 = 5.004 pt.
     */
    private static final double DIGIT_WIDTH_EM = 0.556;

    /**
     * Object number to xref entry; readObject treats the entry's timestamp as the byte offset and
     * pageCount as the generation.
     */
    public final HashMap<Integer, FileStamp> xrefEntries = new HashMap<>();
    /**
     * Xref offsets already parsed, so a /Prev loop stops instead of recursing forever.
     */
    public final HashSet<Long> visitedXrefOffsets = new HashSet<>();
    /**
     * Page object numbers in page-tree order; the page at index i is stamped with number i + 1.
     */
    public final ArrayList<Integer> pageObjects = new ArrayList<>();
    /**
     * Page-tree nodes already entered by collectPages; reaching a node twice fails the parse.
     */
    public final HashSet<Integer> visitedObjects = new HashSet<>();
    /**
     * Whole file as ISO-8859-1 text; it is null after a failed loadFile and after addPageNumbers
     * has written its output.
     */
    public String content;
    /**
     * Catalog object number from the newest trailer that has /Root, -1 until found.
     */
    public int rootObject = -1;
    /**
     * Info dictionary number; it is copied into the new trailer only when found.
     */
    public int infoObject = -1;
    /**
     * Largest trailer /Size seen, which serves as the first free object number for the new
     * objects.
     */
    public int objectCount;
    /**
     * Offset read after startxref; it becomes /Prev in the new trailer so readers still reach the
     * original table.
     */
    public long lastXrefOffset;

    /**
     * Returns true only when the numbered copy was written, re-parsed with the same page count and
     * moved over source. A failure before the move returns false with source untouched, and the
     * finally block clears the temporary path on every exit.
     */
    public final boolean addPageNumbers(File source) {

        // The temporary file sits in the same directory as source, so replaceFile moves it within
        // that directory.
        File temporary = new File(source.getAbsolutePath() + ".renbevio-page-numbers.tmp");
        boolean ok = false;

        try {
            Files.deleteIfExists(temporary.toPath());

            if (!loadFile(source) || !parseStartXref()) return false;

            // New objects are numbered from the old /Size: the font gets firstExtra and page i's
            // stream gets firstExtra + 1 + i. For example, Size 12 with 3 pages gives font 12 and
            // streams 13, 14 and 15.
            int firstExtra = objectCount;
            ArrayList<String> updatedPages = new ArrayList<>(pageObjects.size());
            ArrayList<String> numberStreams = new ArrayList<>(pageObjects.size());

            for (int pageIndex = 0; pageIndex < pageObjects.size(); pageIndex++) {

                // A page that can't be read, or that lacks a direct MediaBox, aborts the whole run
                // rather than being skipped.
                String page = readObject(pageObjects.get(pageIndex));
                // Inherited /Resources are copied into the page first, so the font entry added
                // next extends the resources the page uses instead of hiding them behind a new
                // dictionary.
                if (page != null) page = withInheritedResources(page);
                double[] box = page == null ? null : parseMediaBox(page);
                if (box == null) return false;

                String updated = addPageNumber(firstExtra + 1 + pageIndex, firstExtra, page);
                if (updated == null) return false;

                updatedPages.add(updated);
                // box[2] is the right edge and box[1] the bottom of the MediaBox.
                numberStreams.add(pageNumberStream(pageIndex + 1, box[2], box[1]));
            }

            if (!writeOutput(temporary, updatedPages, numberStreams, firstExtra)) return false;

            // Saved before the verifier runs, to compare against the page count it finds.
            int originalPages = pageObjects.size();
            // Releases the source text; this instance needs loadFile again before any further
            // parsing.
            content = null;
            // A fresh instance re-parses the written file, following the new xref back through
            // /Prev, so a broken append is caught before the source is replaced.
            PdfPageNumbering verifier = new PdfPageNumbering();

            ok = verifier.loadFile(temporary) && verifier.parseStartXref()
                    && verifier.pageObjects.size() == originalPages
                    && replaceFile(source, temporary);
            return ok;

        } catch (IOException ex) {
            return false;

        } finally {
            // After a successful move the temporary path no longer exists, so this does nothing.
            try { Files.deleteIfExists(temporary.toPath()); } catch (IOException ignored) {}
        }
    }

    /**
     * Accepts the file only when it is non-empty and starts with %PDF- at byte 0. ISO-8859-1 maps
     * each byte to one char, so xref byte offsets index the string directly.
     */
    public final boolean loadFile(File source) {

        // Cleared first, so a failed read leaves no older text behind.
        content = null;
        try {
            byte[] bytes = Files.readAllBytes(source.toPath());
            if (bytes.length == 0) return false;
            content = new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (IOException ex) {
            return false;
        }

        return matchesAt(0, content, "%PDF-");
    }

    /**
     * Rebuilds all parse state from content, which must be non-null. It succeeds only if the xref
     * chain parses, a root and a positive /Size are found, the catalog holds a generation-0 /Pages
     * reference, and the tree yields at least one page.
     */
    public final boolean parseStartXref() {

        xrefEntries.clear();
        visitedXrefOffsets.clear();
        pageObjects.clear();
        visitedObjects.clear();
        objectCount = 0;
        rootObject = -1;
        infoObject = -1;

        // lastIndexOf picks the final startxref, which points at the newest xref section when
        // earlier incremental updates exist.
        int offsetIndex = content.lastIndexOf("startxref");
        if (offsetIndex < 0) return false;

        Long lastOffset = parseLong(nextToken(content, new IntRef(offsetIndex + "startxref".length())));
        if (lastOffset == null) return false;

        lastXrefOffset = lastOffset;
        if (!parseXrefSection(0, lastOffset) || rootObject < 0 || objectCount <= 0) return false;

        String catalog = readObject(rootObject);
        Integer pagesRoot = catalog == null ? null : findRefNumber(catalog, "Pages");

        return pagesRoot != null && collectPages(pagesRoot, 0) && !pageObjects.isEmpty();
    }

    /**
     * Parses one classic xref table at offset, then its trailer, then recurses into /Prev. An
     * offset already visited returns true, so a loop ends quietly. Offsets that don't start with
     * the xref keyword, and any trailer with /Encrypt, fail the whole chain.
     */
    public final boolean parseXrefSection(int depth, long offset) {

        if (depth > MAX_XREF_SECTIONS || offset < 0 || offset >= content.length()) return false;
        if (!visitedXrefOffsets.add(offset)) return true;

        IntRef pos = new IntRef((int) offset);
        if (!matchesAt(pos.value, content, "xref")) return false;
        pos.value += "xref".length();

        // Each pass reads one subsection header 'first count' and its entries, until the trailer
        // keyword. Running out of text gives an empty token, which parseInt turns into null and
        // therefore false.
        for (;;) {
            skipWhitespace(content, pos);

            if (matchesAt(pos.value, content, "trailer")) {
                pos.value += "trailer".length();
                break;
            }

            Integer firstObject = parseInt(nextToken(content, pos));
            Integer count = parseInt(nextToken(content, pos));
            if (firstObject == null || firstObject < 0 || count == null || count < 0) return false;

            for (int i = 0; i < count; i++) {
                Long entryOffset = parseLong(nextToken(content, pos));
                Integer generation = parseInt(nextToken(content, pos));
                String stateText = nextToken(content, pos);
                if (entryOffset == null || generation == null
                        || (!"n".equals(stateText) && !"f".equals(stateText))) return false;

                // Detects int overflow when firstObject + i wraps past Integer.MAX_VALUE.
                int objectNumber = firstObject + i;
                if (objectNumber < firstObject) return false;

                // Sections are read newest first along /Prev, so putIfAbsent keeps the newest
                // entry for each number. Free 'f' entries are stored disabled, and readObject
                // rejects them.
                xrefEntries.putIfAbsent(objectNumber,
                        new FileStamp(entryOffset, generation, "n".equals(stateText)));
            }
        }

        skipWhitespace(content, pos);
        int trailerEnd = findDictEnd(pos.value, content);
        if (trailerEnd < 0) return false;
        // Trailer dictionary text from '<<' through the final '>' found by findDictEnd.
        String trailer = content.substring(pos.value, trailerEnd + 1);

        int sizeIndex = indexOfKey(0, trailer, "Size", trailer.length() - 1);
        Integer size = sizeIndex < 0 ? null
                : parseInt(nextToken(trailer, new IntRef(sizeIndex + "/Size".length())));
        // Keeps the largest /Size across all sections.
        if (size != null && size > objectCount) objectCount = size;
        // Root and Info come from the newest trailer that has them; older trailers only fill gaps.
        if (rootObject < 0) {
            Integer root = findRefNumber(trailer, "Root");
            if (root != null) rootObject = root;
        }
        if (infoObject < 0) {
            Integer info = findRefNumber(trailer, "Info");
            if (info != null) infoObject = info;
        }
        if (indexOfKey(0, trailer, "Encrypt", trailer.length() - 1) >= 0) return false;

        int prevIndex = indexOfKey(0, trailer, "Prev", trailer.length() - 1);
        if (prevIndex < 0) return true;
        Long prev = parseLong(nextToken(trailer, new IntRef(prevIndex + "/Prev".length())));
        // A negative /Prev ends the chain as success; a non-numeric one fails.
        return prev != null && (prev < 0 || parseXrefSection(depth + 1, prev));
    }

    /**
     * Depth-first walk that appends Page leaves in document order. The walk fails on a node seen
     * twice, a depth beyond MAX_XREF_SECTIONS, a missing or non-name /Type, any type other than
     * Page or Pages, or a failed child.
     */
    public final boolean collectPages(int objectNumber, int depth) {

        if (depth > MAX_XREF_SECTIONS || !visitedObjects.add(objectNumber)) return false;

        String object = readObject(objectNumber);
        if (object == null) return false;

        // indexOfKey returns the first /Type anywhere in the text, nested dictionaries included.
        int typeIndex = indexOfKey(0, object, "Type", object.length() - 1);
        if (typeIndex < 0) return false;
        IntRef pos = new IntRef(typeIndex + "/Type".length());
        skipWhitespace(object, pos);
        if (pos.value >= object.length() || object.charAt(pos.value) != '/') return false;
        pos.value++;
        // nextToken stops at the next delimiter, so '/Type /Page/Parent' yields 'Page'.
        String type = nextToken(object, pos);

        if ("Page".equals(type)) {
            if (pageObjects.size() >= MAX_PAGES) return false;
            pageObjects.add(objectNumber);
            return true;
        }
        if (!"Pages".equals(type)) return false;

        int kidsIndex = indexOfKey(0, object, "Kids", object.length() - 1);
        if (kidsIndex < 0) return false;
        pos.value = kidsIndex + "/Kids".length();
        skipWhitespace(object, pos);
        if (pos.value >= object.length() || object.charAt(pos.value) != '[') return false;

        int end = findArrayEnd(pos.value, object);
        if (end < 0) return false;
        pos.value++;
        // Kids are read as 'N G R' references, and references with a nonzero generation are
        // skipped. Any other token is consumed one at a time, so the loop always advances; only an
        // empty token, at end of text, fails.
        while (pos.value < end) {
            skipWhitespace(object, pos);
            if (pos.value >= end) break;
            WhatsNewChecker ref = parseRef(object, pos);
            if (ref == null || ref.newVersion != 0) {
                if (ref == null && nextToken(object, pos).isEmpty()) return false;
                continue;
            }
            // Callers of parseRef read lastInstalledVersion as the referenced object number.
            if (!collectPages(ref.lastInstalledVersion, depth + 1)) return false;
        }
        return true;
    }

    /**
     * Writes the original bytes, then each rewritten page under its old number, the font object
     * and one stream object per page. It then adds an xref covering only these objects and a
     * trailer chained to the old table. It returns false on mismatched list sizes or any IO error.
     */
    public final boolean writeOutput(File target, ArrayList<String> updatedPages,
                                     ArrayList<String> numberStreams, int firstExtra) {

        if (updatedPages.size() != pageObjects.size() || numberStreams.size() != pageObjects.size()) {
            return false;
        }

        // Object number to the byte offset of its 'N 0 obj' header, collected for the xref table.
        HashMap<Integer, Long> offsets = new HashMap<>();
        try (CountingFileWriter writer = new CountingFileWriter(target)) {

            writer.writeText(content);
            // The line break puts the first appended header on its own line even if the file ends
            // without one.
            writer.writeText("\r\n");

            for (int i = 0; i < pageObjects.size(); i++) {
                // Reusing the page's object number lets the newest xref entry override the
                // original definition.
                writeObject(writer, offsets, pageObjects.get(i), updatedPages.get(i));
            }

            int fontObject = firstExtra;
            String fontDictionary = "<</Type /Font/Subtype /Type1/BaseFont "
                    + "/Helvetica/Encoding /WinAnsiEncoding>>";
            writeObject(writer, offsets, fontObject, fontDictionary);

            for (int i = 0; i < numberStreams.size(); i++) {
                int contentObject = fontObject + 1 + i;
                String stream = numberStreams.get(i);
                // The stream text holds only ASCII characters, so its char count equals its byte
                // count for /Length.
                writeObject(writer, offsets, contentObject,
                        "<</Length " + stream.length() + ">>\r\n"
                                + "stream\r\n" + stream + "endstream");
            }

            ArrayList<Integer> ordered = new ArrayList<>(offsets.keySet());
            Collections.sort(ordered);
            // startxref in the trailer must name this byte offset, where the new table begins.
            long xrefOffset = writer.bytesWritten;
            writer.writeText("xref\r\n");
            // Подсекции xref из подряд идущих номеров объектов
            for (int i = 0; i < ordered.size();) {
                // For example, objects {3, 7, 12, 13, 14} give subsections '3 1', '7 1' and '12
                // 3'.
                int end = i + 1;
                while (end < ordered.size() && ordered.get(end) == ordered.get(end - 1) + 1) end++;
                writer.writeText(ordered.get(i) + " " + (end - i) + "\r\n");
                for (; i < end; i++) {
                    // Each entry is a 10-digit offset, generation 00000, 'n' and CRLF, the fixed
                    // 20 bytes per entry of the xref format.
                    writer.writeText(String.format(Locale.US, "%010d", offsets.get(ordered.get(i)))
                            + " 00000 n\r\n");
                }
            }

            // Size must cover the highest new number; Size 12 with 3 pages gives max(12, 16) = 16.
            int size = Math.max(objectCount, fontObject + 1 + updatedPages.size());
            StringBuilder trailer = new StringBuilder();
            trailer.append("trailer\r\n<</Size ").append(size)
                    .append(" /Root ").append(rootObject).append(" 0 R");
            if (infoObject >= 0) trailer.append(" /Info ").append(infoObject).append(" 0 R");
            trailer.append(" /Prev ").append(lastXrefOffset).append(">>\r\n");
            trailer.append("startxref\r\n").append(xrefOffset).append("\r\n%%EOF\r\n");
            writer.writeText(trailer.toString());
            return true;

        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * When the page has no /Resources, this climbs the generation-0 /Parent chain for at most 33
     * levels. The first ancestor's resources are copied into the page before its closing '>>',
     * with an indirect reference replaced by the referenced dictionary's text. It returns the page
     * unchanged when no ancestor has resources, and null when the found entry can't be resolved.
     */
    private String withInheritedResources(String page) {

        if (indexOfKey(0, page, "Resources", page.length() - 1) >= 0) return page;
        String node = page;
        for (int depth = 0; depth <= MAX_XREF_SECTIONS; depth++) {
            Integer parent = findRefNumber(node, "Parent");
            node = parent == null ? null : readObject(parent);
            if (node == null) return page;
            int index = indexOfKey(0, node, "Resources", node.length() - 1);
            // This ancestor lacks /Resources; the next pass reads its own /Parent.
            if (index < 0) continue;
            IntRef pos = new IntRef(index + "/Resources".length());
            // parseRef rewinds pos on failure, so the inline branch below starts right after the
            // key.
            WhatsNewChecker ref = parseRef(node, pos);
            String resources;
            if (ref != null) {
                // Only generation-0 references are resolved; others give null, which fails the
                // page.
                resources = ref.newVersion == 0 ? readObject(ref.lastInstalledVersion) : null;
            } else {
                skipWhitespace(node, pos);
                int end = findDictEnd(pos.value, node);
                resources = end < 0 ? null : node.substring(pos.value, end + 1);
            }
            int pageEnd = findDictEnd(0, page);
            if (resources == null || pageEnd < 0) return null;
            // pageEnd - 1 is the first '>' of the closing '>>', so the text lands inside the page
            // dictionary.
            return insertAt(pageEnd - 1, page, " /Resources " + resources);
        }
        return page;
    }

    /**
     * Returns the dictionary text of an in-use object from '<<' to its closing '>>', or null. The
     * header at the xref offset must repeat the object number and the stored generation, followed
     * by 'obj'. Stream data after the dictionary is not included.
     */
    public final String readObject(int objectNumber) {

        FileStamp entry = xrefEntries.get(objectNumber);
        if (entry == null || !entry.enabled || entry.timestamp < 0 || entry.timestamp >= content.length()) {
            return null;
        }

        // The offset was bounded by content.length() above, so it fits in an int.
        IntRef pos = new IntRef((int) entry.timestamp);
        Integer number = parseInt(nextToken(content, pos));
        Integer generation = parseInt(nextToken(content, pos));
        if (number == null || number != objectNumber || generation == null
                || generation != entry.pageCount
                || !"obj".equals(nextToken(content, pos))) return null;

        skipWhitespace(content, pos);
        // Objects whose body isn't a dictionary, such as a number or an array, are rejected.
        if (!matchesAt(pos.value, content, "<<")) return null;
        int end = findDictEnd(pos.value, content);
        return end < 0 ? null : content.substring(pos.value, end + 1);
    }

    /**
     * Returns {left, bottom, right, top} from the page's own /MediaBox; for example, [0 0 612 792]
     * gives right 612 and bottom 0. It returns null when the key is absent, fewer than four finite
     * numbers follow '[', or the width or height is zero or negative.
     */
    public static double[] parseMediaBox(String pageObject) {

        int index = indexOfKey(0, pageObject, "MediaBox", pageObject.length() - 1);
        if (index < 0) return null;

        IntRef pos = new IntRef(index + "/MediaBox".length());
        skipWhitespace(pageObject, pos);
        if (pos.value >= pageObject.length() || pageObject.charAt(pos.value) != '[') return null;
        int end = findArrayEnd(pos.value, pageObject);
        if (end < 0) return null;
        pos.value++;

        Double left = parseDouble(nextToken(pageObject, pos));
        Double bottom = parseDouble(nextToken(pageObject, pos));
        Double right = parseDouble(nextToken(pageObject, pos));
        Double top = parseDouble(nextToken(pageObject, pos));
        if (left == null || bottom == null || right == null || top == null || pos.value > end + 1
                || right <= left || top <= bottom) return null;

        return new double[] {left, bottom, right, top};
    }

    /**
     * Registers the font as /RenbevioPN in the page resources and adds the stream to /Contents,
     * returning the new dictionary text. It returns null if the page already mentions RenbevioPN,
     * if /Resources or its /Font is not an inline dictionary, or if /Contents is neither an array
     * nor a reference.
     */
    public static String addPageNumber(int contentObject, int fontObject, String page) {

        // For example, fontObject 12 gives '/RenbevioPN 12 0 R'.
        String font = "/RenbevioPN " + fontObject + " 0 R";
        String content = contentObject + " 0 R";

        // Избежать двойной нумерации при повторном добавлении
        if (indexOfKey(0, page, "RenbevioPN", page.length() - 1) >= 0) return null;

        // Вставки в словари делаются перед закрывающими «>>»
        int resourcesIndex = indexOfKey(0, page, "Resources", page.length() - 1);
        String withResources;
        if (resourcesIndex < 0) {
            int end = findDictEnd(0, page);
            if (end < 0) return null;
            // With no resources at all, the page gets a complete dictionary holding only the new
            // font, e.g. ' /Resources <</Font <</RenbevioPN 12 0 R>>>>'.
            withResources = insertAt(end - 1, page,
                    " /Resources <</Font <<" + font + ">>>>");
        } else {
            IntRef pos = new IntRef(resourcesIndex + "/Resources".length());
            skipWhitespace(page, pos);
            if (!matchesAt(pos.value, page, "<<")) return null;
            int end = findDictEnd(pos.value, page);
            if (end < 0) return null;
            // The /Font search is bounded by the end of the resources dictionary, so a /Font
            // elsewhere in the page is ignored.
            int fontIndex = indexOfKey(pos.value, page, "Font", end);
            if (fontIndex < 0) {
                withResources = insertAt(end - 1, page, " /Font <<" + font + ">>");
            } else {
                pos.value = fontIndex + "/Font".length();
                skipWhitespace(page, pos);
                if (!matchesAt(pos.value, page, "<<")) return null;
                end = findDictEnd(pos.value, page);
                if (end < 0) return null;
                // Inserts into the existing /Font dictionary, keeping the page's own fonts.
                withResources = insertAt(end - 1, page, " " + font);
            }
        }

        int contentsIndex = indexOfKey(0, withResources, "Contents", withResources.length() - 1);
        // A page without /Contents gets the number stream as its only content.
        if (contentsIndex < 0) {
            int end = findDictEnd(0, withResources);
            return end < 0 ? null : insertAt(end - 1, withResources,
                    " /Contents " + content);
        }

        IntRef pos = new IntRef(contentsIndex + "/Contents".length());
        skipWhitespace(withResources, pos);
        // In the array form the new reference goes right after '[', so the number is drawn before
        // the page's own content.
        if (pos.value < withResources.length() && withResources.charAt(pos.value) == '[') {
            int end = findArrayEnd(pos.value, withResources);
            return end < 0 ? null : insertAt(pos.value + 1, withResources, content + " ");
        }

        int start = pos.value;
        WhatsNewChecker ref = parseRef(withResources, pos);
        if (ref == null) return null;
        // A single reference is wrapped in an array with the new stream first; '/Contents 5 0 R'
        // with stream 13 becomes '/Contents [13 0 R 5 0 R]'.
        return withResources.substring(0, start) + "["
                + content + " " + ref.lastInstalledVersion + " " + ref.newVersion + " R]"
                + withResources.substring(pos.value);
    }

    /**
     * Draws one page number in 9 pt gray, right-aligned by its estimated width. q and Q save and
     * restore the graphics state around it, and Tm puts the baseline at (x, y). For example, page
     * 12 on a box with right edge 612 and bottom 0 gives width 2 × 9 × 0.556 = 10.008, x = 565.992
     * and y = 8.
     */
    public static String pageNumberStream(int number, double pageRight, double pageBottom) {

        String text = String.valueOf(number);
        double width = text.length() * FONT_SIZE_PT * DIGIT_WIDTH_EM;
        double x = pageRight - RIGHT_MARGIN_PT - width;
        double y = pageBottom + BOTTOM_MARGIN_PT;
        return "q\nBT\n/RenbevioPN " + formatNumber(FONT_SIZE_PT) + " Tf\n"
                + "0.6 g\n"
                + "1 0 0 1 " + formatNumber(x) + " " + formatNumber(y) + " Tm\n"
                + "(" + text + ") Tj\nET\nQ\n";
    }

    /**
     * Formats with three decimals in the US locale, so the separator is always '.', then strips
     * trailing zeros and a bare point. For example, 9.0 gives '9', 8.5 gives '8.5' and 565.992
     * stays as it is.
     */
    public static String formatNumber(double value) {

        String text = String.format(Locale.US, "%.3f", value);
        while (text.endsWith("0")) text = text.substring(0, text.length() - 1);
        if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * The offset is recorded before writing, so the xref entry points at the header; every object
     * is written with generation 0.
     */
    public static void writeObject(CountingFileWriter writer, HashMap<Integer, Long> offsets,
                                   int objectNumber, String body) throws IOException {

        offsets.put(objectNumber, writer.bytesWritten);
        writer.writeText(objectNumber + " 0 obj\r\n" + body + "\r\nendobj\r\n");
    }

    /**
     * Parses 'number generation R' at pos; callers read lastInstalledVersion as the number and
     * newVersion as the generation. On success pos ends after R. On failure pos is restored, so
     * the caller can read the same text another way.
     */
    public static WhatsNewChecker parseRef(String text, IntRef pos) {

        int saved = pos.value;
        Integer number = parseInt(nextToken(text, pos));
        Integer generation = parseInt(nextToken(text, pos));
        String marker = nextToken(text, pos);
        if (number == null || generation == null || !"R".equals(marker)) {
            pos.value = saved;
            return null;
        }
        return new WhatsNewChecker(number, generation);
    }

    /**
     * Returns the number of a generation-0 reference stored under /key. It returns null when the
     * key is missing, the value isn't a reference, or the generation is nonzero; parsing starts
     * just past '/key'.
     */
    public static Integer findRefNumber(String text, String key) {

        int index = indexOfKey(0, text, key, text.length() - 1);
        if (index >= 0) {
            WhatsNewChecker ref = parseRef(text, new IntRef(key.length() + index + 1));
            if (ref != null && ref.newVersion == 0) return ref.lastInstalledVersion;
        }
        return null;
    }

    /**
     * Returns the index of the ']' that matches the '[' at start, or -1. Comments and literal
     * strings are skipped, so in '[1 (a]b) 2]' the bracket inside the string doesn't count.
     */
    public static int findArrayEnd(int start, String text) {

        if (start < 0 || start >= text.length() || text.charAt(start) != '[') return -1;

        int depth = 0;
        int index = start;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (c == '%') {
                while (index < text.length() && text.charAt(index) != '\n' && text.charAt(index) != '\r') index++;
                continue;
            }
            if (c == '(') {
                index++;
                int nesting = 1;
                while (index < text.length() && nesting > 0) {
                    char inner = text.charAt(index);
                    // A backslash skips itself and the next char, so an escaped paren leaves
                    // nesting unchanged.
                    if (inner == '\\') {
                        index = Math.min(text.length(), index + 2);
                        continue;
                    }
                    if (inner == '(') nesting++;
                    else if (inner == ')') nesting--;
                    index++;
                }
                continue;
            }
            if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns the index of the last '>' of the '>>' that closes the dictionary opening at start.
     * It returns -1 if start isn't '<<' or the text ends first. Comments, literal strings and
     * single-'<' hex strings are skipped; callers insert at that index minus one to land before
     * '>>'.
     */
    public static int findDictEnd(int start, String text) {

        if (!matchesAt(start, text, "<<")) return -1;

        int depth = 0;
        int index = start;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (c == '%') {
                while (index < text.length() && text.charAt(index) != '\n' && text.charAt(index) != '\r') index++;
                continue;
            }
            if (c == '(') {
                index++;
                int nesting = 1;
                while (index < text.length() && nesting > 0) {
                    char inner = text.charAt(index);
                    if (inner == '\\') {
                        index = Math.min(text.length(), index + 2);
                        continue;
                    }
                    if (inner == '(') nesting++;
                    else if (inner == ')') nesting--;
                    index++;
                }
                continue;
            }
            // '<<' is tested before the single '<' case, so only a lone '<' starts a hex string.
            if (matchesAt(index, text, "<<")) {
                depth++;
                index += 2;
                continue;
            }
            if (matchesAt(index, text, ">>")) {
                depth--;
                if (depth == 0) return index + 1;
                index += 2;
                continue;
            }
            if (c == '<') {
                // Шестнадцатеричная строка: пропустить до '>'
                do {
                    index++;
                } while (index < text.length() && text.charAt(index) != '>');
                // An unterminated hex string reaches the end; continue lets the loop condition
                // exit with -1.
                if (index >= text.length()) continue;
            }
            index++;
        }
        return -1;
    }

    /**
     * Finds the first '/key' between start and end inclusive that is a whole name, so the next
     * char must be a delimiter or lie past end. Comments and strings are skipped but nesting is
     * not, so a match may sit inside a nested dictionary. For example, Font matches '/Font <<' but
     * not '/FontFile'.
     */
    public static int indexOfKey(int start, String text, String key, int end) {

        String name = "/".concat(key);
        int index = Math.max(0, start);
        // A negative or out-of-range end means search to the end of the text.
        if (end < 0 || end >= text.length()) end = text.length() - 1;

        while (index <= end - name.length() + 1) {
            char c = text.charAt(index);
            if (c == '%') {
                while (index <= end && text.charAt(index) != '\n' && text.charAt(index) != '\r') index++;
                continue;
            }
            if (c == '(') {
                index++;
                int nesting = 1;
                while (index <= end && nesting > 0) {
                    char inner = text.charAt(index);
                    if (inner == '\\') {
                        index = Math.min(end + 1, index + 2);
                        continue;
                    }
                    if (inner == '(') nesting++;
                    else if (inner == ')') nesting--;
                    index++;
                }
                continue;
            }
            if (matchesAt(index, text, name)
                    && (name.length() + index > end || isDelimiter(text.charAt(name.length() + index)))) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Skips whitespace and comments, then returns a single delimiter or a run of regular chars;
     * '<</Type' yields '<', '<', '/' and 'Type'. At end of text it returns an empty string, which
     * the number parsers turn into null.
     */
    public static String nextToken(String text, IntRef pos) {

        skipWhitespace(text, pos);
        if (pos.value >= text.length()) return "";
        if (isDelimiter(text.charAt(pos.value))) return String.valueOf(text.charAt(pos.value++));

        int start = pos.value;
        while (pos.value < text.length() && !isDelimiter(text.charAt(pos.value))) pos.value++;
        return text.substring(start, pos.value);
    }

    /**
     * Any char not listed here can be part of a name or number token.
     */
    public static boolean isDelimiter(char c) {

        return isWhitespace(c) || c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']'
                || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /**
     * The six whitespace chars of PDF syntax: NUL, tab, line feed, form feed, carriage return and
     * space.
     */
    public static boolean isWhitespace(char c) {

        return c == '\0' || c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == ' ';
    }

    /**
     * Rejects the NaN and infinity values that Double.parseDouble accepts, so MediaBox arithmetic
     * stays finite.
     */
    public static Double parseDouble(String text) {

        try {
            double value = Double.parseDouble(text);
            if (Double.isFinite(value)) return value;
        } catch (NumberFormatException ignored) {}
        return null;
    }

    /**
     * Null for empty, non-numeric or out-of-range text.
     */
    private static Integer parseInt(String text) {

        try { return Integer.parseInt(text); }
        catch (NumberFormatException ignored) { return null; }
    }

    private static Long parseLong(String text) {

        try { return Long.parseLong(text); }
        catch (NumberFormatException ignored) { return null; }
    }

    /**
     * A comment run stops at its line break, which the next pass consumes as whitespace.
     */
    public static void skipWhitespace(String text, IntRef pos) {

        while (pos.value < text.length()) {
            char c = text.charAt(pos.value);
            if (isWhitespace(c)) {
                pos.value++;
            } else if (c == '%') {
                while (pos.value < text.length()) {
                    char comment = text.charAt(pos.value);
                    if (comment == '\n' || comment == '\r') break;
                    pos.value++;
                }
            } else return;
        }
    }

    /**
     * Returns false instead of throwing when index is negative or the needle would run past the
     * end; an empty needle never matches.
     */
    public static boolean matchesAt(int index, String text, String needle) {

        return index >= 0 && !needle.isEmpty() && needle.length() + index <= text.length()
                && text.regionMatches(index, needle, 0, needle.length());
    }

    /**
     * The addition starts at index, and the char previously there follows it.
     */
    public static String insertAt(int index, String text, String addition) {
        return text.substring(0, index) + addition + text.substring(index);
    }

    /**
     * Moves source over target atomically; if that throws, it retries as a plain replacing move.
     * It returns false only when both moves fail.
     */
    public static boolean replaceFile(File target, File source) {

        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException ex) {
            try {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException ignored) { return false; }
        }
    }
}
