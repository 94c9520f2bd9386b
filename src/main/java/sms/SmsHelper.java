/*
 * Runs the SMS User Consent flow for one activity. The caller must call registerReceiver and
 * startListening before the message arrives. The receiver then launches the consent screen through
 * the held activity, and the caller routes that result into onSmsReceived. unregisterReceiver must
 * later be given this same receiver instance.
 */
package sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS User Consent helper for the OTP field: Play services shows the user the incoming
 * message, and on consent the caller's onActivityResult (request 32023) hands the text
 * to onSmsReceived, which copies the code into the field.
 */
public class SmsHelper {

    public static final int REQUEST_SMS_CONSENT = 32023;

    private final Activity activity;

    /**
     * Returns early on any other action or on missing extras. Only a SUCCESS status with a
     * non-null consent intent starts the consent screen, so a failed or timed-out status does
     * nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                Intent consentIntent = (Intent) extras.get(SmsRetriever.EXTRA_CONSENT_INTENT);
                if (consentIntent != null) {
                    // The fixed request code is how the caller's onActivityResult recognizes this
                    // result among its other requests.
                    activity.startActivityForResult(consentIntent, REQUEST_SMS_CONSENT);
                }
            }
        }
    };

    public SmsHelper(Activity activity) {
        this.activity = activity;
    }

    /** Asks Play services to watch for the next OTP message from any sender. */
    public void startListening() {
        SmsRetriever.getClient(activity).startSmsUserConsent(null);
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 a receiver registered at run time must state whether it is exported. It is
        // exported because the broadcast comes from Play services, and SEND_PERMISSION limits
        // which senders are delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    public void unregisterReceiver() {
        activity.unregisterReceiver(receiver);
    }

    /** Puts the first run of 4 to 8 digits found in the message into the field. */
    public void onSmsReceived(String message, EditText field) {
        // A null message leaves the field as it was.
        if (message == null) {
            return;
        }
        // The quantifier is greedy and find stops at the first match: "Code 123456789" gives
        // "12345678", and "PIN 12, code 3456" skips "12" and gives "3456". With no run of four
        // digits the field is left unchanged.
        Matcher matcher = Pattern.compile("\\d{4,8}").matcher(message);
        if (matcher.find()) {
            field.setText(matcher.group());
        }
    }
}
