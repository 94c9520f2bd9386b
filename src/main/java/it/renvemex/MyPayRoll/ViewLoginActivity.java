/*
 * Runs the login screen: the user name and password go out as a SOAP request through
 * SoapRequestTask, and replies come back to responseHandler, which dispatches on the request's
 * function name. A successful login stores the credentials, session GUID, rapporto and device
 * tokens. It then either opens the multi-contract chooser or ends the activity with RESULT_OK
 * through finishLogin. Server states that ask for a password change, an OTP or a registration go
 * through updateLoginState, which rearranges the form and sets loginMode; validateInput, the
 * submit buttons and sendChangePassword all branch on that same field. Without a network,
 * executeLogin checks the credentials locally, and the screen also offers a timed QR code, an
 * instant weak login, biometric password fill-in and a course countdown.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.CryptoUtils;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.SoapRequestTask;
import app.data.request.XmlResponseParser;

import app.biometric.BiometricHelper;
import app.biometric.PasswordStore;

import sms.SmsHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.renvemex.MyPayRoll.Button.AdvButton;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The class calls toUpperCase() and toLowerCase() without a Locale in many places; the annotation
 * silences the lint check for that, so those conversions follow the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class ViewLoginActivity extends AppCompatActivity {

    private LinearLayout otpFirstLayout;
    private LinearLayout otpSecondLayout;
    private TextView titleLabel;
    private SmsHelper smsHelper;
    private RelativeLayout progressLayout;
    private LinearLayout formLayout;
    private RelativeLayout changePasswordLayout;
    private LinearLayout strongPasswordLayout;
    private LinearLayout forgotLayout;
    private TextView forgotTitle;
    private EditText forgotUserField;
    private EditText forgotCodeField;
    private TextView forgotCodeLabel;
    private TextView subtitleLabel;
    private Button forgotSubmitButton;
    private ImageView hourglassIcon;
    private ImageView doneIcon;
    private TextView countdownText;
    private RelativeLayout courseLayout;
    private Animation spinAnimation;

    private Animation pulseAnimation;

    /**
     * Set to false at the start of executeLogin, and set to true on each path that ends the login
     * with no contract choice left open, or once the contract chooser returns OK.
     */
    boolean multiContractPending;
    ImageButton instantButton;
    Context context;
    /**
     * Rapporto of the user logging in. It is set from resolveRapportoCode after an online success,
     * emptied by executeLogin when a different user logs in, and compared with the file's rapporto
     * on an offline login. sendLoginRequest and resolveRapportoCode declare locals of the same
     * name that hide it.
     */
    String rapportoCode = "";
    /**
     * dialogListener resends the login only while this holds 110 and the positive button is
     * pressed; the comparison unboxes the Integer.
     */
    Integer dialogCode = Integer.valueOf(0);
    /**
     * True while the QR code is on screen; a second tap on the QR button is ignored until the
     * five-second timer clears it.
     */
    public boolean qrShowingFlag = false;

    private ImageView qrImageView;
    private ImageButton qrButton;

    private FrameLayout cameraContainer;

    /**
     * New password from the last change-password or forgot-password request. After a later
     * successful login on Android 9 or newer it is written to credentialStore and emptied,
     * replacing the password taken from the password field.
     */
    private String pendingNewPassword = "";

    /**
     * Alternative OTP channel chosen by the user, copied from the alternative channel button's
     * tag. sendLoginRequest sends it once as the ForcedOtpChanel extra and then empties it, so the
     * next request no longer forces a channel.
     */
    public String forcedOtpChannel = "";

    /**
     * Set when the user picks the alternative OTP channel; from then on a CAMBIO_PASS_OTP reply
     * shows the email or SMS message for the channel instead of the generic help text.
     */
    public Boolean otpChannelSelected = false;
    Date lastResumed;
    private boolean cameraPreviewing = false;
    private boolean previewReady = false;
    private boolean autoFocusActive = false;
    private boolean pausePending = false;
    private boolean stopPending = false;
    /**
     * Key of the chosen security question, where "-1" means none. validateInput parses it as an
     * int and in registration mode rejects zero or less, so it has to stay numeric.
     */
    private String selectedQuestionKey = "-1";
    private String customQuestionText = "";
    private Camera camera;
    SoapRequestTask requestSender;
    private String originalQrCode = "";
    /**
     * Security questions from the server's "Domande" value, one row per "Key=Description" pair
     * split on "|". getQuestionDescription treats the last row as the custom-question entry.
     */
    private final RowList questionList = new RowList();

    /**
     * Computed by updateLoginButtons from stored preferences; while either is true the user name
     * field is disabled, so the remembered user is the one who logs in.
     */
    private boolean quickLoginEnabled;
    private boolean instantButtonEnabled;

    private Handler focusHandler;

    /**
     * Current form state, set by updateLoginState: 0 before any server reply, 1 simple password
     * change, 2 strong password change with secret question, 3 registration, 4 forgot password, 6
     * password change with OTP, 8 OTP login. validateInput, the submit buttons, the alternative
     * channel button and sendChangePassword all branch on it.
     */
    public int loginMode = 0;

    /**
     * Created in onCreate only on Android 9 or newer, like biometricHelper, so every use is
     * guarded by AppUtils.isAtLeastPie. A successful login stores the password here, and a
     * successful biometric prompt reads it back into the password field.
     */
    public PasswordStore credentialStore;
    public BiometricHelper biometricHelper;

    private FloatingActionButton biometricFab;
    private EditText userNameField;
    private EditText passwordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText otpField;
    private TextView questionLabel;
    private TextView labelPin;
    private Button loginButton;
    private Button simpleLoginButton;
    private Button forgotPasswordButton;
    private Button submitButton;
    private Button backButton;
    private Button clearButton;
    private Button alternativeChannelButton;
    /**
     * Shared listener for alert buttons; what it does depends on dialogCode at click time, not on
     * which dialog was shown.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (dialogCode == 110 && which == DialogInterface.BUTTON_POSITIVE) {
                sendLoginRequest();
            }
        }
    };

    /**
     * Receives request results as a Bundle keyed by RequestFunction, on the main thread whose
     * looper the handler took when the activity was built. Most functions check
     * ExceptionErrMessage, then ResponseErrMessage, then an empty ResponseData, and only then
     * parse the XML, so the first non-empty error is the one shown. A function not listed here
     * ends in the generic invalid-response alert.
     */
    Handler responseHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Bundle bun = msg.getData();

            // Login and change-password replies take one path: a changePwd3 reply with WcfStatus
            // OK logs the user in just as a login3 reply does, and either reply can move the form
            // to another state.
            if (Arrays.asList("login2", "changePwd2", "login3", "changePwd3").contains(bun.getString("RequestFunction"))) {
                if (!"".equals(bun.getString("ExceptionErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name), bun.getString("ExceptionErrMessage"));
                    biometricFab.hide();
                }

                else if (!"".equals(bun.getString("ResponseErrMessage"))) {
                    // A server-side error clears the typed password, so the next attempt starts
                    // from an empty field; unlike the other two error cases, the biometric button
                    // stays as it was.
                    passwordField.setText("");
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name), bun.getString("ResponseErrMessage"));
                }

                else if ("".equals(bun.getString("ResponseData"))) {
                    AlertUtils.showAlert(context, "MyPayRoll", "No valid answer.");
                    biometricFab.hide();
                }

                else {
                    // The reply is parsed with type 100; if no data loads, the invalid-response
                    // alert at the end of this branch is shown.
                    XmlResponseParser parser = new XmlResponseParser(context, bun.getString("ResponseData"), 100, false);

                    if (parser.isDataLoaded()) {
                        ParamMap d = parser.getValues();

                        if ("OK".equals(d.getString("WcfStatus"))) {
                            // An OK reply counts as a login only when it carries both
                            // DataScadenzaPassword and Guid; an OK without either of them changes
                            // nothing and shows no message.
                            if (d.containsKey("DataScadenzaPassword") && d.containsKey("Guid")) {
                                // Credentials are saved and the session opened under the
                                // lower-cased user name. The GUID becomes the current session
                                // before the rapporto is resolved or any token is stored.
                                LoginPrefs.saveCredentials(context, bun.getString("RequestUser").toLowerCase(),
                                        bun.getString("RequestPassword").trim(), d.getString("DataScadenzaPassword"),
                                        d.getString("Cipher"));
                                LoginPrefs.login(context, bun.getString("RequestUser").toLowerCase().trim(), bun.getString("RequestPassword").trim(), "it");
                                LoginPrefs.setCurrentGUID(context, d.getString("Guid"));
                                AppSettings.clearClaimedTokens();

                                // The rapporto found for this user is kept in the field, saved
                                // against the lower-cased, trimmed user name and made current in
                                // AppSettings.
                                rapportoCode = resolveRapportoCode();
                                LoginPrefs.saveRapporto(context, bun.getString("RequestUser").toLowerCase().trim(), rapportoCode);
                                AppSettings.setRapporto(rapportoCode);

                                if (d.containsKey("DeviceCode")) {
                                    LoginPrefs.setDeviceCode(context, d.getString("DeviceCode"), bun.getString("RequestUser").toLowerCase());
                                }

                                // The Menu2FAToken is stored only when present and non-empty, and
                                // cleared otherwise; sendLoginRequest sends the stored value with
                                // every later login.
                                if (d.containsKey("Menu2FAToken") && !d.getString("Menu2FAToken").isEmpty()) {
                                    LoginPrefs.setMenu2FAToken(context, d.getString("Menu2FAToken"));
                                } else {
                                    LoginPrefs.clearMenu2FAToken(context);
                                }

                                // Order matters here. The typed password is stored first, then a
                                // pending new password from a change or forgot request replaces
                                // it, and finally a BioRevoke of True clears whatever was stored.
                                // For example, after a password change with BioRevoke False the
                                // store ends up with the new password, not the old one still in
                                // the field.
                                if (AppUtils.isAtLeastPie()) {
                                    biometricHelper.setBioRevoke(d);
                                    if (!passwordField.getText().toString().isEmpty()) {
                                        credentialStore.setPassword(passwordField.getText().toString());
                                        biometricHelper.clearTooManyFails();
                                    }

                                    if (!pendingNewPassword.isEmpty()) {
                                        credentialStore.setPassword(pendingNewPassword);
                                        pendingNewPassword = "";
                                    }

                                    if (d.containsKey("BioRevoke") && d.getString("BioRevoke").equalsIgnoreCase("True")) {
                                        credentialStore.clearPassword();
                                    }
                                }

                                // The stored DeviceAuthToken follows the reply; updateLoginButtons
                                // reads it to show the QR button, and sendWeakLoginRequest sends
                                // it as the first payload field.
                                if (d.containsKey("DeviceAuthToken")) {
                                    LoginPrefs.putPreference(context, "DeviceAuthToken", d.getString("DeviceAuthToken"));
                                } else {
                                    LoginPrefs.removePreference(context, "DeviceAuthToken");
                                }

                                // The InstantButton preference is kept only when the reply says
                                // exactly "True"; any other value removes it, which hides the
                                // instant button the next time updateLoginButtons runs.
                                if (!d.getString("InstantButton").equals("True")) {
                                    LoginPrefs.removePreference(context, "InstantButton");
                                } else {
                                    LoginPrefs.putPreference(context, "InstantButton", d.getString("InstantButton"));
                                }

                                AppSettings.markActivity();
                                // A non-empty contract list is saved under "multiContractFor" plus
                                // the current user and opens the chooser (request 13001), which
                                // finishes the login later. Otherwise any saved list is removed
                                // and the login finishes now.
                                Boolean skipPage = false;
                                if (d.containsKey("contrattiItemArrayDict")) {
                                    RowList contracts = (RowList) d.get("contrattiItemArrayDict");

                                    if (contracts.count() > 0) {
                                        AppUtils.savePreferenceList(context, contracts,
                                                "multiContractFor" + LoginPrefs.getCurrentUsername(context));
                                        skipPage = true;
                                        openMultiContract(contracts);
                                    }
                                }

                                if (!skipPage) {
                                    AppUtils.removePref(context,
                                            "multiContractFor" + LoginPrefs.getCurrentUsername(context));
                                    multiContractPending = true;
                                    finishLogin();
                                }
                            }
                        }

                        else if ("CAMBIO_PASS_SIMPLE".equals(d.getString("WcfStatus"))) {
                            // These six statuses all go to updateLoginState, which reads WcfStatus
                            // again to pick the form; any status other than these and OK falls
                            // through with no message.
                            updateLoginState(d);
                        } else if ("CAMBIO_PASS_STRONG".equals(d.getString("WcfStatus"))) {
                            updateLoginState(d);
                        } else if ("REGISTRAZIONE".equals(d.getString("WcfStatus"))) {
                            updateLoginState(d);
                        } else if ("LOGIN_OTP".equals(d.getString("WcfStatus"))) {
                            updateLoginState(d);
                        } else if ("CAMBIO_PASS_OTP".equals(d.getString("WcfStatus"))) {
                            updateLoginState(d);
                        } else if ("REGISTRAZIONE_NEW".equals(d.getString("WcfStatus"))) {
                            updateLoginState(d);
                        }
                    } else {
                        AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.response_not_valid_text));
                    }
                }
            }

            else if ("pwdQuestions".equals(bun.getString("RequestFunction"))) {
                // Only ExceptionErrType is checked here; on an error or an empty reply the loading
                // indicator is dismissed and no alert is shown.
                if ("".equals(bun.getString("ExceptionErrType"))) {
                    if (!"".equals(bun.getString("ResponseData"))) {
                        // Type 400 is the only type openPasswordQuestions acts on: it opens the
                        // new password screen with the question list.
                        openPasswordQuestions(bun.getString("ResponseData"), 400);
                    } else {
                        LoadingIndicator.dismiss();
                    }
                } else {
                    LoadingIndicator.dismiss();
                }
            }

            else if ("mySecPublicCat".equals(bun.getString("RequestFunction"))) {
                if (!"".equals(bun.getString("ExceptionErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name), bun.getString("ExceptionErrMessage"));
                }

                else if (!"".equals(bun.getString("ResponseErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name),
                            bun.getString("ResponseErrMessage"));
                }

                else if ("".equals(bun.getString("ResponseData"))) {
                    AlertUtils.showAlert(context, "MyPayRoll", "No valid answer.");
                }

                else {
                    // The public documents screen opens (request 2099) only when itemsArrayDict
                    // has at least one row, and it gets the raw XML to parse itself. An empty list
                    // only dismisses the indicator.
                    XmlResponseParser parser = new XmlResponseParser(context, bun.getString("ResponseData"),
                            910, false);

                    if (parser.isDataLoaded()) {
                        ParamMap d = parser.getValues();

                        if (d.containsKey("itemsArrayDict")) {
                            LoadingIndicator.dismiss();

                            if (((RowList) d.get("itemsArrayDict")).count() > 0) {
                                Intent i = new Intent(getApplicationContext(), ViewPublicDocumentsActivity.class);
                                i.putExtra("XML", bun.getString("ResponseData"));
                                i.putExtra("Key", "publicDocuments");
                                startActivityForResult(i, 2099);
                            }
                        }
                    } else {
                        AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.response_not_valid_text));
                    }
                }
            }

            else if ("myCorsiPersonaGetDataFromQr".equals(bun.getString("RequestFunction"))) {
                if (!"".equals(bun.getString("ExceptionErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name), bun.getString("ExceptionErrMessage"));
                }

                else if (!"".equals(bun.getString("ResponseErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name),
                            bun.getString("ResponseErrMessage"));
                }

                else if ("".equals(bun.getString("ResponseData"))) {
                    AlertUtils.showAlert(context, "MyPayRoll", "No valid answer.");
                }

                else {
                    // Course data read from a QR code is parsed with type 5300 and handed to
                    // openCourseConfirm, which decides whether to ask for confirmation.
                    XmlResponseParser parser = new XmlResponseParser(context, bun.getString("ResponseData"),
                            5300, false);

                    if (parser.isDataLoaded()) {
                        ParamMap d = parser.getValues();

                        openCourseConfirm(d);
                    } else {
                        AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.response_not_valid_text));
                    }
                }
            } else if ("forgotPassword".equals(bun.getString("RequestFunction"))
                    || "forgotPassword3".equals(bun.getString("RequestFunction"))) {
                // Forgot-password replies are not parsed: the ResponseData text itself is shown as
                // the alert message.
                if (!"".equals(bun.getString("ExceptionErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name), bun.getString("ExceptionErrMessage"));
                } else if (!"".equals(bun.getString("ResponseErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name),
                            bun.getString("ResponseErrMessage"));
                } else if (!"".equals(bun.getString("ResponseData"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name), bun.getString("ResponseData"));
                }
            }

            else if ("wsMultiContract".equals(bun.getString("RequestFunction"))) {
                // The multi-contract reply finishes the login whatever it contains, errors
                // included.
                finishLogin();
            }

            else if ("wsWeakLoginFunctions".equals(bun.getString("RequestFunction"))) {
                if (!"".equals(bun.getString("ExceptionErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name), bun.getString("ExceptionErrMessage"));
                }

                else if (!"".equals(bun.getString("ResponseErrMessage"))) {
                    Resources res = getResources();
                    AlertUtils.showAlert(context, res.getString(R.string.app_name),
                            bun.getString("ResponseErrMessage"));
                }

                else if ("".equals(bun.getString("ResponseData"))) {
                    AlertUtils.showAlert(context, "MyPayRoll", "No valid answer.");
                }

                else {
                    // The parse type depends on how the reply starts. A WeakLoginFunctions element
                    // opening with WeakGuid or InstantButtonRevoke is parsed as 5710 and routed to
                    // openUniversalTable; any other reply is parsed as 2010 and opens the
                    // weak-login menu.
                    int parseType = 2010;

                    if (bun.getString("ResponseData").contains("<WeakLoginFunctions><WeakGuid>")
                            || bun.getString("ResponseData")
                            .contains("<WeakLoginFunctions><InstantButtonRevoke>")) {
                        parseType = 5710;
                    }

                    XmlResponseParser parser = new XmlResponseParser(context, bun.getString("ResponseData"),
                            parseType, false);

                    if (parser.isDataLoaded()) {
                        if (parseType == 5710) {
                            openUniversalTable(parser.getValues(), bun.getString("RequestUser").toLowerCase().trim());
                        }

                        else if (parseType == 2010) {
                            openWeakLoginMenu(parser.getValues(), bun.getString("RequestUser").toLowerCase().trim(),
                                    bun.getString("ResponseData"));
                        }
                    } else {
                        AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.response_not_valid_text));
                    }
                }
            }

            else {
                AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.response_not_valid_text));
            }
            // Returning true marks each message as handled, whichever branch ran.
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_new);
        // The orientation is locked to the current one, so a rotation does not recreate the
        // activity and drop the form state held in its fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        setTitle("MyPayRoll - Login");
        Context context = this;
        this.context = context;
        // SecureFileStore keeps this activity in a static field; it is set before the storage
        // checks below, which are the first SecureFileStore calls in this method.
        SecureFileStore.appContext = this;

        // The SMS helper starts listening and registers its receiver here, and onDestroy
        // unregisters it, so the two calls stay paired with the activity's life.
        smsHelper = new SmsHelper(this);
        smsHelper.startListening();
        smsHelper.registerReceiver();

        // The version name, the Android ID and the language code are kept for the request payloads
        // and the problem report.
        AppSettings.setAppVersion(getAppVersionName());
        AppSettings.setAndroidId(getAndroidId());
        AppSettings.setScreenHeight(getScreenHeight());
        AppSettings.setScreenWidth(getScreenWidth());
        AppSettings.setPlatform(AppUtils.getLanguageCode());

        // Each clickable view gets its own ViewClickListener instance, but they all dispatch on
        // the view id, so they act as one handler.
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new ViewClickListener());

        simpleLoginButton = (Button) findViewById(R.id.simpleLoginButton);
        simpleLoginButton.setOnClickListener(new ViewClickListener());

        biometricFab = (FloatingActionButton) findViewById(R.id.btnBiometric);
        // Below Android 9 the biometric button is hidden and biometricHelper and credentialStore
        // are not created, so later code checks AppUtils.isAtLeastPie before it uses them.
        if (!AppUtils.isAtLeastPie()) {
            biometricFab.hide();
        } else {
            biometricHelper = new BiometricHelper(context);
            if (credentialStore == null)
                credentialStore = new PasswordStore(biometricHelper);

            // If the helper reports itself blocked, the button starts hidden; the listener and
            // tint are still set, so it works if it is shown later.
            if (biometricHelper.isBlocked()) {
                biometricFab.hide();
            }

            biometricFab.setOnClickListener(new ViewClickListener());
            biometricFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(181, 212, 232)));
        }

        forgotPasswordButton = (Button) findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new ViewClickListener());

        userNameField = (EditText) findViewById(R.id.userNameField);
        // The last connected user is shown upper-cased; requests send it lower-cased and trimmed.
        userNameField.setText(LoginPrefs.getLastUserConnected(this).toUpperCase());
        Log.i("User", LoginPrefs.getLastUserConnected(this).toUpperCase());
        passwordField = (EditText) findViewById(R.id.passwordField);

        newPasswordField = (EditText) findViewById(R.id.newPasswordField);
        confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordField);
        labelPin = (TextView) findViewById(R.id.lblPin);
        otpField = (EditText) findViewById(R.id.otpField);

        questionLabel = (TextView) findViewById(R.id.lblQuestion);

        submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new ViewClickListener());

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new ViewClickListener());

        clearButton = (Button) findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new ViewClickListener());

        alternativeChannelButton = (AdvButton) findViewById(R.id.alternativeChannelButton);
        alternativeChannelButton.setOnClickListener(new ViewClickListener());

        forgotSubmitButton = (Button) findViewById(R.id.forgotSubmitButton);
        forgotSubmitButton.setOnClickListener(new ViewClickListener());

        // The hourglass spins from the start; updateCourseCountdown below decides whether its
        // layout is visible at all.
        hourglassIcon = (ImageView) findViewById(R.id.imgHourglass);
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_forever);
        hourglassIcon.startAnimation(spinAnimation);
        hourglassIcon.setOnClickListener(new ViewClickListener());

        doneIcon = (ImageView) findViewById(R.id.imgDone);

        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);

        countdownText = (TextView) findViewById(R.id.txtCountdown);

        courseLayout = (RelativeLayout) findViewById(R.id.layCorsi);
        // updateCourseCountdown uses doneIcon, countdownText and both animations, so it can only
        // run after they are looked up above.
        courseLayout.setVisibility(updateCourseCountdown() ? View.VISIBLE : View.GONE);

        titleLabel = (TextView) findViewById(R.id.lblTitle);
        forgotCodeLabel = (TextView) findViewById(R.id.lblForgotCode);
        subtitleLabel = (TextView) findViewById(R.id.lblSubtitle);
        forgotUserField = (EditText) findViewById(R.id.forgotUserField);
        forgotCodeField = (EditText) findViewById(R.id.forgotCodeField);
        progressLayout = (RelativeLayout) findViewById(R.id.layProgress);
        // Start state: the initial panel (progressLayout) is shown and the form and
        // forgot-password panels are hidden. updateLoginState hides the initial panel and shows
        // one of the others, and the back, clear and submit buttons return to this state.
        progressLayout.setVisibility(View.VISIBLE);

        formLayout = (LinearLayout) findViewById(R.id.layLogin);
        formLayout.setVisibility(View.GONE);

        forgotLayout = (LinearLayout) findViewById(R.id.layForgot);
        forgotLayout.setVisibility(View.GONE);

        forgotTitle = (TextView) findViewById(R.id.lblTitleForgot);

        otpFirstLayout = (LinearLayout) findViewById(R.id.layOtp);
        otpSecondLayout = (LinearLayout) findViewById(R.id.layOtp2);

        changePasswordLayout = (RelativeLayout) findViewById(R.id.layChange);
        strongPasswordLayout = (LinearLayout) findViewById(R.id.layStrongPassword);

        qrImageView = (ImageView) findViewById(R.id.imgLogin);
        qrButton = (ImageButton) findViewById(R.id.imgBtnLogin);
        qrButton.setOnClickListener(new ViewClickListener());
        instantButton = (ImageButton) findViewById(R.id.imgBtnInstant);
        instantButton.setOnClickListener(new ViewClickListener());

        // updateLoginButtons uses simpleLoginButton, qrButton and instantButton, so it runs only
        // after all three are found.
        updateLoginButtons();

        // With a device token or the instant option stored, the remembered user is fixed and
        // cannot be edited.
        userNameField.setEnabled(!quickLoginEnabled && !instantButtonEnabled);

        // Check storage space
        if (SecureFileStore.isExternalStorageMounted()) {
            // Less than 50 MB free, or no mounted external storage, shows the low-storage alert;
            // the login screen still carries on.
            if (SecureFileStore.getAvailableSpaceMb() < 50) {
                AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.storage_low_text));
            }
        } else {
            AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.storage_low_text));
        }

        // The request sender is set up with this activity and its class name, and its replies go
        // to responseHandler; each send method below relies on this having run.
        requestSender = new SoapRequestTask();
        requestSender.init(this, this.getClass().getName());
        requestSender.setHandler(responseHandler);

        // Created on the main thread; the autofocus callback posts its one-second retry through
        // it.
        focusHandler = new Handler();

        cameraContainer = (FrameLayout) findViewById(R.id.cameraPreview);

        lastResumed = new Date();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Item ids 0 and 1 are the ids onOptionsItemSelected matches on.
        menu.add(0, 0, 1, getResources().getString(R.string.problem_report_text))
                .setIcon(R.drawable.icon_menu_problem_report);
        menu.add(0, 1, 2, "About").setIcon(R.drawable.icon_menu_about);
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        smsHelper.unregisterReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String emailBody = "";
        int id = item.getItemId();
        // Item 0 opens an email chooser whose subject carries the app name, version name, device,
        // SDK version and language code, and item 1 opens the info screen. The method returns
        // false in every case.
        if (id == 0) {
            // The "version" label is filled from getAppVersion, which holds the version name.
            emailBody = getResources().getString(R.string.app_name) + " - Problem report - " + "version: "
                    + AppSettings.getAppVersion() + " - " + "device : " + AppUtils.getDeviceName() + " - " + "SO: "
                    + AppUtils.getSdkVersion() + " - " + "Language: " + AppUtils.getLanguageCode();
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"mobile@payroll.example"});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, emailBody);
            i.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.problem_report));
            context.startActivity(Intent.createChooser(i, getResources().getString(R.string.problem_report_send)));
        } else if (id == 1) {

            startActivity(new Intent(getApplicationContext(), ViewInfoActivity.class));
        }

        return false;
    }

    @Override
    public void onPause() {

        // stopCamera runs before the superclass onPause on every pause; it only stops a preview
        // that is running.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onResume() {

        // Course visibility is recomputed on each resume, so the day count follows the current
        // date and any course saved by a screen that has just returned.
        courseLayout.setVisibility(updateCourseCountdown() ? View.VISIBLE : View.GONE);
        super.onResume();
        lastResumed = new Date();
    }

    /**
     * Ends the login: it records activity, deletes the decrypted files and returns RESULT_OK to
     * the caller. The online success path, the offline login, the multi-contract reply and an
     * offline contract choice all end here.
     */
    public void finishLogin() {

        AppSettings.markActivity();
        SecureFileStore.deleteDecryptedFiles();

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Reads versionName from the package manager; if the package lookup fails it falls back to
     * AppUtils.getVersion.
     */
    private String getAppVersionName() {

        String version;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = AppUtils.getVersion();
        }

        return version;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID; onCreate stores it in AppSettings, and the login, password
     * and weak-login payloads send it.
     */
    private String getAndroidId() {

        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Width and height are read in pixels from the default display, once in onCreate, and stored
     * in AppSettings.
     */
    private int getScreenWidth() {

        Display display = getWindowManager().getDefaultDisplay();

        return display.getWidth();
    }

    private int getScreenHeight() {

        Display display = getWindowManager().getDefaultDisplay();

        return display.getHeight();
    }

    protected void hideKeyboard(View view) {

        if (view != null) {
            // A null view is ignored.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds and sends a login3 request. It is called from executeLogin, from the submit button in
     * OTP mode, from the alternative channel button and from dialogListener, and the reply arrives
     * in responseHandler.
     */
    private void sendLoginRequest() {

        // This local hides the field of the same name: it is the rapporto saved for the
        // upper-cased user name, and it goes into the seventh payload field.
        String rapportoCode = LoginPrefs.getLoginRapporto(context,
                userNameField.getText().toString().toUpperCase().trim());
        // The password is HTML-encoded for the payload, while the raw trimmed password is passed
        // as a separate request field.
        String encodedPassword = TextUtils.htmlEncode(passwordField.getText().toString().trim());
        RowList modifiedDate = new RowList();
        // Extra parameters joined with "|": Menu2FAToken is always sent, ForcedOtpChanel only once
        // after a channel is picked, and Otp only in mode 8. For example, with token T, a forced
        // SMS channel and PIN 123456 the string is Menu2FAToken=T|ForcedOtpChanel=SMS|Otp=123456.
        modifiedDate.add("Menu2FAToken=" + LoginPrefs.getMenu2FAToken(context));

        if (!forcedOtpChannel.isEmpty()) {
            modifiedDate.add("ForcedOtpChanel=" + forcedOtpChannel);
            forcedOtpChannel = "";
        }

        if (loginMode == 8) {
            modifiedDate.add("Otp=" + otpField.getText());
            // The OTP box is emptied right after it is read, so a later request does not resend a
            // used code.
            otpField.setText("");
        }

        String castType = modifiedDate.joinWith("|");

        requestSender.showProgress(getResources().getString(R.string.request_wait_text));
        // Positional payload of eight "|"-separated fields: encoded password | language code |
        // version name | device name | Android ID | SDK version | rapporto code | blank value.
        // executeLogin strips "|" from the user and password so they cannot shift these fields.
        requestSender.setRequestFields("", userNameField.getText().toString().toLowerCase().trim(),
                "login3", encodedPassword + "|" + AppUtils.getLanguageCode() + "|" + AppSettings.getAppVersion() + "|" + AppUtils.getDeviceName()
                        + "|" + AppSettings.getAndroidId() + "|" + AppUtils.getSdkVersion() + "|" + rapportoCode + "|" + AppUtils.getBlankValue(),
                passwordField.getText().toString().trim(), castType);
        requestSender.start2(500);
    }

    /**
     * Returns the rapporto saved for this user if it appears in the encrypted rapporti file,
     * otherwise the file's first entry, otherwise "0". Any failure while reading or decrypting
     * keeps the value found so far. The match also sets the rapporto.
     */
    private String resolveRapportoCode() {

        // The saved rapporto is looked up by the user name exactly as typed, with no change of
        // case.
        String rapportoCode = LoginPrefs.getLoginRapporto(context,
                userNameField.getText().toString());
        String outputRapporto = "0";
        if (SecureFileStore.fileExistsSubfolder("Anagrafiche" + File.separator + "rapporti.xml")) {
            try {
                String keyStr = AppSettings.getCipher();
                String rapportoXml = SecureFileStore.readStringSubfolder("Anagrafiche", "rapporti.xml");
                String decryptedXml = CryptoUtils.decryptString(rapportoXml, keyStr);
                XmlResponseParser parser = new XmlResponseParser(context, decryptedXml,
                        500, false);

                if (parser.isDataLoaded()) {
                    ParamMap d = parser.getValues();
                    if (d.containsKey("itemsArrayDict")) {
                        RowList c = (RowList) d.get("itemsArrayDict");
                        // With no saved rapporto the loop is skipped and the first entry is taken
                        // below.
                        if (!rapportoCode.equals("")) {
                            for (int r = 0; r < c.count(); r++) {
                                d = new ParamMap();
                                d = (ParamMap) c.get(r);
                                if (d.getString("CodRapporto").equals(rapportoCode)) {
                                    outputRapporto = d.getString("CodRapporto");
                                    AppSettings.setRapporto(outputRapporto);
                                    break;
                                }
                            }
                        }

                        // Use first rapporto if no match found
                        if ((outputRapporto.equals("") || outputRapporto.equals("0")) && c.count() > 0) {
                            // This fallback also runs when the matched CodRapporto is itself empty
                            // or "0", which replaces it with the first entry.
                            d = new ParamMap();
                            d = (ParamMap) c.get(0);
                            outputRapporto = d.getString("CodRapporto");
                            AppSettings.setRapporto(outputRapporto);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        return outputRapporto;
    }

    /**
     * Quick login needs both a stored DeviceAuthToken and a last connected user, and the instant
     * button needs the InstantButton preference and a last user. When AppUtils.getBlankValue
     * returns "true", the QR button is forced on and the simple login button is shown. For
     * example, a stored token with no last user hides the QR button unless that value is "true".
     */
    private void updateLoginButtons() {

        quickLoginEnabled = !LoginPrefs.getPreference(context, "DeviceAuthToken").equals("")
                && !LoginPrefs.getLastUserConnected(context).equals("");
        instantButtonEnabled = !LoginPrefs.getPreference(context, "InstantButton").equals("")
                && !LoginPrefs.getLastUserConnected(context).equals("");

        if (AppUtils.getBlankValue().equals("true")) {
            quickLoginEnabled = true;
        }

        simpleLoginButton.setVisibility(AppUtils.getBlankValue().equals("true") ? View.VISIBLE : View.GONE);
        qrButton.setVisibility(quickLoginEnabled ? View.VISIBLE : View.GONE);
        instantButton.setVisibility(!instantButtonEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Parses the question reply with the given type. The indicator is dismissed only when the
     * reply has itemsArrayDict, and only type 400 opens the new password screen, in no-login mode
     * with question selection on.
     */
    private void openPasswordQuestions(String xml, int type) {

        XmlResponseParser parser = new XmlResponseParser(context, xml, type, false);

        if (parser.isDataLoaded()) {
            ParamMap d = parser.getValues();

            if (d.containsKey("itemsArrayDict")) {
                LoadingIndicator.dismiss();

                if (type == 400) {
                    RowList questionsDataSource = (RowList) d.get("itemsArrayDict");
                    Intent i = new Intent(getApplicationContext(), ViewNewPasswordActivity.class);
                    i.putStringArrayListExtra("DataSourceQuestions", questionsDataSource.toMapList());
                    i.putExtra("QuestionSelectionEnable", "true");
                    i.putExtra("NoLogin", "true");
                    startActivity(i);
                }
            }
        }
    }

    /**
     * A non-empty WeakGuid starts a weak session: user name, GUID, user code, platform and session
     * id are set. The instant menu then opens with the raw XML and parse type 2010 so it can read
     * the entries itself. An empty WeakGuid does nothing.
     */
    private void openWeakLoginMenu(ParamMap d, String rUser, String xml) {

        if (!"".equals(d.getString("WeakGuid"))) {
            LoginPrefs.setCurrentUsername(context, rUser.toLowerCase());
            LoginPrefs.setCurrentGUID(context, d.getString("WeakGuid"));
            AppSettings.setUserCode(rUser.toLowerCase());
            AppSettings.setPlatform(AppUtils.getLanguageCode());
            AppSettings.setSessionId(d.getString("WeakGuid"));

            Intent i = new Intent(getApplicationContext(), ViewUniversalTableInstantMenu.class);
            i.putExtra("configType", "TableViewTemplate01");
            i.putExtra("ResponseParseType", 2010);
            i.putExtra("setTitle", "Menu");
            i.putExtra("sourceXml", xml);
            startActivity(i);
        }
    }

    /**
     * Sets up the same weak session as openWeakLoginMenu, then opens a screen directly only when
     * exactly one item is returned. Its UniversalTableType picks the timesheet screen, the
     * MensaServizio selection or the generic table screen. Zero or several items, or an unknown
     * type, open nothing.
     */
    private void openUniversalTable(ParamMap d, String rUsername) {

        if (!"".equals(d.getString("WeakGuid"))) {
            LoginPrefs.setCurrentUsername(context, rUsername.toLowerCase());
            LoginPrefs.setCurrentGUID(context, d.getString("WeakGuid"));
            AppSettings.setUserCode(rUsername.toLowerCase());
            AppSettings.setPlatform(AppUtils.getLanguageCode());
            AppSettings.setSessionId(d.getString("WeakGuid"));

            if (d.containsKey("itemsArrayDict")) {
                RowList items = (RowList) d.get("itemsArrayDict");

                if (items.count() == 1) {
                    ParamMap cd = (ParamMap) items.get(0);

                    if (cd.getString("UniversalTableType").equals("InstantTimesheetUnivTableType")) {
                        // The timesheet and generic table branches also make the item's Rapporto
                        // current; the MensaServizio branch leaves it as it was.
                        AppSettings.setRapporto(cd.getString("Rapporto"));
                        Intent i = new Intent(getApplicationContext(),
                                ViewUniversalTableInstantTimesheetActivity.class);
                        i.putExtra("configType", cd.getString("UniversalTableType"));
                        i.putExtra("setTitle", cd.getString("UniversalTableTitle"));
                        i.putExtra("method", cd.getString("Method"));
                        i.putExtra("params", cd.getString("Params"));
                        startActivity(i);
                    } else if ("TableViewTemplateMensaServizio".equals(cd.getString("UniversalTableType"))) {
                        Intent i = new Intent(getApplicationContext(),
                                ViewUniversalTableMensaServizioSelectActivity.class);
                        i.putExtra("configType", cd.getString("UniversalTableType"));
                        i.putExtra("setTitle", cd.getString("UniversalTableTitle"));
                        i.putExtra("method", cd.getString("Method"));
                        i.putExtra("params", cd.getString("Params"));
                        startActivity(i);
                    } else if (Arrays.asList("TableViewTemplate01", "TableViewTemplate01MultiKey")
                            .contains(cd.getString("UniversalTableType"))) {
                        AppSettings.setRapporto(cd.getString("Rapporto"));
                        Intent i = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
                        i.putExtra("configType", cd.getString("UniversalTableType"));
                        i.putExtra("setTitle", cd.getString("UniversalTableTitle"));
                        i.putExtra("method", cd.getString("Method"));
                        i.putExtra("params", cd.getString("Params"));
                        if ("TableViewTemplate01MultiKey".equals(cd.getString("UniversalTableType"))) {
                            i.putExtra("multiSelectKeys", cd.getString(""));
                        }
                        startActivity(i);
                    }
                }
            }

        } else if (!"".equals(d.getString("InstantButtonRevoke"))) {
            // With no WeakGuid, a non-empty InstantButtonRevoke removes the stored InstantButton
            // preference, so the instant button is hidden the next time onCreate runs.
            LoginPrefs.removePreference(context, "InstantButton");
        }
    }

    /**
     * Rearranges the screen for the state named by WcfStatus, or for forgot password when d is
     * null, and sets loginMode. Question selection, the alternative channel tag and both new
     * password fields are reset first, so nothing carries over from an earlier state. It ends by
     * showing statusMessage, which defaults to the new password help text. For example,
     * REGISTRAZIONE sets mode 3, fills questionList and shows the new registration text.
     */
    private void updateLoginState(ParamMap d) {

        selectedQuestionKey = "-1";
        customQuestionText = "";
        alternativeChannelButton.setTag("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        String statusMessage = getResources().getString(R.string.new_password_help);
        if (d != null) {
            // The title defaults to the user name. The simple change, OTP and REGISTRAZIONE_NEW
            // states replace it, while the strong change and REGISTRAZIONE states keep it.
            titleLabel.setText(userNameField.getText().toString().toUpperCase());
            otpField.setText("");

            if ("CAMBIO_PASS_SIMPLE".equals(d.getString("WcfStatus"))) {
                loginMode = 1;
                titleLabel.setText(getResources().getString(R.string.login_page_strong_password_title));
                changePasswordLayout.setVisibility(View.GONE);
                strongPasswordLayout.setVisibility(View.GONE);
                forgotLayout.setVisibility(View.GONE);
            } else if ("CAMBIO_PASS_STRONG".equals(d.getString("WcfStatus"))) {
                loginMode = 2;
                questionLabel.setText(d.getString("DomandaSegreta"));
                changePasswordLayout.setVisibility(View.VISIBLE);
                strongPasswordLayout.setVisibility(View.VISIBLE);
                questionLabel.setVisibility(View.VISIBLE);
                alternativeChannelButton.setVisibility(View.GONE);
                forgotLayout.setVisibility(View.GONE);
            } else if ("LOGIN_OTP".equals(d.getString("WcfStatus"))) {
                loginMode = 8;
                titleLabel.setText(getResources().getString(R.string.login_page_otp_title));
                // With an alternative OTP channel the button is shown as an active colored button.
                // Without one it stays visible but unclickable, transparent and black, so it only
                // shows the channel text.
                if (!d.getString("OtpAlternativeChanel").isEmpty()) {
                    questionLabel.setTextColor(Color.WHITE);
                    alternativeChannelButton.setVisibility(View.VISIBLE);
                    alternativeChannelButton.setBackgroundColor(Color.rgb(97, 128, 191));
                } else {
                    questionLabel.setTextColor(Color.BLACK);
                    alternativeChannelButton.setVisibility(View.VISIBLE);
                    alternativeChannelButton.setClickable(false);
                    alternativeChannelButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    alternativeChannelButton.setTextColor(Color.BLACK);
                }

                otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
                // In OTP login only the PIN is asked for: the OTP layouts and both new password
                // fields are hidden.
                otpFirstLayout.setVisibility(View.GONE);
                otpSecondLayout.setVisibility(View.GONE);
                // The tag holds the alternative channel; the click listener reads it back and
                // forces that channel on the next login request.
                alternativeChannelButton.setTag(d.getString("OtpAlternativeChanel"));
                alternativeChannelButton.setText(buildOtpChannelText(d));
                newPasswordField.setVisibility(View.GONE);
                confirmPasswordField.setVisibility(View.GONE);
                questionLabel.setVisibility(View.VISIBLE);
                questionLabel.setTextColor(Color.WHITE);
                labelPin.setText("PIN: ");
                // The alert names the channel the PIN was sent by; a channel other than EMAIL or
                // SMS keeps the default help text.
                if (d.getString("OtpChanel").equalsIgnoreCase("EMAIL")) {
                    statusMessage = getResources().getString(R.string.otp_msg_email);
                }

                if (d.getString("OtpChanel").equalsIgnoreCase("SMS")) {
                    statusMessage = getResources().getString(R.string.otp_msg_sms);
                }
            } else if ("CAMBIO_PASS_OTP".equals(d.getString("WcfStatus"))) {
                loginMode = 6;
                titleLabel.setText(getResources().getString(R.string.login_page_strong_password_title));
                if (!d.getString("OtpAlternativeChanel").isEmpty()) {
                    alternativeChannelButton.setVisibility(View.VISIBLE);
                    alternativeChannelButton.setBackgroundColor(Color.rgb(97, 128, 191));
                } else {
                    alternativeChannelButton.setVisibility(View.VISIBLE);
                    alternativeChannelButton.setClickable(false);
                    alternativeChannelButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    alternativeChannelButton.setTextColor(Color.BLACK);
                }

                otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
                alternativeChannelButton.setText(buildOtpChannelText(d));
                alternativeChannelButton.setTag(d.getString("OtpAlternativeChanel"));
                questionLabel.setVisibility(View.VISIBLE);
                questionLabel.setTextColor(Color.WHITE);
                labelPin.setText("PIN: ");
                // Until the user has picked the alternative channel, the default help text is
                // shown; after that, the email or SMS message matching OtpChanel is shown.
                if (otpChannelSelected) {
                    if (d.getString("OtpChanel").equalsIgnoreCase("EMAIL")) {
                        statusMessage = getResources().getString(R.string.otp_msg_email1);
                    }

                    if (d.getString("OtpChanel").equalsIgnoreCase("SMS")) {
                        statusMessage = getResources().getString(R.string.otp_msg_sms1);
                    }
                }

                changePasswordLayout.setVisibility(View.VISIBLE);
                strongPasswordLayout.setVisibility(View.VISIBLE);
                forgotLayout.setVisibility(View.GONE);
            } else if ("REGISTRAZIONE_NEW".equals(d.getString("WcfStatus"))) {
                loginMode = 3;
                titleLabel.setText(getResources().getString(R.string.change_registration_title));
                questionLabel.setText(getResources().getString(R.string.change_registration_subtitle));
                changePasswordLayout.setVisibility(View.GONE);
                strongPasswordLayout.setVisibility(View.GONE);
                questionLabel.setVisibility(View.VISIBLE);
                alternativeChannelButton.setVisibility(View.VISIBLE);
                forgotLayout.setVisibility(View.GONE);
            } else if ("REGISTRAZIONE".equals(d.getString("WcfStatus"))) {
                loginMode = 3;
                statusMessage = getResources().getString(R.string.new_registration);
                questionLabel.setText(getResources().getString(R.string.change_registration_subtitle));
                String string = d.getString("Domande");
                // The list is cleared first so a repeated registration reply does not add the
                // questions twice; an empty Domande leaves it empty.
                questionList.clear();
                if (!string.equals("")) {
                    questionList.parsePairs(string, "Key", "Description", "|", "=");
                }

                changePasswordLayout.setVisibility(View.VISIBLE);
                strongPasswordLayout.setVisibility(View.VISIBLE);
                questionLabel.setVisibility(View.VISIBLE);
                alternativeChannelButton.setVisibility(View.VISIBLE);
                forgotLayout.setVisibility(View.GONE);
            }

            formLayout.setVisibility(View.VISIBLE);
        } else {
            // A null map means forgot password: mode 4, an empty verification code, and the user
            // name copied into the forgot field, except that the one fixed user name in the check
            // below leaves that field empty.
            loginMode = 4;
            forgotTitle.setText(getResources().getString(R.string.menu_column_forgot_password));
            forgotCodeField.setText("");

            if (userNameField.getText().toString().toUpperCase().trim().equals("TSTUSR00A01A000A")) {
                forgotUserField.setText("");
            } else {
                forgotUserField.setText(userNameField.getText().toString().toUpperCase().trim());
            }

            formLayout.setVisibility(View.GONE);
            forgotLayout.setVisibility(View.VISIBLE);
            statusMessage = getResources().getString(R.string.menu_column_forgot_password);
        }

        // Every state hides the initial panel before the alert is shown.
        progressLayout.setVisibility(View.GONE);

        AlertUtils.showAlert(context, "MyPayRoll", statusMessage);
    }

    /**
     * Sends forgotPassword3 for the user in the forgot field. The payload starts with the
     * verification code, followed by the same device fields the login uses. The new password field
     * is kept as pending, as it is for a password change.
     */
    public void sendForgotPassword() {

        String deviceInfo = forgotCodeField.getText().toString().trim() + "|" + AppUtils.getLanguageCode() + "|"
                + AppSettings.getAppVersion() + "|" + AppUtils.getDeviceName() + "|" + AppSettings.getAndroidId() + "|"
                + AppUtils.getSdkVersion();

        pendingNewPassword = newPasswordField.getText().toString().trim();

        requestSender.showProgress(getResources().getString(R.string.request_wait_text));
        requestSender.setRequestFields("", forgotUserField.getText().toString().toLowerCase().trim(),
                "forgotPassword3", deviceInfo, "", "");
        requestSender.start2(500);
    }

    /**
     * Asks for confirmation only when CodCorso and CodiceFiscale are both present and the course
     * differs from the one saved under CorsiPersona; the same course again shows the already-added
     * message. The confirmation screen returns on request 3049.
     */
    private void openCourseConfirm(ParamMap d) {

        if (!"".equals(d.getString("CodCorso")) && !"".equals(d.getString("CodiceFiscale"))) {
            ParamMap h = LoginPrefs.loadPreferencesMap(context, "CorsiPersona");
            if ("".equals(d.getString("CodCorso")) || !d.getString("CodCorso").equals(h.getString("CodCorso"))) {
                Intent i;
                i = new Intent(getApplicationContext(), ViewCorsiConfirmIdentity.class);
                i.putExtras(d.toBundle());
                i.putExtra("OriginalQrCode", originalQrCode);
                startActivityForResult(i, 3049);
            } else {
                AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.course_already_added));
            }
        }
    }

    public void sendChangePassword() {

        // Extra parameters joined with "|"; only mode 6 adds one.
        RowList x = new RowList();

        // Base fields in order: language | version | Android ID | SDK
        // | old password | new password | rapporto. Mode 2 adds the OTP. Mode 6 adds the OTP and the
        // VerifyOTP=True extra. Mode 3 adds OTP | question key | custom question text, for example
        // "...|1234|5|" when no custom question was typed. Mode 1 adds nothing.
        String info = AppUtils.getLanguageCode() + "|" + AppSettings.getAppVersion() + "|" + AppUtils.getDeviceName() + "|"
                + AppSettings.getAndroidId() + "|" + AppUtils.getSdkVersion() + "|" + passwordField.getText().toString().trim()
                + "|" + newPasswordField.getText().toString().trim()
                + "|" + AppSettings.getRapporto();
        if (loginMode == 2) {
            info += "|" + otpField.getText().toString();
        } else if (loginMode == 6) {
            info += "|" + otpField.getText().toString();
            x.add("VerifyOTP=True");
        } else if (loginMode == 3) {
            info += "|" + otpField.getText().toString() + "|" + selectedQuestionKey + "|" + customQuestionText;
        }
        String params = x.joinWith("|");

        // The new password is kept as pending, so a later successful login reply stores it for
        // biometric login. The trimmed new password is also passed as its own request field, next
        // to the payload and the joined extras.
        pendingNewPassword = newPasswordField.getText().toString().trim();

        requestSender.showProgress(getResources().getString(R.string.request_wait_text));
        requestSender.setRequestFields("", userNameField.getText().toString().toLowerCase().trim(),
                "changePwd3", info, newPasswordField.getText().toString().trim(), params);
        requestSender.start2(500);
    }

    /**
     * Builds the OTP text only for LOGIN_OTP and CAMBIO_PASS_OTP: the main channel's message, then
     * the alternative channel's message on a new line. For example, OtpChanel SMS with
     * OtpAlternativeChanel EMAIL gives the SMS text, a line separator and the alternative email
     * text. Any other status returns an empty string.
     */
    private String buildOtpChannelText(ParamMap d) {

        List<String> otpStatuses = Arrays.asList("LOGIN_OTP", "CAMBIO_PASS_OTP");
        String otpChannel = d.getString("OtpChanel");
        String alternativeChannel = d.getString("OtpAlternativeChanel");
        boolean isOtpFlow = otpStatuses.contains(d.getString("WcfStatus"));
        String channelText = "";

        if (isOtpFlow) {
            if (otpChannel.equalsIgnoreCase("EMAIL")) {
                channelText = getResources().getString(R.string.otp_msg_email1);
            }
            if (otpChannel.equalsIgnoreCase("SMS")) {
                channelText = getResources().getString(R.string.otp_msg_sms1);
            }

            if (alternativeChannel.equalsIgnoreCase("SMS")) {
                channelText = channelText.concat(System.lineSeparator()).concat(getResources().getString(R.string.otp_alt_msg_sms1));
            }

            if (alternativeChannel.equalsIgnoreCase("EMAIL")) {
                channelText = channelText.concat(System.lineSeparator()).concat(getResources().getString(R.string.otp_alt_msg_email1));
            }
        }

        return channelText;
    }

    // Appends month and hour as letters and day and minute as two digits to the user name.
    private String buildQrPayload(String userName) {

        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String qrValue = userName;
        // Calendar.MONTH is zero-based, so month index 0 adds 'B' and 11 adds 'M', and hours 0 to
        // 23 give 'A' to 'X'. For example, month index 2, day 5, hour 14 and minute 7 append
        // D05O07 to the user name, and AppUtils.appendCheckCode then adds its check code.
        qrValue = qrValue + (char) (month + 66);
        qrValue = qrValue + (day < 10 ? "0" : "") + day;
        qrValue = qrValue + (char) (hour + 65);
        qrValue = qrValue + (minute < 10 ? "0" : "") + minute;
        qrValue = AppUtils.appendCheckCode(qrValue);

        return qrValue;
    }

    /**
     * Opens the contract chooser with the rows as a list of maps; its result comes back in
     * onActivityResult as request 13001.
     */
    public void openMultiContract(RowList recordList) {
        Intent i = new Intent(this.getApplicationContext(), ViewMultiContractActivity.class);
        i.putStringArrayListExtra("DataSourceOriginal", recordList.toMapList());
        startActivityForResult(i, 13001);
    }

    public void showMessage(String msg) {
        AlertUtils.showAlert(this, "MyPayRoll", msg);
    }

    /**
     * Returns whether the course layout should show, using the CorsiPersona preferences. Today is
     * reduced to its date through a yyyyMMdd round trip, so the day count ignores the time of day.
     * A negative count hides the layout, zero shows a pulsing done icon, above 99 shows the done
     * icon with no number, and 1 to 99 shows the number under a spinning hourglass. For example, a
     * start date of tomorrow shows 1.
     */
    private boolean updateCourseCountdown() {

        ParamMap h = LoginPrefs.loadPreferencesMap(context, "CorsiPersona");
        if ("".equals(h.getString("CodCorso")) || "".equals(h.getString("InizioCorso"))) {
            return false;
        }

        Date jsDate = AppUtils.parseDate(h.getString("InizioCorso"), "yyyyMMdd");
        int daysUntil = AppUtils.daysBetween(AppUtils.parseDate(AppUtils.formatDate(new Date(), "yyyyMMdd"), "yyyyMMdd"), jsDate);

        if (daysUntil < 0) {
            return false;
        } else if (daysUntil == 0) {
            doneIcon.startAnimation(pulseAnimation);
            doneIcon.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.GONE);
        } else if (daysUntil > 99) {
            pulseAnimation.reset();
            doneIcon.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.GONE);
        } else {
            hourglassIcon.startAnimation(spinAnimation);
            doneIcon.setVisibility(View.GONE);
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(daysUntil + "");
        }

        return true;
    }

    /**
     * Handles clicks for every button set up in onCreate by comparing the view id.
     */
    private class ViewClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            // The hourglass opens the description of the saved course, when there is one, on
            // request 3050.
            if (id == R.id.imgHourglass) {
                ParamMap h = LoginPrefs.loadPreferencesMap(context, "CorsiPersona");
                if (!"".equals(h.getString("CodCorso"))) {
                    Intent ii = new Intent(getApplicationContext(),
                            ViewCorsiDescrizione.class);
                    ii.putExtras(h.toBundle());
                    startActivityForResult(ii, 3050);
                }
            } else if (id == R.id.btnBiometric) {
                startBiometricAuth();
            } else if (id == R.id.loginButton) {
                executeLogin();
            } else if (id == R.id.simpleLoginButton) {
                // The simple login button acts only under the same condition that made it visible.
                if (AppUtils.getBlankValue().equals("true")) {
                    executeLogin();
                }
            } else if (id == R.id.imgBtnLogin) {
                // Shows a time-based QR code for the entered user name for five seconds,
                // hiding the login controls meanwhile.
                if (!qrShowingFlag && userNameField.getText().toString().trim().length() == 16) {
                    // Only a trimmed user name of exactly 16 characters produces a code; any other
                    // length ignores the tap.
                    try {
                        qrImageView.setImageBitmap(AppUtils.createQrCode(buildQrPayload(userNameField.getText().toString().trim())));
                        qrImageView.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.GONE);
                        forgotPasswordButton.setVisibility(View.GONE);
                        passwordField.setVisibility(View.GONE);
                        biometricFab.hide();
                        qrShowingFlag = true;

                        // After five seconds the hidden controls come back; the biometric button
                        // reappears only on Android 9 or newer and only when the helper is not
                        // blocked.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                qrImageView.setVisibility(View.GONE);
                                loginButton.setVisibility(View.VISIBLE);
                                forgotPasswordButton.setVisibility(View.VISIBLE);
                                passwordField.setVisibility(View.VISIBLE);
                                if (AppUtils.isAtLeastPie() && !biometricHelper.isBlocked())
                                    biometricFab.show();
                                qrShowingFlag = false;
                            }
                        }, 5000L);
                    } catch (com.google.zxing.WriterException e) {
                        // If the QR encoder fails, the controls are restored at once and the flag
                        // is cleared, so the button can be tried again.
                        qrImageView.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        forgotPasswordButton.setVisibility(View.VISIBLE);
                        passwordField.setVisibility(View.VISIBLE);
                        biometricFab.show();
                        qrShowingFlag = false;
                        e.printStackTrace();
                    }
                }
            } else if (id == R.id.imgBtnInstant) {
                // The instant button sends a weak login with no QR code, so only the language code
                // is appended.
                sendWeakLoginRequest("");
            } else if (id == R.id.forgotPasswordButton) {
                updateLoginState(null);
            } else if (id == R.id.clearButton) {
                // Clear and back both empty the password, return to the initial panel and hide the
                // keyboard; loginMode is not reset here.
                passwordField.setText("");
                progressLayout.setVisibility(View.VISIBLE);
                formLayout.setVisibility(View.GONE);
                forgotLayout.setVisibility(View.GONE);
                hideKeyboard(view);
            } else if (id == R.id.submitButton) {
                // After validation, OTP mode resends the login and every other mode sends a
                // password change. The initial panel is shown again whether or not the network was
                // available, so after a failure the user starts over from there.
                if (validateInput()) {
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (loginMode == 8) {
                            sendLoginRequest();
                        } else {
                            sendChangePassword();
                        }

                    } else {
                        showMessage(getResources().getString(R.string.internet_not_available_text));
                    }

                    progressLayout.setVisibility(View.VISIBLE);
                    formLayout.setVisibility(View.GONE);
                    forgotLayout.setVisibility(View.GONE);
                }
            } else if (id == R.id.forgotSubmitButton) {
                if (validateInput()) {
                    if (AppUtils.isNetworkAvailable(context)) {
                        // Only mode 4 sends the forgot request; once validation passes, the panels
                        // are reset either way.
                        if (loginMode == 4) {
                            sendForgotPassword();
                        }
                    } else {
                        showMessage(getResources().getString(R.string.internet_not_available_text));
                    }

                    progressLayout.setVisibility(View.VISIBLE);
                    formLayout.setVisibility(View.GONE);
                    forgotLayout.setVisibility(View.GONE);
                }
            } else if (id == R.id.backButton) {
                passwordField.setText("");
                progressLayout.setVisibility(View.VISIBLE);
                formLayout.setVisibility(View.GONE);
                forgotLayout.setVisibility(View.GONE);
                hideKeyboard(view);
            } else if (id == R.id.alternativeChannelButton) {
                // In OTP modes 6 and 8 a non-empty tag forces that channel and sends the login
                // again, and an empty tag does nothing. In any other mode the button opens the
                // question picker (request 14001) with the current key preselected.
                String cTag = "";
                if (view.getTag() != null)
                    cTag = view.getTag().toString();

                if (loginMode == 6) {
                    if (!cTag.isEmpty()) {
                        otpChannelSelected = true;
                        forcedOtpChannel = cTag;
                        passwordField.setText(passwordField.getText().toString().trim());
                        sendLoginRequest();
                    }
                } else if (loginMode == 8) {
                    if (!cTag.isEmpty()) {
                        otpChannelSelected = true;
                        forcedOtpChannel = cTag;
                        passwordField.setText(passwordField.getText().toString().trim());
                        sendLoginRequest();
                    }
                } else {
                    // Question rows are renamed from Key and Description to Key and Value for the
                    // picker.
                    RowList c = questionList.projectTwoFields("Key", "Description", "Key", "Value");
                    Intent i;
                    i = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
                    i.putStringArrayListExtra("DataSourceOriginal", c.toMapList());
                    i.putExtra("Key", selectedQuestionKey);
                    i.putExtra("NoLogin", "true");
                    i.putExtra("OnSelectReturnField", "Key");
                    i.putExtra("CellName", 10);
                    startActivityForResult(i, 14001);
                }
            }
        }
    }

    /**
     * Runs only on Android 9 or newer, with a user name entered and a helper that can
     * authenticate. A successful prompt fills the password field from credentialStore and runs
     * executeLogin. That needs a stored password; without one the button is hidden and the
     * too-many-fails mark is set.
     */
    private void startBiometricAuth() {
        if (!AppUtils.isAtLeastPie())
            return;

        if (!"".equals(userNameField.getText().toString()) && biometricHelper.canAuthenticate()) {
            BiometricPrompt.PromptInfo.Builder promptInfoBuilder;

            promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.bio_auth_title))
                    .setDescription(getString(R.string.log_in_description))
                    .setConfirmationRequired(true);

            int authenticatorType = biometricHelper.getAuthenticatorType();
            promptInfoBuilder.setAllowedAuthenticators(authenticatorType);
            // The negative button text is set only when device credentials are not allowed:
            // BiometricPrompt rejects a negative button together with DEVICE_CREDENTIAL and
            // requires one without it.
            if ((authenticatorType & BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    != BiometricManager.Authenticators.DEVICE_CREDENTIAL) {
                promptInfoBuilder.setNegativeButtonText(getString(R.string.cancel));
            }
            BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

            Executor executor = ContextCompat.getMainExecutor(context);
            BiometricPrompt biometricPrompt = new BiometricPrompt(ViewLoginActivity.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {

                private boolean hasStoredPassword(BiometricPrompt.AuthenticationResult result) {
                    SharedPreferences advPreferences = context.getSharedPreferences("Authentication",
                            Context.MODE_PRIVATE);
                    // The check looks for a "password" entry in the private Authentication
                    // preferences; only if there is one is the stored password put into the masked
                    // field.
                    boolean hasPassword = advPreferences.getString("password", null) != null;

                    if (hasPassword) {
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        passwordField.setText(credentialStore.getPassword());
                        return true;
                    }
                    return false;
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // A temporary lockout only shows the message. A permanent lockout also clears
                    // the stored password, replaces the store, hides the button, and marks the
                    // helper as failed and permanently locked.
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                        Toast.makeText(context, errString, Toast.LENGTH_LONG).show();
                    }

                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                        Toast.makeText(context, errString, Toast.LENGTH_LONG).show();
                        credentialStore.clearPassword();
                        // clearPassword drops the key pair: a new store makes the one a later save uses
                        credentialStore = new PasswordStore(biometricHelper);
                        biometricFab.hide();
                        biometricHelper.setTooManyFails();
                        biometricHelper.setLockedPermanent();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    // Any success clears the permanent-lock mark before the stored password is
                    // checked.
                    biometricHelper.clearLockedPermanent();

                    if (hasStoredPassword(result)) {
                        executeLogin();
                    } else {
                        Toast.makeText(context,
                                getResources().getString(R.string.biometric_auth_error_reenter_password),
                                Toast.LENGTH_LONG).show();
                        biometricFab.hide();
                        biometricHelper.setTooManyFails();
                    }
                }
            });

            try {
                biometricPrompt.authenticate(promptInfo);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a normal login from the login button, the simple login button or a successful
     * biometric prompt. With a network it sends the request; offline it checks the credentials
     * with LoginPrefs.login and continues locally.
     */
    private void executeLogin() {
        Log.d("LOGIN", "executeLogin: Executing normal login flow");
        multiContractPending = false;

        // The last travel date and time selections are dropped on each attempt, before any check.
        AppUtils.removePref(context, "LastSelectedTravelDate");
        AppUtils.removePref(context, "LastSelectedTravelTimeTo");

        userNameField.setText(userNameField.getText().toString().replace("|", ""));
        passwordField.setText(passwordField.getText().toString().replace("|", ""));

        // getUserCode holds the last weak-login user (see openWeakLoginMenu). When a different
        // user logs in, the cached rapporto is dropped so it is not carried across users.
        if (!"".equals(AppSettings.getUserCode())
                && !userNameField.getText().toString().trim().toLowerCase()
                .equals(AppSettings.getUserCode().toLowerCase())) {
            rapportoCode = "";
            AppSettings.setRapporto("");
        }

        // An empty user name or password stops here with the missing-credentials alert, and
        // nothing is sent.
        if ("".equals(userNameField.getText().toString()) || "".equals(passwordField.getText().toString())) {
            AlertUtils.showAlert(this, "MyPayRoll", getResources().getString(R.string.credentials_missing_text));
        } else {
            if (AppUtils.isNetworkAvailable(context)) {
                sendLoginRequest();
            } else {
                if (LoginPrefs.login(this, userNameField.getText().toString(), passwordField.getText().toString(), "it")) {
                    LoginPrefs.getDeviceCode(context, userNameField.getText().toString().trim());

                    // Offline, the rapporto comes from the local file. An empty field takes it and
                    // saves it for the user; a field already holding a different non-empty value
                    // shows the wrong-password message, yet the login still goes on. For example,
                    // field "" and file entry "7" make "7" current, while field "3" and file "7"
                    // show the alert and continue.
                    String rc = resolveRapportoCode();

                    if ("".equals(rapportoCode)) {
                        rapportoCode = rc;
                        AppSettings.setRapporto(rc);
                        if (!"".equals(rapportoCode))
                            LoginPrefs.saveRapporto(context, userNameField.getText().toString(),
                                    rapportoCode);
                    } else if (!"".equals(rc) && !rapportoCode.equals(rc)) {
                        AlertUtils.showAlert(this, "MyPayRoll", getResources().getString(R.string.wrong_password_message));
                    }

                    AppSettings.markActivity();
                    // A contract list saved by an earlier online login reopens the chooser; with
                    // none saved, the login finishes at once.
                    if (AppUtils.hasPref(context, "multiContractFor" + LoginPrefs.getCurrentUsername(context))) {
                        RowList contracts =
                                AppUtils.loadList(context, "multiContractFor" + LoginPrefs.getCurrentUsername(context));
                        openMultiContract(contracts);
                    } else {
                        multiContractPending = true;
                        finishLogin();
                    }
                } else if (!LoginPrefs.hasLoginPassword(this, userNameField.getText().toString())) {
                    // With no stored password for this user, or with a blocked user, the offline
                    // attempt shows the no-connection message instead of counting a retry.
                    AlertUtils.showAlert(this, "MyPayRoll", getResources().getString(R.string.internet_not_available_text));
                } else if (LoginPrefs.isBlocked(this, userNameField.getText().toString())) {
                    AlertUtils.showAlert(this, "MyPayRoll", getResources().getString(R.string.internet_not_available_text));
                } else {
                    // registerLoginRetry returning true (3 failures or more) selects the too-many-retries message.
                    if (LoginPrefs.registerLoginRetry(this, userNameField.getText().toString(), false)) {
                        AlertUtils.showAlert(this, "MyPayRoll", getResources().getString(R.string.login_too_many_retry_text));
                    } else {
                        AlertUtils.showAlert(this, "MyPayRoll", getResources().getString(R.string.login_retry_text));
                    }
                }
            }
        }
    }

    /**
     * Sends wsWeakLoginFunctions for the last connected user. The payload is the stored
     * DeviceAuthToken, the usual device fields, an empty seventh field and the blank value. The QR
     * code, with "|" and the language code appended, is passed both as the extra parameters and as
     * the other param; with an empty code and language L it becomes "|L".
     */
    private void sendWeakLoginRequest(String qrCode) {

        qrCode = qrCode + "|" + AppUtils.getLanguageCode();

        requestSender.showProgress(getResources().getString(R.string.request_wait_text));
        requestSender.setRequestFields("", LoginPrefs.getLastUserConnected(context).toLowerCase().trim(),
                "wsWeakLoginFunctions",
                LoginPrefs.getPreference(context, "DeviceAuthToken") + "|" + AppUtils.getLanguageCode() + "|" + AppSettings.getAppVersion() + "|" + AppUtils.getDeviceName()
                        + "|" + AppSettings.getAndroidId() + "|" + AppUtils.getSdkVersion() + "||" + AppUtils.getBlankValue(),
                passwordField.getText().toString().trim(), qrCode);
        requestSender.setOtherParam(qrCode);
        requestSender.start2(500);
    }

    /**
     * Checks the fields for the current loginMode and shows the alert for the first rule that
     * fails. The "|" check comes first, since each payload is split on that character. Mode 4
     * needs a user of at least 15 characters and a code of at least 6, and mode 8 a non-empty OTP.
     * Every other mode needs two matching new passwords of at least 8 characters, plus the OTP and
     * question rules of its mode.
     */
    public boolean validateInput() {

        String message = "";
        if (newPasswordField.getText().toString().contains("|") || otpField.getText().toString().contains("|")
                || customQuestionText.contains("|") || forgotUserField.getText().toString().contains("|")
                || forgotCodeField.getText().toString().contains("|")) {
            message = getResources().getString(R.string.blocked_characters_text);
            AlertUtils.showAlert(context, "MyPayRoll", message);
            return false;
        }
        if (loginMode == 4) {
            if (forgotUserField.getText().toString().trim().length() < 15) {
                message = getResources().getString(R.string.fiscal_code_invalid_text);
                AlertUtils.showAlert(context, "MyPayRoll", message);
                return false;
            }

            if (forgotCodeField.getText().toString().trim().length() < 6) {
                message = getResources().getString(R.string.invalid_verification_code_text);
                AlertUtils.showAlert(context, "MyPayRoll", message);
                return false;
            }

        } else if (loginMode == 8) {
            if (otpField.getText().toString().trim().isEmpty()) {
                message = getResources().getString(R.string.login_page_otp_title);
                AlertUtils.showAlert(context, "MyPayRoll", message);
                return false;
            }

        } else {
            if (newPasswordField.getText().toString().trim().length() < 8
                    || confirmPasswordField.getText().toString().trim().length() < 8) {
                message = getResources().getString(R.string.min_8_chars_text);
                AlertUtils.showAlert(context, "MyPayRoll", message);
                return false;
            }

            if (!newPasswordField.getText().toString().trim()
                    .equals(confirmPasswordField.getText().toString().trim())) {
                message = getResources().getString(R.string.password_match_text);
                AlertUtils.showAlert(context, "MyPayRoll", message);
                return false;
            }

            if (loginMode == 2) {
                if (otpField.getText().toString().trim().length() < 1) {
                    message = getResources().getString(R.string.verification_code_required_text);
                    AlertUtils.showAlert(context, "MyPayRoll", message);
                    return false;
                }
            } else if (loginMode == 6) {
                if (otpField.getText().toString().trim().length() < 1) {
                    message = getResources().getString(R.string.verification_code_required_otp_text);
                    AlertUtils.showAlert(context, "MyPayRoll", message);
                    return false;
                }
            } else if (loginMode == 3) {
                // The key must parse as a positive int; the default "-1" fails here, so
                // registration cannot go on without a chosen question.
                if (Integer.parseInt(selectedQuestionKey) <= 0) {
                    message = getResources().getString(R.string.question_required_text);
                    AlertUtils.showAlert(context, "MyPayRoll", message);
                    return false;
                }

                // The last question needs a custom text of at least six characters;
                // getQuestionDescription also sets selectedQuestionKey to the same key along the
                // way.
                if (getQuestionDescription(selectedQuestionKey).equals("CUSTOMQUESTION")
                        && customQuestionText.trim().length() < 6) {
                    message = getResources().getString(R.string.register_custom_question_min_text);
                    AlertUtils.showAlert(context, "MyPayRoll", message);
                    return false;
                }

                // Registration needs a PIN of at least four characters in the OTP field.
                if (otpField.getText().toString().trim().length() < 4) {
                    message = getResources().getString(R.string.register_pin_required_text);
                    AlertUtils.showAlert(context, "MyPayRoll", message);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the description of a question key and makes that key the selected one. An empty key
     * selects the first row, and the key of the last row returns the marker CUSTOMQUESTION instead
     * of its text. With an empty list nothing changes and "" is returned. For example, with keys 1
     * to 5, key 5 gives CUSTOMQUESTION and key 2 gives that row's description.
     */
    private String getQuestionDescription(String selectedKey) {

        String description = "";
        int i = questionList.count();
        if (i > 0) {
            if ("".equals(selectedKey)) {
                selectedQuestionKey = questionList.getValue(0, "Key");
                description = questionList.getValue(0, "Description");
            } else {
                selectedQuestionKey = selectedKey;
                if (selectedKey.equals(questionList.getValue(questionList.count() - 1, "Key"))) {
                    description = "CUSTOMQUESTION";
                } else {
                    description = questionList.lookupValue("Key", selectedKey, "Description");
                }
            }
        }

        return description;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 with OK ends the activity with RESULT_OK after the same clean-up
        // finishLogin does; any other result for 1001 shows the login failed alert.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            AppSettings.markActivity();
            SecureFileStore.deleteDecryptedFiles();
            this.setResult(Activity.RESULT_OK);
            finish();
        }
        else if (requestCode == 1001) {
            AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.login_failed_text));
        }

        if (requestCode == 14001 && resultCode == Activity.RESULT_OK) {
            String verifyQuestionKey = data.getExtras().getString("Selected");
            // A returned key of "-1" or "" leaves the current choice as it was.
            if (!verifyQuestionKey.equals("-1") && !verifyQuestionKey.equals("")) {
                String newQuestion = getQuestionDescription(verifyQuestionKey);

                // The custom question asks for its text in a dialog. An empty text or Close resets
                // the choice to none; otherwise the text is stored and shown on both the label and
                // the button.
                if (newQuestion.equals("CUSTOMQUESTION")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.register_custom_question_text));

                    final EditText input = new EditText(this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String str = input.getText().toString().trim();
                            if (str.equals("")) {
                                customQuestionText = "";
                                selectedQuestionKey = "-1";
                                questionLabel.setText(getResources().getString(R.string.change_registration_subtitle));
                            } else {
                                customQuestionText = str;
                                questionLabel.setText(str);
                                alternativeChannelButton.setText(str);
                            }
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.button_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    customQuestionText = "";
                                    selectedQuestionKey = "-1";
                                    questionLabel
                                            .setText(getResources().getString(R.string.change_registration_subtitle));
                                }
                            });

                    builder.show();
                } else {
                    questionLabel.setText(newQuestion);
                    alternativeChannelButton.setText(newQuestion);
                }
            }
        }

        // Request 2100 sets the custom question text from the returned Data; any other result
        // resets the choice.
        if (requestCode == 2100) {
            if (resultCode == Activity.RESULT_OK) {
                customQuestionText = data.getExtras().getString("Data");
            } else {
                customQuestionText = "";
                selectedQuestionKey = "-1";
                questionLabel.setText(getResources().getString(R.string.change_registration_subtitle));
            }
        }

        // The extra key is the SMS user-consent message from Play
        // services, and the helper copies the code into otpField.
        if (requestCode == SmsHelper.REQUEST_SMS_CONSENT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String m = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                smsHelper.onSmsReceived(m, otpField);
            }
        }

        // Course confirmation: an accepted result saves the returned extras as CorsiPersona, which
        // drives the countdown; otherwise a non-empty UrlCorso is opened in a viewer.
        if (requestCode == 3049 && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b.getBoolean("accepted", false)) {
                ParamMap h = new ParamMap();
                h.putBundle(b);
                LoginPrefs.savePreferencesMap(context, "CorsiPersona", h);
                AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.course_confirm_postponed_text));
            } else {
                String urlCorso = b.getString("UrlCorso");

                if (urlCorso.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlCorso));
                    startActivity(intent);
                }
            }
        }

        // Contract chooser: the password field is cleared whatever the result. OK with a network
        // sends the accepted keys as wsMultiContract, whose reply finishes the login in
        // responseHandler. OK offline finishes at once, and a cancel shows the login failed alert
        // and keeps this screen.
        if (requestCode == 13001) {
            passwordField.setText("");

            if (resultCode == Activity.RESULT_OK) {
                multiContractPending = true;
                if (AppUtils.isNetworkAvailable(context)) {
                    Bundle b = data.getExtras();
                    String AcceptedKeys = b.getString("AcceptedKeys");

                    requestSender.showProgress(getResources().getString(R.string.request_wait_text));
                    requestSender.setRequestFields(AppSettings.getCipher(), AppSettings.getUserCode(),
                            "wsMultiContract", AcceptedKeys, "", "");
                    requestSender.start2(500);
                } else {
                    finishLogin();
                }
            } else {
                AlertUtils.showAlert(context, "MyPayRoll", getResources().getString(R.string.login_failed_text));
            }
        }
    }

    /**
     * While autoFocusActive is set, each run starts one autofocus cycle. Its callback posts this
     * runnable again a second later, so focusing repeats about once a second until stopCamera
     * clears the flag.
     */
    private final Runnable autoFocusRunnable = new Runnable() {

        @Override
        public void run() {

            if (autoFocusActive) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            if (!previewReady) {
                camera.getParameters().getPreviewSize();
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            focusHandler.postDelayed(autoFocusRunnable, 1000L);
        }
    };

    /**
     * A stop requested while a pause is pending is only recorded in stopPending. Otherwise a
     * running preview with autofocus is stopped, its container hidden and autoFocusActive cleared,
     * which ends the autofocus loop.
     */
    public void stopCamera() {
        if (pausePending) {
            stopPending = true;
        } else if (cameraPreviewing && autoFocusActive) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            cameraContainer.setVisibility(View.GONE);
            autoFocusActive = false;
        }
    }

}
