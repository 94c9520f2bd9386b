/*
 * Keeps one process-wide boolean that show sets and hide or dismiss clears; it is volatile, so a
 * write on one thread is seen on others.
 */
package app.data.request;

/**
 * The application-wide busy flag: a cached load marks itself
 * under way with show(), and the screen that receives the
 * data clears it with hide() (dismiss() does the same).
 */
public abstract class LoadingIndicator {
    private static volatile boolean showing = false;

    public static void show() {
        showing = true;
    }

    public static void hide() {
        showing = false;
    }

    public static void dismiss() {
        hide();
    }
}
