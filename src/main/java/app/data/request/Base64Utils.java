/*
 * Converts bytes to single-line Base64 text and back, rethrowing decode errors through
 * IoExceptionFactory.
 */
package app.data.request;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text for bytes (pictures, documents) and back.
 */
public abstract class Base64Utils {
    public static String encode(byte[] data) {
        // NO_WRAP keeps the whole output on one line, with no line breaks inserted.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Base64.decode reports malformed text with IllegalArgumentException; it is rethrown
            // here with that exception as the cause.
            throw IoExceptionFactory.wrapException("Base64 error", e);
        }
    }
}
