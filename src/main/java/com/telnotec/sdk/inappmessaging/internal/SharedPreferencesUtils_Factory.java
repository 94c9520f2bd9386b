package com.telnotec.sdk.inappmessaging.internal;

import U1.a_2;

import android.app.Application;

public final class SharedPreferencesUtils_Factory implements a_2 {
  private final a_2 applicationProvider;

  public SharedPreferencesUtils_Factory(a_2 applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static SharedPreferencesUtils_Factory create(a_2 applicationProvider) {
    return new SharedPreferencesUtils_Factory(applicationProvider);
  }

  public static SharedPreferencesUtils newInstance(Application application) {
    return new SharedPreferencesUtils(application);
  }

  @Override
  public SharedPreferencesUtils get() {
    // Every get() builds a new instance from the provider's current value. A value that is not an
    // Application fails the cast.
    return newInstance((Application) applicationProvider.get());
  }
}
