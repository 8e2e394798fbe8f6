package epic.mychart.android.library.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** Shows one-button alerts. */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * A null title shows none; a null button text shows OK. Texts are Strings or string resource
     * ids (see AlertDialogHelper).
     */
    public static AlertDialog showAlert(Context context, Object title, Object message, Object buttonText, AlertDialogHelper.AlertDialogListener listener) {
        return AlertDialogHelper.showOneButton(context, title, message, buttonText, listener);
    }
}
