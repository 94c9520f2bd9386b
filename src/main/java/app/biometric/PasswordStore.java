/*
 * Stores one password under the fixed "password" key through EncryptedPrefs, always passing a null
 * CryptoObject.
 */
package app.biometric;

public class PasswordStore extends EncryptedPrefs {
    private final String passwordKey = "password";

    public PasswordStore(ContextProvider store) {
        super(store);
    }

    public void clearPassword() {
        super.deleteKeys();
        super.removeValue(this.passwordKey);
    }

    public String getPassword() {
        return super.decryptValue(null, passwordKey);
    }

    public void setPassword(String password) {
        // Removing first means a failed save leaves no stale password behind.
        super.removeValue(passwordKey);
        super.savePassword(null, passwordKey, password);
    }
}
