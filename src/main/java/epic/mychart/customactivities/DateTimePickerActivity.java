package epic.mychart.customactivities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import epic.mychart.android.R;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;

import java.util.Calendar;
import java.util.Date;

/**
 * This is a customizable date-time picker dialog.<br>
 * DateType is the way you control whether it's looking for a past or future value.<br>
 * If you don't make a timestamp for it it assumes the current time and if you don't choose a date type it assumes picking any (past or future) value.<br>
 * <br>
 * Usage:<br>
 * <b>Optional Data Points</b><br>
 * Header <br>
 * Description <br>
 * Timestamp (Expects a long, if you don't provide one it assumes the current time is the default.) <br>
 * DateType (Expects an int, if you don't provide one it assumes to allow for any DateType as the default.) <br>
 * TitlebarTitle (Changes title bar of this activity to whatever is passed in.) <br>
 */
public class DateTimePickerActivity extends TitledMyChartActivity implements DatePicker.OnDateChangedListener
{
    // DateType enumeration constants
    public enum DateType
    {
        Any(0),
        FutureOnly(1),
        PastOnly(2);

        private final int id;

        DateType(int id)
        {
            this.id = id;
        }

        public int getValue()
        {
            return id;
        }

        /**
         * Unknown ids fall back to Any; for example, 7 gives Any rather than an error. A missing
         * extra reads as 0 and also gives Any.
         */
        public static DateType getEnum(int id)
        {
            DateType type = Any;
            switch (id)
            {
                case 1:
                    type = FutureOnly;
                    break;
                case 2:
                    type = PastOnly;
                    break;
            }
            return type;
        }
    }

    // Dialog result codes
    public static final int RESULT_LEAVE_UNSPECIFIED = 1;

    // Incoming key names
    public static final String TIMESTAMP = "Timestamp",
                                HEADER = "Header",
                                DESCRIPTION = "Description",
                                DATE_TYPE = "DateType",
                                TITLEBAR_TITLE = "TitlebarTitle";

    // Error constants
    private static final int NO_ERROR = -1;

    // Layout views
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView formattedDateText;

    // Incoming data
    private String header, description, titlebarTitle;
    private DateType dateType;

    // Date object used for internal conversions
    private Calendar calendar;

    //region Properties
    public DateType getDateType()
    {
        return dateType;
    }

    public void setDateType(DateType dateType)
    {
        this.dateType = dateType;
    }
    //endregion

    @Override
    protected int layoutID()
    {
        return R.layout.datetimepicker;
    }

    @Override
    public void onCreateInitialize(Bundle savedInstanceState)
    {
        super.onCreateInitialize(savedInstanceState);
        // Get the current date and time
        calendar = Calendar.getInstance();

        // Check to see if a default date and time were passed in
        long timestamp = getIntent().getLongExtra(TIMESTAMP, 0);
        // Zero means no extra was sent, so the epoch itself and earlier times can never be a
        // default. In that case the calendar keeps the current time.
        if (timestamp > 0)
        {
            Date date = new Date(timestamp);
            calendar.setTime(date);
        }

        // Check to see if a date type was passed in
        int dateTypeInt = getIntent().getIntExtra(DATE_TYPE, 0);
        dateType = DateType.getEnum(dateTypeInt);

        // Pull out the remaining information from the incoming intent
        titlebarTitle = getIntent().getStringExtra(TITLEBAR_TITLE);
        header = getIntent().getStringExtra(HEADER);
        description = getIntent().getStringExtra(DESCRIPTION);
    }

    @Override
    protected void setupBasicLayout()
    {
        // Set the title if one was passed in
        if(!WPString.isNullOrWhiteSpace(titlebarTitle))
            ((TextView)findViewById(R.id.TitleBar_Title)).setText(titlebarTitle);

        // Setup header
        TextView headerView = (TextView)findViewById(R.id.datetimepicker_header);
        if(!WPString.isNullOrWhiteSpace(header))
        {
            headerView.setText(header);
            headerView.setVisibility(View.VISIBLE);
        }
        else // Hide it if blank so that the description may close to take its place
            headerView.setVisibility(View.GONE);

        // Setup description
        TextView descriptionView = (TextView)findViewById(R.id.datetimepicker_description);
        if(!WPString.isNullOrWhiteSpace(description))
        {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }
        else // Hide the box
            descriptionView.setVisibility(View.GONE);

        // Setup picker widgets
        datePicker = (DatePicker)findViewById(R.id.datetimepicker_datePicker);
        // Attach the UI event, the second parameter.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

        timePicker = (TimePicker)findViewById(R.id.datetimepicker_timePicker);
        // Init widget with the configured time
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // Setup formatted text box for Date
        formattedDateText = (TextView)findViewById(R.id.datetimepicker_dateText);
    }

