/*
 * Builds an AlertDialog with an inflated TimePicker that opens on a caller-set time and can be
 * kept between an optional earliest and latest time of day. Hours and minutes are stored as ints,
 * with -1 meaning not set, and the setters must run before create(). Each change the picker
 * reports goes through validateAndNotify, which moves a time outside the bounds to the nearest
 * bound and otherwise forwards it to the caller's listener. The isUpdating flag is raised while
 * the builder writes to the picker itself, so those writes skip the range checks and go straight
 * to the listener.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.locales.FormatterUtil;

import epic.mychart.android.library.R;

public class TimePickerDialogBuilder extends AlertDialog.Builder {
    /**
     * -1 means unset; a bound counts only when both its hour and its minute are set.
     */
    private int currentHour = -1;
    private int currentMinute = -1;

    private int minHour = -1;
    private int minMinute = -1;

    private int maxHour = -1;
    private int maxMinute = -1;
    /**
     * True only while the builder itself is writing a time into the picker.
     */
    private boolean isUpdating = false;

    private TimePicker.OnTimeChangedListener timeChangedListener;
    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener listener) {
        timeChangedListener = listener;
    }

    public TimePickerDialogBuilder(Context context) {
        super(context);
    }

    /**
     * The hour is taken in 0 to 23 form whatever the display mode.
     */
    public static void setTime(TimePicker timePicker, int hour, int minute) {
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    public void applyMinTime(TimePicker timePicker) {
        if (hasMinTime()) {
            // While the flag is raised, validateAndNotify skips its range checks and forwards each
            // change to the listener, so the listener sees the clamped time.
            isUpdating = true;
            setTime(timePicker, minHour, minMinute);
            isUpdating = false;
        }
    }

    private void applyMaxTime(TimePicker timePicker) {
        if (hasMaxTime()) {
            isUpdating = true;
            setTime(timePicker, maxHour, maxMinute);
            isUpdating = false;
        }
    }

    /**
     * Compares hour first, then minute: with a minimum of 8:30, a choice of 8:15 has an equal hour
     * and 15 < 30, so it snaps to 8:30; 7:45 snaps on the hour alone.
     */
    private void validateAndNotify(TimePicker view, int hour, int minute) {
        // if selected time is out of range, move it to the nearest allowed time
        if (!isUpdating && hasMinTime() && (hour < minHour || (hour == minHour && minute < minMinute))) {
            applyMinTime(view);
        } else if (!isUpdating && hasMaxTime() && (hour > maxHour || (hour == maxHour && minute > maxMinute))) {
            // With a maximum of 17:00, a choice of 17:05 has an equal hour and 5 > 0, so it moves
            // back to 17:00.
            applyMaxTime(view);
        }
        else if(timeChangedListener != null) {
            timeChangedListener.onTimeChanged(view, hour, minute);
        }
    }

    public boolean hasMaxTime() {
        return maxHour != -1 && maxMinute != -1;
    }

    /**
     * The bounds are stored as given, with no check that the minimum is before the maximum.
     */
    public void setMaxTime(int hour, int minute) {
        maxHour = hour;
        maxMinute = minute;
    }

    public boolean hasMinTime() {
        return minHour != -1 && minMinute != -1;
    }

    public void setMinTime(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    public void setCurrentTime(int hour, int minute) {
        currentHour = hour;
        currentMinute = minute;
    }

    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frameLayout = new FrameLayout(getContext());
        View layout = inflater.inflate(R.layout.wp_time_picker_dialog, frameLayout, false);
        dialog.setView(layout);

        TimePicker timePicker = layout.findViewById(R.id.wp_timepickerdialog_timepicker);
        // The listener is attached before the initial time is written, so isUpdating is raised
        // around that write to keep the starting time from being range-checked.
        timePicker.setOnTimeChangedListener(((view, hour, minute) -> validateAndNotify(view, hour, minute)));
        isUpdating = true;
        setTime(timePicker, currentHour, currentMinute);
        // The 24-hour view is used if either the app formatter or the device setting asks for it.
        timePicker.setIs24HourView(FormatterUtil.uses24HourTime() || android.text.format.DateFormat.is24HourFormat(getContext()));
        isUpdating = false;

        return dialog;
    }
}
