package epic.mychart.android.library.customviews;

import android.view.View;
import android.widget.TextView;

/** A SelectionSpinner on a text view, e.g. the cancel-reason picker. */
public class PopupPicker extends SelectionSpinner {
    public PopupPicker(TextView textView, int promptResId) {
        super(textView, promptResId);
    }

    public TextView getTextView() {
        return getView();
    }

    public void setOnSelectionListener(View.OnClickListener listener) {
        setOnItemSelectedListener(listener);
    }
}
