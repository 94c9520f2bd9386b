/*
 * Builds a WebViewBindingWrapper from four injected values: display bounds, layout config, layout
 * inflater and message. The providers are stored at construction, either directly or through
 * create, and are read only when get runs. newInstance skips the providers for a caller that
 * already holds the concrete values. Each call to get makes a new wrapper.
 */
package com.telnotec.sdk.inappmessaging.display.internal.bindingwrappers;

import javax.inject.Provider;

import android.graphics.Rect;
import android.view.LayoutInflater;

import com.telnotec.sdk.inappmessaging.display.internal.InAppMessageLayoutConfig;
import com.telnotec.sdk.inappmessaging.model.InAppMessage;

public final class WebViewBindingWrapper_Factory implements Provider {
  private final Provider displayBoundsProvider;

  private final Provider configProvider;

  private final Provider inflaterProvider;

  private final Provider messageProvider;

  public WebViewBindingWrapper_Factory(Provider displayBoundsProvider,
      Provider configProvider, Provider inflaterProvider,
      Provider messageProvider) {
    this.displayBoundsProvider = displayBoundsProvider;
    this.configProvider = configProvider;
    this.inflaterProvider = inflaterProvider;
    this.messageProvider = messageProvider;
  }

  public static WebViewBindingWrapper_Factory create(
      Provider displayBoundsProvider,
      Provider configProvider, Provider inflaterProvider,
      Provider messageProvider) {
    return new WebViewBindingWrapper_Factory(displayBoundsProvider, configProvider, inflaterProvider, messageProvider);
  }

  public static WebViewBindingWrapper newInstance(Rect displayBounds,
      InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
    return new WebViewBindingWrapper(displayBounds, config, inflater, message);
  }

  /**
   * Java evaluates arguments left to right, so the providers are asked in the order bounds,
   * config, inflater, message. The fields are raw Provider types, so a provider that returns the
   * wrong type fails here with ClassCastException.
   */
  @Override
  public WebViewBindingWrapper get() {
    return newInstance((Rect) displayBoundsProvider.get(), (InAppMessageLayoutConfig) configProvider.get(), (LayoutInflater) inflaterProvider.get(), (InAppMessage) messageProvider.get());
  }
}
