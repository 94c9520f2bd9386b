/*
 * Supplies the Android Context that BiometricHelper holds and EncryptedPrefs reads once when
 * constructed.
 */
package app.biometric;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
