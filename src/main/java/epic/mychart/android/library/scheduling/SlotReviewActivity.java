/*
 * Shows the server's review of one appointment slot and then books it. onCreate reads the slot,
 * the reason index and a map of provider IDs to department ID lists from the intent. loadContent
 * posts a review request built from those values, and the parsed reply goes into slotReviewInfo.
 * onContentReady then fills the date, time, department, provider, instructions and warnings views,
 * or shows an error. Scheduling posts a second request built from the same shared XML plus the
 * user's comments. canSchedule gates that request, and success returns the user to the
 * appointments screen. The arguments must be read before loadContent runs, because commonXML
 * builds its XML from them.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.utilities.ResponseParser;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

/** Activity responsible for displaying a Slot Review from the MyChart-Server and scheduling the selected appointment */
public class SlotReviewActivity extends TitledMyChartActivity
{
    // --------------------- Activity Variables --------------------- //

    protected static final String SLOT = "epic.mychart.scheduling.SlotReviewActivity.intent_extra_slot";
    /**
     * Read with getLongExtra and a default of -1, so a missing extra is sent as -1 in
     * ReasonForVisitIndex.
     */
    protected static final String REASON_INDEX = "epic.mychart.scheduling.SlotReviewActivity.intent_extra_reason_index";
    /**
     * Serialized HashMap whose keys are provider IDs and whose values are lists of department IDs
     * for that provider.
     */
    protected static final String PROVIDER_IDS = "epic.mychart.scheduling.SlotReviewActivity.intent_extra_provider_ids";

    /**
     * Null until a review reply parses or handleSession restores retained state; canSchedule and
     * isDataAvailable test it before use.
     */
    private SlotReviewInformation slotReviewInfo;

    // --------------------- Arguments --------------------- /

    private Slot slot;
    private long reasonIndex;
    /**
     * commonXML writes one SlotRequestProvider element per key, holding one SlotDepartment per
     * listed ID.
     */
    private HashMap<String, ArrayList<String>> serIDs;

    // --------------------- Views --------------------- /

    private View contentView;
    private View loadingView;
    private EditText commentsView;
    private Button scheduleButton;
    private TextView titleView;
    private TextView warningsView;
    private TextView instructionsView;
    // Department info
    private TextView departmentView;
    private TextView phoneView;
    private TextView providerView;
    private TextView directionsView;
    // Date info
    private View clockView;
    private TextView hoursView;
    private TextView minutesView;
    private TextView ampmView;
    private TextView dateView;

    // --------------------- Constants --------------------- //

    // Maximum number of characters allowed in the comments.
    private static final int COMMENTS_LENGTH_MAX = 100;
	private final boolean useTeams = false;

    // --------------------- TitledMyChartActivity overrides --------------------- //

    /** Reads the slot, reason and provider arguments from the intent */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        slot = intent.getParcelableExtra(SLOT);
        // A missing reason extra gives -1, which is not checked here.
        reasonIndex = intent.getLongExtra(REASON_INDEX, -1);
        // Unchecked cast of the serialized extra; commonXML iterates this map, so it must be
        // present before loadContent builds the request.
        serIDs =  (HashMap<String, ArrayList<String>>)intent.getSerializableExtra(PROVIDER_IDS);
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutResId()
    {
        return R.layout.slotreview;
    }

    /** {@inheritDoc} */
    @Override
    protected void loadContent()
    {
        // Requests the slot review. A blank or unparsable result leaves slotReviewInfo null, so
        // an alert that finishes the activity is shown.
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<String>()
        {
            @Override
            public void onResponse(String result)
            {
                // Only a non-blank reply is parsed, with SlotReviewInformation expected as the
                // root element name.
                slotReviewInfo = StringUtils.isNullOrWhiteSpace(result) ? null : ResponseParser.parse(result, "SlotReviewInformation", SlotReviewInformation.class);
                if(slotReviewInfo != null)
                    onContentReady();
                else
                    showMessage(R.string.wp_generic_servererror, 0, true);
            }

            @Override
            public void onError(MyChartError callInfo)
            {
                showErrorResponse(callInfo, true);
            }
        });

