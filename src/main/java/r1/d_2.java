package r1;

public final class d_2 {
    /**
     * Returns value unchanged; throws NullPointerException with message when value is null.
     */
    public static Object c(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
