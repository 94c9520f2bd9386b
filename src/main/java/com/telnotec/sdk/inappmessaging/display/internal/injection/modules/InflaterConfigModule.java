/*
 * Offers separate landscape and portrait web-view layout configs, though both methods construct
 * the same InAppMessageLayoutConfig with nothing set.
 */
package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import com.telnotec.sdk.inappmessaging.display.internal.InAppMessageLayoutConfig;

/** Gives a new layout config on every call. */
public class InflaterConfigModule {
  public InAppMessageLayoutConfig providesLandscapeWebViewLayoutConfig() {
    return new InAppMessageLayoutConfig();
  }

  public InAppMessageLayoutConfig providesPortraitWebViewLayoutConfig() {
    return new InAppMessageLayoutConfig();
  }
}
