/*
 * Encrypts and decrypts byte arrays and strings with AES under a key derived from a password on
 * every call, and converts between bytes and upper-case hex text. Each public encrypt or decrypt
 * method calls deriveKey and then encryptAes or decryptAes. The string variants also hex-encode
 * the ciphertext on the way out and hex-decode it on the way in, so decryptString accepts exactly
 * what encryptString produced. No state is shared between calls, and sha1Hex is a separate digest
 * helper.
 */
package app.data.request;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {
    /**
     * Writes one byte as two upper-case hex digits, high nibble first. The mask after the shift
     * removes sign extension, so 0xA7 gives 'A' then '7' rather than a negative index.
     */
    private static void appendHexByte(StringBuffer buf, byte b) {
        String hexDigits = "0123456789ABCDEF";
        buf.append(hexDigits.charAt((b >> 4) & 0x0f));
        buf.append(hexDigits.charAt(b & 0x0f));
    }

    /**
     * Uses the same "AES" transformation string as encryptAes, so each side gets the same provider
     * default mode and padding. A key that is not 16, 24 or 32 bytes makes init throw
     * InvalidKeyException.
     */
    private static byte[] decryptAes(byte[] keyData, byte[] cipherTextData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(cipherTextData);
    }

    public static byte[] decryptBytes(byte[] ciphertextBytes, String password) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The password is turned into bytes with the platform default charset, and on API 28 and
        // above deriveKey ignores it.
        return decryptAes(deriveKey(password.getBytes()), ciphertextBytes);
    }

    public static String decryptString(String ciphertext, String password) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The ciphertext must be hex text. An odd trailing character is dropped by hexToBytes, and
        // the plaintext bytes are decoded with the default charset.
        byte[] plaintext = decryptAes(deriveKey(password.getBytes()), hexToBytes(ciphertext));
        return new String(plaintext);
    }

    private static byte[] encryptAes(byte[] keyData, byte[] clearTextData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(clearTextData);
    }

    public static byte[] encryptBytes(byte[] clearTextBytes, String password) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encryptAes(deriveKey(password.getBytes()), clearTextBytes);
    }

    public static String encryptString(String clearText, String password) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] cypherText = encryptAes(deriveKey(password.getBytes()), clearText.getBytes());

        // The result is upper-case hex and twice as long as the ciphertext, e.g. 16 ciphertext
        // bytes give 32 characters.
        return bytesToHex(cypherText);
    }

    /**
     * Returns raw AES key bytes; passwordBytes only matters on the pre-28 branch.
     */
    private static byte[] deriveKey(byte[] passwordBytes) throws NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT >= 28) {
            // Fixed key on API 28+, which the setting mypayroll.datakey supplies at run time;
            // the seeded SHA1PRNG derivation below is used on older versions
            return hexToBytes(System.getProperty("mypayroll.datakey", "YOUR_AES_KEY_HEX"));
        } else {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", new FixedSeedProvider());
            // The password seeds the generator before kgen draws any bytes from it to build the
            // key.
            sr.setSeed(passwordBytes);
            // 256 bits yields a 32-byte key from getEncoded.
            kgen.init(256, sr);
            SecretKey skey = kgen.generateKey();
            return skey.getEncoded();
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns 40 lower-case hex characters. Any exception, including a
     * null input, is printed and turned into a null result.
     */
    public static String sha1Hex(String clearText) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = clearText.getBytes("UTF-8");
            mDigest.update(bytes, 0, bytes.length);
            byte[] sha1hash = mDigest.digest();
            StringBuilder hexString = new StringBuilder();

            for (byte aSha1hash : sha1hash) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
                // 0x05 becomes 261, then "105", then "05".
                String s = Integer.toString((aSha1hash & 0xff) + 0x100, 16).substring(1);
                hexString.append(s);
            }

            return hexString.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Converts a string in hex notation to a byte array.
     *
     * @param dataString A hexadecimal representation of the data.
     * @return The Byte Array of the hex string.
     */
    public static byte[] hexToBytes(String dataString) {
        // Integer division drops an odd trailing character, e.g. "0AFF1" gives two bytes. "FF"
        // parses to 255, and byteValue turns it into -1; non-hex pairs throw
        // NumberFormatException.
        byte inData[] = new byte[dataString.length() / 2];
        for (int i = 0; i < inData.length; i++) {
            inData[i] = Integer.valueOf(dataString.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return inData;
    }

    /**
     * Converts a byte array to an upper-case hex notation string.
     *
     * @param data The byte array of data to encode in hex.
     * @return The hex encoded string, or an empty string for null.
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }

        // Capacity is preset to two characters per byte, and an empty array yields an empty
        // string.
        StringBuffer hex = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++)
            appendHexByte(hex, data[i]);
        return hex.toString();
    }
}
