/*
 * Holds the Application passed at construction in a final field and defines no other behaviour.
 */
package com.telnotec.sdk.inappmessaging.internal;

import android.app.Application;

/** Keeps the Application it was built with. */
public class AnalyticsEventsManager {
  private final Application application;

  public AnalyticsEventsManager(Application application) {
    this.application = application;
  }
}
