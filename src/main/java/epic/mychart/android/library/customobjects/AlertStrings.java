package epic.mychart.android.library.customobjects;

import android.content.Context;

import epic.mychart.android.library.dialogs.DialogHelper;

/** The title and message of an alert, shown with an OK button. */
public class AlertStrings {
    private final String title;
    private final String message;

    public AlertStrings(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void show(Context context) {
        DialogHelper.showDialog(context, title, message);
    }
}
