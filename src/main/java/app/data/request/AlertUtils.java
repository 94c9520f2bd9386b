/*
 * Builds and shows a one-button Android alert dialog; the two other static methods forward their
 * arguments to showAlert unchanged.
 */
package app.data.request;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a dialog with a title, a message and an OK button.
 * show() and showMessage() are the same call as showAlert().
 */
public abstract class AlertUtils {
    public static void showAlert(Context context, String title, String message) {
        // A null listener on the positive button means tapping OK only closes the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void show(Context context, String title, String message) {
        showAlert(context, title, message);
    }

    public static void showMessage(Context context, String title, String message) {
        showAlert(context, title, message);
    }
}
