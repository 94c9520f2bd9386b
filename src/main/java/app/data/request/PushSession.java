/*
 * Keeps a short-lived session tag timed in whole seconds and matches the push service's device
 * tags to the signed-in user. startSession wipes AppSettings before stamping the start, so each
 * session begins from blank shared state, and isSessionActive compares the current second against
 * that stamp.
 */
package app.data.request;

import android.app.Application;
import android.content.Context;

import com.telnotec.sdk.TelnoTec;

/**
 * <p>Holds a session tag that stays active for a fixed number of
 * seconds, and keeps push notification tags in sync.</p>
 */
public abstract class PushSession extends Application {
    private static long sessionStart = 0;
    private static String sessionTag = "";
    private static long sessionTimeoutSeconds = 90;



    public static void startSession(String tag)
    {
        AppSettings.resetAll();
        sessionStart = System.currentTimeMillis() / 1000;
        sessionTag = tag;
    }

    public static String getSessionTag()
    {
        return sessionTag;
    }

    public static Boolean isSessionActive()
    {
        if (!sessionTag.isEmpty())
        {
            Long nowInSeconds = System.currentTimeMillis() / 1000;

            // With a start of 1,000 s and the 90 second timeout, the session is active through
            // 1,089 and inactive from 1,090.
            return (nowInSeconds < sessionStart + sessionTimeoutSeconds);
        }  else {
            return false;
        }
    }

    public static void resetSession()
    {
        // Turn off our session info
        sessionStart = 0;
        sessionTag = "";
    }

    // Subscribes to push notifications and tags this device with the hashed current user name
    public static void syncTags(Context context) {
        TelnoTec.subscribeToNotifications();

        String userToken = CryptoUtils.sha1Hex(LoginPrefs.getCurrentUsername(context).toUpperCase());

        // Replacing all tags only when the hash is missing leaves the device tagged with the
        // current user alone, and skips the calls when it already matches.
        if (!TelnoTec.hasTag(userToken)) {
            TelnoTec.removeAllTags();
            TelnoTec.addTag(userToken);
        }

    }

}
