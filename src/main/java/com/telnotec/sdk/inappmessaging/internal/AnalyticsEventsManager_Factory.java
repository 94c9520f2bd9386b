/*
 * Creates an AnalyticsEventsManager from the Application given by a stored provider. Each get asks
 * the provider once, casts its raw result to Application and constructs a new manager. newInstance
 * does the same for a caller that already holds the Application.
 */
package com.telnotec.sdk.inappmessaging.internal;

import javax.inject.Provider;

import android.app.Application;

public final class AnalyticsEventsManager_Factory implements Provider {
  private final Provider applicationProvider;

  public AnalyticsEventsManager_Factory(Provider applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static AnalyticsEventsManager_Factory create(Provider applicationProvider) {
    return new AnalyticsEventsManager_Factory(applicationProvider);
  }

  public static AnalyticsEventsManager newInstance(Application application) {
    return new AnalyticsEventsManager(application);
  }

  @Override
  public AnalyticsEventsManager get() {
    return newInstance((Application) applicationProvider.get());
  }
}
