/*
 * Shows a time-of-day picker dialog and reports the chosen hour and minute to the hosting
 * activity. newInstance turns negative default values into the current time in the given time zone
 * and packs the defaults, the zone and the allowed range into the arguments. onCreate reads its
 * settings from the arguments if any are left, otherwise from the saved state, otherwise from the
 * current time. onDestroyView empties the arguments, so a recreated fragment falls back to the
 * saved state. onCreateDialog sets the picker to the defaults and applies any bound, onTimeChanged
 * tracks the picked values, the buttons report through onTimeSelected, and onDismiss reports once
 * whether a time was accepted.
 */
package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.TimePickerDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A Fragment used to prompt the user for a time of day
 */
public class TimePickerFragment extends DialogFragment
        implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener
{
    /**
     * Set in onAttach from the activity. It is cleared in onDismiss after onDismissed has been
     * reported, so a later dismissal sends nothing.
     */
    private TimePickerListener listener = null;

    /**
     * The hour is on a 24-hour clock, 0 to 23, as Calendar.HOUR_OF_DAY gives it.
     */
    private int defaultHour;
    private int defaultMinute;

    /**
     * These are set only through the setters, not through the arguments, so they survive
     * recreation only by way of onSaveInstanceState. A null or empty value means the title or
     * message is left out, or a button falls back to a string resource.
     */
    private CharSequence acceptButton;
    private CharSequence rejectButton;
    private CharSequence title;
    private CharSequence message;

    /**
     * The same keys serve both the arguments Bundle and the saved-state Bundle, which is what lets
     * onCreate read either one.
     */
    private static final String KEY_TITLE = "epic.mychart.android.library.fragments.WPTimePickerFragment#title";
    private static final String KEY_MESSAGE = "epic.mychart.android.library.fragments.WPTimePickerFragment#message";
    private static final String KEY_DEFAULT_HOUR = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour";
    private static final String KEY_DEFAULT_MINUTE = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute";
    private static final String KEY_ACCEPT_BUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton";
    private static final String KEY_ALLOWED_TYPE = "epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType";
    private static final String KEY_TIME_ZONE = "epic.mychart.android.library.fragments.WPTimePickerFragment#tz";
    private static final String KEY_REJECT_BUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton";

    /**
     * Set only by the positive button. onDismiss passes it on, so the host can tell an accepted
     * time from a cancel or a leave-unspecified.
     */
    private boolean timeAccepted;
    /**
     * These hold -1 until onCreateDialog copies the defaults into them.
     */
    private int pickedHour = -1;
    private int pickedMinute = -1;

    /** Interface defined for callbacks from this Fragment */
    public interface TimePickerListener
    {
        /**
         * Tell a listener when the user selects a time
         *
         * @param fragment The TimePickerFragment
         * @param hour     The hour selected
         * @param minute   The minute selected
         */
        boolean onTimeSelected(TimePickerFragment fragment, int hour, int minute);

        /**
         * Tell a listener when the user dismisses the dialogue
         *
         * @param timeSelected true if the user accepted a time
         */
        void onDismissed(boolean timeSelected);
    }

    /**
     * Past caps the picker at the current time and Future sets the current time as the lowest
     * choice. The bound is taken when the dialog is built, not when the user picks.
     */
    public enum AllowedTimeType
    {
        All,
        Past,
        Future
    }

    private AllowedTimeType allowedType;
    private TimeZone timeZone;

