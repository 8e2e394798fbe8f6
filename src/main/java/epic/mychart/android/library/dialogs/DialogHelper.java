package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows message dialogs and two-button choices. Texts are Strings or string resource ids; null,
 * "" and 0 leave a title out (see AlertDialogHelper).
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /** Callbacks of a two-button choice. */
    public interface DialogCallbacks {
        void onPositive(DialogInterface dialog, int which);

        void onNegative(DialogInterface dialog, int which);

        void onCancel(DialogInterface dialog);
    }

    /** A message with an OK button. */
    public static AlertDialog showDialog(Context context, Object title, Object message) {
        return AlertDialogHelper.showOneButton(context, title, message, null, null);
    }

    public static AlertDialog showMessage(Context context, Object message) {
        return AlertDialogHelper.showOneButton(context, null, message, null, null);
    }

    public static AlertDialog showDialog(Context context, Object title, Object message, Object positiveButton,
                                         Object negativeButton, DialogCallbacks callbacks) {
        return new MyChartDialogBuilder(context)
                .setTitle(AlertDialogHelper.text(context, title))
                .setMessage(AlertDialogHelper.text(context, message))
                .setPositiveButton(AlertDialogHelper.text(context, positiveButton), callbacks::onPositive)
                .setNegativeButton(AlertDialogHelper.text(context, negativeButton), callbacks::onNegative)
                .setOnCancelListener(callbacks::onCancel)
                .show();
    }
}
