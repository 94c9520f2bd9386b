/*
 * Mirrors the landscape factory for portrait. get passes the stored InflaterConfigModule to the
 * static provider method, which calls the module's portrait config method afresh on every call.
 */
package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import javax.inject.Provider;

import com.telnotec.sdk.inappmessaging.display.internal.InAppMessageLayoutConfig;

import dagger.internal.Preconditions;

public final class InflaterConfigModule_ProvidesPortraitWebViewLayoutConfigFactory implements Provider {
  private final InflaterConfigModule module;

  public InflaterConfigModule_ProvidesPortraitWebViewLayoutConfigFactory(
      InflaterConfigModule module) {
    this.module = module;
  }

  public static InflaterConfigModule_ProvidesPortraitWebViewLayoutConfigFactory create(
      InflaterConfigModule module) {
    return new InflaterConfigModule_ProvidesPortraitWebViewLayoutConfigFactory(module);
  }

  /**
   * checkNotNull makes a null from the module fail here, with the given message, rather than be
   * handed to whatever injected the config.
   */
  public static InAppMessageLayoutConfig providesPortraitWebViewLayoutConfig(
      InflaterConfigModule instance) {
    return Preconditions.checkNotNull(instance.providesPortraitWebViewLayoutConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public InAppMessageLayoutConfig get() {
    return providesPortraitWebViewLayoutConfig(module);
  }
}
