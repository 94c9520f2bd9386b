package it.renvemex.MyPayRoll;

import static it.renvemex.MyPayRoll.MenuTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import devicekeystore.AndroidKeyStoreProvider;

/** The ways into the app, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String USER = StandInServer.USER.toUpperCase();
    /**
     * A second user written by writeUser() under this name and typed upper-cased by logInOther().
     */
    private static final String OTHER = "vrdlgu75c12f205x";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer standIn;
    /**
     * The menu from the latest launch(); backToMenu and tapRow act on it, so launching again
     * leaves the earlier menu behind.
     */
    private ActivityController<ViewMenuActivity> menu;
    /**
     * The intent the menu opened the current form with, needed so receiveResult matches the form's
     * result to that request.
     */
    private Intent loginIntent;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        standIn = new StandInServer();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Starts the app (the launcher, with no session in memory) and returns the login form it opens. */
    private ViewLoginActivity launch() {
        // Clears the in-memory session so the menu opens the login form; the offline tests rely on
        // the login saved by an earlier launch outliving this.
        AppSettings.resetAll();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        menu = Robolectric.buildActivity(ViewMenuActivity.class, launch).setup();
        return loginFormFromMenu();
    }

    /** The login form the menu opened. */
    private ViewLoginActivity loginFormFromMenu() {
        // Reading the intent also removes it from Robolectric's list, so it is read once here.
        loginIntent = shadowOf(menu.get()).getNextStartedActivity();
        forgetStartedScreens(menu.get()); // the menu asks twice (its onResume and its base's); the user sees one form
        assertEquals(ViewLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        return Robolectric.buildActivity(ViewLoginActivity.class, loginIntent).setup().get();
    }

    /** Hands the closed login form's result to the menu, as returning to it does, and waits for its rows. */
    private ListAdapter backToMenu(ViewLoginActivity login) throws InterruptedException {
        // The result is delivered under the intent that opened the form, and the pause and resume
        // lets the menu react as it does on return.
        shadowOf(menu.get()).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        menu.pause().resume();
        waitFor(() -> !menu.get().dataRows.isEmpty()); // the rows the menu's reply brings
        return menu.get().getListAdapter();
    }

    /** Taps the menu row with this Key. */
    private void tapRow(String key) {
        ListView list = menu.get().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are ParamMap items; the first whose Key matches is clicked, with its position
            // used as both position and id.
            if (key.equals(((ParamMap) list.getAdapter().getItem(i)).getString("Key"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Failing here keeps a missing row from passing silently as a tap that opened nothing.
        throw new AssertionError("no menu row " + key);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void forgetStartedScreens(Activity a) {
        // Each call removes one intent, so the empty body is enough: the condition drains them,
        // and || reads the second list only once the first is empty.
        while (shadowOf(a).getNextStartedActivity() != null || shadowOf(a).getNextStartedActivityForResult() != null) {
            // Robolectric keeps the screens started so far in two lists
        }
    }

    /** Clicks and waits until the screen answers: with an alert, by closing, or by opening another screen. */
    private void click(Activity a, int id) throws InterruptedException {
        // Earlier screens and dialogs are cleared first, so the wait below reacts only to what
        // this click causes.
        forgetStartedScreens(a);
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        a.findViewById(id).performClick();
        // waitFor gives up after about 30 seconds without failing, leaving the caller's assertions
        // to report it.
        waitFor(() -> !alert().isEmpty() || a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null);
    }

    private void logIn(ViewLoginActivity login, String user, String password) throws InterruptedException {
        type(login, R.id.userNameField, user);
        type(login, R.id.passwordField, password);
        click(login, R.id.loginButton);
    }

    /** The message of the alert on screen, "" when none (the request's progress dialog is not one). */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, hence the explicit check; a dismissed alert also
        // counts as none.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** Writes a second user of the stand-in with these settings, logs it in on a fresh form and returns the form. */
    private ViewLoginActivity logInOther(String password, String settings) throws Exception {
        writeUser(OTHER, password, settings);
        ViewLoginActivity login = launch();
        logIn(login, OTHER.toUpperCase(), password);
        return login;
    }

    private void writeUser(String user, String password, String settings) throws IOException {
        // Replaces the whole file: the password line, then the settings as given, which may span
        // several key=value lines.
        standIn.write("users/" + user + "/user.txt", "password=" + password + "\n" + settings + "\n");
    }

    /** A value the stand-in keeps for the user (its last line for the key). */
    private String stored(String user, String key) throws IOException {
        String value = null;
        // Every matching line overwrites value, so the last wins, and null is returned when no
        // line has the key. Example: password=A then password=B gives B.
        for (String line : Files.readAllLines(new File(standIn.dataDir, "users/" + user + "/user.txt").toPath())) {
            value = line.startsWith(key + "=") ? line.substring(key.length() + 1) : value;
        }
        return value;
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void passwordLoginSavesTheLoginAndShowsTheMenu() throws Exception {
        ViewLoginActivity login = launch();
        click(login, R.id.loginButton);
        assertEquals(text(R.string.credentials_missing_text), alert());
        logIn(login, USER, "Wrong-2024");
        assertEquals("Wrong user name or password.", alert());

        logIn(login, USER, StandInServer.PASSWORD);

        // Success closes the form with RESULT_OK, keeps the password for offline use and stores
        // the new session id in the preferences.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(LoginPrefs.hasLoginPassword(app, StandInServer.USER));
        assertNotEquals("", AppSettings.getSessionId());
        assertEquals(AppSettings.getSessionId(), LoginPrefs.getPreference(app, "loginCurrentGUID"));
        ListAdapter rows = backToMenu(login);
        assertEquals(2, rows.getCount());
        assertEquals("Documenti", ((ParamMap) rows.getItem(0)).getString("Description1"));
    }

    @Test
    public void offlineLoginChecksTheSavedPasswordAndCountsFailures() throws Exception {
        logIn(launch(), USER, StandInServer.PASSWORD);
        // With no active network, the next launch logs in offline against the password the first
        // login saved.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ViewLoginActivity login = launch(); // the app starts again, with no network
        logIn(login, USER, "Wrong-2024");
        assertEquals(text(R.string.login_retry_text), alert());
        logIn(login, USER, StandInServer.PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(StandInServer.USER, AppSettings.getUserCode());

        login = launch();
        // Three wrong tries in a row switch the alert from the retry text to the too-many text.
        for (int i = 0; i < 3; i++) {
            logIn(login, USER, "Wrong-2024");
        }
        assertEquals(text(R.string.login_too_many_retry_text), alert());
        logIn(login, USER, StandInServer.PASSWORD); // the saved password is gone until the next online login
        assertEquals(text(R.string.login_too_many_retry_text), alert());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordChangeFormsChangeThePasswordAndLogIn() throws Exception {
        // Each row holds the user's settings and the code to type in otpField; the simple form
        // asks for none, so an empty string is typed.
        String[][] forms = {{"status=CAMBIO_PASS_SIMPLE", ""},
                {"status=CAMBIO_PASS_STRONG\nsecretQuestion=Nome del primo animale?\npin=4321", "4321"},
                {"status=CAMBIO_PASS_OTP\notp=482913\notpChannel=SMS", "482913"}};
        for (String[] form : forms) {
            ViewLoginActivity login = logInOther("Benvenuto1", form[0]);
            assertTrue(login.findViewById(R.id.layLogin).isShown());
            type(login, R.id.newPasswordField, "Cambiata-2025");
            type(login, R.id.confirmPasswordField, "Cambiata-2025");
            type(login, R.id.otpField, form[1]);
            click(login, R.id.submitButton);
            // form[0] names the failing case in the assertion message.
            assertEquals(form[0], Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertEquals("Cambiata-2025", stored(OTHER, "password"));
        }
    }

    @Test
    public void registrationPicksAQuestionAndSetsThePin() throws Exception {
        // Two question records separated by a blank line; the picker lists them and the first is
        // taken.
        standIn.write("questions.txt", "Key=1\nDescription=Nome del primo animale?\n\nKey=2\nDescription=Una domanda tua\n");
        ViewLoginActivity login = logInOther("Benvenuto1", "status=REGISTRAZIONE");
        click(login, R.id.alternativeChannelButton);
        Intent pick = shadowOf(login).getNextStartedActivity();
        ViewKvpTableActivity picker = Robolectric.buildActivity(ViewKvpTableActivity.class, pick).setup().get();
        // Clicking row 0 closes the picker with its choice, which the next line hands back to the
        // form as the system would.
        picker.getListView().performItemClick(picker.getListAdapter().getView(0, null, picker.getListView()), 0, 0);
        shadowOf(login).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Nome del primo animale?", ((TextView) login.findViewById(R.id.lblQuestion)).getText().toString());
        type(login, R.id.newPasswordField, "Cambiata-2025");
        type(login, R.id.confirmPasswordField, "Cambiata-2025");
        type(login, R.id.otpField, "2468");
        click(login, R.id.submitButton);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("2468", stored(OTHER, "pin"));
        assertEquals("Nome del primo animale?", stored(OTHER, "secretQuestion"));
    }

    @Test
    public void otpLoginCanResendTheCodeByTheOtherChannel() throws Exception {
        // The settings make this login ask for a code, with SMS as channel and EMAIL as the
        // alternative, so the alternative button resends by email.
        ViewLoginActivity login = logInOther("Benvenuto&1", "loginOtp=true\notp=482913\notpChannel=SMS\notpAltChannel=EMAIL");
        assertEquals(text(R.string.otp_msg_sms), alert());
        click(login, R.id.alternativeChannelButton);
        assertEquals(text(R.string.otp_msg_email), alert());
        type(login, R.id.otpField, "482913");
        click(login, R.id.submitButton);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void forgotPasswordShowsTheServerAnswer() throws Exception {
        // The reset code and channel go into the main user's file; the expected alert echoes the
        // channel.
        writeUser(StandInServer.USER, StandInServer.PASSWORD, "resetCode=RSS-123456\notpChannel=EMAIL");
        ViewLoginActivity login = launch();
        type(login, R.id.userNameField, USER);
        // A plain click without waiting: the forgot panel opens on the form itself, copying the
        // typed user.
        login.findViewById(R.id.forgotPasswordButton).performClick();
        assertEquals(USER, ((TextView) login.findViewById(R.id.forgotUserField)).getText().toString());
        type(login, R.id.forgotCodeField, "RSS-123456");
        click(login, R.id.forgotSubmitButton);
        assertEquals("A temporary password has been sent to you by EMAIL. You will be asked to change it at your next login.", alert());
        // The reset also sets the user's status, so the next login asks for a new password.
        assertEquals("CAMBIO_PASS_SIMPLE", stored(StandInServer.USER, "status"));
    }

    @Test
    public void instantLoginOpensItsFunctionsUntilRevoked() throws Exception {
        // A single table for the instant button, which the button opens directly with its method
        // and title as extras.
        String messages = "UniversalTableType=TableViewTemplate01\nUniversalTableTitle=Messaggi\nMethod=wsUnivTableMessagesList\n";
        writeUser(StandInServer.USER, StandInServer.PASSWORD, "instantButton=true");
        standIn.write("users/" + StandInServer.USER + "/weak.txt", messages);
        // An online login first, so the next launch shows the instant button this user is allowed.
        logIn(launch(), USER, StandInServer.PASSWORD);
        ViewLoginActivity login = launch();
        assertTrue(login.findViewById(R.id.imgBtnInstant).isShown());

        click(login, R.id.imgBtnInstant);
        Intent table = shadowOf(login).getNextStartedActivity();
        assertEquals(ViewUniversalTableActivity.class.getName(), table.getComponent().getClassName());
        assertEquals("wsUnivTableMessagesList", table.getStringExtra("method"));
        assertEquals("Messaggi", table.getStringExtra("setTitle"));

        // With a second table in the file, the button opens the instant menu instead of a single
        // table.
        standIn.write("users/" + StandInServer.USER + "/weak.txt", messages + "\nUniversalTableType=TableViewTemplateMensaServizio\nMethod=wsMensa\n");
        click(login, R.id.imgBtnInstant);
        assertEquals(ViewUniversalTableInstantMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        writeUser(StandInServer.USER, StandInServer.PASSWORD, "instantButton=false");
        login.findViewById(R.id.imgBtnInstant).performClick();
        waitFor(() -> LoginPrefs.getPreference(app, "InstantButton").isEmpty());
        assertFalse(launch().findViewById(R.id.imgBtnInstant).isShown());
    }

    /** The user, the month and hour as letters, day and minute as two digits, then two check letters. */
    private static String qrPayload(Calendar at) {
        // Calendar.MONTH counts from 0, so January gives 'B' (0 + 66) and hour 0 gives 'A' (0 +
        // 65). Example: 5 March at 14:07 gives USER + "D05O07", then the check letters.
        return AppUtils.appendCheckCode(String.format("%s%c%02d%c%02d", USER, (char) (at.get(Calendar.MONTH) + 66),
                at.get(Calendar.DAY_OF_MONTH), (char) (at.get(Calendar.HOUR_OF_DAY) + 65), at.get(Calendar.MINUTE)));
    }

    @Test
    public void quickQrShowsTheUserAndTimeForFiveSeconds() throws Exception {
        writeUser(StandInServer.USER, StandInServer.PASSWORD, "instantButton=true");
        logIn(launch(), USER, StandInServer.PASSWORD);
        ViewLoginActivity login = launch();
        // Taken before the tap and compared along with the time after it, so a minute turning
        // during the test still matches one of the two.
        Calendar before = Calendar.getInstance();
        login.findViewById(R.id.imgBtnLogin).performClick();

        ImageView qr = login.findViewById(R.id.imgLogin);
        assertTrue(qr.isShown());
        assertFalse(login.findViewById(R.id.passwordField).isShown());
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The bitmap's pixels are decoded back to text; PURE_BARCODE suits an image holding only
        // the code.
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(payload, payload.equals(qrPayload(before)) || payload.equals(qrPayload(Calendar.getInstance())));
        // Advancing the main looper's clock by five seconds runs the timer that hides the code and
        // shows the password field again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(qr.isShown());
        assertTrue(login.findViewById(R.id.passwordField).isShown());
    }

    /** Taps the fingerprint button and answers the system prompt it opens as the sensor would. */
    private void biometric(ViewLoginActivity login, Runnable sensor) {
        login.findViewById(R.id.btnBiometric).performClick();
        // The first idle lets the prompt open so the shadow has a session to answer; the second
        // runs the callback the answer posts.
        shadowOf(Looper.getMainLooper()).idle();
        sensor.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void biometricLoginFillsTheKeptPasswordUntilLockedOut() throws Exception {
        // The framework's BiometricManager is made to report a strong sensor that can
        // authenticate, so the form shows its fingerprint button.
        ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // A first login keeps the password that the fingerprint later fills in.
        logIn(launch(), USER, StandInServer.PASSWORD);
        ViewLoginActivity login = launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnBiometric).getVisibility());

        // A temporary lockout only shows its message as a toast and leaves the button usable; the
        // success that follows fills the kept password and logs in.
        biometric(login, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Riprova tra 30 secondi"));
        assertEquals("Riprova tra 30 secondi", ShadowToast.getTextOfLatestToast());
        biometric(login, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(StandInServer.PASSWORD, ((TextView) login.findViewById(R.id.passwordField)).getText().toString());

        login = launch();
        // A permanent lockout hides the button; the typed login after it brings the fingerprint
        // back.
        biometric(login, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "Bloccato"));
        assertNotEquals(View.VISIBLE, login.findViewById(R.id.btnBiometric).getVisibility());
        logIn(login, USER, StandInServer.PASSWORD); // the password, typed again, is kept again
        login = launch();
        biometric(login, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void smsConsentFillsTheOneTimeCode() throws Exception {
        ViewLoginActivity login = logInOther("Benvenuto1", "loginOtp=true\notp=482913\notpChannel=SMS");
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION); // Play services sends with it
        // A success broadcast carrying a consent intent, which the form answers by starting that
        // intent for a result.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The request code the form starts the consent screen with; receiveResult below carries
        // the SMS back under it.
        assertEquals(32023, asked.requestCode);
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "MyPayRoll: il tuo codice è 482913"));
        assertEquals("482913", ((TextView) login.findViewById(R.id.otpField)).getText().toString());
        click(login, R.id.submitButton);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void contractsAreAcceptedBeforeTheMenu() throws Exception {
        standIn.write("users/" + StandInServer.USER + "/contracts.txt", "IdContratto=C-1\nTitoloContratto=Privacy\nDescContratto=I tuoi dati\n\n"
                + "IdContratto=C-2\nTitoloContratto=Condizioni\nDescContratto=Uso dell'app\n");
        ViewLoginActivity login = launch();
        logIn(login, USER, StandInServer.PASSWORD);
        // With contracts pending, the login starts the contract pages instead of finishing.
        Intent pages = shadowOf(login).getNextStartedActivity();
        ViewMultiContractActivity contracts = Robolectric.buildActivity(ViewMultiContractActivity.class, pages).setup().get();
        assertEquals(2, contracts.viewPager.getAdapter().getCount());
        assertEquals("Privacy", ((TextView) contracts.findViewById(R.id.tvTitle)).getText().toString());
        // The page counter, first of two.
        assertEquals("1/2", ((TextView) contracts.findViewById(R.id.tvMessage)).getText().toString());

        contracts.findViewById(R.id.scrollersNextButton).performClick();
        shadowOf(login).receiveResult(pages, shadowOf(contracts).getResultCode(), shadowOf(contracts).getResultIntent());
        waitFor(login::isFinishing);

        assertEquals("C-1|C-2", stored(StandInServer.USER, "acceptedContracts"));
        assertEquals(2, backToMenu(login).getCount());
    }

    @Test
    public void passwordChangeFromTheMenuWorksAtTheNextLogin() throws Exception {
        // The menu holds only the change row; the user's otp settings make the change screen ask
        // for a code.
        standIn.write("menu.txt", "Key=cambioPwd\nDescription1=Cambio password\n");
        writeUser(StandInServer.USER, StandInServer.PASSWORD, "otp=482913\notpChannel=SMS");
        ViewLoginActivity login = launch();
        logIn(login, USER, StandInServer.PASSWORD);
        backToMenu(login);
        tapRow("cambioPwd");
        ViewNewPasswordActivity change = Robolectric.buildActivity(ViewNewPasswordActivity.class,
                shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        waitFor(() -> change.findViewById(R.id.otpSend).isShown()); // the server wants the change confirmed by a code
        type(change, R.id.otp, "482913");
        type(change, R.id.oldPassword, StandInServer.PASSWORD);
        type(change, R.id.newPassword2, "Cambiata-2025");
        type(change, R.id.confirmPassword, "Cambiata-2025");
        click(change, R.id.confirmNewPassword);
        assertEquals(text(R.string.passwordCambiata), alert());
        assertEquals("Cambiata-2025", stored(StandInServer.USER, "password"));

        // Confirming the success alert closes the change screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(change.isFinishing());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login = launch(); // offline, so the password the app saved is the one checked
        logIn(login, USER, "Cambiata-2025");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void idleSessionExpiresAndLogoutEndsIt() throws Exception {
        standIn.write("menu.txt", "Key=documents\nDescription1=Documenti\n\nKey=logout\nDescription1=Esci\n");
        ViewLoginActivity login = launch();
        logIn(login, USER, StandInServer.PASSWORD);
        backToMenu(login);
        StandInServer.awayFor(Duration.ofMinutes(6));
        menu.pause().resume(); // the user comes back to the app
        login = loginFormFromMenu();
        // The expired session also clears the user code.
        assertEquals("", AppSettings.getUserCode());
        logIn(login, USER, StandInServer.PASSWORD);
        backToMenu(login);
        tapRow("logout");
        // Logout closes the menu and clears both the user code and the saved session id.
        assertTrue(menu.get().isFinishing());
        assertEquals("", AppSettings.getUserCode());
        assertEquals("", LoginPrefs.getPreference(app, "loginCurrentGUID"));
    }

    @Test
    public void aboutOpensTheInfoScreen() {
        ViewLoginActivity login = launch();
        // Options item 1 on the login form opens the info screen.
        shadowOf(login).clickMenuItem(1);
        ViewInfoActivity info = Robolectric.buildActivity(ViewInfoActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("MyPayRoll - " + text(R.string.label_info), info.getTitle().toString());
    }
}
