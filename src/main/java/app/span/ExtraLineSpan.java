/*
 * Zero-width span that, as a LineHeightSpan, makes its line exactly the parser's extra spacing
 * tall above the baseline, with nothing below it.
 */
package app.span;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;
import android.text.style.UpdateLayout;

import app.markdown.MarkdownParser2;

public final class ExtraLineSpan extends EmptyReplacementSpan implements LineHeightSpan, UpdateLayout {
  @Override
  public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
    // No extra height for a last line that does not end with a newline.
    final int minimumHeight = end >= text.length() && !isLastEndOfLine(text) ? 0 : MarkdownParser2.getInstance().lineSpacingExtra;
    // With lineSpacingExtra 12 the line gets top and ascent -12 and descent and bottom 0; a final
    // line with no trailing newline gets all zeros.
    fm.top = -minimumHeight;
    fm.descent = 0;
    fm.bottom = 0;
    fm.ascent = -minimumHeight;
  }

  private boolean isLastEndOfLine(CharSequence text) {
    // Empty text counts as ending with a newline.
    return (text.length() == 0 || text.charAt(text.length() - 1) == '\n');
  }
}
