/*
 * Builds a temporary data folder holding a user, its employment record and a menu, starts
 * CompanyServer on it at port 0, and publishes its endpoint in the "mypayroll.server" system
 * property. The constructor also gives the device an ANDROID_ID and empties FileProvider's cache
 * of roots. logIn then performs a real SOAP login and stores the session in AppSettings. Tests
 * must call stop at the end, which waits for the app's request threads before the server goes
 * down.
 */
package it.renvemex.MyPayRoll;

import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.data.request.AppSettings;
import app.data.request.ParamMap;
import app.data.request.SecureFileStore;
import app.data.request.SoapClient;
import app.data.request.SoapResponseParser;
import app.data.request.XmlResponseParser;
import stubserver.CompanyServer;

/** Starts the stand-in company server on a free loopback port with data the test writes, and gives the device an id. */
final class StandInServer {
    /**
     * The credentials written into user.txt and sent by logIn; tests that rewrite user.txt reuse
     * them so the session stays valid.
     */
    static final String USER = "rssmra80a01h501u";
    static final String PASSWORD = "Stipendio2024";

    final File dataDir;
    final CompanyServer server;

    StandInServer() throws IOException {
        dataDir = Files.createTempDirectory("standin").toFile();
        // Data files are key=value lines; in menu.txt a blank line ends one record and starts the
        // next.
        write("users/" + USER + "/user.txt", "password=" + PASSWORD + "\nCognome=Rossi\nNome=Mario\n");
        write("users/" + USER + "/rapporti.txt", "CodRapporto=1\nDescrizione=Sede\n");
        write("menu.txt", "Key=documents\nDescription1=Documenti\n\nKey=buste\nDescription1=Buste paga\n");
        server = new CompanyServer(dataDir);
        server.start(0);
        // Set before any app code runs in the test, so every request the app makes goes to this
        // server.
        System.setProperty("mypayroll.server", server.endpoint());
        // the device's id, which a phone has and Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
        // each test has new app folders, but FileProvider keeps the first test's roots in a static cache
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void write(String path, String text) throws IOException {
        // path is relative to dataDir, and any folders in it are created; Files.write replaces an
        // existing file's contents, which lets tests redefine a file.
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens a session as the app's silent login does, so that screens start logged in. */
    void logIn() throws IOException {
        AppSettings.setUserCode(USER);
        AppSettings.setPassword(PASSWORD);
        AppSettings.setRapporto("1");
        AppSettings.setAppVersion("1.0");
        SecureFileStore.appContext = RuntimeEnvironment.getApplication();
        // The app's root folder must exist before the login and the screens write files into it.
        SecureFileStore.createDirectory("");
        SoapClient client = new SoapClient();
        String reply = client.readStream(client.postSoapRequest(USER, "", "", "", "", "login", PASSWORD + "|it|1.0|device|id|35|1|", "", "", "", ""));
        // The SOAP envelope is unwrapped by SoapResponseParser and its data parsed as type 100
        // into a ParamMap, whose Guid becomes the session id.
        ParamMap login = new XmlResponseParser(RuntimeEnvironment.getApplication(), new SoapResponseParser().parseResponse(reply).data, 100, false).getValues();
        AppSettings.setSessionId(login.getString("Guid"));
        // Stamps the current time as the last activity; awayFor moves this stamp back.
        AppSettings.markActivity();
    }

    /** Sets the app's activity stamp back, as if the user had been away that long (System.currentTimeMillis is not faked). */
    static void awayFor(Duration away) throws ReflectiveOperationException {
        Field stamp = AppSettings.class.getDeclaredField("lastActivityMillis");
        stamp.setAccessible(true);
        // E.g. awayFor(Duration.ofMinutes(30)) sets the stamp to now minus 1,800,000 ms.
        stamp.set(null, System.currentTimeMillis() - away.toMillis());
    }

    void stop() {
        settle();
        server.stop();
    }

    void settle() {
        // the app's request threads finish and deliver here, so that none of them reaches the next test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only the app's own worker threads, matched by name, are joined, each for up to ten
            // seconds; an interrupt ends the wait and keeps the thread's interrupted flag set.
            if (thread.getName().matches("WsClient.*|DownloadCachedXml|BatchDbOperations|TravelOCR")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Runs the main-looper tasks those threads posted, so their replies are delivered within
        // this test.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