        // No progress dialog here, because onContentViewReady already shows the layout's own
        // loading view until onContentReady swaps it out.
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        task.post("scheduling/slotReview", reviewSlotXML());
    }

    private String reviewSlotXML()
    {
        StringBuilder sb = new StringBuilder();

        // The root tag carries the service namespace, while the nested tags written by commonXML
        // use the plain openTag form.
        sb.append(XmlUtils.openingTag("SlotReviewRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));

        commonXML(sb);

        sb.append(XmlUtils.closingTag("SlotReviewRequest"));

        return sb.toString();
    }

    private void commonXML(StringBuilder sb)
    {
        // Shared by the review and post requests, so both describe the same reason, providers,
        // departments and slot. UseTeams is always written as the literal "false".
        sb.append(XmlUtils.buildSimpleElement("ReasonForVisitIndex", Long.toString(reasonIndex)))
          .append(XmlUtils.buildSimpleElement("UseTeams", "false"))
          .append(XmlUtils.openTag("ProviderDepartments"));
            // HashMap iteration order decides the order of providers in the XML. For example, {P1:
            // [D1, D2]} yields ProviderID P1 with two SlotDepartment elements, each with an empty
            // Name.
            for(String id: serIDs.keySet())
            {
                sb.append(XmlUtils.openTag("SlotRequestProvider"))
                        .append(XmlUtils.buildSimpleElement("ProviderID", id))
                        .append(XmlUtils.openTag("Departments"));
                for (String did : serIDs.get(id))
                    sb.append(XmlUtils.openTag("SlotDepartment"))
                      .append(XmlUtils.buildSimpleElement("ID", did))
                      .append(XmlUtils.buildSimpleElement("Name", ""))
                      .append(XmlUtils.closingTag("SlotDepartment"));
                sb.append(XmlUtils.closingTag("Departments"))
                  .append(XmlUtils.closingTag("SlotRequestProvider"));
            }
        sb.append(XmlUtils.closingTag("ProviderDepartments"));

        // The slot appends its own XML after ProviderDepartments, so it ends up last in the shared
        // part of both requests.
        slot.toXML(sb);
    }

    /** Generate the string of XML necessary to schedule the current appointment using the given comments */
    private String postSlotXML(String comments)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(XmlUtils.openingTag("PostAppointmentRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));

        commonXML(sb);

        // A "]]>" in the comments would close the CDATA section early, so it is split across two
        // CDATA sections. "a]]>b" is written as <![CDATA[a]]]]><![CDATA[>b]]>, which reads back
        // as the original text.
        sb.append(XmlUtils.buildSimpleElement("Comments", "<![CDATA[" + comments.replace("]]>", "]]]]><![CDATA[>") + "]]>"))
          .append(XmlUtils.closingTag("PostAppointmentRequest"));

        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveState(Bundle outState) { }

    /** {@inheritDoc} */
    @Override
    protected void setUpContent(Bundle savedState) { }

    /** {@inheritDoc} */
    @Override
    protected Object getRetainedState()
    {
        // Handed back to handleSession when the activity is recreated, so the review reply is kept
        // without a new request.
        return slotReviewInfo;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean handleSession(Object state)
    {
        // Returns whether a retained review exists.
        slotReviewInfo = (SlotReviewInformation) state;
        return slotReviewInfo != null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onContentViewReady()
    {
        contentView = findViewById(R.id.SlotReview_Content);
        loadingView = findViewById(R.id.SlotReview_Loading);
        commentsView = findViewById(R.id.SlotReview_Comments);
        scheduleButton = findViewById(R.id.SlotReview_Schedule);
        titleView = findViewById(R.id.TitleBar_Title);
        warningsView = findViewById(R.id.SlotReview_Warnings);
        instructionsView = findViewById(R.id.SlotReview_Instructions);
        departmentView = findViewById(R.id.SlotReview_Department);
        phoneView = findViewById(R.id.SlotReview_Phone);
        providerView = findViewById(R.id.SlotReview_Provider);
        directionsView = findViewById(R.id.SlotReview_Directions);
        clockView = findViewById(R.id.SlotReview_Clock);
        hoursView = findViewById(R.id.SlotReview_Hours);
        minutesView = findViewById(R.id.SlotReview_Minutes);
        ampmView = findViewById(R.id.SlotReview_Indicator);
        dateView = findViewById(R.id.SlotReview_Date);

        // The content stays hidden behind the loading view until onContentReady confirms a reply
        // with no error code.
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The title is blank until the reply supplies the reason-for-visit name.
        titleView.setText("");

        addListeners();
    }

    private void addListeners()
    {
            // Rechecks the button on each hardware key event. Returning false lets the key still
            // reach the EditText.
            commentsView.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    enableScheduleButton(canSchedule());
                    return false;
                }
            });

            commentsView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Text changes from any source, including soft keyboards, recheck the button
                    // and record user activity with DeviceTimer.
                    enableScheduleButton(canSchedule());
                    DeviceTimer.setActivityTimestamp();
                }
            });

            // Caps the comments at 100 characters. The filter receives the max-length message,
            // formatted with that same limit.
            commentsView.setFilters(new InputFilter[] { new ToastingLengthFilter(this, COMMENTS_LENGTH_MAX, getString(R.string.slotreview_maxcommentslength, COMMENTS_LENGTH_MAX)) });
    }

    private boolean canSchedule()
    {
        // Comments count only when they have non-whitespace text. For example, with comments
        // required, "   " gives false and "ok" gives true.
        return slotReviewInfo != null && (!slotReviewInfo.isCommentsRequired() || !StringUtils.isNullOrWhiteSpace(commentsView.getText().toString()));
    }

    private void enableScheduleButton(boolean enable)
    {
        scheduleButton.setEnabled(enable);
    }

    /** {@inheritDoc} */
    @Override
    protected void onContentReady()
    {
        // A blank error code means the review succeeded; any other code goes to displayError
        // instead of the content.
        if (StringUtils.isNullOrWhiteSpace(slotReviewInfo.getErrorCode()))
        {
            titleView.setText(slotReviewInfo.getReasonForVisit().getName());

            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            // Sets the starting button state; after that, the comment listeners keep it in step
            // with canSchedule.
            if (!slotReviewInfo.isCommentsRequired())
            {
                scheduleButton.setEnabled(true);
                commentsView.setHint(R.string.slotreview_comments);
            }
            else
            {
                scheduleButton.setEnabled(false);
                commentsView.setHint(R.string.slotreview_commentsrequired);
            }

            displayDateAndTime();
            displayResourceInfo();
            displayInstructions();
            displayWarnings();
        }
        else
            displayError();
    }

    private void displayError()
    {
        String error = slotReviewInfo.getErrorCode();

        // Codes other than these three show the general failure.
        int id = R.string.slotreview_schedulefailed;
        // Matching ignores case, so "SlotTaken" and "slottaken" both select the slot-taken
        // message.
        if(error.equalsIgnoreCase("slottaken"))          id = R.string.slotreview_slottaken;
        else if(error.equalsIgnoreCase("duplicatevisit")) id = R.string.slotreview_duplicatevisit;
        else if(error.equalsIgnoreCase("anotherappt"))    id = R.string.slotreview_anotherappt;

        showMessage(id, 0, true);
    }

    private void displayWarnings()
    {
        // Each warning is translated and followed by a newline. trim removes the trailing one
        // before the joined text is formatted into the slotreview_warning string.
        if (!slotReviewInfo.getWarnings().isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (String warning : slotReviewInfo.getWarnings())
                sb.append(translateWarning(warning)).append("\n");

            warningsView.setText(String.format(getString(R.string.slotreview_warning), sb.toString().trim()));
        }
        else
            warningsView.setVisibility(View.GONE);
    }

    /**
     * Known codes are matched without regard to case; any other warning is returned unchanged and
     * shown as the server sent it.
     */
    private String translateWarning(String warning)
    {
        // Translate the warnings coming from the web service if the strings exists in our library.
        if (warning.equalsIgnoreCase("referralrequired"))
            warning = getString(R.string.slotreview_referralrequired);
        else if (warning.equalsIgnoreCase("servicenotcovered"))
            warning = getString(R.string.slotreview_servicenotcovered);
        else if (warning.equalsIgnoreCase("provoutofnetwork"))
            warning = getString(R.string.slotreview_provoutofnetwork);

        return warning;
    }

    private void displayInstructions()
    {
        // INVISIBLE rather than GONE, so the instructions view still takes up its space in the
        // layout.
        if(StringUtils.isNullOrWhiteSpace(slotReviewInfo.getSchedulingInstructions()))
            instructionsView.setVisibility(View.INVISIBLE);
        else
            instructionsView.setText(slotReviewInfo.getSchedulingInstructions());
    }

    private void displayResourceInfo()
    {
        if(slotReviewInfo.getResources() != null && slotReviewInfo.getResources().size() > 0)
        {
            // Only the first resource is shown, cast to AppointmentResourceWithDepartmentDetails
            // to reach its department and provider.
            WPDepartment dep = ((AppointmentResourceWithDepartmentDetails)slotReviewInfo.getResources().get(0)).getDepartment();

            String temp = dep.getName();
            if(!StringUtils.isNullOrWhiteSpace(temp))
                departmentView.setText(temp);
            else
                departmentView.setVisibility(View.GONE);

            // The address's toString text is shown here and is also what directionsPressed passes
            // to the map.
            temp = dep.getAddress().toString();
            if(!StringUtils.isNullOrWhiteSpace(temp))
                directionsView.setText(temp);
            else
                directionsView.setVisibility(View.GONE);

            temp = dep.getPhone();
            if(!StringUtils.isNullOrWhiteSpace(temp))
                phoneView.setText(temp);
            else
                phoneView.setVisibility(View.GONE);

            temp = ((AppointmentResourceWithDepartmentDetails)slotReviewInfo.getResources().get(0)).getProvider().getName();
            if(!StringUtils.isNullOrWhiteSpace(temp))
                providerView.setText(temp);
            else
                providerView.setVisibility(View.GONE);
        }
        else
        {
            departmentView.setVisibility(View.GONE);
            phoneView.setVisibility(View.GONE);
            directionsView.setVisibility(View.GONE);
            providerView.setVisibility(View.GONE);
        }
    }

    private void displayDateAndTime()
    {
        if(slotReviewInfo.getTime() == null)
            clockView.setVisibility(View.GONE);
        else
        {
            // The hour, minute and AM/PM pieces are returned in indexes 0, 1 and 2.
            String[] parts = dateToStringParts(slotReviewInfo.getTime());
            hoursView.setText(parts[0]);
            minutesView.setText(parts[1]);

            // A 24-hour device format has no AM/PM field, so parts[2] is empty and the marker view
            // is hidden.
            if(StringUtils.isNullOrWhiteSpace(parts[2]))
                ampmView.setVisibility(View.GONE);
            else
                ampmView.setText(parts[2]);
        }

        if(slotReviewInfo.getDate() == null)
            dateView.setVisibility(View.GONE);
        else
            dateView.setText(DateUtil.formatDateWithType(null, slotReviewInfo.getDate(), DateUtil.DateFormatType.FULL));
    }

    /** {@inheritDoc} */
    @Override
    protected boolean hasCachedContent()
    {
        // No cached copy exists, so content comes only from the review request or from retained
        // state.
        return false;
    }

    @Override
    protected void onContentFailed()
    {
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDataAvailable()
    {
        return slotReviewInfo != null;
    }

    // --------------------- OnClick --------------------- //

    /** Called when the user attempts to schedule the current appointment */
    public void schedulePressed(View button)
    {
        // Whenever canSchedule fails, the comments-required message is shown and nothing is
        // posted.
        if(!canSchedule())
            showMessageResId(R.string.slotreview_commentsrequired);
        else
        {
            CustomAsyncTask task = new CustomAsyncTask(this, getString(R.string.slotreview_scheduling), new ResponseCallback<String>()
            {
                @Override
                public void onResponse(String result)
                {
                    // The reply is tested by lowercase substring matching, with success checked
                    // first, then timeout, and anything else treated as failure.
                    if (result.toLowerCase().contains("<success>true</success>"))
                        completeAppointment();
                    else if (result.toLowerCase().contains("<didtimeout>true</didtimeout>"))
                        showMessageResId(R.string.slotreview_didtimeout);
                    else
                        showMessageResId(R.string.slotreview_schedulefailed);
                }

                @Override
                public void onError(MyChartError callInfo)
                {
                    // Passes false where loadContent's error handler passes true.
                    showErrorResponse(callInfo, false);
                }
            });

            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.post("scheduling/post", postSlotXML(commentsView.getText().toString()));
        }
    }

    /** Called when the user requests directions to the departments of this appointment */
    public void directionsPressed(View button)
    {
        // The map opens only when at least one resource exists, and it is given the first
        // resource's department address text.
        if(slotReviewInfo.getResources() != null && (slotReviewInfo.getResources().isEmpty() == false))
            ActivityUtil.openMap(this, ((AppointmentResourceWithDepartmentDetails)slotReviewInfo.getResources().get(0)).getDepartment().getAddress().toString(), "for scheduling appointment", button);
    }

    /** Called when the user requests phone information for the departments of this appointment */
    public void phonePressed(View button)
    {
        // Dials the first resource's department phone, the same number displayResourceInfo puts in
        // phoneView.
        AuditLogger.callPhoneNumber(this, ((AppointmentResourceWithDepartmentDetails)slotReviewInfo.getResources().get(0)).getDepartment().getPhone());
    }

    // --------------------- Private methods --------------------- //

    /** Return the user to the appointments screen after scheduling */
    private void completeAppointment()
    {
        Intent intent = new Intent(this, AppointmentsActivity.class);

        // CLEAR_TOP finishes the activities above an existing AppointmentsActivity in the task,
        // this one included, so Back does not return to the review.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The toast is shown from this activity just before the switch and stays visible after the
        // appointments screen appears.
        Toast.makeText(this, getString(R.string.slotreview_scheduled), Toast.LENGTH_LONG).show();

        startActivity(intent);
    }

    /** The hours, minutes and am/pm marker of the time as the device's time format shows them. */
    private String[] dateToStringParts(java.util.Date date) {
        // Returns null for a null date; displayDateAndTime never passes one.
        if (date == null) return null;
        // Uses the device's time format, so the pieces follow the user's 12- or 24-hour setting.
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
        String[] parts = new String[3];
        // HOUR1 (1-12) is tried first.
        parts[0] = getFieldFromDate(date, java.text.DateFormat.Field.HOUR1, format);
        // If the pattern lacks HOUR1, the hour falls back to HOUR_OF_DAY1 (1-24), then HOUR0
        // (0-11), then HOUR_OF_DAY0 (0-23). For example, 2:05 PM under "h:mm a" gives "2", "05",
        // "PM". Under "HH:mm" only HOUR_OF_DAY0 matches, giving "14", "05" and an empty marker.
        if (StringUtils.isNullOrWhiteSpace(parts[0])) parts[0] = getFieldFromDate(date, java.text.DateFormat.Field.HOUR_OF_DAY1, format);
        if (StringUtils.isNullOrWhiteSpace(parts[0])) parts[0] = getFieldFromDate(date, java.text.DateFormat.Field.HOUR0, format);
        if (StringUtils.isNullOrWhiteSpace(parts[0])) parts[0] = getFieldFromDate(date, java.text.DateFormat.Field.HOUR_OF_DAY0, format);
        parts[1] = getFieldFromDate(date, java.text.DateFormat.Field.MINUTE, format);
        parts[2] = getFieldFromDate(date, java.text.DateFormat.Field.AM_PM, format);
        return parts;
    }

    private static String getFieldFromDate(java.util.Date date, java.text.DateFormat.Field field, java.text.DateFormat format) {
        // format fills in the begin and end of the field's text. A field that is not in the
        // pattern leaves both at 0, so the substring is empty.
        java.text.FieldPosition position = new java.text.FieldPosition(field);
        StringBuffer time = format.format(date, new StringBuffer(), position);
        return time.substring(position.getBeginIndex(), position.getEndIndex());
    }
}
