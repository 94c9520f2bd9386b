package app.data.request;

import java.io.IOException;

public abstract class IoExceptionFactory {
    public static IOException wrapException(String str, Throwable th) {
        IOException iOException = new IOException(str + " [" + th.getMessage() + "]");
        iOException.setStackTrace(th.getStackTrace());
        iOException.initCause(th);
        return iOException;
    }
}
