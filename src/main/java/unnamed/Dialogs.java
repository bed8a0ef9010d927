/*
 * Shows a title and a message with a single OK button, which only dismisses the dialog; nothing is
 * called back.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Message dialogs of the screens.
 */
public class Dialogs {

    public static void show(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
