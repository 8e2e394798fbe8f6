package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/** The app's alert dialog builder; it can show a progress spinner as the dialog's content. */
public class MyChartDialogBuilder extends AlertDialog.Builder {
    private boolean showProgress;

    public MyChartDialogBuilder(Context context) {
        super(context);
    }

    public MyChartDialogBuilder setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    @Override
    public AlertDialog create() {
        if (showProgress) {
            setView(new ProgressBar(getContext()));
        }
        return super.create();
    }
}
