/*
 * Builds a rectangle the size of the whole device display, read from the system resources rather
 * than any window, anchored at the top-left corner.
 */
package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class InflaterModule {
  /** Bounds of the display, from (0, 0) to its width and height in pixels. */
  public Rect providesDisplayBounds() {
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
  }
}
