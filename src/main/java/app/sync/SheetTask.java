/*
 * Serves both as an API result listener and as a styled-node sink, and the constructor that was
 * used fixes the mode and the meaning of the shared fields. As a listener, onResult turns a sheet
 * body response into a map holding content. It gunzips zip_content, and for request type 2 it
 * first checks the MD5 and decrypts a password-protected zip. As a sink, emit takes one
 * StyledNode. In mode 1 it rewrites tables and punctuation in a wm_Editor. In the other modes it
 * adds the node's characters and words to two IntRef counters and flags when a word limit is
 * reached.
 */
package app.sync;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.api.ApiClient;
import app.editor2.TableDocument;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser2;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.renbevio.sheet.PrefsHelper;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.Zip4jConfig;

import co.renbevio.android.editor.wm_Editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public final class SheetTask implements ResultListener2, Sink {

    /**
     * mode is 0 for the response handler, 1 for the editor punctuation pass and 2 for word
     * counting. The other fields change meaning with the mode, as the constructors show.
     */
    public final int mode;
    public final Object target;
    public final String text;
    /**
     * Holds the request type in mode 0, the editor position of the node text in mode 1 and the
     * word limit in mode 2.
     */
    public final int offset;
    public final Object extra;
    public final Object state;

    public SheetTask(wm_Editor target, HashMap extra, int offset, String text, AttributedString state) {
        this.mode = 1;
        this.target = target;
        this.extra = extra;
        this.offset = offset;
        this.text = text;
        this.state = state;
    }

    public SheetTask(ApiClient client, MapListener target, String text, int requestType, String extra, String state) {
        this.mode = 0;
        this.target = target;
        this.text = text;
        this.offset = requestType;
        this.extra = extra;
        this.state = state;
    }

    public SheetTask(HashMap target, String text, int limit, IntRef extra, IntRef state) {
        this.mode = 2;
        this.target = target;
        this.text = text;
        this.offset = limit;
        this.extra = extra;
        this.state = state;
    }

    @Override
    public void onResult(int code, String status, Object data) {
        MapListener mapListener = (MapListener) this.target;
        String key = (String) this.extra;
        String localId = (String) this.state;
        // The auth check sees every response code, failures included, before the body is examined.
        ApiClient.checkAuthFailure(code, this.text);
        HashMap resultMap = null;
        boolean success = false;
        // A code of 0 is accepted only for request type 2. A 200 with any status other than
        // success, or a body that is not a JSONObject, leads to onLoaded(false, null).
        if (((code == 200 && "success".equals(status)) || (this.offset == 2 && code == 0)) && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            // hasZip records that the key is present with a non-null value, so an empty
            // zip_content can still be told apart from a missing one in the last else-if.
            boolean hasZip = json.has("zip_content") && !json.isNull("zip_content");
            String zipContent = json.optString("zip_content");
            String content;
            if (!TextUtils.isEmpty(zipContent)) {
                if (this.offset == 2) {
                    String zipMd5 = json.optString("zip_md5");
                    // The MD5 is checked against the string after spaces are mapped back to '+',
                    // as the sender hashed it.
                    success = !TextUtils.isEmpty(zipMd5) && zipMd5.equals(DisplayUtils.md5(zipContent.replace(" ", "+")));
                    if (success) {
                        if (TextUtils.isEmpty(zipContent)) {
                            zipContent = null;
                        } else {
                            if (zipContent.contains(" ")) {
                                zipContent = zipContent.replace(" ", "+");
                            }
                            String encoded = zipContent;
                            // The zip password is derived from the MD5 of the key
                            String keyHash = DisplayUtils.md5(key == null ? "" : key);
                            // For a key k, the password is md5(md5(k)) followed by md5(k); a null
                            // key is hashed the same way as an empty one.
                            String password = DisplayUtils.md5(keyHash) + keyHash;
                            String decrypted = null;
                            boolean failed = false;
                            // Base64 decoding, zip reading and UTF-8 conversion share one
                            // try-with-resources, so a failure in any of them is caught, logged
                            // with the encoded length, and leaves zipContent null.
                            try (ByteArrayInputStream input = new ByteArrayInputStream(Base64.decode(encoded, 2));
                                 ZipInputStream zipInput = new ZipInputStream(input, password.toCharArray(),
                                         new Zip4jConfig(null, 4096, true));
                                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                LocalFileHeader entry = zipInput.getNextEntry(null, true);
                                while (entry != null) {
                                    // Only the entry named content is copied. Entries before it
                                    // are skipped, and reading stops once it has been copied.
                                    if ("content".equals(entry.getFileName())) {
                                        byte[] buffer = new byte[4096];
                                        int read;
                                        while ((read = zipInput.read(buffer, 0, 4096)) != -1) {
                                            output.write(buffer, 0, read);
                                        }
                                        decrypted = output.toString(StandardCharsets.UTF_8.name());
                                        break;
                                    }
                                    entry = zipInput.getNextEntry(null, true);
                                }
                            } catch (Exception e) {
                                failed = true;
                                Log.e("wm_APICaller",
                                        "Failed to decrypt compressed text (encoded length: " + encoded.length() + ")", e);
                            }
                            // A readable zip without a content entry also yields null, so success
                            // turns false below.
                            if (!failed && decrypted == null) {
                                Log.e("wm_APICaller", "Encrypted compressed text did not contain the content entry");
                            }
                            zipContent = failed ? null : decrypted;
                        }
                        success = zipContent != null;
                    }
                } else {
                    // Other request types skip the MD5 check and the decryption, and pass
                    // zip_content straight to gunzip.
                    success = true;
                }
                if (success) {
                    content = ApiClient.gunzip(zipContent);
                    // A null result from gunzip fails the whole response.
                    success = content != null;
                } else {
                    content = null;
                }
            } else if (json.has("plain_content") && !json.isNull("plain_content")) {
                content = json.optString("plain_content");
                success = true;
            } else if (hasZip) {
                content = "";
                success = true;
            } else {
                content = null;
            }
            if (success) {
                // The response fields are copied into a new map. content then overwrites any field
                // of that name with the decoded text, and local_id is added only for request type
                // 2.
                HashMap fields = ApiClient.parseStringMap(json);
                resultMap = new HashMap<>(fields);
                resultMap.put("content", content);
                if (this.offset == 2) {
                    resultMap.put("local_id", localId);
                }
            } else {
                Log.e("wm_APICaller", "Rejected incomplete sheet body (guid hash: " + DisplayUtils.md5(localId != null ? localId : "") + ")");
            }
        }
        // Every path that returns normally ends here exactly once. On any failure the listener
        // receives false and a null map.
        mapListener.onLoaded(success, resultMap);
    }

    @Override
    public void emit(StyledNode node, CallbackResult result) {
        switch (this.mode) {
            case 1: {
                wm_Editor editor = (wm_Editor) this.target;
                HashMap replacements = (HashMap) this.extra;
                AttributedString attributedString = (AttributedString) this.state;
                StringBuilder displayText = attributedString.text;
                int defaultValue = wm_Editor.DEFAULT_FLAGS;
                HashMap attributes = node.attributes;
                // A node marked table is handled as a whole. Its text is read as a TableDocument
                // and rebuilt from its own JSON, every cell is rewritten, and the table at offset
                // is inserted or replaced. An empty table text changes nothing.
                if ("1".equals(attributes.get("table"))) {
                    String tableText = (String) attributes.get("text");
                    if (!TextUtils.isEmpty(tableText)) {
                        TableDocument tableDocument = new TableDocument(tableText);
                        TableDocument table = new TableDocument(tableDocument.toJson());
                        for (int row = 0; row < table.rowCount; row++) {
                            for (int column = 0; column < table.columnCount; column++) {
                                String cell = table.getCell(row, column);
                                // Each cell gets the display parse and then a reverse visit that
                                // receives the cell, the parsed string and the replacement map;
                                // only the parsed text is stored back.
                                AttributedString parsed = MarkdownParser2.getInstance().parseForDisplay(cell, false);
                                parsed.visitReverse(new androidx.transition.a_2(cell, parsed, replacements, 6));
                                table.setCell(row, column, parsed.text.toString());
                            }
                        }
                        editor.insertOrReplaceTable(this.offset, table.toJson());
                    }
                } else if (!"1".equals(attributes.get("link")) && !"1".equals(attributes.get("image"))
                        && !"1".equals(attributes.get("ai")) && !"1".equals(attributes.get("ai_confirm"))
                        && !"1".equals(attributes.get("footnote"))) {
                    // Nodes marked link, image, ai, ai_confirm or footnote are left alone, as are
                    // nodes whose type ends in flag or is url or code.
                    String type = (String) attributes.get("type");
                    if (type == null || (!type.endsWith("flag") && !"url".equals(type) && !"code".equals(type))) {
                        // Forward pass: turn straight quotes into typographic quotes, primes after digits
                        boolean inDoubleQuote = false;
                        // previous holds the last character as it reads after conversion. The two
                        // booleans track whether a double or a single quote is open, and all three
                        // start fresh for every node.
                        char previous = 0;
                        boolean inSingleQuote = false;
                        for (int index = node.start; index < node.start + node.length; index++) {
                            char current = this.text.charAt(index);
                            char next = 0;
                            // next is the first character to the right, read from displayText,
                            // whose type does not end in flag, so flag markup between a quote and
                            // the following word is skipped. If only flag characters follow, next
                            // is the last of them, and at the end of the text it stays 0.
                            for (int k = index + 1; k < displayText.length(); k++) {
                                next = displayText.toString().charAt(k);
                                String typeAt = attributedString.getTypeAt(k);
                                if (typeAt == null || !typeAt.endsWith("flag")) {
                                    break;
                                }
                            }
                            // Editor positions are node indices shifted by offset. Every
                            // forward-pass edit swaps one character for one, so positions later in
                            // this loop stay valid.
                            int position = this.offset + index;
                            // A curly opening quote already in the text only opens the state; a
                            // second one while the state is open falls through to the final else.
                            if (current == '\u201c' && !inDoubleQuote) {
                                previous = current;
                                inDoubleQuote = true;
                            } else if (current == '\u2018' && !inSingleQuote) {
                                previous = current;
                                inSingleQuote = true;
                            } else if (current == '"') {
                                // A straight double quote closes an open one as ”. For say "hi",
                                // the first quote becomes “ and opens, and the second becomes ”
                                // and closes.
                                if (inDoubleQuote) {
                                    editor.replaceTextRange(position, position + 1, "”", true);
                                    previous = '\u201d';
                                    inDoubleQuote = false;
                                } else if ("0123456789".indexOf(previous) >= 0
                                        && ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(next) < 0
                                        || next > '\u024f')) {
                                    // When no quote is open, a double quote after a digit that is
                                    // not followed by an ASCII letter becomes a double prime, so
                                    // 5" followed by a space turns into 5″.
                                    editor.replaceTextRange(position, position + 1, "″", true);
                                    previous = '\u2033';
                                } else {
                                    editor.replaceTextRange(position, position + 1, "“", true);
                                    inDoubleQuote = true;
                                    previous = '\u201c';
                                }
                            } else if (current == '\'') {
                                // Single quotes follow the same close and prime rules, using ’ and
                                // ′.
                                if (inSingleQuote) {
                                    editor.replaceTextRange(position, position + 1, "’", true);
                                    previous = '\u2019';
                                    inSingleQuote = false;
                                } else if ("0123456789".indexOf(previous) >= 0
                                        && ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(next) < 0
                                        || next > '\u024f')) {
                                    editor.replaceTextRange(position, position + 1, "′", true);
                                    previous = '\u2032';
                                } else if (("0123456789".indexOf(previous) < 0
                                        && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(previous) < 0)
                                        || ("0123456789".indexOf(next) < 0
                                        && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(next) < 0)) {
                                    // When either neighbour is not a digit or an ASCII letter, the
                                    // quote opens as ‘, as for a leading 'tis. A previous of 0 at
                                    // the start of the node counts as such a neighbour.
                                    editor.replaceTextRange(position, position + 1, "‘", true);
                                    inSingleQuote = true;
                                    previous = '\u2018';
                                } else {
                                    // Between two alphanumerics, as in don't, the quote becomes ’
                                    // and leaves no quote open.
                                    editor.replaceTextRange(position, position + 1, "’", true);
                                    previous = '\u2019';
                                }
                            } else {
                                // Other characters only update previous, so the prime rule looks
                                // at the character just before a quote.
                                previous = current;
                            }
                        }
                        // Backward pass: ellipses, full stops, dashes and mapped punctuation
                        char afterNext = 0;
                        char next = 0;
                        for (int index = node.start + node.length - 1; index >= node.start; index--) {
                            char current = this.text.charAt(index);
                            // before is the nearest character to the left whose type does not end
                            // in flag, and the search stops early at a space. It can lie before
                            // node.start, and at index 0 it stays 0.
                            int k = index;
                            char before = 0;
                            while (k > 0) {
                                k--;
                                before = this.text.charAt(k);
                                String typeAt = attributedString.getTypeAt(k);
                                if (typeAt == null || !typeAt.endsWith("flag") || DisplayUtils.isSpace(before)) {
                                    break;
                                }
                            }
                            int position = this.offset + index;
                            boolean removed = false;
                            // Seen from the right in a..., the last two dots stay unchanged
                            // because before or next is a dot. The leftmost dot sees two dots
                            // after it and rewrites all three as ……. A fourth dot further left
                            // then sees next as … and is deleted.
                            if (current == '.') {
                                if (next == '\u2026') {
                                    editor.deleteRange(position, position + 1);
                                    removed = true;
                                } else if (next == '.' && afterNext == '.') {
                                    editor.replaceTextRange(position, position + 3, "……", true);
                                    current = '\u2026';
                                } else if ("0123456789".indexOf(next) < 0 && "0123456789".indexOf(before) < 0
                                        && before != '.') {
                                    // A dot with no digit on either side and no dot before it
                                    // becomes 。, while 3.14 keeps its dot because before is 3.
                                    editor.replaceTextRange(position, position + 1, "。", true);
                                    current = '\u3002';
                                }
                            } else if (current == '-') {
                                // Two hyphens become —— at the left one. Any further hyphen to the
                                // left sees next as — and is deleted, so --- and ---- both end as
                                // ——.
                                if (next == '\u2014') {
                                    editor.deleteRange(position, position + 1);
                                    removed = true;
                                } else if (next == '-') {
                                    editor.replaceTextRange(position, position + 2, "——", true);
                                    current = '\u2014';
                                }
                            } else if (current < '\u0080'
                                    && !(current == ':' && "0123456789".indexOf(before) >= 0 && "0123456789".indexOf(next) >= 0)
                                    && !(current == ':' && (next == '-' || next == ')'))
                                    && !(current == ')' && (before == '-' || before == ':'))
                                    && !(current == '!' && "0123456789".indexOf(before) >= 0)) {
                                // Other ASCII characters are looked up as one-character keys in
                                // the replacement map. The exceptions are a colon between digits
                                // as in 12:30, a colon before - or ), a ) after - or :, and !
                                // after a digit; characters with no entry stay as they are.
                                String replacement = (String) replacements.get(String.valueOf(current));
                                if (replacement != null) {
                                    editor.replaceTextRange(position, position + 1, replacement, true);
                                    // current takes the first character of the replacement, so the
                                    // character to the left compares against what the editor now
                                    // holds.
                                    current = replacement.charAt(0);
                                }
                            }
                            // A deleted character leaves next and afterNext unchanged, so the
                            // character to its left still sees the neighbour that remains.
                            if (!removed) {
                                afterNext = next;
                                next = current;
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // Word-count mode: characters and words are added to the IntRef counters rather
                // than stored, so repeated calls accumulate totals across nodes.
                HashMap nodeTypes = (HashMap) this.target;
                IntRef characterCount = (IntRef) this.extra;
                IntRef wordCount = (IntRef) this.state;
                int limit = this.offset;
                HashMap attributes = node.attributes;
                // The node type is looked up by the node's text. Unknown types, separators and
                // comment blocks add nothing.
                String nodeType = (String) nodeTypes.get(node.text);
                if (nodeType == null || "sep".equals(nodeType) || "commentblock".equals(nodeType)) {
                    return;
                }
                String format = (String) attributes.get("format");
                if ("orderedlistflag".equals(format)) {
                    return;
                }
                int start = node.start;
                int end = node.length + start;
                // A node whose range falls outside the text is skipped without setting result.
                if (start >= 0 && end >= start && end <= this.text.length()) {
                    // The node's slice goes through DisplayUtils.normalize and then trimChars with
                    // a newline; links, footnotes and tables replace this content below.
                    String content = DisplayUtils.trimChars(DisplayUtils.normalize(this.text.substring(start, end)), "\n");
                    boolean isComment = "1".equals(attributes.get("comment"));
                    boolean isDelete = "1".equals(attributes.get("delete"));
                    boolean isFlag = "1".equals(attributes.get("flag"));
                    boolean isImage = "1".equals(attributes.get("image"));
                    boolean isLink = "1".equals(attributes.get("link"));
                    boolean isTable = "1".equals(attributes.get("table"));
                    boolean isFootnote = "1".equals(attributes.get("footnote"));
                    // Separators inserted between table cells, not counted as characters
                    int separators = 0;
                    // A link counts its text attribute rather than its source slice, and an absent
                    // text counts as empty.
                    if (isLink) {
                        content = (String) attributes.get("text");
                        if (content == null) {
                            content = "";
                        }
                    } else if (isFootnote) {
                        // A footnote is counted from its own text through PrefsHelper.countWords, then
                        // returns early so its source text is not counted again.
                        if (!isComment && !isDelete && !isFlag && !isImage) {
                            IntRef footnoteCharacters = new IntRef();
                            IntRef footnoteWords = new IntRef();
                            String footnoteText = (String) attributes.get("text");
                            PrefsHelper.countWords(footnoteText != null ? footnoteText : "", limit, footnoteCharacters, footnoteWords);
                            characterCount.value += footnoteCharacters.value;
                            wordCount.value += footnoteWords.value;
                        }
                        // A footnote inside a comment, deletion, flag or image adds nothing but
                        // still updates result from the running word count.
                        result.value = limit > 0 && wordCount.value >= limit;
                        return;
                    } else if (isTable) {
                        String tableText = (String) attributes.get("text");
                        if (tableText == null) {
                            tableText = "";
                        }
                        // Cells are joined row by row with one newline between each. A 2 by 3
                        // table has 6 cells and 5 newlines, and separators records those 5 so they
                        // can be taken off the character count.
                        TableDocument tableDocument = new TableDocument(tableText);
                        StringBuilder builder = new StringBuilder();
                        for (int row = 0; row < tableDocument.rowCount; row++) {
                            for (int column = 0; column < tableDocument.columnCount; column++) {
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                    separators++;
                                }
                                builder.append(tableDocument.getCell(row, column));
                            }
                        }
                        content = builder.toString();
                    }

                    // Comment, deleted, flagged and image nodes return here, after any link or
                    // table text was built, so they add nothing and leave result unchanged.
                    if (isComment || isDelete || isFlag || isImage) {
                        return;
                    }
                    // The table newlines are not counted, so a table with cells ab and cd adds 4
                    // characters, not 5.
                    characterCount.value = (content.length() - separators) + characterCount.value;
                    // A url-formatted node counts as one word whatever its length.
                    if ("url".equals(format)) {
                        wordCount.value++;
                    } else {
                        // Latin runs count as one word each, other characters count one by one
                        boolean inWord = false;
                        for (int index = 0; index < content.length(); index++) {
                            char current = content.charAt(index);
                            // Curly and straight quotes, bullets, em dashes and hyphens are
                            // ignored: they neither end nor start a word, so well-known and don't
                            // each count once.
                            if (current == '\u2018' || current == '\u2019' || current == '\u201c' || current == '\u201d'
                                    || current == '\u2022' || current == '\'' || current == '\u2014' || current == '"'
                                    || current == '-') {
                                continue;
                            }
                            // A space, punctuation, a newline or a character of type 25 to 28
                            // closes an open word and counts it.
                            if (inWord && (DisplayUtils.isSpace(current) || DisplayUtils.isPunctuation(current)
                                    || Character.getType(current) == 25 || Character.getType(current) == 26
                                    || Character.getType(current) == 27 || Character.getType(current) == 28
                                    || current == '\n')) {
                                wordCount.value++;
                                inWord = false;
                                continue;
                            }
                            // A newline outside a word is skipped.
                            if (current == '\n') {
                                continue;
                            }
                            // A character up to U+0200 starts a word only when it is not a space,
                            // punctuation or type 25 to 28, and it never adds to the count by
                            // itself.
                            if (current <= '\u0200') {
                                if (!DisplayUtils.isSpace(current) && !DisplayUtils.isPunctuation(current)) {
                                    int characterType = Character.getType(current);
                                    if (characterType != 25 && characterType != 26 && characterType != 27
                                            && characterType != 28 && !inWord) {
                                        inWord = true;
                                    }
                                }
                                continue;
                            }
                            // Each character above U+0200 counts as one word and also closes an
                            // open Latin run. So ab中 counts 2, and ab 中文 counts 3: ab at the
                            // space, then one each for the two others.
                            wordCount.value++;
                            if (inWord) {
                                wordCount.value++;
                                inWord = false;
                            }
                        }
                        // A word still open at the end of the content is counted.
                        if (inWord) {
                            wordCount.value++;
                        }
                    }
                    // result.value turns true once the running total reaches a positive limit, for
                    // example a limit of 100 with 100 words so far. A limit of 0 or less never
                    // sets it.
                    result.value = limit > 0 && wordCount.value >= limit;
                }
                return;
            }
        }
    }
}
