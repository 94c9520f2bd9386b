/*
 * Same shape for SharedPreferencesUtils. The Application provider is kept from construction, and
 * every get pulls one Application from it and casts it, where a wrong type throws
 * ClassCastException. It then builds a new utils object through newInstance.
 */
package com.telnotec.sdk.inappmessaging.internal;

import javax.inject.Provider;

import android.app.Application;

public final class SharedPreferencesUtils_Factory implements Provider {
  private final Provider applicationProvider;

  public SharedPreferencesUtils_Factory(Provider applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static SharedPreferencesUtils_Factory create(Provider applicationProvider) {
    return new SharedPreferencesUtils_Factory(applicationProvider);
  }

  public static SharedPreferencesUtils newInstance(Application application) {
    return new SharedPreferencesUtils(application);
  }

  @Override
  public SharedPreferencesUtils get() {
    return newInstance((Application) applicationProvider.get());
  }
}
