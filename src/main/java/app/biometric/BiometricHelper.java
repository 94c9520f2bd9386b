/*
 * Keeps biometric-login flags in the private "Authentication" SharedPreferences file and uses them
 * to choose authenticators and to decide whether biometric login is blocked. The setters write or
 * remove the too-many-fails, locked-permanent and revoke flags with apply(), so reads in the same
 * process see them at once while the disk write happens later. getAuthenticatorType reads the
 * locked-permanent flag, and canAuthenticate passes its result to BiometricManager. isBlocked
 * combines that answer with the stored last user and the flags, including BIOMETRIC_DISABLED,
 * which this class only reads.
 */
package app.biometric;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import app.data.request.AppUtils;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.biometric.BiometricManager;

public class BiometricHelper implements ContextProvider {
    private final Context context;

    /**
     * A null context is rejected here because every other method reads preferences or
     * BiometricManager through it.
     */
    public BiometricHelper(Context assignedContext) {
        if(assignedContext == null)
            throw new IllegalArgumentException("Android context MUST be initialized to use Biometric functions");

        this.context = assignedContext;
    }

    public void setTooManyFails(){
        SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BIOMETRIC_TOO_MANY_FAIL", true);
        editor.apply();
    }

    public void clearTooManyFails(){
        SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("BIOMETRIC_TOO_MANY_FAIL");
        editor.apply();
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Example: with the locked-permanent flag set and isAtLeastEleven true, the result is
     * DEVICE_CREDENTIAL | BIOMETRIC_STRONG, so the device PIN or pattern is accepted too. With the
     * flag absent, the same device asks for BIOMETRIC_STRONG alone.
     */
    public int getAuthenticatorType() {
        if( isLockedPermanent() ) {
            if(AppUtils.isAtLeastEleven())
                return DEVICE_CREDENTIAL | BIOMETRIC_STRONG;
            else
                return DEVICE_CREDENTIAL | BIOMETRIC_WEAK;
        }

        if(AppUtils.isAtLeastEleven())
            return BIOMETRIC_STRONG;
        else
            return BIOMETRIC_WEAK;
    }

    /**
     * Any status other than the three listed cases, such as no enrolled biometrics, falls out of
     * the switch and returns false without logging.
     */
    public boolean canAuthenticate(){
        switch(BiometricManager.from(this.getContext()).canAuthenticate(getAuthenticatorType())){
            case BiometricManager.BIOMETRIC_SUCCESS:
                // App can authenticate using biometrics.
                Log.d("BIOMETRIC", "App can authenticate using biometrics");
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                // No biometric features available on this device.
                Log.e("BIOMETRIC", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                // Biometric features are currently unavailable.
                Log.e("BIOMETRIC", "Biometric features are currently unavailable.");
                break;
        }

        return false;
    }

    public boolean isBlocked() {
        boolean biometricEnabled = canAuthenticate() && !LoginPrefs.getLastUserConnected( getContext() ).isEmpty();

        // Device has pincode or biometrics and user has already logged in successfully before
        SharedPreferences preferences = getContext().getSharedPreferences( "Authentication", Context.MODE_PRIVATE );

        // When biometricEnabled is false, the result is true without reading the flags; otherwise
        // any one of the three flags set to true blocks.
        return !biometricEnabled || preferences.getBoolean("BIOMETRIC_DISABLED", false) ||
                preferences.getBoolean("BIOMETRIC_TOO_MANY_FAIL", false) ||
                preferences.getBoolean("BIOMETRIC_BIO_REVOKE", false);

    }

    public void setLockedPermanent(){
        SharedPreferences preferences = getContext().getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BIOMETRIC_LOCKED_PERMANENT", true);
        editor.apply();
    }

    public boolean isLockedPermanent(){
        SharedPreferences preferences = getContext().getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        return preferences.getBoolean("BIOMETRIC_LOCKED_PERMANENT", false);
    }

    /**
     * Writes false unless the response holds BioDisable equal to TRUE in any case, so each call
     * also clears a revoke stored by an earlier response.
     */
    public void setBioRevoke(ParamMap response) {
        boolean revoke = (response.containsKey("BioDisable") && response.getString("BioDisable").equalsIgnoreCase("TRUE") );

        SharedPreferences preferences = getContext().getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BIOMETRIC_BIO_REVOKE", revoke);
        editor.apply();
    }

    public void clearLockedPermanent(){
        SharedPreferences preferences = getContext().getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("BIOMETRIC_LOCKED_PERMANENT");
        editor.apply();
    }
}
