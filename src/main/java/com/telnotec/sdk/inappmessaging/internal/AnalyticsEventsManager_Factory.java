package com.telnotec.sdk.inappmessaging.internal;

import U1.a_2;

import android.app.Application;

public final class AnalyticsEventsManager_Factory implements a_2 {
  private final a_2 applicationProvider;

  public AnalyticsEventsManager_Factory(a_2 applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static AnalyticsEventsManager_Factory create(a_2 applicationProvider) {
    return new AnalyticsEventsManager_Factory(applicationProvider);
  }

  public static AnalyticsEventsManager newInstance(Application application) {
    return new AnalyticsEventsManager(application);
  }

  @Override
  public AnalyticsEventsManager get() {
    // Every get() builds a new manager from the provider's current value. A value that is not an
    // Application fails the cast.
    return newInstance((Application) applicationProvider.get());
  }
}
