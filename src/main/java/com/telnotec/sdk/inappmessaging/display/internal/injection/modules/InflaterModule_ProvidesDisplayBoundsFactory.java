package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import javax.inject.Provider;

import android.graphics.Rect;

import dagger.internal.Preconditions;

public final class InflaterModule_ProvidesDisplayBoundsFactory implements Provider {
  private final InflaterModule module;

  public InflaterModule_ProvidesDisplayBoundsFactory(InflaterModule module) {
    this.module = module;
  }

  public static InflaterModule_ProvidesDisplayBoundsFactory create(InflaterModule module) {
    return new InflaterModule_ProvidesDisplayBoundsFactory(module);
  }

  public static Rect providesDisplayBounds(InflaterModule instance) {
    // Nothing is cached here. Each call asks the module for its bounds and passes the result to
    // Preconditions.checkNotNull with the null message.
    return Preconditions.checkNotNull(instance.providesDisplayBounds(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Rect get() {
    return providesDisplayBounds(module);
  }
}
