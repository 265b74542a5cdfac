/*
 * Writes the style runs of one footnote or table-cell paragraph to a DocumentExporter, with mode
 * choosing the output form; NodeRenderer passes 0 for table cells and 1 for footnote paragraphs.
 * Mode 0 sends each run as plain or styled text through writeText. Every other mode also handles
 * image, link and footnote runs, and writes its text runs through writeFootnote. In both forms,
 * runs flagged "1" are skipped, and after each run the shared found_image_ref is set to whether
 * that run was an image.
 */
package app.export;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.markdown.AttributedString;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.sync.DisplayUtils;
import app.sync.CallbackResult;

public final class ContentRenderer implements Sink {
    public final int mode;
    public final DocumentExporter exporter;
    public final AttributedString source_string;
    public final AtomicBoolean found_image_ref;

    public ContentRenderer(final DocumentExporter exporter, final AttributedString source_string, final AtomicBoolean found_image_ref, int mode) {
        this.mode = mode;
        this.exporter = exporter;
        this.source_string = source_string;
        this.found_image_ref = found_image_ref;
    }

    @Override
    public final void emit(final StyledNode node, final CallbackResult result) {
        // Any mode other than 0 takes the default branch; it is written first but is matched only
        // when no case applies.
        switch (mode) {
            default:
        final StringBuilder node_text = source_string.text;
        HashMap<String, String> attributes = node.attributes;

        final String flag = attributes.get("flag");

        // Runs with flag "1" write nothing and reset the image flag.
        if (!"1".equals(flag)) {
            final String st = attributes.get("format");

            if ("image".equals(st)) {
                final String attach_id = attributes.get("key");
                final String original_name = attributes.get("original_name");
                final String size_string = attributes.get("size");
                // last_image marks an image that reaches the end of the text, and image_end
                // accepts one that stops just before a trailing newline, e.g. in a text of length
                // 8 ending in a newline, an image at 2 with length 5 ends at 7, which is length
                // minus one.
                final boolean last_image = node.start + node.length >= node_text.length();
                final boolean image_end = node_text.toString().endsWith("\n") && (node.start + node.length) >= (node_text.length() - 1);

                // at_start is true only for an image at offset 0, and after_image passes whether
                // the previous run was an image.
                exporter.writeBlock(attach_id, original_name, node.start == 0, last_image || image_end, found_image_ref.get(), size_string);
            } else if ("link".equals(st)) {
                String link_text = attributes.get("text");
                String link_url = attributes.get("url");
                final String title = attributes.get("title");

                if (link_url != null && !link_url.contains("://") && !link_url.toUpperCase().startsWith("MAILTO:")) {
                    if (link_url.contains("@") && !link_url.contains(" ") && !link_url.startsWith("@") && !link_url.endsWith("@")) {
                        link_url = "mailto:" + link_url;
                    }
                }

                exporter.writeInlineCode(link_text, link_url, title);
            } else {

                // Cuts the run's characters out of the paragraph, drops trailing newlines and then
                // normalizes; the table mode below normalizes first and trims after.
                final String unstyled = DisplayUtils.normalize(DisplayUtils.trimTrailing(
                        node_text.toString().substring(node.start, node.start + node.length), "\n"));
                final boolean first = (node.start == 0);
                String final_str;

                // A footnote run writes its "text" attribute when present, instead of the run's
                // own characters.
                if ("footnote".equals(st)) {
                    String str = attributes.get("text");

                    if (str != null) {
                        final_str = str;
                    } else {
                        final_str = unstyled;
                    }
                } else {
                    final_str = unstyled;
                }

                // Uses the same end test as images: the run reaches the end of the text, or stops
                // just before a trailing newline.
                final boolean last_image = node_text.toString().endsWith("\n") && (node.start + node.length) >= (node_text.length() - 1);
                final boolean image_end = (node.start + node.length) >= node_text.length();
                final boolean has_comment = "1".equals(attributes.get("comment"));
                final boolean has_delete = "1".equals(attributes.get("delete"));
                final boolean is_bold = "bold".equals(st);
                final boolean is_italic = "italic".equals(st);
                final boolean is_url = "url".equals(st);
                final boolean is_code = "code".equals(st);
                final boolean is_marked = "marked".equals(st);
                exporter.writeFootnote(final_str, is_bold, is_italic,
                        is_url, is_code, has_comment, has_delete, is_marked, first, last_image || image_end, found_image_ref.get());
            }

            // Records whether this run was an image, for the next run's after_image argument.
            if ("image".equals(st)) {
                found_image_ref.set(true);
            } else {
                found_image_ref.set(false);
            }
        } else {
            found_image_ref.set(false);
        }

        break;
            case 0:
                final HashMap<String, String> attributes2 = node.attributes;
                // found_image starts as the skip flag and is then reused to hold whether this run
                // is an image.
                boolean found_image = "1".equals(attributes2.get("flag"));

                if (!found_image) {
                    final String st2 = attributes2.get("format");

                    final String unstyled = DisplayUtils.trimTrailing(DisplayUtils.normalize(source_string.text.toString().substring(node.start,
                            node.start + node.length)), "\n");
                    final boolean has_comment = "1".equals(attributes2.get("comment"));
                    final boolean has_delete = "1".equals(attributes2.get("delete"));
                    final boolean is_bold = "bold".equals(st2);
                    final boolean is_italic = "italic".equals(st2);
                    final boolean is_url = "url".equals(st2);
                    final boolean is_code = "code".equals(st2);
                    final boolean is_marked = "marked".equals(st2);
                    final boolean contains_image = found_image_ref.get();
                    // Table cells pass an empty paragraph type and only the style flags; image,
                    // link and footnote runs are written here as their plain characters.
                    exporter.writeText(unstyled, "", is_bold, is_italic, is_url, is_code, has_comment, has_delete, is_marked);

                    if ("image".equals(st2)) {
                        found_image = true;
                    } else {
                        found_image = false;
                    }

                } else {
                    found_image = false;
                }

                found_image_ref.set(found_image);
                break;
        }

    }
}
