/*
 * Changes the signed-in user's password through the changePwd3 SOAP operation, in two rounds.
 * First, onStart calls requestChangeInfo, which sends the device fields without any password. If
 * the reply's WcfStatus is CAMBIO_PASS_OTP, showOtpRequest switches changeMode to 6 and shows the
 * OTP field and the alternative-channel button. The confirm button then validates the password
 * fields and calls changePassword, which sends the old and new password, plus the OTP in mode 6.
 * Both requests share packetManager and come back to responseHandler; on an OK reply carrying
 * DataScadenzaPassword and Guid, it replaces the stored login with the new credentials and closes
 * the screen.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SoapRequestTask;
import app.data.request.XmlResponseParser;

import app.biometric.BiometricHelper;
import app.biometric.PasswordStore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import it.renvemex.MyPayRoll.Button.AdvButton;

import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class ViewNewPasswordActivity extends AppCompatActivity {
    private Button confirmButton;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Context context;
    // 1 = simple password change, 6 = password change confirmed by OTP
    private int changeMode = 1;
    private PasswordStore biometricPrefs;
    /**
     * Set to the trimmed new password by changePassword and read by responseHandler on success to
     * update the biometric store; stays empty until a change is sent.
     */
    private String pendingPassword = "";
    private LinearLayout otpMessageLayout;
    private LinearLayout otpSendLayout;
    private Button otpAlternativeButton;
    private EditText otpEdit;
    /**
     * Alternative OTP channel picked by the user; requestChangeInfo sends it once and then resets
     * it to empty.
     */
    private String forcedOtpChannel = "";
    /**
     * Single request task shared by requestChangeInfo and changePassword; onCreate points its
     * replies at responseHandler.
     */
    SoapRequestTask packetManager;

    /**
     * Receives every reply from packetManager. Replies are checked in order: exception text, then
     * server error text, then empty data; only a reply that passes all three is parsed. A key that
     * is absent reads as null, which the first two tests treat as an error.
     */
    Handler responseHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (!"".equals(bundle.getString("ExceptionErrMessage"))) {
                Resources resources = ViewNewPasswordActivity.this.getResources();
                AlertUtils.showAlert(ViewNewPasswordActivity.this.context, resources.getString(R.string.app_name), bundle.getString("ExceptionErrMessage"));
            } else if (!"".equals(bundle.getString("ResponseErrMessage"))) {
                Resources resources2 = ViewNewPasswordActivity.this.getResources();
                AlertUtils.showAlert(ViewNewPasswordActivity.this.context, resources2.getString(R.string.app_name), bundle.getString("ResponseErrMessage"));
            } else if ("".equals(bundle.getString("ResponseData"))) {
                AlertUtils.showAlert(ViewNewPasswordActivity.this.context, "MyPayRoll", "No valid answer.");
            } else {
                XmlResponseParser xmlResponseParser = new XmlResponseParser(ViewNewPasswordActivity.this.context, bundle.getString("ResponseData"), 100, false);
                if (xmlResponseParser.isDataLoaded()) {
                    new ParamMap();
                    ParamMap parsedResponse = xmlResponseParser.getValues();
                    // An OK status ends the OTP round, so changeMode goes back to 1. The current
                    // session is logged out, and its saved login data, claimed tokens and launch
                    // count are cleared before the new credentials are written below.
                    if ("OK".equals(parsedResponse.getString("WcfStatus"))) {
                        ViewNewPasswordActivity.this.changeMode = 1;
                        LoginPrefs.logout(ViewNewPasswordActivity.this.context);
                        LoginPrefs.clearLoginData(ViewNewPasswordActivity.this.context, parsedResponse.getString("username"));
                        AppSettings.clearClaimedTokens();
                        AppSettings.setLaunchCount(0);
                        // Without both DataScadenzaPassword and Guid in the reply, none of the
                        // steps below run and no success dialog is shown.
                        if (parsedResponse.containsKey("DataScadenzaPassword") && parsedResponse.containsKey("Guid")) {
                            // Read before the new login is stored and written back to both
                            // LoginPrefs and AppSettings afterwards, so the selected rapporto
                            // carries over to the new session.
                            String rapporto = AppSettings.getRapporto();
                            // The user name is lowercased here, while the requests send the user
                            // code uppercased. The password and DataScadenzaPassword are saved
                            // together with the Cipher value from the reply.
                            LoginPrefs.saveCredentials(ViewNewPasswordActivity.this.context, bundle.getString("RequestUser").toLowerCase(), bundle.getString("RequestPassword").trim(), parsedResponse.getString("DataScadenzaPassword"), parsedResponse.getString("Cipher"));
                            LoginPrefs.login(ViewNewPasswordActivity.this.context, bundle.getString("RequestUser").toLowerCase().trim(), bundle.getString("RequestPassword").trim(), "it");
                            LoginPrefs.setCurrentGUID(ViewNewPasswordActivity.this.context, parsedResponse.getString("Guid"));
                            LoginPrefs.saveRapporto(ViewNewPasswordActivity.this.context, bundle.getString("RequestUser").toLowerCase().trim(), rapporto);
                            AppSettings.setRapporto(rapporto);
                            if (parsedResponse.containsKey("DeviceCode")) {
                                LoginPrefs.setDeviceCode(ViewNewPasswordActivity.this.context, parsedResponse.getString("DeviceCode"), bundle.getString("RequestUser").toLowerCase());
                            }
                            // pendingPassword is empty unless changePassword ran. The Pie check
                            // matches onCreate, where biometricPrefs is only created on Pie and
                            // above, so it is not null inside this branch.
                            if (!"".equals(ViewNewPasswordActivity.this.pendingPassword)) {
                                if (AppUtils.isAtLeastPie()) {
                                    ViewNewPasswordActivity.this.biometricPrefs.setPassword(ViewNewPasswordActivity.this.pendingPassword);
                                }
                            }
                            // The device token is copied from the reply when present and otherwise
                            // removed, so a token from the previous session is not kept.
                            String str = "DeviceAuthToken";
                            if (parsedResponse.containsKey(str)) {
                                LoginPrefs.putPreference(ViewNewPasswordActivity.this.context, str, parsedResponse.getString(str));
                            } else {
                                LoginPrefs.removePreference(ViewNewPasswordActivity.this.context, str);
                            }
                            AppSettings.markActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ViewNewPasswordActivity.this.context);
                            // The dialog cannot be cancelled, so the activity only finishes when
                            // OK is pressed.
                            builder.setMessage(ViewNewPasswordActivity.this.getResources().getString(R.string.passwordCambiata)).setTitle(ViewNewPasswordActivity.this.getResources().getString(R.string.app_name).toString()).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ViewNewPasswordActivity.this.finish();
                                }
                            });
                            builder.create().show();
                        }
                    } else if (parsedResponse.getString("WcfStatus").equalsIgnoreCase("CAMBIO_PASS_OTP")) {
                        ViewNewPasswordActivity.this.showOtpRequest(parsedResponse);
                    }
                } else {
                    // Reached when the reply data could not be parsed.
                    AlertUtils.showAlert(ViewNewPasswordActivity.this.context, "MyPayRoll", ViewNewPasswordActivity.this.getResources().getString(R.string.nonEseguita));
                }
            }
            // Returning true marks the message as handled.
            return true;
        }
    });

    /**
     * One listener class serves both the confirm button and the alternative-channel button,
     * branching on the clicked view's id; onCreate gives each button its own instance.
     */
    private class ButtonClickListener implements View.OnClickListener {
        private ButtonClickListener() {
        }

        public void onClick(View v) {
            if (v.getId() == R.id.confirmNewPassword) {
                // Checks run in order and stop at the first failure: an empty field (the OTP field
                // only counts in mode 6), a '|' in any password, a trimmed length under 8, new and
                // confirmation differing after trimming, then no network. The empty test does not
                // trim, so eight spaces pass it but trim to length 0 and fail the length test. The
                // '|' test matters because changePassword joins its fields with '|'.
                if (ViewNewPasswordActivity.this.newPasswordEdit.getText().toString().isEmpty() || ViewNewPasswordActivity.this.confirmPasswordEdit.getText().toString().isEmpty() || ViewNewPasswordActivity.this.oldPasswordEdit.getText().toString().isEmpty() || (ViewNewPasswordActivity.this.changeMode == 6 && ViewNewPasswordActivity.this.otpEdit.getText().toString().trim().isEmpty())) {
                    AlertUtils.showAlert(ViewNewPasswordActivity.this.context, "MyPayRoll", ViewNewPasswordActivity.this.getResources().getString(R.string.invalidDataError));
                } else if (ViewNewPasswordActivity.this.newPasswordEdit.getText().toString().contains("|") || ViewNewPasswordActivity.this.confirmPasswordEdit.getText().toString().contains("|") || ViewNewPasswordActivity.this.oldPasswordEdit.getText().toString().contains("|")) {
                    AlertUtils.showAlert(ViewNewPasswordActivity.this.context, "MyPayRoll", ViewNewPasswordActivity.this.getResources().getString(R.string.passNotValidCharacter));
                } else if (ViewNewPasswordActivity.this.newPasswordEdit.getText().toString().trim().length() < 8 || ViewNewPasswordActivity.this.confirmPasswordEdit.getText().toString().trim().length() < 8 || ViewNewPasswordActivity.this.oldPasswordEdit.getText().toString().trim().length() < 8) {
                    AlertUtils.showAlert(ViewNewPasswordActivity.this.context, "MyPayRoll", ViewNewPasswordActivity.this.getResources().getString(R.string.passwordCorta));
                } else if (!ViewNewPasswordActivity.this.newPasswordEdit.getText().toString().trim().equals(ViewNewPasswordActivity.this.confirmPasswordEdit.getText().toString().trim())) {
                    AlertUtils.showAlert(ViewNewPasswordActivity.this.context, "MyPayRoll", ViewNewPasswordActivity.this.getResources().getString(R.string.passwordsDiverse));
                } else if (!AppUtils.isNetworkAvailable(ViewNewPasswordActivity.this.context)) {
                    AlertUtils.showAlert(ViewNewPasswordActivity.this.context, "MyPayRoll", ViewNewPasswordActivity.this.getResources().getString(R.string.mancaConnessioneInternet));
                } else {
                    // The OTP text is passed untrimmed in every mode; changePassword only appends
                    // it when changeMode is 6.
                    ViewNewPasswordActivity.this.changePassword(ViewNewPasswordActivity.this.otpEdit.getText().toString());
                }
            } else if (v.getId() == R.id.otpChannelAlternative && ViewNewPasswordActivity.this.changeMode == 6 && !v.getTag().toString().isEmpty()) {
                ViewNewPasswordActivity.this.forcedOtpChannel = v.getTag().toString();
                ViewNewPasswordActivity.this.requestChangeInfo();
            }
        }
    }

    private void changePassword(String otp) {
        // Fields in order: language code, version name, device name, Android ID, SDK version, old
        // password, new password, rapporto. That is 8 fields, and 9 when the OTP is appended.
        // requestChangeInfo sends 6 under the same changePwd3 operation.
        String requestDataString = AppUtils.getLanguageCode() + "|" + AppSettings.getAppVersion() + "|" + AppUtils.getDeviceName() + "|" + AppSettings.getAndroidId() + "|" + AppUtils.getSdkVersion() + "|" + this.oldPasswordEdit.getText().toString().trim() + "|" + this.newPasswordEdit.getText().toString().trim() + "|" + AppSettings.getRapporto();
        RowList rowList = new RowList();
        // IsInternal=True goes into every change request; in mode 6, VerifyOTP=True is added
        // alongside the OTP field.
        rowList.add("IsInternal=True");
        if (this.changeMode == 6) {
            requestDataString = requestDataString.concat("|").concat(otp);
            rowList.add("VerifyOTP=True");
        } else {
            Log.d("BIOMETRIC", "changePassWithUser: Nothing to send for changing simple");
        }
        String extraParams = rowList.joinWith("|");
        // Saved before the request starts because responseHandler reads it once the reply arrives.
        this.pendingPassword = this.newPasswordEdit.getText().toString().trim();
        this.packetManager.showProgress(getResources().getString(R.string.waitingResponse));
        // The user code is sent uppercased and trimmed, and the new password fills the slot where
        // requestChangeInfo passes the user code a second time.
        this.packetManager.setRequestFields("", AppSettings.getUserCode().toUpperCase().trim(), "changePwd3", requestDataString, this.pendingPassword, extraParams);
        this.packetManager.start2(500);
    }

    /**
     * Builds the alternative-button text: a sentence for the primary channel, then, on a new line,
     * one for the alternative. Only LOGIN_OTP and CAMBIO_PASS_OTP produce text; any other status
     * gives an empty string. The primary channel must match EMAIL or SMS exactly, while the
     * alternative is compared ignoring case. For example, OtpChanel SMS with OtpAlternativeChanel
     * email yields sendSMSSenzaPass, a line separator, then secondOptEm. If the primary channel is
     * neither value, the text starts with the line separator.
     */
    private String buildOtpChannelMessage(ParamMap parsedResponse) {
        String message = "";
        if (Arrays.asList(new String[]{"LOGIN_OTP", "CAMBIO_PASS_OTP"}).contains(parsedResponse.getString("WcfStatus"))) {
            if (parsedResponse.getString("OtpChanel").equals("EMAIL")) {
                message = getResources().getString(R.string.sendEmailSenzaPass);
            }
            if (parsedResponse.getString("OtpChanel").equals("SMS")) {
                message = getResources().getString(R.string.sendSMSSenzaPass);
            }
            if (parsedResponse.getString("OtpAlternativeChanel").equalsIgnoreCase("SMS")) {
                message = message.concat(System.lineSeparator()).concat(getResources().getString(R.string.secondOptSMS));
            }
            if (parsedResponse.getString("OtpAlternativeChanel").equalsIgnoreCase("EMAIL")) {
                message = message.concat(System.lineSeparator()).concat(getResources().getString(R.string.secondOptEm));
            }
        }
        return message;
    }

    // Sends the change request without passwords, so the server tells how the change must be confirmed
    private void requestChangeInfo() {
        // The old and new password fields that changePassword places before the rapporto are left
        // out here.
        String requestDataString = AppUtils.getLanguageCode() + "|" + AppSettings.getAppVersion() + "|" + AppUtils.getDeviceName() + "|" + AppSettings.getAndroidId() + "|" + AppUtils.getSdkVersion() + "|" + AppSettings.getRapporto();
        RowList rowList = new RowList();
        // A forced channel is sent once and then cleared, so a later probe, such as the one from
        // onStart, asks without it; with no forced channel, no extra parameter is added.
        if (!this.forcedOtpChannel.isEmpty()) {
            rowList.add("ForcedOtpChanel=" + this.forcedOtpChannel);
            this.forcedOtpChannel = "";
        }
        String extraParams = rowList.joinWith("|");
        this.packetManager.showProgress(getResources().getString(R.string.waitingResponse));
        this.packetManager.setRequestFields("", AppSettings.getUserCode().toUpperCase().trim(), "changePwd3", requestDataString, AppSettings.getUserCode().toUpperCase().trim(), extraParams);
        this.packetManager.start2(500);
    }

    private void setOtpVisibility(int isVisible) {
        // Both hidden values collapse to GONE, and any other value leaves the layouts unchanged.
        if (isVisible == View.VISIBLE) {
            this.otpMessageLayout.setVisibility(View.VISIBLE);
            this.otpSendLayout.setVisibility(View.VISIBLE);
        } else if (isVisible == View.INVISIBLE || isVisible == View.GONE) {
            this.otpMessageLayout.setVisibility(View.GONE);
            this.otpSendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the OTP controls from a reply. Both layouts are hidden first. CAMBIO_PASS_SIMPLE
     * then sets mode 1, while CAMBIO_PASS_OTP sets mode 6 and shows the message layout. With a
     * non-null reply, the send layout is shown and the alternative button gets its tag and text.
     * The closing alert uses sendEmailListError when the reply is null or its channel is neither
     * EMAIL nor SMS.
     */
    private void showOtpRequest(ParamMap parsedResponse) {
        this.otpEdit.setText("");
        setOtpVisibility(View.INVISIBLE);
        String message = getResources().getString(R.string.sendEmailListError);
        if (parsedResponse != null) {
            if (parsedResponse.getString("WcfStatus").equals("CAMBIO_PASS_SIMPLE")) {
                this.changeMode = 1;
            } else if (parsedResponse.getString("WcfStatus").equals("CAMBIO_PASS_OTP")) {
                this.changeMode = 6;
                if (!parsedResponse.getString("OtpAlternativeChanel").isEmpty()) {
                    this.otpMessageLayout.setVisibility(View.VISIBLE);
                    // Opaque white marks the alternative-channel button as usable.
                    this.otpAlternativeButton.setTextColor(Color.WHITE);
                } else {
                    this.otpMessageLayout.setVisibility(View.VISIBLE);
                    // With no alternative channel the button is styled as plain text: transparent
                    // background and opaque black.
                    this.otpMessageLayout.setClickable(false);
                    this.otpAlternativeButton.setBackgroundColor(Color.TRANSPARENT);
                    this.otpAlternativeButton.setTextColor(Color.BLACK);
                }
            }
            this.otpSendLayout.setVisibility(View.VISIBLE);
            // The tag carries the alternative channel to ButtonClickListener, which sends it as
            // the forced channel.
            this.otpAlternativeButton.setTag(parsedResponse.getString("OtpAlternativeChanel"));
            // Builds the button text for the alternative channel, described under
            // buildOtpChannelMessage.
            this.otpAlternativeButton.setText(buildOtpChannelMessage(parsedResponse));
            if (parsedResponse.getString("OtpChanel").equals("EMAIL")) {
                message = getResources().getString(R.string.sendEmailListError2);
            }
            if (parsedResponse.getString("OtpChanel").equals("SMS")) {
                message = getResources().getString(R.string.sendSMSListError);
            }
        }
        AlertUtils.showAlert(context, "MyPayRoll", message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepwdscreen);
        setTitle("MyPayRoll - Password");
        // Kept for the handler and listeners, which show their alerts and dialogs on this context.
        this.context = this;
        // The biometric password store is created on Pie and above, as on the login screen.
        if (AppUtils.isAtLeastPie()) {
            this.biometricPrefs = new PasswordStore(new BiometricHelper(this));
        }
        Button button = (Button) findViewById(R.id.confirmNewPassword);
        this.confirmButton = button;
        button.setOnClickListener(new ButtonClickListener());
        this.oldPasswordEdit = (EditText) findViewById(R.id.oldPassword);
        this.newPasswordEdit = (EditText) findViewById(R.id.newPassword2);
        this.confirmPasswordEdit = (EditText) findViewById(R.id.confirmPassword);
        this.otpMessageLayout = (LinearLayout) findViewById(R.id.otpMessage);
        this.otpSendLayout = (LinearLayout) findViewById(R.id.otpSend);
        // The alternative-channel control is an AdvButton and uses the same listener class as the
        // confirm button.
        Button button2 = (AdvButton) findViewById(R.id.otpChannelAlternative);
        this.otpAlternativeButton = button2;
        button2.setOnClickListener(new ButtonClickListener());
        this.otpEdit = (EditText) findViewById(R.id.otp);
        // The request task is bound to this activity and its class name, and its replies go to
        // responseHandler; this has to be in place before onStart sends the first probe.
        SoapRequestTask dataRequest = new SoapRequestTask();
        this.packetManager = dataRequest;
        dataRequest.init(this, getClass().getName());
        this.packetManager.setHandler(this.responseHandler);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen comes to the foreground, the OTP controls are hidden and cleared
        // and a new probe is sent. changeMode itself only changes when a reply arrives.
        setOtpVisibility(View.GONE);
        this.otpEdit.setText("");
        requestChangeInfo();
    }
}
