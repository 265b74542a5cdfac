/*
 * Holds a table as a grid of strings, read from and written back to a packed document string. The
 * constructor unpacks the string, parses it as JSON and takes the first block of type "table". It
 * sets the header flags through detectHeaders, sizes the grid to the row count and the widest row,
 * and fills each cell with extractText. getCell, setCell, appendRow and resize keep cells,
 * rowCount and columnCount in step. toJson rebuilds the JSON from the grid and header flags, then
 * packs it with pack, the inverse of unpack.
 */
package app.editor2;

import android.text.Spannable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.ApiClient;
import app.sync.DisplayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TableDocument {
    public final HashMap<String, Spannable> properties = new HashMap<>();
    /**
     * The outer list is indexed by row and each inner list by column. After the constructor,
     * resize or appendRow, every row has columnCount entries, and every blank slot holds "".
     */
    public ArrayList<ArrayList<String>> cells = new ArrayList<>();
    public int columnCount = 0;
    public boolean hasHeaderColumn = false;
    public boolean hasHeaderRow = false;
    public int rowCount = 0;
    /**
     * Empty content, or content that unpacks to empty, gives a 0x0 grid. JSON with no content
     * array or no table block leaves the fields at their start values, which is also an empty
     * grid.
     */
    public TableDocument(String content) {
        if (TextUtils.isEmpty(content)) {
            resize(0, 0);
            return;
        }
        String decompressed = unpack(content);
        if (TextUtils.isEmpty(decompressed)) {
            resize(0, 0);
            return;
        }
        if (decompressed == null) return;
        try {
            JSONObject root = new JSONObject(decompressed.replace("\t", ""));
            JSONArray contentArray = root.optJSONArray("content");
            if (contentArray == null || contentArray.length() == 0) return;
            // The first block of type "table" holds the rows
            JSONObject table;
            table = null;
            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject block = contentArray.optJSONObject(i);
                if (block == null) continue;
                if (!"table".equals(block.optString("type", ""))) continue;
                table = block;
                break;
            }
            if (table == null) return;
            JSONArray tableContent = table.optJSONArray("content");
            if (tableContent == null) return;
            // Headers are detected on the raw rows before the grid is built, so the flags come
            // from cell types and not from the text.
            detectHeaders(tableContent);
            rowCount = tableContent.length();
            // columnCount becomes the length of the longest row, and rows with no content array
            // add nothing. Example: rows of 2, 3 and 1 cells give columnCount 3, and the shorter
            // rows keep "" in their missing columns.
            columnCount = 0;
            for (int j = 0; j < tableContent.length(); j++) {
                JSONObject row = tableContent.optJSONObject(j);
                JSONArray rowContent;
                if (row != null) rowContent = row.optJSONArray("content");
                else rowContent = null;
                if (rowContent == null) continue;
                if (rowContent.length() <= columnCount) continue;
                columnCount = rowContent.length();
            }
            // The grid is prefilled with "" so that rows shorter than columnCount, and null rows,
            // read as blank cells instead of leaving gaps.
            cells = new ArrayList<>(rowCount);
            for (int k = 0; k < rowCount; k++) {
                ArrayList<String> row = new ArrayList<>(columnCount);
                for (int i1 = 0; i1 < columnCount; i1++) {
                    row.add("");
                }
                cells.add(row);
            }
            // The grid row index is the JSON position, because rowCount equals
            // tableContent.length(). A null row therefore stays blank instead of shifting later
            // rows up.
            for (int row = 0; row < tableContent.length(); row++) {
                JSONObject jrow = tableContent.optJSONObject(row);
                JSONArray rowContent = jrow != null ? jrow.optJSONArray("content") : null;
                if (rowContent != null) {
                    int col = 0;
                    while (col < rowContent.length()) {
                        JSONObject cell = rowContent.optJSONObject(col);
                        // A cell that is not an object, or has no content array, yields "" through
                        // extractText's null case.
                        JSONArray cellContent = cell != null ? cell.optJSONArray("content") : null;
                        String text = extractText(cellContent);
                        cells.get(row).set(col, text);
                        col++;
                    }
                }
            }
        } catch (JSONException ex) { }
    }

    /**
     * Joins the text of each "paragraph" node with newlines. Inside a paragraph, the values of
     * inline "text" nodes are concatenated and other node types are skipped. Example: paragraphs
     * "ab", one with no content, then "c" give "ab\n\nc".
     */
    public static String extractText(JSONArray content) {
        StringBuilder sb = new StringBuilder();
        if (content == null) return "";
        for (int i = 0; i < content.length(); i++) {
            JSONObject node = content.optJSONObject(i);
            if (node == null) continue;
            if (!"paragraph".equals(node.optString("type", ""))) continue;
            JSONArray inline = node.optJSONArray("content");
            StringBuilder paraText = new StringBuilder();
            if (inline != null) {
                for (int j = 0; j < inline.length(); j++) {
                    JSONObject textNode = inline.optJSONObject(j);
                    if (textNode == null) continue;
                    if ("text".equals(textNode.optString("type", ""))) {
                        paraText.append(textNode.optString("text", ""));
                    }
                }
                // The newline goes only between pieces of output, so there is never a trailing
                // separator.
                if (sb.length() > 0) sb.append("\n");
                sb.append(paraText);
            } else {
                // A paragraph with no content array adds a newline only when text already exists.
                // A leading empty paragraph therefore vanishes: an empty paragraph followed by "c"
                // gives just "c".
                if (sb.length() > 0) sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Reverses pack: it runs DisplayUtils.decode, then ApiClient.gunzip, then strips tabs. Empty
     * input or a null gunzip result gives "".
     */
    public static String unpack(String packed) {
        if (TextUtils.isEmpty(packed)) {
            return "";
        }
        String plain = ApiClient.gunzip(DisplayUtils.decode(packed));
        if (plain == null) return "";
        return plain.replace("\t", "");
    }

    /**
     * Encodes with DisplayUtils.encodeContent, gzips with ApiClient.gzip, then wraps the result
     * with DisplayUtils.wrap. Empty text or a null gzip result gives "", which the constructor
     * reads as an empty table.
     */
    public static String pack(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String compressed = ApiClient.gzip(DisplayUtils.encodeContent(text));
        if (compressed == null) {
            return "";
        }
        return DisplayUtils.wrap(compressed);
    }

    /**
     * Adds one blank row, as wide as columnCount, at the end of the grid.
     */
    public final void appendRow() {
        int newRowCount = rowCount + 1;
        if (newRowCount <= rowCount) return;
        for (int i = rowCount; i < newRowCount; i++) {
            ArrayList<String> row = new ArrayList<>(columnCount);
            for (int j = 0; j < columnCount; j++) {
                row.add("");
            }
            cells.add(row);
        }
        rowCount = newRowCount;
    }

    /**
     * Both flags are reset to false first, so an empty table array reports no headers.
     */
    public final void detectHeaders(JSONArray tableContent) {
        boolean hr = false;
        boolean hc = false;
        hasHeaderRow = hr;
        hasHeaderColumn = hc;
        if (tableContent.length() == 0) return;
        // Header row: every cell of the first row is a header (a missing row or cell list counts as one)
        JSONObject firstRow = tableContent.optJSONObject(0);
        // hr starts true, so a null first row, or one with no cell array or zero cells, counts as
        // a header row.
        hr = true;
        if (firstRow != null) {
            JSONArray cells = firstRow.optJSONArray("content");
            if (cells != null) {
                for (int i = 0; i < cells.length(); i++) {
                    JSONObject cell = cells.optJSONObject(i);
                    String cellType = cell != null ? cell.optString("type", "") : "";
                    if (!"header".equals(cellType)) {
                        hr = false;
                        break;
                    }
                }
            }
        }
        hasHeaderRow = hr;
        // Header column: the first cell of every row is a header
        hc = true;
        for (int j = 0; j < tableContent.length(); j++) {
            JSONObject row = tableContent.optJSONObject(j);
            if (row == null) { hc = false; break; }
            JSONArray cells = row.optJSONArray("content");
            if (cells == null || cells.length() <= 0) {
                hc = false;
                break;
            }
            JSONObject firstCell = cells.optJSONObject(0);
            String cellType = firstCell != null ? firstCell.optString("type", "") : "";
            if (!"header".equals(cellType)) {
                hc = false;
                break;
            }
        }
        hasHeaderColumn = hc;
    }

    /**
     * An out-of-range read returns "" rather than throwing.
     */
    public final String getCell(int row, int col) {
        if (row < 0 || row >= rowCount || col < 0 || col >= columnCount) {
            return "";
        }
        return cells.get(row).get(col);
    }

    /**
     * Every cell gets the same attrs. A cell is a header when it is in row 0 with hasHeaderRow
     * set, or in column 0 with hasHeaderColumn set. Each line of cell text becomes its own
     * paragraph, and an empty line becomes a paragraph without content, which extractText reads
     * back as an empty line.
     */
    public final String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"doc\",\"content\":[{\"type\":\"table\",\"content\":[");
        for (int row = 0; row < rowCount; row++) {
            if (row > 0) sb.append(",");
            sb.append("{\"type\":\"row\",\"content\":[");
            for (int col = 0; col < columnCount; col++) {
                if (col > 0) sb.append(",");
                boolean isHeader = hasHeaderRow && row == 0 || hasHeaderColumn && col == 0;
                String cellType = isHeader ? "header" : "cell";
                String text = cells.get(row).get(col);
                if (text == null) text = "";
                // The limit of -1 keeps trailing empty strings. So "a\n" gives ["a", ""], and the
                // trailing blank paragraph survives the round trip.
                String[] lines = text.split("\n", -1);
                sb.append("{\"type\":\"").append(cellType).append("\",\"attrs\":{\"colspan\":1,\"rowspan\":1,\"colwidth\":null,\"background\":null},\"content\":[");
                if (lines.length <= 0) {
                    sb.append("{\"type\":\"paragraph\"}");
                } else {
                    for (int idx = 0; idx < lines.length; idx++) {
                        if (idx > 0) sb.append(",");
                        String line = lines[idx];
                        // The text is escaped for JSON, control characters included, before it is
                        // placed inside the JSON string; a slash is left as it is.
                        String quoted = JSONObject.quote(line).replace("\\/", "/");
                        // Drops the surrounding quote characters that JSONObject.quote adds,
                        // leaving only the escaped body.
                        String escaped = quoted.substring(1, quoted.length() - 1);
                        if (TextUtils.isEmpty(escaped)) {
                            sb.append("{\"type\":\"paragraph\"}");
                        } else {
                            sb.append("{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"").append(escaped).append("\"}]}");
                        }
                    }
                }
                sb.append("]}");
            }
            sb.append("]}");
        }
        sb.append("]}]}");
        return pack(sb.toString());
    }

    /**
     * Out-of-range positions are ignored, and a null value is stored as "".
     */
    public final void setCell(int row, int col, String value) {
        if (row < 0 || row >= rowCount || col < 0 || col >= columnCount) return;
        cells.get(row).set(col, value != null ? value : "");
    }

    /**
     * Replaces the grid with a fresh blank one, so existing text is discarded and not copied over.
     * A negative size leaves all fields unchanged.
     */
    public final void resize(int newRows, int newCols) {
        if (newRows < 0 || newCols < 0) return;
        ArrayList<ArrayList<String>> newCells = new ArrayList<>(newRows);
        for (int r = 0; r < newRows; r++) {
            ArrayList<String> row = new ArrayList<>(newCols);
            for (int c = 0; c < newCols; c++) {
                row.add("");
            }
            newCells.add(row);
        }
        cells = newCells;
        rowCount = newRows;
        columnCount = newCols;
    }
}
