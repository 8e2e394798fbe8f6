/*
 * Builds an AlertDialog around an inflated DatePicker that opens on a caller-set date and can be
 * bounded by an optional earliest and latest day. The setters only store state on the builder, and
 * create() reads it, so set the current date and any bounds before calling create(). create() and
 * every date change both read currentDate, so leaving it null makes them throw. Each change the
 * picker reports goes through validateAndNotify, which moves an out-of-range date back to the
 * nearest bound and forwards only in-range dates to the caller's listener.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;

public class DatePickerDialogBuilder extends AlertDialog.Builder {
    private Calendar currentDate;
    private Calendar minDate;
    private Calendar maxDate;

    /**
     * Receives only dates inside the bounds; when null, in-range changes are accepted without
     * notifying anyone.
     */
    private DatePicker.OnDateChangedListener dateChangedListener;
    public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener) {
        dateChangedListener = listener;
    }

    public DatePickerDialogBuilder(Context context) {
        super(context);
    }

    /**
     * minDate is stored at midnight of its day, so any time on that day counts as on or after it;
     * with no minimum, every date passes.
     */
    protected boolean isOnOrAfterMinDate(Calendar date) {
        if (minDate != null) {
            return !minDate.after(date);
        }

        return true;
    }

    /**
     * maxDate is stored as the last millisecond of its day, so any time on that day passes; with
     * no maximum, every date passes.
     */
    protected boolean isOnOrBeforeMaxDate(Calendar date) {
        if (maxDate != null) {
            return !maxDate.before(date);
        }

        return true;
    }

    public void setCurrentDate(Calendar currentDate) {
        this.currentDate = currentDate;
    }

    public void setMaxDate(Calendar maxDate) {
        if(maxDate != null) {
            // The maximum is the last millisecond of the given day.
            this.maxDate = Calendar.getInstance(maxDate.getTimeZone(), LocaleUtil.getAndroidFormatterLocale());
            // Clearing drops the time of day, so only the given day's year, month and day survive
            // in the copy.
            this.maxDate.clear();
            this.maxDate.set(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
            // For a maximum of day D at 14:30, the copy is D 00:00:00.000, then D+1 00:00, then D
            // 23:59:59.999 after the next line; adding a day rolls over month and year ends
            // correctly.
            this.maxDate.add(Calendar.DATE, 1);
            this.maxDate.add(Calendar.MILLISECOND, -1);
        } else {
            this.maxDate = null;
        }
    }

    public void setMinDate(Calendar minDate) {
        if(minDate != null) {
            // The copy keeps the caller's time zone so the year, month and day fields name the
            // same day, set at midnight.
            this.minDate = Calendar.getInstance(minDate.getTimeZone(), LocaleUtil.getAndroidFormatterLocale());
            this.minDate.clear();
            this.minDate.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
        } else {
            this.minDate = null;
        }
    }

    /**
     * month is zero-based, as the picker reports it, and newDate is built at midnight in
     * currentDate's time zone so it compares by day with the bounds.
     */
    private void validateAndNotify(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar newDate = Calendar.getInstance(currentDate.getTimeZone(), LocaleUtil.getAndroidFormatterLocale());
        newDate.clear();
        newDate.set(year, month, dayOfMonth);

        // Move the DatePicker back into range if the date is out of bounds.
        if (!isOnOrAfterMinDate(newDate)) {
            // The out-of-range date is not forwarded; the picker is moved to the bound's day
            // instead.
            view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
        } else if (!isOnOrBeforeMaxDate(newDate)) {
            // maxDate still falls on the chosen last day, so its fields give that day.
            view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
        } else if(dateChangedListener != null) {
            dateChangedListener.onDateChanged(view, year, month, dayOfMonth);
        }
    }

    @Override
    public AlertDialog create() {
        // The dialog is built from the builder's settings first, and the picker layout is set as
        // its view afterwards.
        final AlertDialog dialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The FrameLayout only gives inflate a parent for resolving layout parameters; with
        // attachToRoot false, the layout is not added to it.
        FrameLayout frameLayout = new FrameLayout(getContext());
        View layout = inflater.inflate(R.layout.wp_date_picker_dialog, frameLayout, false);
        dialog.setView(layout);

        DatePicker datePicker = layout.findViewById(R.id.wp_datepickerdialog_datepicker);
        // init sets the starting date and the listener in one call, so every later change passes
        // through validateAndNotify.
        datePicker.init(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),
                (view, year, month, dayOfMonth) -> validateAndNotify(view, year, month, dayOfMonth));
        // The picker's own limits use the same instants as the range checks in validateAndNotify.
        if(minDate != null) {
            datePicker.setMinDate(minDate.getTimeInMillis());
        }
        if(maxDate != null) {
            datePicker.setMaxDate(maxDate.getTimeInMillis());
        }

        return dialog;
    }
}
