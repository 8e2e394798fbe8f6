package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.DatePickerDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A view for prompting the user to select a date
 */
public class DatePickerFragment extends DialogFragment implements DatePicker.OnDateChangedListener, DialogInterface.OnClickListener
{
    /**
     * Set in onAttach and cleared in onDismiss, so no callback runs after the dialog has been
     * dismissed.
     */
    private DatePickerListener listener = null;

    /**
     * Month is zero-based, as in Calendar.MONTH. The defaults are read from and written back to a
     * Calendar, so March is stored as 2.
     */
    private int defaultYear, defaultMonth, defaultDay;
    private CharSequence acceptButton;

    private CharSequence rejectButton;
    private CharSequence title;
    private CharSequence message;

    /** Describes which dates may be selected in the DatePickerFragment */
    public enum AllowedDateType
    {
        /** any date is allowed */
        All,

        /** only dates prior to and including today may be selected */
        Past,

        /** only today and later dates may be selected */
        Future
    }

    private AllowedDateType allowedType = AllowedDateType.All;
    private TimeZone timeZone;

    /**
     * Interface allowing applications to hook into the DatePicker
     */
    public interface DatePickerListener
    {
        /**
         * When the user selects a date from the DatePicker
         */
        boolean onDateSelected(DatePickerFragment fragment, int year, int month, int day);

        /**
         * When the user dismisses or cancels the DatePicker
         */
        void onCancelled();
    }

    /**
     * Create a new instance of this dialog fragment
     * @param defaultYear The year displayed by default; specify -1 for the current year
     * @param defaultMonth The month displayed by default; specify -1 for the current month
     * @param defaultDay The day displayed by default; specify -1 for the current day
     * @param allowedDateType Specify which dates the user may select on this dialog
     * @param timeZone An alternate time zone in which to display this date; specify null for the device's default time zone
     */
    public DatePickerFragment(int defaultYear, int defaultMonth, int defaultDay, AllowedDateType allowedDateType, TimeZone timeZone)
    {
        // A negative year, month or day means "use that part of today", taken in the chosen time
        // zone. A null zone means the device default zone.
        this.allowedType = allowedDateType;
        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }
        this.timeZone = timeZone;
        // One Calendar supplies every missing part, so all of them come from the same instant.
        if (defaultYear < 0 || defaultMonth < 0 || defaultDay < 0)
        {
            Calendar calendar = Calendar.getInstance(timeZone, LocaleUtil.getAndroidFormatterLocale());
            if (defaultYear < 0)
            {
                defaultYear = calendar.get(Calendar.YEAR);
            }
            if (defaultMonth < 0)
            {
                defaultMonth = calendar.get(calendar.MONTH);
            }
            if (defaultDay < 0)
            {
                defaultDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
        }
        this.defaultYear = defaultYear;
        this.defaultMonth = defaultMonth;
        this.defaultDay = defaultDay;
    }

    /**
     * Create a new instance of this dialog fragment, displaying all dates by default and the current year, month and day.
     */
    public DatePickerFragment() {
        this(-1, -1, -1, AllowedDateType.All, null);
    }

    public void setAcceptButton(CharSequence acceptButton)
    {
        this.acceptButton = acceptButton;
    }

    public void setMessage(CharSequence message)
    {
        this.message = message;
    }

