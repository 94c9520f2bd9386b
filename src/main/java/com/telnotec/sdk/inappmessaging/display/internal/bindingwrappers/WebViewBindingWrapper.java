/*
 * Stores the display bounds, layout config, inflater and in-app message handed to its constructor
 * in final fields; InflaterConfigModule provides the config objects.
 */
package com.telnotec.sdk.inappmessaging.display.internal.bindingwrappers;

import android.graphics.Rect;
import android.view.LayoutInflater;

import com.telnotec.sdk.inappmessaging.display.internal.InAppMessageLayoutConfig;
import com.telnotec.sdk.inappmessaging.model.InAppMessage;

/** Keeps the display bounds, config, inflater and message it was built from. */
public class WebViewBindingWrapper {
  /**
   * Rect is mutable, and the caller's object is kept without copying, so later changes to it show
   * up here.
   */
  private final Rect displayBounds;

  private final InAppMessageLayoutConfig config;

  private final LayoutInflater inflater;

  private final InAppMessage message;

  public WebViewBindingWrapper(Rect displayBounds, InAppMessageLayoutConfig config,
      LayoutInflater inflater, InAppMessage message) {
    this.displayBounds = displayBounds;
    this.config = config;
    this.inflater = inflater;
    this.message = message;
  }
}
