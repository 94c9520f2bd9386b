/*
 * Protects string values stored in the private "Authentication" SharedPreferences with an RSA key
 * pair held in the Android Keystore under the alias "AndroidKeyStore". The constructor creates the
 * pair only when no public key is found in memory or under "enc_public", where the public key is
 * kept as Base64 X.509 bytes. savePassword encrypts with that public key and stores Base64
 * ciphertext under the caller's key. decryptValue loads the private key from the Keystore, which
 * on newer API levels needs recent user authentication. Failures are logged and turned into an
 * empty result or a skipped write rather than thrown.
 */
package app.biometric;

import app.data.request.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public abstract class EncryptedPrefs {
    private final Context context;
    /**
     * Set only when the constructor generates a new pair. storePublicKey reads it, so it stays
     * null when a public key was already stored.
     */
    private KeyPair keyPair = null;

    // Cached public key
    public PublicKey publicKey = null;

    public EncryptedPrefs(ContextProvider storeContext) {
        this.context = storeContext.getContext();

        if(this.context == null) {
            throw new IllegalArgumentException("MUST init object with Activity context. " +
                    "Biometric object SHOULD have a valid context on getContext(). " +
                    "You need to instantiate a Biometric object with valid context.");
        }

        // When loading or generation fails, the exception is only printed, leaving publicKey null
        // so later encryption has no key.
        try {
            // 1 - is there have a previous public key?
            if( loadPublicKey() == null ) {
                keyPair = generateKeyPair();
                storePublicKey();
            }
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is 2048-bit RSA with PKCS#1 padding. Where isAtLeastEleven holds, use needs a
     * strong biometric or device-credential authentication within the last 30 seconds. Where only isAtLeastNougat
     * holds, any user authentication within 30 seconds counts. Otherwise no authentication is
     * required.
     */
    private KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // The alias string equals the provider name. loadPrivateKey and deleteKeys use the same
        // alias, so all three must change together.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("AndroidKeyStore", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        builder.setKeySize(2048)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);

        if (AppUtils.isAtLeastEleven()) {
            builder.setUserAuthenticationParameters(30, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else if(AppUtils.isAtLeastNougat()) {
            builder.setUserAuthenticationValidityDurationSeconds(30);
        }

        generator.initialize(builder.build());
        return generator.generateKeyPair();
    }

    /**
     * Both branches build the same RSA/ECB/PKCS1Padding transformation, so the CryptoObject
     * argument does not change the returned Cipher.
     */
    private Cipher getCipher(@Nullable BiometricPrompt.CryptoObject cipher) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if(cipher == null)
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 );

        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 );
    }

    /**
     * Keystore entries here carry no password, hence the null argument. A missing entry or any
     * listed keystore failure yields null, which makes decryptValue return an empty string.
     */
    private PrivateKey loadPrivateKey() {
        try {
            KeyStore keyStore = getKeyStore();

            return ((PrivateKey) keyStore.getKey("AndroidKeyStore", null));
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException | IOException e) {
            Log.e("ENCRYPTION", "getSecretKey: Cannot get KeyStore instance", e);
            return null;
        }
    }

    /**
     * Prefers the in-memory key, then the preferences copy. An IllegalAccessException becomes
     * null, while InvalidKeySpecException from bad stored bytes reaches the caller.
     */
    private PublicKey loadPublicKey() throws InvalidKeySpecException {
        if(this.context == null)
            throw new IllegalArgumentException("Need Android context to init this class");

        PublicKey result = this.publicKey;

        if(result == null) {
            try {
                result = loadPublicKeyFromPrefs();
            } catch (IllegalAccessException e) {
                Log.e("ENCRYPTION", "getEncryptionKey: Cannot get public key from Shared Preference", e);
                result = null;
            }
        }

        return result;
    }

    /**
     * AndroidKeyStore must be loaded with a null parameter before use; each call returns a freshly
     * loaded instance.
     */
    private KeyStore getKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    private PublicKey loadPublicKeyFromPrefs() throws IllegalAccessException, InvalidKeySpecException {
        if ( this.context == null ) {
            throw new IllegalAccessException("Context MUST be inherited from Biometric class. Is the class init method missing biometric object?");
        }

        PublicKey result = null;

        try {
            SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
            String key = preferences.getString("enc_public", "");

            // An absent entry reads as the empty default and returns null without touching the
            // cache. NO_WRAP matches the encoding storePublicKey writes.
            if( key != null && !key.isEmpty() ) {
                byte[] decode = Base64.decode(key, Base64.NO_WRAP);
                X509EncodedKeySpec specs = new X509EncodedKeySpec(decode);
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(specs);

                result = publicKey;
                this.publicKey = result;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("ENCRYPTION", "loadPublicKeyFromSharedPreference: Cannot retrieve public key from SharedPreference", e);
            result = null;
        }

        return result;
    }

    /**
     * Must run right after generateKeyPair, since keyPair is null otherwise. getEncoded gives the
     * X.509 bytes that loadPublicKeyFromPrefs parses back.
     */
    private void storePublicKey() {
        PublicKey anotherPublicKey = keyPair.getPublic();
        byte[] publicKeyBytes = anotherPublicKey.getEncoded();
        this.publicKey = anotherPublicKey;
        SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("enc_public", Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP));
        editor.apply();
    }

    /**
     * Reads the ciphertext under preferencesKey and the IV under encryptionIv; cipherObject is not
     * read. The result is an empty string when the private key is missing, when neither entry is
     * stored so cipher stays null, or when any caught exception occurs. Callers therefore cannot
     * tell a missing value from a failed decryption. When both entries exist, the cipher
     * initialised in the IV branch replaces the first one.
     */
    public String decryptValue(@Nullable BiometricPrompt.CryptoObject cipherObject, String preferencesKey ) {
        String result = "";
        byte[] decodedData = null;
        byte[] decodedIV = null;
        Cipher cipher = null;

        try {
            SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
            String obfuscatedKey = preferences.getString(preferencesKey, null);
            String obfuscatedIV = preferences.getString("encryptionIv", null);
            PrivateKey decryptionKey = loadPrivateKey();

            if(decryptionKey == null)
                return result;

            if(obfuscatedKey != null) {
                // DEFAULT matches the Base64 flag savePassword uses for ciphertext, unlike the
                // NO_WRAP flag used for the public key.
                decodedData = Base64.decode(obfuscatedKey, Base64.DEFAULT);

                cipher = getCipher(null);
                cipher.init(Cipher.DECRYPT_MODE, decryptionKey);
            }

            if( obfuscatedIV != null ) {
                decodedIV = Base64.decode(obfuscatedIV, Base64.DEFAULT);

                cipher = getCipher(null);
                cipher.init(Cipher.DECRYPT_MODE, decryptionKey, new IvParameterSpec(decodedIV));
            }

            if(cipher != null) {
                byte[] dataToDecrypto = cipher.doFinal(decodedData);
                // UTF-8 mirrors the encoding savePassword applies before encrypting.
                result = new String(dataToDecrypto, "UTF-8");
            }
        } catch(IllegalBlockSizeException e) {
            Log.e("ENCRYPTION", "decryptValue: Most of the time the user is not authorized to access the key wihtout authorization. Trace:", e);
            result = "";
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | UnsupportedEncodingException e) {
            Log.e("ENCRYPTION", "decryptValue: Error decrypting", e);
            result = "";
        }

        return result;
    }

    /**
     * Any key in the Authentication file can be removed, including the flags BiometricHelper
     * reads.
     */
    public void removeValue( String key ) {
        SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Encryption needs only the public key, so it works without user authentication. RSA-2048 with
     * PKCS#1 padding takes at most 256 - 11 = 245 bytes of plaintext. A longer UTF-8 value makes
     * doFinal throw, the catch logs it, and nothing is written because apply runs last.
     */
    public void savePassword(@Nullable BiometricPrompt.CryptoObject cipherObject, String preferencesKey, String value) {
        try {
            SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            PublicKey encryptionKey = this.loadPublicKey();

            Cipher cipher = this.getCipher(cipherObject);

            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, encryptionKey);
            byte[] iv = cipher.getIV();

            byte[] dataToEncrypt = value.getBytes("UTF-8");
            byte[] data = cipher.doFinal(dataToEncrypt);
            editor.putString(preferencesKey, Base64.encodeToString(data, Base64.DEFAULT));
            // When getIV returns null, no IV entry is written, and any IV stored earlier stays in
            // place.
            if(iv != null)
                editor.putString("encryptionIv", Base64.encodeToString(iv, Base64.DEFAULT));

            Log.i("ENCRYPTION", "savePassword: Saved user password and IV into the SharedPreference with TRANSFORMATION " + KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 );
            editor.apply();
        } catch (Exception e) {
            Log.e("ENCRYPTION", "savePassword: Generic error. Cannot commit password to shared prefs.", e);
        }
    }

    /**
     * The Keystore entry is deleted before the preferences edit, so a keystore failure leaves the
     * stored public key and the fields untouched. Afterwards this instance has no key pair; a new
     * one is generated only when another instance is constructed.
     */
    public void deleteKeys() {
        try {
            KeyStore keyStore = getKeyStore();
            keyStore.deleteEntry("AndroidKeyStore");

            SharedPreferences preferences = this.context.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.remove("enc_public");
            editor.apply();

            publicKey = null;
            keyPair = null;
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            e.printStackTrace();
        }
    }
}
