/*
 * Marker span holding one color value; it only flags appearance changes.
 */
package app.span;

import android.text.style.UpdateAppearance;

public final class ColorSpan implements UpdateAppearance {
  public final int color;

  public ColorSpan(int color) {
    this.color = color;
  }
}