    // Validate the information and send it back
    private boolean setResultOK()
    {
        // Clear focus on the date/time picker to make sure it has the data that is displayed
        datePicker.clearFocus();
        timePicker.clearFocus();

        // Copy the date/time info back over to the calendar for easy conversion
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

        // Seconds and milliseconds are never reset, so the result keeps those of the starting
        // time. For example, a start of 10:15:42 picked as 11:30 yields 11:30:42.
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

        // Get the current time stamp
        Date date = calendar.getTime();

        // On failure an alert is shown, no result is set, and the activity stays open.
        boolean result = isValidDate(date);

        // if result valid, return the date
        if (result)
        {
            // Add the timestamp to the intent and return to caller
            Intent resultIntent = new Intent();
            resultIntent.putExtra(TIMESTAMP, date.getTime());
            setResult(RESULT_OK, resultIntent);
        }

        return result;
    }

    //region Date Validation Check
    private boolean isValidDate(Date date)
    {
        // Validate date against expected date type
        boolean result = true;
        int messageID = NO_ERROR;
        Date now = new Date();

        switch (dateType)
        {
            case Any:
                break;
            case FutureOnly:
                // The comparison is strict, so a time equal to now fails FutureOnly and likewise
                // fails PastOnly below. "now" is taken when Done is pressed, not when the activity
                // opened.
                if (date.after(now) == false)
                {
                    result = false;
                    messageID = R.string.datetimepicker_errorPickFutureDate;
                }
                break;
            case PastOnly:
                if (date.before(now) == false)
                {
                    result = false;
                    messageID = R.string.datetimepicker_errorPickPastDate;
                }
                break;
        }

        // Alert the user of the issue
        if (messageID != NO_ERROR)
        {
            displayOkAlert(messageID);
        }

        return result;
    }
    //endregion

    //region Button Handlers
    // If user doesn't know what date time they want, give this as a dismissal offramp.
    public void leaveUnspecified(@SuppressWarnings("unused") View v)
    {
        // Result code 1 equals Activity.RESULT_FIRST_USER, so callers can tell it apart from
        // RESULT_OK (-1) and RESULT_CANCELED (0). No timestamp is returned.
        setResult(RESULT_LEAVE_UNSPECIFIED);
        finish();
    }

    // Give date time to caller
    public void done(@SuppressWarnings("unused") View v)
    {
        // Finishes only when the chosen time passed validation.
        if(setResultOK())
        {
            finish();
        }
    }
    //endregion

    @Override
    protected void packInstanceState(Bundle savedInstanceState)
    {
    }
    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {
    }

    //region UI Updating
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        setFormattedDateText(year, monthOfYear, dayOfMonth);
    }

    // Helper function for converting gregorian numbers into date and updating the picker
    private void setFormattedDateText(int year, int month, int day)
    {
        // Date's deprecated constructor counts years from 1900
        Date date = new Date(year - 1900, month, day);
        setFormattedDateText(date);
    }

    // Helper function for updating picker
    private void setFormattedDateText(Date date)
    {
        formattedDateText.setText(WPDate.DateToString(this, date, WPDate.DateFormatType.FULL));
    }
    //endregion

    //region Lifecycle methods
    @Override
    protected void displayData()
    {
        // Reads from the picker rather than the calendar, so the text matches what the user sees,
        // including after a rotation.
        setFormattedDateText(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
    }

    @Override
    protected void doLoad()
    {
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object object)
    {
        return false;
    }

    /**
     * Nothing loads in the background, so the data is ready at once.
     */
    @Override
    protected boolean isDataReady()
    {
        return true;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }
    //endregion

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // This block of code is intended to keep the state of the controls during orientation change.
        super.onConfigurationChanged(newConfig);

        // Capture the user's choices before the layout is rebuilt. setupBasicLayout initializes
        // the new pickers from the calendar, which still holds the starting value, so any edits
        // would otherwise be lost.
        int currentHour = timePicker.getCurrentHour();
        int currentMinute = timePicker.getCurrentMinute();
        int currentYear = datePicker.getYear();
        int currentMonth = datePicker.getMonth();
        int currentDay = datePicker.getDayOfMonth();

        // Ensure basic layout has run again after loading up the correct style for the new orientation
        initLayout();
        setupTitleLayout();
        setupTitleListeners();
        setupBasicLayout();

        timePicker.setCurrentHour(currentHour);
        timePicker.setCurrentMinute(currentMinute);
        // Months are zero-based throughout, matching Calendar.MONTH, the DatePicker and the Date
        // constructor, so March is 2 everywhere and needs no conversion.
        datePicker.init(currentYear, currentMonth, currentDay, this);

        // Update data
        displayData();
    }
}
