/*
 * Supplies the landscape web-view layout config by delegating to an InflaterConfigModule kept from
 * construction. The static method does the work, so it can be called with any module instance,
 * while get binds it to the stored module. A null from the module is rejected by checkNotNull with
 * the given message rather than reaching the caller.
 */
package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import javax.inject.Provider;

import com.telnotec.sdk.inappmessaging.display.internal.InAppMessageLayoutConfig;

import dagger.internal.Preconditions;

public final class InflaterConfigModule_ProvidesLandscapeWebViewLayoutConfigFactory implements Provider {
  private final InflaterConfigModule module;

  public InflaterConfigModule_ProvidesLandscapeWebViewLayoutConfigFactory(
      InflaterConfigModule module) {
    this.module = module;
  }

  public static InflaterConfigModule_ProvidesLandscapeWebViewLayoutConfigFactory create(
      InflaterConfigModule module) {
    return new InflaterConfigModule_ProvidesLandscapeWebViewLayoutConfigFactory(module);
  }

  public static InAppMessageLayoutConfig providesLandscapeWebViewLayoutConfig(
      InflaterConfigModule instance) {
    // The module's landscape config is passed to Preconditions.checkNotNull along with a message
    // about returning null. The module is asked again on every call.
    return Preconditions.checkNotNull(instance.providesLandscapeWebViewLayoutConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Nothing is cached, so each call to get returns whatever the module produces at that moment.
   */
  @Override
  public InAppMessageLayoutConfig get() {
    return providesLandscapeWebViewLayoutConfig(module);
  }
}
