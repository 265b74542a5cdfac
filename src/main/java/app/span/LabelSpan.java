/*
 * Measures an AiCardEmbed as a block of maxSize that sits entirely above the baseline, and draws
 * nothing itself because drawContent is not overridden. Its accessors expose the embed's title,
 * with null mapped to an empty string, its source key and its loading flag as the selected state.
 */
package app.span;

import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.markdown.AiCardEmbed;

public final class LabelSpan extends BaseReplacementSpan {
  public final AiCardEmbed source;

  public LabelSpan(AiCardEmbed aiCardEmbed) {
    this.source = aiCardEmbed;
  }

  @NonNull
  @Override
  public final String getText() {
    return source.toMarkup();
  }

  @Override
  public final int computeWidth(@Nullable Paint.FontMetricsInt fontMetrics) {
    if (fontMetrics != null) {
      fontMetrics.ascent = -source.maxSize.getHeight();
      fontMetrics.descent = 0;
      fontMetrics.top = fontMetrics.ascent;
      fontMetrics.bottom = 0;
    }
    return source.maxSize.getWidth();
  }

  @NonNull
  public final String getText2() {
    return source.title == null ? "" : source.title;
  }

  public final String getKey() {
    return source.source;
  }

  public final boolean isSelected() {
    return source.loading;
  }
}