    public void setRejectButton(CharSequence rejectButton)
    {
        this.rejectButton = rejectButton;
    }

    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    /**
     * The hosting activity must implement DatePickerListener. Otherwise attaching fails with a
     * ClassCastException naming the interface.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            this.listener = (DatePickerListener) activity;
        }
        catch (ClassCastException exception)
        {
            // The activity has not implemented the DatePickerListener.
            throw new ClassCastException(activity.toString() + " does not implement " + DatePickerListener.class.getName());
        }
    }

    /**
     * The negative button reports -1 for year, month and day to mean no date. The positive button
     * reports the last values seen by onDateChanged, with the month zero-based.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_NEGATIVE:
                if (this.listener != null)
                {
                    this.listener.onDateSelected(this, -1, -1, -1);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (this.listener != null)
                {
                    this.listener.onDateSelected(this, this.pickedYear, this.pickedMonth, this.pickedDay);
                }
                break;
        }
    }

    /**
     * Restores the values written in onSaveInstanceState. These two methods must use the same keys
     * and encodings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            this.defaultYear = savedInstanceState.getInt(WP_KEY_DEFAULT_YEAR);
            this.defaultMonth = savedInstanceState.getInt(WP_KEY_DEFAULT_MONTH);
            this.defaultDay = savedInstanceState.getInt(WP_KEY_DEFAULT_DAY);
            // The allowed type is stored by name, so renaming an enum constant makes valueOf throw
            // on restore.
            this.allowedType = AllowedDateType.valueOf(savedInstanceState.getString(WP_KEY_ALLOWED_TYPE));
            this.timeZone = TimeZone.getTimeZone(savedInstanceState.getString(WP_KEY_TIME_ZONE));
            this.message = savedInstanceState.getCharSequence(WP_KEY_MESSAGE);
            this.title = savedInstanceState.getCharSequence(WP_KEY_TITLE);
            this.acceptButton = savedInstanceState.getCharSequence(WP_KEY_ACCEPT_BUTTON);
            this.rejectButton = savedInstanceState.getCharSequence(WP_KEY_REJECT_BUTTON);
            this.pickedYear = savedInstanceState.getInt(WP_KEY_PICKED_YEAR);
            this.pickedMonth = savedInstanceState.getInt(WP_KEY_PICKED_MONTH);
            this.pickedDay = savedInstanceState.getInt(WP_KEY_PICKED_DAY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        DatePickerDialogBuilder builder = new DatePickerDialogBuilder(getActivity());
        Calendar defaultDate = Calendar.getInstance(timeZone, LocaleUtil.getAndroidFormatterLocale());
        // Clearing first sets hour, minute and second to zero. Without it the default date would
        // carry the current time of day.
        defaultDate.clear();
        defaultDate.set(defaultYear, defaultMonth, defaultDay);
        builder.setCurrentDate(defaultDate);
        // The picked values start from the defaults when the dialog is first built. Accepting
        // without touching the picker therefore reports the default date.
        if (savedInstanceState == null)
        {
            pickedYear = defaultYear;
            pickedMonth = defaultMonth;
            pickedDay = defaultDay;
        }

        if (!TextUtil.isNullOrEmpty(message))
        {
            builder.setMessage(message);
        }

        CharSequence rejectButtonText = rejectButton;
        CharSequence acceptButtonText = acceptButton;
        // Null or empty button text falls back to the string resources.
        if (TextUtil.isNullOrEmpty(rejectButtonText))
        {
            rejectButtonText = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }
        if (TextUtil.isNullOrEmpty(acceptButtonText))
        {
            acceptButtonText = getString(R.string.wp_generic_done);
        }

        builder.setNegativeButton(rejectButtonText, this);
        builder.setPositiveButton(acceptButtonText, this);

        if (!TextUtil.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }

        builder.setOnDismissListener(this);
        builder.setOnDateChangedListener(this);

        // The bound is the current instant in the fragment's time zone, time of day included.
        // Future uses it as the earliest selectable date and Past as the latest.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getAndroidFormatterLocale());
        switch (this.allowedType)
        {
            case All:
            default:
                break;

            case Future:
                builder.setMinDate(now);
                break;

            case Past:
                builder.setMaxDate(now);
                break;
        }

        return builder.create();
    }

    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        pickedYear = year;
        pickedMonth = monthOfYear;
        pickedDay = dayOfMonth;
    }

    private enum DismissType
    {
        Select,
        LeaveUnspecified,
        Cancel
    }
    private DismissType dismissType = DismissType.Cancel;

    /**
     * LeaveUnspecified reports -1 values and Cancel reports onCancelled. Select adds nothing,
     * because the button click has already reported. The buttons leave Cancel, so the hosts also
     * hear onCancelled once the dialog has closed after a choice. Clearing the listener keeps a
     * later dismissal from calling back again. A configuration change also dismisses the dialog
     * before it is rebuilt; that dismissal does not reach the host.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (this.listener != null && (activity == null || !activity.isChangingConfigurations()))
        {
            if (this.dismissType == DismissType.LeaveUnspecified)
            {
                this.listener.onDateSelected(this, -1, -1, -1);
            }
            else if (this.dismissType == DismissType.Cancel)
            {
                this.listener.onCancelled();
            }
            this.listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(WP_KEY_DEFAULT_YEAR, defaultYear);
        outState.putInt(WP_KEY_DEFAULT_MONTH, defaultMonth);
        outState.putInt(WP_KEY_DEFAULT_DAY, defaultDay);
        // The zone is saved by ID and rebuilt with TimeZone.getTimeZone, which gives GMT for an ID
        // it does not recognise.
        outState.putString(WP_KEY_TIME_ZONE, timeZone.getID());
        outState.putCharSequence(WP_KEY_MESSAGE, message);
        outState.putString(WP_KEY_ALLOWED_TYPE, allowedType.name());
        outState.putCharSequence(WP_KEY_TITLE, title);
        outState.putCharSequence(WP_KEY_ACCEPT_BUTTON, acceptButton);
        outState.putCharSequence(WP_KEY_REJECT_BUTTON, rejectButton);
        outState.putInt(WP_KEY_PICKED_YEAR, pickedYear);
        outState.putInt(WP_KEY_PICKED_MONTH, pickedMonth);
        outState.putInt(WP_KEY_PICKED_DAY, pickedDay);
    }



    private static final String WP_KEY_TITLE = "epic.mychart.android.library.fragments.WPDatePickerFragment#title";
    private static final String WP_KEY_MESSAGE = "epic.mychart.android.library.fragments.WPDatePickerFragment#message";
    private static final String WP_KEY_DEFAULT_YEAR = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultYear";
    private static final String WP_KEY_DEFAULT_MONTH = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultMonth";
    private static final String WP_KEY_DEFAULT_DAY = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultDay";
    private static final String WP_KEY_ACCEPT_BUTTON = "epic.mychart.android.library.fragments.WPDatePickerFragment#acceptButton";
    private static final String WP_KEY_ALLOWED_TYPE = "epic.mychart.android.library.fragments.WPDatePickerFragment#allowedType";
    private static final String WP_KEY_TIME_ZONE = "epic.mychart.android.library.fragments.WPDatePickerFragment#tz";
    private static final String WP_KEY_REJECT_BUTTON = "epic.mychart.android.library.fragments.WPDatePickerFragment#rejectButton";
    private static final String WP_KEY_PICKED_YEAR = "epic.mychart.android.library.fragments.WPDatePickerFragment#pickedYear";
    private static final String WP_KEY_PICKED_MONTH = "epic.mychart.android.library.fragments.WPDatePickerFragment#pickedMonth";
    private static final String WP_KEY_PICKED_DAY = "epic.mychart.android.library.fragments.WPDatePickerFragment#pickedDay";
}
