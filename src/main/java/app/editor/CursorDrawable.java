/*
 * Paints the text caret for an editor, reading layout, selection and theme state on every draw.
 * Mode 0 treats the `EditText` as a `wm_Editor`; any other mode treats it as a `StyledEditText`.
 * Both paths return early when there is no layout, no valid selection or a range selection. They
 * then take the caret line's height, remove line spacing except on the last line, and choose a
 * caret height. The caret is drawn either as a thin 1.2dp bar or as a narrow block, depending on
 * `useBlockCursor`.
 */
package app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.text.TextUtils;
import android.widget.EditText;

import app.markdown.MarkdownParser2;
import app.span.ImageAttachmentSpan;
import app.sync.DisplayUtils;
import app.sync.DisplaySettings;
import app.sync.DownloadState;
import app.theme.ThemeManager;
import co.renbevio.android.editor.wm_Editor;

import java.util.ArrayList;

public final class CursorDrawable extends Shape {
    public final EditText editText;
    public final int mode;

    public CursorDrawable(EditText editText, int mode) {
        this.mode = mode;
        this.editText = editText;
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        int lineForOffset;
        int lineBottom;
        int cursorHeight;
        int mode = this.mode;
        EditText editText = this.editText;
        // The caret's x stays 0 unless the empty-line indent rule below moves it.
        int left = 0;
        switch (mode) {
            case 0:
                // Mode 0 requires the view to be a `wm_Editor`; the cast fails otherwise.
                wm_Editor editor = (wm_Editor) editText;
                int dpThree = editor.dp3;
                int defaultValue = wm_Editor.DEFAULT_FLAGS;
                if (editor.getLayout() == null) {
                    return;
                }
                int selectionStart = editor.get_selection_start();
                int selectionEnd = editor.get_selection_end();
                if (selectionStart < 0 || selectionEnd < 0) {
                    return;
                }
                int headingLineHeight = MarkdownParser2.getInstance().headingLineHeight;
                if (selectionStart != selectionEnd) {
                    return;
                }
                lineForOffset = editor.getLayout().getLineForOffset(selectionStart);
                // `lineBottom` starts as the line's height (bottom minus top), so y values here
                // are measured from the line's top.
                lineBottom = editor.getLayout().getLineBottom(lineForOffset) - editor.getLayout().getLineTop(lineForOffset);
                int lastLine = editor.getLineCount() - 1;
                boolean isLastLine = lineForOffset == lastLine;
                // Lines taller than `headingLineHeight` are treated as tall lines whose caret
                // height comes from an image span or the heading size, not from the line height.
                if (lineBottom > headingLineHeight) {
                    if (!isLastLine) {
                        // Removes the spacing share of a tall line. With `lineBottom` 120,
                        // `headingLineHeight` 90 and a factor of 2: 90 - 90/2 = 45, so 120 - 45 =
                        // 75. The last line keeps its full height.
                        lineBottom = Math.round(lineBottom - (headingLineHeight - (headingLineHeight / DisplaySettings.getInstance().lineHeight)));
                    }
                    // Looks one character to each side of the caret, clamped to the content
                    // bounds, so a caret touching an image uses that image's height.
                    int from = Math.max(0, selectionStart - 1);
                    int to = Math.min(selectionStart + 1, editor.content.length());
                    ArrayList spans = DisplayUtils.findSpans(editor.content, from, to, ImageAttachmentSpan.class);
                    if (spans.isEmpty()) {
                        cursorHeight = MarkdownParser2.getInstance().heading1Height;
                    } else {
                        cursorHeight = ((ImageAttachmentSpan) spans.get(0)).getHeight();
                    }
                } else {
                    if (!isLastLine) {
                        // A normal line is divided by the line-height factor, for example 60 / 2 =
                        // 30. That value is also the caret height, so the caret spans from y 0 to
                        // the reduced bottom.
                        lineBottom = Math.round(lineBottom / DisplaySettings.getInstance().lineHeight);
                    }
                    cursorHeight = lineBottom;
                }
                paint.setColor(ThemeManager.getInstance().theme.cursorColor());
                // On an empty line the caret shifts right by firstLineIndent.
                if (MarkdownParser2.getInstance().firstLineIndent > 0 && !editor.hasSelection() && TextUtils.isEmpty(editor.getLineText(editor.get_selection_start()))) {
                    // This applies only when the text of the caret's own line is empty, not when
                    // the whole document is empty.
                    left = MarkdownParser2.getInstance().firstLineIndent;
                }
                if (!DownloadState.getInstance().useBlockCursor) {
                    float x = left;
                    // The thin bar is 1.2dp wide and extends `dp3` above the caret top and below
                    // the line bottom.
                    canvas.drawRect(x, (lineBottom - cursorHeight) - dpThree, x + DisplayUtils.dpToPx(1.2f, true), lineBottom + dpThree, paint);
                    return;
                }
                int margin = editor.dp1;
                // The block variant uses `dp1` both as its width and as the inset from the top and
                // bottom.
                canvas.drawRect(left, (lineBottom - cursorHeight) + margin, left + margin, lineBottom - margin, paint);
                return;
            default:
                // Any mode other than 0 requires a `StyledEditText`. Its `inset` and `borderWidth`
                // take the place of `dp3` and `dp1`.
                StyledEditText styledEditText = (StyledEditText) editText;
                int inset = styledEditText.inset;
                if (styledEditText.getLayout() == null) {
                    return;
                }
                int start = styledEditText.get_selection_start();
                int end = styledEditText.get_selection_end();
                if (start < 0 || end < 0) {
                    return;
                }
                int headingLineHeight2 = MarkdownParser2.getInstance().headingLineHeight;
                if (start != end) {
                    return;
                }
                lineForOffset = styledEditText.getLayout().getLineForOffset(start);
                lineBottom = styledEditText.getLayout().getLineBottom(lineForOffset) - styledEditText.getLayout().getLineTop(lineForOffset);
                int lastLine2 = styledEditText.getLineCount() - 1;
                boolean isLastLine2 = lineForOffset == lastLine2;
                if (lineBottom > headingLineHeight2) {
                    if (!isLastLine2) {
                        lineBottom = Math.round(lineBottom - (headingLineHeight2 - (headingLineHeight2 / DisplaySettings.getInstance().lineHeight)));
                    }
                    // This path has no image-span lookup; tall lines always use the heading
                    // height.
                    cursorHeight = MarkdownParser2.getInstance().heading1Height;
                } else {
                    if (!isLastLine2) {
                        lineBottom = Math.round(lineBottom / DisplaySettings.getInstance().lineHeight);
                    }
                    cursorHeight = lineBottom;
                }
                paint.setColor(ThemeManager.getInstance().theme.cursorColor());
                // The indent here depends on the whole editable text being empty, not just the
                // current line.
                if (MarkdownParser2.getInstance().firstLineIndent > 0 && !styledEditText.hasSelection() && TextUtils.isEmpty(styledEditText.getEditableText().toString())) {
                    left = MarkdownParser2.getInstance().firstLineIndent;
                }
                if (!DownloadState.getInstance().useBlockCursor) {
                    float x2 = left;
                    canvas.drawRect(x2, (lineBottom - cursorHeight) - inset, x2 + DisplayUtils.dpToPx(1.2f, true), lineBottom + inset, paint);
                    return;
                }
                int borderWidth = styledEditText.borderWidth;
                canvas.drawRect(left, (lineBottom - cursorHeight) + borderWidth, left + borderWidth, lineBottom - borderWidth, paint);
        }
    }
}
