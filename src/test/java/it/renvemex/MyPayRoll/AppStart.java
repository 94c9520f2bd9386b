/*
 * Runs the app end to end as one JUnit test. A CompanyServer starts on a temporary copy of
 * stubs/data, and its endpoint reaches the app through the mypayroll.server property. The test
 * then drives the launcher activity through the login screen and back to its filled list, saving a
 * PNG of the screen at each step. Whatever fails, the finally block stops the server.
 */
package it.renvemex.MyPayRoll;

import static it.renvemex.MyPayRoll.MenuTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import app.data.request.SecureFileStore;
import stubserver.CompanyServer;

/**
 * The app's start here (README: start command): the stand-in server on stubs/data, then the launcher
 * from the manifest under Robolectric; each screen it shows is written to target/screens/NN-Name.png.
 * Logs in as the user given by -Dstart.user / -Dstart.password (default: the first sample user).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Running count of snapshots, used as the file-name prefix so the images sort in capture
     * order.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        // Copying into a temporary directory means any file the server changes belongs to the
        // copy, not to stubs/data.
        Path data = Files.createTempDirectory("stubs-data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // The path relative to stubs/data is resolved as a String onto the temporary
                // directory. Files.walk visits a directory before its entries, so
                // createDirectories always runs before the copies into it.
                Path to = data.resolve(Paths.get("stubs/data").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        CompanyServer server = new CompanyServer(data.toFile());
        server.start(0);
        // The property is set before any activity is built, so the app's first request already
        // goes to this server.
        System.setProperty("mypayroll.server", server.endpoint());
        // A fixed ANDROID_ID, the application context for SecureFileStore and the installed
        // keystore provider are all in place before the first activity starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
        SecureFileStore.appContext = RuntimeEnvironment.getApplication();
        devicekeystore.AndroidKeyStoreProvider.install();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The activity class comes from the manifest's launch intent. setup() takes it through
            // create, start and resume, so its first screen can be drawn.
            ActivityController<? extends Activity> menu = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            snapshot(menu.get());
            // The menu starts the login screen for a result. The same intent builds the login
            // activity and later pairs the result in receiveResult.
            Intent next = shadowOf(menu.get()).getNextStartedActivityForResult().intent;
            ViewLoginActivity login = Robolectric.buildActivity(ViewLoginActivity.class, next).setup().get();
            ((EditText) login.findViewById(R.id.userNameField)).setText(System.getProperty("start.user", "RSSMRA80A01H501U"));
            ((EditText) login.findViewById(R.id.passwordField)).setText(System.getProperty("start.password", "Stipendio2024"));
            snapshot(login);
            login.findViewById(R.id.loginButton).performClick();
            // Clicking login starts the request, and the test polls until the login activity is
            // finishing.
            waitFor(login::isFinishing);
            snapshot(login);
            // The login's result code and data are handed back to the menu. Pausing and resuming
            // the menu then makes it reload, and the test waits until its list has rows.
            shadowOf(menu.get()).receiveResult(next, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            menu.pause().resume();
            waitFor(() -> ((android.app.ListActivity) menu.get()).getListAdapter().getCount() > 0);
            snapshot(menu.get());
        } finally {
            server.stop();
        }
    }

    /**
     * Idling the main looper first lets pending layout and posted work finish. Width and height
     * are clamped to at least 1 because createBitmap rejects a zero size.
     */
    private void snapshot(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The name is the counter padded to two digits plus the simple class name; for example,
        // the third shot, of the login screen, is 03-ViewLoginActivity.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName())))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
