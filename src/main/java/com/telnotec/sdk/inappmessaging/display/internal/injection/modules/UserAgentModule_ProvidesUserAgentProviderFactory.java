/*
 * Hands out the UserAgentProvider built by the stored UserAgentModule. get and the static method
 * do the same work, but the static form takes the module as an argument.
 */
package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import javax.inject.Provider;

import com.telnotec.sdk.UserAgentProvider;

import dagger.internal.Preconditions;

public final class UserAgentModule_ProvidesUserAgentProviderFactory implements Provider {
  private final UserAgentModule module;

  public UserAgentModule_ProvidesUserAgentProviderFactory(UserAgentModule module) {
    this.module = module;
  }

  public static UserAgentModule_ProvidesUserAgentProviderFactory create(UserAgentModule module) {
    return new UserAgentModule_ProvidesUserAgentProviderFactory(module);
  }

  /**
   * A null result is stopped by checkNotNull with the message shown, so callers never receive
   * null.
   */
  public static UserAgentProvider providesUserAgentProvider(UserAgentModule instance) {
    return Preconditions.checkNotNull(instance.providesUserAgentProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public UserAgentProvider get() {
    return providesUserAgentProvider(module);
  }
}
