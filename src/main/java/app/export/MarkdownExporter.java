/*
 * Specializes MarkdownRenderer for file export, with an option to leave images out. With
 * stripImages set, shouldWrite filters out paragraphs that hold only image references and
 * whitespace, and both image writers return without output. Otherwise an image is written as a
 * Markdown image that points at the canonical path of its cached original file. writeBlock sends
 * that image into the footnotes buffer by swapping the output field for the length of the call.
 */
package app.export;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import app.apiclient.StringUtils;
import app.sync.AttachmentCache;

public class MarkdownExporter extends MarkdownRenderer {

    public boolean stripImages = false; // Include image markdown text or not?
    /**
     * Matches an "[img:...]" reference up to the first closing bracket, with an optional leading
     * "!".
     */
    private static final Pattern REMOVE_IMAGES_PATTERN = Pattern.compile("!?\\[img:[^\\]]*\\]");

    @Override
    public final boolean isPdfMode() { return true; }

    @Override
    public final boolean shouldWrite (final String text) {

        // Only text containing an image reference is examined; all other text, and all text when
        // stripImages is off, is written.
        if (stripImages && (text != null) && text.contains("[img:")) {

            String final_text = REMOVE_IMAGES_PATTERN.matcher(text).replaceAll("");

            // Skip the text when only whitespace is left once the images are removed.
            int start = 0;
            // Trims whitespace from both ends by code point, so surrogate pairs are stepped over
            // whole; e.g. " [img:a] \n" is empty once the reference is removed, so it is skipped.
            int end = final_text.length();

            while (start < end) {
                final int code_point = final_text.codePointAt(start);

                if (!Character.isWhitespace(code_point)) {
                    break;
                }

                start += Character.charCount(code_point);
            }

            while (end > start) {
                final int code_point = Character.codePointBefore(final_text, end);

                if (!Character.isWhitespace(code_point)) {
                    break;
                }

                end -= Character.charCount(code_point);
            }

            return !final_text.substring(start, end).isEmpty();
        }

        return true;
    }

    @Override
    public final void saveFile() {
        // Saving only flushes the pending footnotes.
        flushFootnotes();
    }

    @Override
    public final void writeBlock (final String key, final String original_name, final boolean at_start, final boolean at_end,
                                  boolean after_image, final String block_format) {
        if (stripImages) {
            return;
        }

        startFootnoteParagraph();
        // Points output at the footnotes buffer for the call and restores it in finally, so an
        // exception from renderBlock cannot leave later writes going into the footnotes.
        final StringBuilder old_text = output;
        output = footnotes;

        try {
            renderBlock(key, original_name, at_start, at_end, after_image, "", -1, block_format);
        } finally {
            output = old_text;
        }
    }

    @Override
    public final void renderBlock (final String key, final String original_name, final boolean at_start, final boolean at_end,
                                   final boolean after_image, final String indent, final int image_count, final String block_format) {

        if (stripImages) {
            return;
        }

        // No text is written when the attachment has no cached original file.
        File original = AttachmentCache.getInstance().getOriginal(key);

        if (original != null) {

            String original_path;

            // Falls back to the absolute path when the canonical path cannot be resolved.
            try {
                original_path = original.getCanonicalPath();
            } catch (IOException e) {
                original_path = original.getAbsolutePath();
            }

            StringUtils.appendAll(output, "![](", original_path, ")");
        }
    }
}