    /**
     * Create a new instance of this fragment
     *
     * @param defaultHour        The default hour to display in the picker on a 24-hour clock
     * @param defaultMinute      The default minute to display in the picker
     * @param allowedTimeType    Choose which times the user may select in this picker
     * @param timeZone           Choose the time zone in which this time is displayed; specify null for the device's default timezone
     */
    public static TimePickerFragment newInstance(int defaultHour, int defaultMinute, AllowedTimeType allowedTimeType, TimeZone timeZone)
    {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }
        args.putString(KEY_TIME_ZONE, timeZone.getID());
        if (defaultHour < 0 || defaultMinute < 0)
        {
            // A Calendar is built only when at least one default has to come from the clock.
            Calendar calendar = Calendar.getInstance(timeZone, LocaleUtil.getAndroidFormatterLocale());
            if (defaultHour < 0)
            {
                // Example: newInstance(-1, 30, Future, null) at 14:05 local time stores hour 14
                // and minute 30, because only the negative value is replaced.
                defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
            }
            if (defaultMinute < 0)
            {
                defaultMinute = calendar.get(Calendar.MINUTE);
            }
        }
        args.putInt(KEY_DEFAULT_HOUR, defaultHour);
        args.putInt(KEY_DEFAULT_MINUTE, defaultMinute);
        // allowedTimeType must not be null, since its name is taken here and parsed again with
        // valueOf in onCreate.
        args.putString(KEY_ALLOWED_TYPE, allowedTimeType.name());
        fragment.setArguments(args);
        return fragment;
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

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // This fails with ClassCastException when the host activity does not implement
            // TimePickerListener.
            this.listener = (TimePickerListener) activity;
        }
        catch (ClassCastException exception)
        {
            // The activity has not implemented the TimePickerListener.
            throw new ClassCastException(activity.toString() + " does not implement epic.mychart.android.library.fragments.WPTimePickerFragment.WPTimePickerListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            // Leave-unspecified reports -1 for both values and leaves timeAccepted false.
            case DialogInterface.BUTTON_NEGATIVE:
                this.listener.onTimeSelected(this, -1, -1);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The flag is set before the report so that the dismissal that follows sees true.
                this.timeAccepted = true;
                this.listener.onTimeSelected(this, this.pickedHour, this.pickedMinute);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Requiring a non-empty Bundle matters: after onDestroyView clears the arguments, a
        // recreated fragment skips this branch and restores from the saved state instead.
        if (args != null && args.size() > 0)
        {
            this.defaultHour = args.getInt(KEY_DEFAULT_HOUR);
            this.defaultMinute = args.getInt(KEY_DEFAULT_MINUTE);
            this.timeZone = TimeZone.getTimeZone(args.getString(KEY_TIME_ZONE));
            this.allowedType = AllowedTimeType.valueOf(args.getString(KEY_ALLOWED_TYPE));
        }
        else if (savedInstanceState != null)
        {
            this.defaultHour = savedInstanceState.getInt(KEY_DEFAULT_HOUR);
            this.defaultMinute = savedInstanceState.getInt(KEY_DEFAULT_MINUTE);
            this.allowedType = AllowedTimeType.valueOf(savedInstanceState.getString(KEY_ALLOWED_TYPE));
            this.timeZone = TimeZone.getTimeZone(savedInstanceState.getString(KEY_TIME_ZONE));
            this.message = savedInstanceState.getCharSequence(KEY_MESSAGE);
            this.title = savedInstanceState.getCharSequence(KEY_TITLE);
            this.acceptButton = savedInstanceState.getCharSequence(KEY_ACCEPT_BUTTON);
            this.rejectButton = savedInstanceState.getCharSequence(KEY_REJECT_BUTTON);
        }
        else
        {
            // With neither arguments nor saved state, the picker opens at the current time in the
            // device zone, with no bound.
            this.timeZone = TimeZone.getDefault();
            Calendar calendar = Calendar.getInstance(timeZone, LocaleUtil.getAndroidFormatterLocale());
            this.defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
            this.defaultMinute = calendar.get(Calendar.MINUTE);
            this.allowedType = AllowedTimeType.All;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        TimePickerDialogBuilder builder = new TimePickerDialogBuilder(getActivity());

        builder.setCurrentTime(defaultHour, defaultMinute);
        // The picked values are reset to the defaults each time the dialog is built, so accepting
        // an untouched picker reports the default time.
        pickedHour = defaultHour;
        pickedMinute = defaultMinute;

        if (!TextUtil.isNullOrEmpty(message))
        {
            builder.setMessage(message);
        }
        CharSequence acceptButtonText = acceptButton;
        CharSequence rejectButtonText = rejectButton;
        if (TextUtil.isNullOrEmpty(acceptButtonText))
        {
            acceptButtonText = getString(R.string.wp_generic_done);
        }
        if (TextUtil.isNullOrEmpty(rejectButtonText))
        {
            rejectButtonText = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }
        builder.setNegativeButton(rejectButtonText, this);
        builder.setPositiveButton(acceptButtonText, this);
        if (!TextUtil.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }
        // The fragment itself receives the dismissal, so onDismiss can report to the listener.
        builder.setOnDismissListener(this);
        builder.setOnTimeChangedListener(this);

        // Example: with Past at 09:40, the latest time that can be chosen is 09:40.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getAndroidFormatterLocale());
        switch (this.allowedType)
        {
            case All:
            default:
                break;

            case Past:
                builder.setMaxTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;

            case Future:
                builder.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;
        }

        return builder.create();
    }

    /**
     * When the fragment's view is destroyed, clear its arguments.
     */
    @Override
    public void onDestroyView() {
        // Clearing the arguments makes the size check in onCreate fail on recreation, which
        // switches the restore to the saved state.
        super.onDestroyView();
        Bundle args = getArguments();
        if (args != null)
        {
            args.clear();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Nothing is reported while the activity is changing configuration, because the dialog is
        // rebuilt afterwards. Clearing the listener keeps the report to one per fragment.
        if (listener != null && (activity == null || !activity.isChangingConfigurations()))
        {
            listener.onDismissed(timeAccepted);
            listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The text settings and the defaults are saved here, but the picked values are not, since
        // onCreateDialog resets them anyway.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DEFAULT_HOUR, defaultHour);
        outState.putInt(KEY_DEFAULT_MINUTE, defaultMinute);
        outState.putString(KEY_TIME_ZONE, timeZone.getID());
        outState.putCharSequence(KEY_MESSAGE, message);
        outState.putString(KEY_ALLOWED_TYPE, allowedType.name());
        outState.putCharSequence(KEY_TITLE, title);
        outState.putCharSequence(KEY_REJECT_BUTTON, rejectButton);
        outState.putCharSequence(KEY_ACCEPT_BUTTON, acceptButton);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute)
    {
        // This keeps the last value the picker showed, which the positive button then reports.
        this.pickedHour = hour;
        this.pickedMinute = minute;
    }

}
