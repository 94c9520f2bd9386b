/*
 * Tests the request layer directly against StandInServer. requestMenu builds a CachedDataRequest
 * for the menu whose reply Handler runs on the main looper, and clears the session id so the
 * request first offers to log in. It accepts that offer, then idles the looper until the handler
 * receives a Bundle. Tests read the stored session id and the bundle's ExceptionErrType and
 * ResponseData. The last test runs the intent service on its own and inspects the broadcast it
 * sends.
 */
package it.renvemex.MyPayRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.ParamMap;
import app.data.request.SecureFileStore;
import app.data.request.XmlResponseParser;

@RunWith(RobolectricTestRunner.class)
public class CoreRequestsTest {
    private StandInServer standIn;
    /**
     * Counts every message the handler receives, so a test can check how many replies arrived.
     */
    private int replies;

    @Before
    public void startServer() throws Exception {
        standIn = new StandInServer();
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    private Bundle requestMenu(String password) throws InterruptedException {
        // A bare activity supplies the context and resources. The user, the password under test
        // and an empty session id are stored before the request runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SecureFileStore.appContext = activity;
        AppSettings.setUserCode(StandInServer.USER);
        AppSettings.setPassword(password);
        AppSettings.setSessionId("");
        Bundle[] reply = new Bundle[1];
        CachedDataRequest request = new CachedDataRequest();
        request.setContext(activity);
        request.setResources(activity.getResources());
        request.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                reply[0] = msg.getData();
                replies++;
            }
        });
        request.setXmlRequest(470, "menu2", "", false, "universaltable.xml", "Temp", true, 2000, 2010, false);
        request.showProgress("...");
        request.execute();
        // with no session the request asks whether to log in first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 1200 times at 25 ms, about 30 seconds, idling the main looper each time so
        // the message posted to the handler is delivered.
        for (int i = 0; i < 1200 && reply[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no reply reached the handler", reply[0]);
        return reply[0];
    }

    @Test
    public void requestWithoutSessionLogsInThenLoadsTheMenu() throws Exception {
        Bundle reply = requestMenu(StandInServer.PASSWORD);

        // A successful login stores a session id before the menu request goes out.
        assertNotEquals("", AppSettings.getSessionId());
        assertEquals("", reply.getString("ExceptionErrType"));
        // The menu reply parses into items, and the second item's Key must be buste.
        XmlResponseParser parser = new XmlResponseParser(null, reply.getString("ResponseData"), 2010, false);
        assertEquals(true, parser.isDataLoaded());
        assertEquals("buste", ((ParamMap) parser.getValues().getSubMap("itemsArrayDict").get(1)).getString("Key"));
    }

    @Test
    public void wrongPasswordEndsInTheErrorReply() throws Exception {
        Bundle reply = requestMenu("wrong");

        assertEquals("", AppSettings.getSessionId());
        assertNotEquals("", reply.getString("ExceptionErrType"));
        // The reply count is checked only after standIn.settle() returns.
        standIn.settle();
        assertEquals("the login's error is the only reply", 1, replies);
    }

    @Test
    public void aLoginThatGetsNoAnswerEndsInTheNotLoggedInReply() throws Exception {
        // Changing the endpoint's wsdata path leaves the login unanswered, and the reply then
        // carries the error type -4000.
        System.setProperty("mypayroll.server", standIn.server.endpoint().replace("wsdata", "nothing"));
        Bundle reply = requestMenu(StandInServer.PASSWORD);

        assertEquals("-4000", reply.getString("ExceptionErrType"));
    }

    @Test
    public void serviceAnswersWithResponseBroadcast() {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), WsClientServiceClass.class)
                .putExtra("ServiceName", "login3").putExtra("RequestUser", StandInServer.USER)
                .putExtra("RequestGuid", "").putExtra("RequestFunction", "login3")
                .putExtra("RequestParam", "wrong|it|1.0|device|id|35|0|").putExtra("RequestPassword", "");

        // handleIntent runs the service's work on this thread, so the broadcast is already
        // recorded when the next line reads it.
        Robolectric.buildIntentService(WsClientServiceClass.class, request).create().handleIntent();

        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("login3.RESPONSE", reply.getAction());
        // A refused login comes back as an ordinary response with error code 1 and a message, so
        // ExceptionErrType stays empty.
        assertEquals("1", reply.getStringExtra("ResponseErrCode"));
        assertNotEquals("", reply.getStringExtra("ResponseErrMessage"));
        assertEquals("", reply.getStringExtra("ExceptionErrType"));
    }
}
