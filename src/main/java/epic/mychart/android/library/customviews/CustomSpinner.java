package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that can report a selection even when the same item is picked again, and that tells a
 * listener when its list opens and closes. The activity ends the open state (performClosedEvent)
 * when it regains window focus, since the spinner gets no call when its popup is dismissed.
 */
public class CustomSpinner extends AppCompatSpinner {

    public interface SpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private AdapterView.OnItemSelectedListener evenIfUnchangedListener;
    private SpinnerEventsListener spinnerEventsListener;
    private boolean openInitiated;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The listener is called for every pick, also when the picked item is already selected. */
    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        evenIfUnchangedListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && evenIfUnchangedListener != null) {
            evenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && evenIfUnchangedListener != null) {
            evenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        spinnerEventsListener = listener;
    }

    @Override
    public boolean performClick() {
        openInitiated = true;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    public boolean hasBeenOpened() {
        return openInitiated;
    }

    public void performClosedEvent() {
        openInitiated = false;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerClosed();
        }
    }
}
