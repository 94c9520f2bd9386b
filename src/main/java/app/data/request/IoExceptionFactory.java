/*
 * Wraps a throwable as an IOException, appending the cause's message in brackets and copying its
 * stack trace and cause.
 */
package app.data.request;

import java.io.IOException;

public abstract class IoExceptionFactory {
    public static IOException wrapException(String message, Throwable cause) {
        IOException exception = new IOException(message + " [" + cause.getMessage() + "]");
        exception.setStackTrace(cause.getStackTrace());
        exception.initCause(cause);
        return exception;
    }
}
