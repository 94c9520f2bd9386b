package it.renvemex.MyPayRoll;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.CompanyServer;

/** Starts the stand-in company server on a free loopback port with data the test writes, and gives the device an id. */
final class StandInServer {
    static final String USER = "rssmra80a01h501u";
    static final String PASSWORD = "Stipendio2024";

    final File dataDir;
    final CompanyServer server;

    StandInServer() throws IOException {
        dataDir = Files.createTempDirectory("standin").toFile();
        write("users/" + USER + "/user.txt", "password=" + PASSWORD + "\nCognome=Rossi\nNome=Mario\n");
        write("users/" + USER + "/rapporti.txt", "CodRapporto=1\nDescrizione=Sede\n");
        write("menu.txt", "Key=documents\nDescription1=Documenti\n\nKey=buste\nDescription1=Buste paga\n");
        server = new CompanyServer(dataDir);
        server.start(0);
        System.setProperty("mypayroll.server", server.endpoint());
        // the device's id, which a phone has and Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
    }

    void write(String path, String text) throws IOException {
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        server.stop();
    }
}
