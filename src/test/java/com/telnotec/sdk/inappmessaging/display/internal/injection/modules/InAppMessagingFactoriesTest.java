/*
 * Tests generated injection factories in two groups. Module factories wrap a module instance and
 * must return the very object its method gives, or throw NullPointerException with a fixed message
 * when that method returns null. One shared flag switches all four anonymous modules to null at
 * once. Provider factories build a fresh object on every get() by casting each provider's current
 * value, so swapping a value for a String must surface as ClassCastException.
 */
package com.telnotec.sdk.inappmessaging.display.internal.injection.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.inject.Provider;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;

import com.telnotec.sdk.UserAgentProvider;
import com.telnotec.sdk.inappmessaging.display.internal.InAppMessageLayoutConfig;
import com.telnotec.sdk.inappmessaging.display.internal.bindingwrappers.WebViewBindingWrapper_Factory;
import com.telnotec.sdk.inappmessaging.internal.AnalyticsEventsManager_Factory;
import com.telnotec.sdk.inappmessaging.internal.SharedPreferencesUtils_Factory;
import com.telnotec.sdk.inappmessaging.model.InAppMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InAppMessagingFactoriesTest {
  /**
   * This is the exact message every module factory must put on its NullPointerException when its
   * module returns null.
   */
  private static final String NULL_MESSAGE =
      "Cannot return null from a non-@Nullable @Provides method";

  @Test
  public void factoriesBuildFromTheirProvidersAndModules() {
    // Module factories hand back what the module gives, and throw with the message on null.
    InAppMessageLayoutConfig landscape = new InAppMessageLayoutConfig();
    InAppMessageLayoutConfig portrait = new InAppMessageLayoutConfig();
    Rect bounds = new Rect(0, 0, 10, 20);
    UserAgentProvider agent = new UserAgentProvider();
    // The overriding modules read this flag on every call, so setting it later sends the same
    // factories down the null path without rebuilding them.
    boolean[] giveNull = {false};
    InflaterConfigModule configs = new InflaterConfigModule() {
      @Override
      public InAppMessageLayoutConfig providesLandscapeWebViewLayoutConfig() {
        return giveNull[0] ? null : landscape;
      }

      @Override
      public InAppMessageLayoutConfig providesPortraitWebViewLayoutConfig() {
        return giveNull[0] ? null : portrait;
      }
    };
    InflaterModule inflater = new InflaterModule() {
      @Override
      public Rect providesDisplayBounds() {
        return giveNull[0] ? null : bounds;
      }
    };
    UserAgentModule agents = new UserAgentModule() {
      @Override
      public UserAgentProvider providesUserAgentProvider() {
        return giveNull[0] ? null : agent;
      }
    };
    List<Provider> moduleFactories = Arrays.asList(
        InflaterConfigModule_ProvidesLandscapeWebViewLayoutConfigFactory.create(configs),
        InflaterConfigModule_ProvidesPortraitWebViewLayoutConfigFactory.create(configs),
        InflaterModule_ProvidesDisplayBoundsFactory.create(inflater),
        UserAgentModule_ProvidesUserAgentProviderFactory.create(agents));
    // This list is in the same order as moduleFactories, so index i pairs a factory with its
    // module's object. assertSame requires that instance itself, not just an equal one.
    List<Object> given = Arrays.asList(landscape, portrait, bounds, agent);
    for (int i = 0; i < given.size(); i++) {
      assertSame(given.get(i), moduleFactories.get(i).get());
    }
    giveNull[0] = true;
    for (Provider factory : moduleFactories) {
      try {
        factory.get();
        fail("no NullPointerException from " + factory);
      } catch (NullPointerException expected) {
        assertEquals(NULL_MESSAGE, expected.getMessage());
      }
    }
    // A plain InflaterModule with nothing overridden must give bounds sized to the system display
    // metrics.
    Rect display = InflaterModule_ProvidesDisplayBoundsFactory.create(new InflaterModule()).get();
    assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, display.width());
    assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels, display.height());

    // Provider factories build a new object from the providers' current values on every get().
    Application application = RuntimeEnvironment.getApplication();
    Object[] values = {bounds, landscape, LayoutInflater.from(application), new InAppMessage(),
        application};
    // Each provider reads values[index] when get() is called, so replacing an entry changes what
    // the next factory call receives.
    Provider[] p = new Provider[values.length];
    for (int i = 0; i < values.length; i++) {
      int index = i;
      p[i] = () -> values[index];
    }
    Provider wrappers = WebViewBindingWrapper_Factory.create(p[0], p[1], p[2], p[3]);
    Provider analytics = AnalyticsEventsManager_Factory.create(p[4]);
    Provider preferences = SharedPreferencesUtils_Factory.create(p[4]);
    for (Provider factory : Arrays.asList(wrappers, analytics, preferences)) {
      assertNotNull(factory.get());
      // Two calls returning different instances shows that get() does not cache.
      assertNotSame(factory.get(), factory.get());
    }
    for (int i = 0; i < values.length; i++) {
      Object kept = values[i];
      values[i] = "wrong type";
      // Indexes 0 to 3 feed only the wrapper factory, and index 4 (the application) feeds the
      // other two, so each swap is checked only against the factories that read it. An empty catch
      // means the cast failure is the expected pass.
      for (Provider factory : i < 4 ? Arrays.asList(wrappers) : Arrays.asList(analytics, preferences)) {
        try {
          factory.get();
          fail("no ClassCastException for value " + i);
        } catch (ClassCastException expected) {
        }
      }
      // Restoring the entry means each pass breaks exactly one input.
      values[i] = kept;
    }
  }
}
