/*
 * Writes the style runs of a comment-block paragraph through the exporter's writeRichText, tagging
 * each run with the paragraph type. Image runs write nothing, link and footnote runs are skipped,
 * and all other runs are written as normalized text with their style flags. After each run the
 * shared found_image_ref is set to whether the run was an image, and the next run passes that
 * value on to the exporter.
 */
package app.export;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.markdown.AttributedString;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.sync.DisplayUtils;
import app.sync.CallbackResult;

public final class InlineStyleRenderer implements Sink {
    public final DocumentExporter exporter;
    public final AttributedString paragraph;
    public final String new_text;
    public final AtomicBoolean found_image_ref;
    public final String tag;

    public InlineStyleRenderer(final DocumentExporter exporter, final AttributedString paragraph, final String new_text,
                               final AtomicBoolean found_image_ref, final String tag, final int indent) {
        this.exporter = exporter;
        this.paragraph = paragraph;
        this.new_text = new_text;
        this.found_image_ref = found_image_ref;
        this.tag = tag;
    }

    @Override
    public final void emit(final StyledNode node, final CallbackResult result) {
        HashMap<String, String> attributes = node.attributes;

        final String flag = attributes.get("flag");

        // Runs flagged "1" are skipped and clear the image flag.
        if (!"1".equals(flag)) {
            final String st = attributes.get("format");

            if ("image".equals(st)) {
                final String attach_id = attributes.get("key");
                final String original_name = attributes.get("original_name");

            } else if (!"link".equals(st) && !"footnote".equals(st)) {
                final int start = node.start;
                // Run offsets index new_text, so each run must lie within the paragraph text;
                // trailing newlines are removed after normalizing.
                final String str = new_text.substring(start, start + node.length);
                String final_str = DisplayUtils.trimTrailing(DisplayUtils.normalize(str), "\n");
                final boolean has_comment = "1".equals(attributes.get("comment"));
                final boolean has_delete = "1".equals(attributes.get("delete"));
                final boolean is_bold = "bold".equals(st);
                final boolean is_italic = "italic".equals(st);
                final boolean is_url = "url".equals(st);
                final boolean is_code = "code".equals(st);
                final boolean is_marked = "marked".equals(st);
                // found_image_ref still holds the previous run's value here, because it is updated
                // only after the write.
                exporter.writeRichText(final_str, tag, is_bold, is_italic,
                        is_url, is_code, has_comment, has_delete, is_marked, found_image_ref.get());
            }

            if ("image".equals(st)) {
                found_image_ref.set(true);
            } else {
                found_image_ref.set(false);
            }
        } else {
            found_image_ref.set(false);
        }
    }
}
