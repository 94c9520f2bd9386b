/*
 * Supplies a UserAgentProvider, building a fresh instance on every call so no two callers share
 * one.
 */
package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import com.telnotec.sdk.UserAgentProvider;

/** Gives a new UserAgentProvider on every call. */
public class UserAgentModule {
  public UserAgentProvider providesUserAgentProvider() {
    return new UserAgentProvider();
  }
}
