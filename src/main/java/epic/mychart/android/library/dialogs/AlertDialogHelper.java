/*
 * Every public method funnels into showTwoButtons or showOneButton. These resolve each text
 * through text(), fall back to the platform OK and Cancel labels for a missing button text, and
 * build the dialog with MyChartDialogBuilder. The dialog is shown at once and then returned.
 * Listener calls are null-checked, so a null listener still gives buttons that simply close the
 * dialog. Only the two-button form sets whether the dialog is cancelable; the one-button path
 * never calls setCancelable.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Shows the app's alerts: a message with one button, or a question with a positive and a negative
 * button. Each text is given as a String or as a string resource id; null, "" and 0 leave a title
 * out and give a button its standard label (OK, Cancel).
 */
public final class AlertDialogHelper {

    private AlertDialogHelper() {
    }

    /** Listener of a two-button alert. */
    public interface DialogActionListener {
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /** Listener of a one-button alert. */
    public interface AlertDialogListener {
        void onClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    // region Two buttons

    public static AlertDialog showAlertDialog(Context context, Object title, Object message, Object positiveButton,
                                              Object negativeButton, DialogActionListener listener) {
        // Cancelable by default, so the user can cancel the dialog; the listener hears of that
        // only through onDismiss.
        return showTwoButtons(context, title, message, positiveButton, negativeButton, true, listener);
    }

    public static AlertDialog showAlertDialog(Context context, Object title, Object message, Object positiveButton,
                                              Object negativeButton, boolean cancelable, DialogActionListener listener) {
        return showTwoButtons(context, title, message, positiveButton, negativeButton, cancelable, listener);
    }

    // endregion

    // region One button

    public static AlertDialog showAlertDialog(Context context, Object title, Object message, Object button, AlertDialogListener listener) {
        return showOneButton(context, title, message, button, listener);
    }

    public static AlertDialog showAlert(Context context, Object message) {
        // No title, the OK label, and no listener, so nothing is told when it closes.
        return showOneButton(context, null, message, null, null);
    }

    public static AlertDialog showErrorAlert(Context context, Object message) {
        // The same as showAlert(context, message), but with a fixed title resource.
        return showOneButton(context, R.string.wp_generic_unknownerrortitle, message, null, null);
    }

    public static AlertDialog showAlert(Context context, Object title, Object message) {
        return showOneButton(context, title, message, null, null);
    }

    // endregion

    private static AlertDialog showTwoButtons(Context context, Object title, Object message, Object positiveButton,
                                              Object negativeButton, boolean cancelable, DialogActionListener listener) {
        // Resolved first so that a missing text can be replaced by the platform label below. For
        // example, a positiveButton of 0 resolves to null, and the button reads OK.
        CharSequence positive = text(context, positiveButton);
        CharSequence negative = text(context, negativeButton);
        return new MyChartDialogBuilder(context)
                .setTitle(text(context, title))
                .setMessage(text(context, message))
                .setCancelable(cancelable)
                .setPositiveButton(positive != null ? positive : context.getString(android.R.string.ok), (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositiveClick(dialog, which);
                    }
                })
                .setNegativeButton(negative != null ? negative : context.getString(android.R.string.cancel), (dialog, which) -> {
                    if (listener != null) {
                        listener.onNegativeClick(dialog, which);
                    }
                })
                .setOnDismissListener(dialog -> {
                    // A button click also closes the dialog, so this runs after either click
                    // handler as well as on cancel.
                    if (listener != null) {
                        listener.onDismiss(dialog);
                    }
                })
                .show();
    }

    static AlertDialog showOneButton(Context context, Object title, Object message, Object button, AlertDialogListener listener) {
        CharSequence buttonText = text(context, button);
        return new MyChartDialogBuilder(context)
                .setTitle(text(context, title))
                .setMessage(text(context, message))
                .setPositiveButton(buttonText != null ? buttonText : context.getString(android.R.string.ok), (dialog, which) -> {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                })
                .setOnDismissListener(dialog -> {
                    if (listener != null) {
                        listener.onDismiss(dialog);
                    }
                })
                .show();
    }

    /** A String, or a string resource id; null, "" and 0 give null. */
    static CharSequence text(Context context, Object value) {
        // Integer is checked first, so a resource id is never shown as text. An id of 0 is not a
        // valid resource and means "none".
        if (value instanceof Integer) {
            int resId = (Integer) value;
            return resId == 0 ? null : context.getString(resId);
        }
        // An empty string counts as absent, so "" gives no title and the default button label. A
        // value of any other type, a Long for example, also gives null.
        if (value instanceof CharSequence && ((CharSequence) value).length() > 0) {
            return (CharSequence) value;
        }
        return null;
    }
}
