package it.renvemex.MyPayRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.data.request.AppSettings;
import app.data.request.SecureFileStore;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        standIn = new StandInServer();
        SecureFileStore.appContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    @Test
    public void launcherWithoutSessionOpensTheLoginForm() {
        AppSettings.setCountryCode("");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        ViewMenuActivity menu = (ViewMenuActivity) Robolectric.buildActivity(ViewMenuActivity.class, launch).setup().get();

        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ViewLoginActivity.class.getName(), next.getComponent().getClassName());
        ViewLoginActivity login = Robolectric.buildActivity(ViewLoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.userNameField).isShown());
        assertTrue(login.findViewById(R.id.passwordField).isShown());
    }

    @Test
    public void everyActivityOpens() throws Exception {
        AppSettings.setCountryCode(StandInServer.USER);
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(info.packageName, info.name);
            try {
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(android.app.Activity.class), intent).setup();
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
