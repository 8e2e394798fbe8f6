/*
 * Shows one appointment, and any linked or component appointments, and cancels them either
 * directly or by sending a cancellation request. onCreate reads the appointment and the
 * direct-cancel flag from the launching intent. loadContent binds the views, then onContentReady
 * or onContentFailed finishes the setup; in the direct workflow, onContentFailed first fetches the
 * linked-appointment data, and that fetch's callback calls onContentReady itself. The date-text
 * keys in m_appointmentKeys are filled by either onContentFailed or populateLinkedAppointments,
 * written into the XML cancel request and returned to the caller in the result intent.
 * handleCancelResult sets result code 101 when the server accepts and 102 when it refuses, then
 * shows a toast, a call-to-cancel dialog or a message.
 */
package epic.mychart.android.library.appointments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.CancelReason;
import epic.mychart.android.library.appointments.Models.LinkedAppointments;
import epic.mychart.android.library.appointments.Services.CancelAppointmentResponse;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.customviews.PopupPicker;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientRefusalUtil;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.messages.MaxLengthMessageFilter;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.CommunityLinkResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWritable;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Overrides the content hooks of TitledMyChartActivity (loadContent, isDataAvailable,
 * hasCachedContent, onContentReady, onContentFailed, getRetainedState, handleSession) to drive the
 * load order described above.
 */
public class CancelAppointmentActivity extends TitledMyChartActivity {
    /**
     * Holds the cancel reasons, the comment and reason-required flags and the related
     * appointments; it comes either from a retained session or from a server fetch, and
     * getRetainedState hands it back across recreation.
     */
    private LinkedAppointments m_linkedAppointments;
    /**
     * Final value is true only when the caller asked for direct cancel and either the user has
     * APPTDIRCANCEL or the appointment is external and can be direct-cancelled; it picks the
     * endpoint, the reason picker and the validation.
     */
    private boolean m_isDirCancelWorkFlow;
    /**
     * Set by handleSession once a non-null retained LinkedAppointments object is received.
     */
    private boolean m_hasDataSource;
    /**
     * Date-text keys of the appointments to cancel; each becomes one Dat element in the request
     * and the list is returned under extras_canceled_appts.
     */
    private final ArrayList<String> m_appointmentKeys = new ArrayList<>();
    /**
     * CancelReason items from the server after an empty-named first entry is dropped, so a picker
     * index maps straight to a list index.
     */
    private List m_cancelReasons;
    /**
     * -1 means no reason chosen; restored from the saved bundle and applied to the picker in
     * onContentReady.
     */
    private int m_selectedReason = -1;
    private View m_loadingDialog;
    private View m_cancelViews;
    private PopupPicker m_reasonPicker;
    private EditText m_commentEditText;
    private ImageView m_chevron;
    private TextView m_preText;
    private LegacyCoreButton m_cancelAppointmentButton;
    private LinearLayout m_linkedAppointmentsRoot;
    private TextView m_linkedAppointmentsHeader;
    private LinearLayout m_linkedAppointmentsContainer;
    private Appointment m_appointment;

    /**
     * Set by either linked-appointment fetch callback once the server data has been stored.
     */
    private boolean m_linkedDataLoaded;

    /**
     * Becomes true when setUpContent restores the saved reason index; isDataAvailable depends on
     * it.
     */
    private boolean m_hasInstanceState;
    /**
     * Set at the end of onContentReady and reported by hasCachedContent.
     */
    private boolean m_viewsLoaded;

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        // Reads the index that onSaveState wrote under the same key; it is -1 when the picker did
        // not exist at save time.
        m_selectedReason = savedInstanceState.getInt("PARCEL_SELECTEDREASON");
        m_hasInstanceState = true;
    }

    @Override
    protected void onContentReady() {
        // Only the direct workflow has m_linkedAppointments, which setupReasonPicker reads, so the
        // request workflow skips it.
        if (m_isDirCancelWorkFlow) {
            setupReasonPicker();
        }
        m_loadingDialog.setVisibility(View.GONE);
        m_cancelViews.setVisibility(View.VISIBLE);
        // Runs after setupReasonPicker has filled the filtered items, so a saved index of 2
        // selects the third remaining reason.
        m_reasonPicker.setSelectedIndex(m_selectedReason);
        m_viewsLoaded = true;
    }

    @Override
    public void onContentFailed() {
        // Clearing first keeps a repeated call from appending the same keys twice.
        m_appointmentKeys.clear();
        if (m_isDirCancelWorkFlow) {
            // The direct workflow cannot show the form without reasons and linked appointments;
            // the fetch callback calls onContentReady, which rebuilds the keys through
            // populateLinkedAppointments.
            fetchLinkedAppointments();
            return;
        }

        // The request workflow needs no server data, so the form appears at once.
        m_loadingDialog.setVisibility(View.GONE);
        m_cancelViews.setVisibility(View.VISIBLE);

        // populate appointment keys directly from the appointment
        if (m_appointment.hasComponentAppointments()) {
            // For example, a parent with three component appointments yields three keys, and the
            // parent's own key is not added.
            List<String> appointmentStrings = ListUtil.map(m_appointment.getComponentAppointments(), new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String map(Appointment in) {
                    return in.getDateText();
                }
            });
            m_appointmentKeys.addAll(appointmentStrings);
        } else {
            m_appointmentKeys.add(m_appointment.getDateText());
        }
    }

    @Override
    protected boolean hasCachedContent() {
        return m_viewsLoaded;
    }

    @Override
    protected boolean isDataAvailable() {
        // Direct workflow: ready when a retained session and restored state both exist, or once a
        // fetch finished. Request workflow: only restored state is needed, so a first launch, with
        // no saved bundle, returns false.
        return (m_isDirCancelWorkFlow && ((m_hasDataSource && m_hasInstanceState) || m_linkedDataLoaded)) ||
                (!m_isDirCancelWorkFlow && m_hasInstanceState);
    }

    @Override
    protected void loadContent() {
        // These views must be bound before bindAppointmentDetails, which writes to m_preText,
        // m_commentEditText and m_cancelAppointmentButton.
        m_loadingDialog = findViewById(R.id.wp_cancelAppt_loadingDialog);
        m_cancelViews = findViewById(R.id.wp_cancel_views);

        TextView reasonText = findViewById(R.id.CancelAppt_Reasons);
        // The picker wraps the reason TextView and shows the select-a-reason placeholder until an
        // item is chosen.
        m_reasonPicker = new PopupPicker(reasonText, R.string.wp_cancelappt_selectcancelreason);
        m_preText = findViewById(R.id.CancelAppt_CancelPretext);
        m_chevron = findViewById(R.id.wp_cancel_appt_reasons_chevron);
        m_commentEditText = findViewById(R.id.CancelAppt_MessageBody);
        m_commentEditText.setBackgroundResource(R.drawable.wp_text_area_border);
        // The activity itself is registered as the text watcher for the comment box.
        m_commentEditText.addTextChangedListener(this);
        m_cancelAppointmentButton = findViewById(R.id.CancelAppt_CancelButton);
        m_linkedAppointmentsRoot = findViewById(R.id.wp_linked_appointments_root);
        m_linkedAppointmentsHeader = findViewById(R.id.wp_linked_appointments_header_label);
        m_linkedAppointmentsContainer = findViewById(R.id.wp_linked_appointments_row_container);

        // The theme may be null, in which case the layout's default colors stay.
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            m_cancelViews.setBackgroundColor(currentTheme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            m_reasonPicker.getTextView().setTextColor(currentTheme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            m_linkedAppointmentsHeader.setTextColor(currentTheme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));

        }
        bindAppointmentDetails();
        setupClickListeners();
    }

    @Override
    protected Object getRetainedState() {
        // Returned so that handleSession receives the same linked data back after the activity is
        // recreated.
        return m_linkedAppointments;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // The picker is null if loadContent never ran; -1 is stored then, meaning no selection.
        outState.putInt("PARCEL_SELECTEDREASON", (m_reasonPicker!=null) ? m_reasonPicker.getSelectedIndex() : -1);
    }

    @Override
    protected int getLayoutResId() {return R.layout.wp_apt_cancel_appointment;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // The appointment and the requested workflow come only from the extras written by
        // createIntent.
        if (extras != null) {
            m_appointment = extras.getParcelable("extras_appointment");
            m_isDirCancelWorkFlow = extras.getBoolean("extras_isDirCancel");
        }
        // Example: the caller asks for direct cancel, the user lacks APPTDIRCANCEL and the
        // appointment is internal, so the flag becomes false and the request workflow is used.
        m_isDirCancelWorkFlow = (MyChartPerson.hasSecurityPoint("APPTDIRCANCEL", WPUser.getSelectedPerson()) ||
                (m_appointment.isExternalOrganization() && (m_appointment).canDirectCancel()) )
                && m_isDirCancelWorkFlow;

        // leave right away if the user has no cancel security point for this appointment
        if (!MyChartPerson.hasSecurityPoint("APPTCANCEL", WPUser.getSelectedPerson())
                && !MyChartPerson.hasSecurityPoint("APPTDIRCANCEL", WPUser.getSelectedPerson())
                && !m_appointment.isExternalOrganization()
                && ( m_appointment.canDirectCancel() || m_appointment.canCancel())) {
            this.finish();
            return;
        }

        // Default result, so leaving by back press, or before any success, reports
        // RESULT_CANCELED; handleCancelResult replaces it with 101 or 102.
        setResult(Activity.RESULT_CANCELED, new Intent());

        final View statusBarHolder = findViewById(R.id.wp_sudo_status_bar);
        final View actionBarHolder = findViewById(R.id.wp_sudo_action_bar);
        final View rootViewHolder = findViewById(R.id.wp_root_component_view);
        final View mainLayoutHolder = findViewById(R.id.wp_main_layout_view);
        final View cancelViewsHolder = findViewById(R.id.wp_cancel_views);

        // Applies the system bar insets to the status bar, action bar, root, main and cancel-view
        // holders.
        MyChartActivitySystemBarsKt.applySystemBarInsets(this, statusBarHolder, actionBarHolder, rootViewHolder, mainLayoutHolder, cancelViewsHolder);

        // A back press logs a "did not cancel" audit entry before finishing, and it does so in
        // both workflows; the result stays RESULT_CANCELED.
        OnBackPressedCallback modeSwitchingOnBackPressCallBack = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.AppointmentDirCancel, AuditUtil.CommandActionType.Put, "did not cancel"));
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, modeSwitchingOnBackPressCallBack);
    }

    @Override
    protected boolean handleSession(Object session) {
        // A null session leaves the flag unchanged; the cast relies on getRetainedState returning
        // a LinkedAppointments object.
        if (session != null) {
            m_linkedAppointments = (LinkedAppointments) session;
            m_hasDataSource = true;
        }

        return m_hasDataSource;
    }

    private void setupReasonPicker() {
        // The comment box is revealed here only when the server allows comments; the request
        // workflow shows it in bindAppointmentDetails instead.
        if (m_linkedAppointments.getAllowComments()) {
            m_commentEditText.setVisibility(View.VISIBLE);
        }

        // When a reason is required, the placeholder text changes and the button stays disabled
        // until the picker's selection listener enables it.
        if (m_linkedAppointments.isCancelReasonRequired()) {
            m_reasonPicker.getTextView().setText(R.string.wp_cancelappt_selectcancelreasonrequired);
            setCancelButtonEnabled(false);
        } else {
            setCancelButtonEnabled(true);
        }

        // Builds the keys and the linked-appointment rows from the loaded data before the reason
        // list is set up.
        populateLinkedAppointments();

        if (m_linkedAppointments.getCancelReasons() != null) {
            // An empty first name marks a placeholder entry; for example ["", "Feeling better",
            // "Conflict"] leaves two items, and picker index 0 is "Feeling better".
            m_cancelReasons = m_linkedAppointments.getCancelReasons().getItems();

            if (m_cancelReasons.size() > 0) {
                CancelReason defaultSelection = (CancelReason) m_cancelReasons.get(0);
                if (defaultSelection.getName().length() == 0) {
                    m_cancelReasons.remove(0);
                }

                // The size is only a capacity hint; items come from the filtered m_cancelReasons.
                List<String> menuList = new ArrayList<>(m_linkedAppointments.getCancelReasons().getItems().size());
                for (CancelReason cancelReason : (List<CancelReason>) m_cancelReasons) {
                    menuList.add(cancelReason.getName());
                }

                m_reasonPicker.setItems(menuList);
                // The text and the chevron both open the same popup anchored to the tapped view.
                m_reasonPicker.getTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        m_reasonPicker.show(CancelAppointmentActivity.this, v);
                    }
                });
                m_chevron.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_reasonPicker.show(CancelAppointmentActivity.this, v);
                    }
                });

                // The reason section is only shown when at least one reason remains; otherwise it
                // stays hidden.
                findViewById(R.id.wp_reason_root).setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindAppointmentDetails() {
        // The title is the appointments feature name, not the visit title.
        this.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(this));

        String preTextString = CustomStrings.getString(this, CustomStrings.StringType.DIRECT_CANCEL_WORKFLOW_PRE_TEXT);
        // The custom pre-text is shown only when it is configured and not blank and the
        // appointment is not from an external organization.
        if (!StringUtils.isNullOrWhiteSpace(preTextString) && !m_appointment.isExternalOrganization()) {
            m_preText.setText(preTextString);
            m_preText.setVisibility(View.VISIBLE);
        } else {
            m_preText.setVisibility(View.GONE);
        }

        if (LocaleUtil.isRightToLeft(this)) {
            m_preText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        // Set the text for the appointment name
        TextView apptTitle = findViewById(R.id.CancelAppt_ApptTitle);
        // The visit title is resolved against this context.
        apptTitle.setText(m_appointment.getVisitTitle().getText(this));

        // Set the text for the appointment provider
        TextView apptProvider = findViewById(R.id.CancelAppt_ProviderName);
        AuditLogger.setTextOrHide(apptProvider, (m_appointment.getPrimaryProvider() != null) ? m_appointment.getPrimaryProvider().getName() : null);

        // Set the text for the appointment date
        TextView apptDate = findViewById(R.id.CancelAppt_DateLabel);

        String apptDateStr = null; //null is used here to not show the date
        Date apptDateTime = m_appointment.getDateTime();
        if (apptDateTime != null) {
            // An upcoming ED visit that is not in progress gets an expected-date sentence; any
            // other appointment shows a date only when it has a scheduled time, and otherwise the
            // date row is hidden.
            if (m_appointment.isUpcomingEd() && !m_appointment.isInProgress()) {
                apptDateStr = getString(R.string.wp_ed_visit_expected_date, DateUtil.formatDateInZone(this, apptDateTime, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, m_appointment.getTimeZone()));
            } else if(AppointmentDisplayManager.hasScheduledTime(m_appointment)) {
                apptDateStr = DateUtil.formatDateInZone(this, apptDateTime, DateUtil.DateFormatType.FULL, m_appointment.getTimeZone());
            }
        }
        AuditLogger.setTextOrHide(apptDate, apptDateStr);

        // Set the text for the appointment time
        TextView apptTime = findViewById(R.id.CancelAppt_TimeLabel);
        String timeStr = null;
        // ED visits show no time row; others show the arrival text while the arrival window is
        // open and the expected time otherwise.
        if (!m_appointment.isUpcomingEd()) {
            timeStr = m_appointment.isArrivalWindowOpen()
                    ? AppointmentDisplayManager.getArrivalTimeText(this, m_appointment)
                    : AppointmentDisplayManager.getExpectedTimeText(this, m_appointment);
        }
        AuditLogger.setTextOrHide(apptTime, timeStr);

        // Set the text for the appointment location
        TextView apptLocation = findViewById(R.id.CancelAppt_DepartmentLabel);
        String locationValue = null; // null is used here to not show the location
        // Do not show location for non in-person visits
        if (AppointmentDisplayManager.isInPersonVisit(m_appointment) && m_appointment.getPrimaryDepartment() != null) {
            locationValue = m_appointment.getPrimaryDepartment().getDisplayName();
        }
        AuditLogger.setTextOrHide(apptLocation, locationValue);

        // Caps comments at 254 characters, with a warning string that has 254 filled into its
        // placeholder.
        MaxLengthMessageFilter maxLengthMessageFilter = new MaxLengthMessageFilter(CancelAppointmentActivity.this, 254, String.format(getString(R.string.wp_cancelappt_commentmaxlengthwarning), String.valueOf(254)));

        // The length filter comes first, followed by the character-set filter.
        m_commentEditText.setFilters(new InputFilter[] { maxLengthMessageFilter, new CharacterSetInputFilter(this)});
        // ED visits use the visit caption; otherwise the plural caption is chosen by count, so
        // three components pick the form for 3 and a single appointment the form for 1.
        if (m_appointment.isUpcomingEd()) {
            m_cancelAppointmentButton.setText(R.string.wp_visit_cancel_button_caption);
        } else {
            int numberOfAppointmentsToCancel = m_appointment.hasComponentAppointments() ? m_appointment.getComponentAppointments().size() : 1;
            m_cancelAppointmentButton.setText(getResources().getQuantityString(R.plurals.wp_appointment_cancel_appointment_button_title, numberOfAppointmentsToCancel));
        }

        if (!m_isDirCancelWorkFlow) {
            //request cancellation means patient can enter an optional reason
            setCancelButtonEnabled(true);
            m_commentEditText.setVisibility(View.VISIBLE);
        } else {
            // disable by default so the user will pick a reason after choosing from the list
            setCancelButtonEnabled(false);
        }

        // Header-colored text is used for the title and provider, and the warning background is
        // used for the pre-text.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null){
            int color = theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            apptTitle.setTextColor(color);
            apptProvider.setTextColor(color);
            m_preText.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    private void setCancelButtonEnabled(boolean isEnabled) {
        m_cancelAppointmentButton.setDisabled(!isEnabled);
    }

    private void populateLinkedAppointments() {
        // A null appointment list from the server is treated as empty.
        ObjectList<Appointment> linkedResults = m_linkedAppointments.getAppointments();
        ArrayList<Appointment> linkedAppointments = new ArrayList<>();
        if (linkedResults != null) {
            linkedAppointments.addAll(linkedResults.getItems());
        }
        // The keys are rebuilt from scratch so they match exactly what is displayed.
        m_appointmentKeys.clear();
        ArrayList<Appointment> appointmentsToDisplay = new ArrayList<>();
        // Components are listed first, and then each linked appointment that is not already in the
        // list, matched by contains.
        if (m_appointment.hasComponentAppointments()) {
            appointmentsToDisplay.addAll(m_appointment.getComponentAppointments());
            appointmentsToDisplay.addAll(ListUtil.filter(linkedAppointments, new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean apply(Appointment obj) {
                    return !appointmentsToDisplay.contains(obj);
                }
            }));
            // Example: two components plus one other linked appointment give three rows and three
            // keys, and the parent's own key is not included.
            m_appointmentKeys.addAll(ListUtil.map(appointmentsToDisplay, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String map(Appointment appointment) {
                    return appointment.getDateText();
                }
            }));
        } else {
            // Without components, the parent's key comes first and each linked key follows, but
            // only the linked appointments get rows; two linked give three keys, two rows and a
            // header count of 2.
            appointmentsToDisplay.addAll(linkedAppointments);

            m_appointmentKeys.add(m_appointment.getDateText());
            m_appointmentKeys.addAll(ListUtil.map(linkedAppointments, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String map(Appointment appointment) {
                    return appointment.getDateText();
                }
            }));
        }
        //compose a View row with an Appointment description, titles, subtitles and attach to the root
        if (appointmentsToDisplay.size() > 0) {
            m_linkedAppointmentsRoot.setVisibility(View.VISIBLE);

            // The header shows the number of rows, not the number of keys.
            m_linkedAppointmentsHeader.setText(getString(R.string.wp_linked_appointment_cancellation_related_text, Integer.toString(appointmentsToDisplay.size())));

            // This is the same view as m_linkedAppointmentsContainer, which the expand and
            // collapse animations resize.
            final LinearLayout rowContainer = findViewById(R.id.wp_linked_appointments_row_container);
            for (Appointment appt : appointmentsToDisplay) {
                View newRow = createLinkedAppointmentItem(rowContainer, appt);

                rowContainer.addView(newRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Rows start collapsed, and tapping the header toggles them.
            rowContainer.setVisibility(View.GONE);

            m_linkedAppointmentsHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle goes by visibility, which collapse sets to GONE once the height
                    // reaches 0.
                    if (rowContainer.getVisibility() == View.GONE) {
                        expandLinkedAppointments();
                    } else {
                        collapseLinkedAppointments();
                    }
                }
            });
        } else {
            m_linkedAppointmentsRoot.setVisibility(View.GONE);
        }
    }

    private View createLinkedAppointmentItem(LinearLayout rowContainer, Appointment appointment) {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated without attaching, because the caller adds the row with its own layout params.
        View row = layoutInflater.inflate(R.layout.wp_list_item, rowContainer, false);

        TextView labelView = row.findViewById(R.id.ListItem_Title);
        TextView subtitleView = row.findViewById(R.id.ListItem_SubTitle);
        TextView dateView = row.findViewById(R.id.ListItem_Date);

        labelView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.VISIBLE);

        labelView.setText(appointment.getVisitTitle().getText(this));
        // With no primary provider, the subtitle stays visible but empty.
        if (appointment.getPrimaryProvider() != null) {
            subtitleView.setText(appointment.getPrimaryProvider().getName());
        }
        // Uses a relative date format, unlike the full format in the details header.
        dateView.setText(DateUtil.formatDateWithType(row.getContext(), appointment.getDateTime(), DateUtil.DateFormatType.RELATIVE));

        return row;
    }

    private void validateAndSubmitCancel() {
        if (m_isDirCancelWorkFlow) {
            // Until the linked data is present the tap is ignored with no message.
            if (!m_linkedDataLoaded && !m_hasDataSource) {
                return;
            }
            // check if reason spinner was set to require user input, if so enforce it
            int selectedReason = m_reasonPicker.getSelectedIndex();
            // Enforces the required reason even though the button is normally disabled until a
            // pick; -1 means nothing is selected.
            if (m_linkedAppointments.isCancelReasonRequired() && selectedReason == -1) {
                showMessageResId(R.string.wp_cancelappt_reasonrequiredmsg);
                return;
            }
        }
        submitCancelRequest();
    }

    private void submitCancelRequest() {
        String comment = m_commentEditText.getText().toString();
        // Stays empty when no reason is picked and in the request workflow.
        String reasonId = "";
        if (m_isDirCancelWorkFlow) {
            if (m_reasonPicker.getSelectedIndex() != -1) {
                // The picker index maps directly into m_cancelReasons because both come from the
                // same filtered list.
                CancelReason reason = (CancelReason) m_cancelReasons.get(m_reasonPicker.getSelectedIndex());
                reasonId = reason.getObjectId();
            }
            // Discards any typed text when the server disallows comments.
            if (!m_linkedAppointments.getAllowComments()) {
                comment = "";
            }
        } else if (WPUser.getCurrentUser().hasProxyContext() && !WebServer.getCurrent().hasProxyMessageSupport()) {
            String bySectenceWho = getString(R.string.wp_compose_messagesentbyproxynotice, WPUser.getCurrentUser().getFullname(), PatientRefusalUtil.getPreferredName(WPUser.getSelectedPatient()));
            comment = bySectenceWho + "\n\n" + comment;
        }

        // The progress text is shown while the request runs; an error goes to showErrorResponse
        // and a response goes to handleCancelResult.
        CustomAsyncTask task = new CustomAsyncTask(this, getString(R.string.wp_appointment_canceling), false, new XmlWritable<String>() {
            @Override
            public void onWebServiceError(MyChartError error) {
                showErrorResponse(error, false);
            }

            @Override
            public void onWebServiceComplete(String response) {
                handleCancelResult(response);
            }

        });

        // The direct workflow posts to cancelAppointment and the request workflow posts to
        // cancelAppointmentRequest, with the same body layout.
        String appUrl = m_isDirCancelWorkFlow ? "cancelAppointment" : "cancelAppointmentRequest";
        String request = buildCancelRequestBody(reasonId, comment);
        task.postWithTimeout(appUrl, request, WPUser.getProxyIndex());
    }

    private String buildCancelRequestBody(String reasonId, String comment) {
        // Builds CancelAppointment containing Appointments with one AppointmentToRequestCancel/Dat
        // per key, then Reason, Comment, IsExternal, OrganizationId and SeparateMessages, which is
        // true when the parent has components.
        try {
            XmlWriter xmlWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2010_Service);
            xmlWriter.startUtf8Document();
            xmlWriter.startTag("CancelAppointment");

            xmlWriter.startTag("Appointments");
            for (String appointmentKey : m_appointmentKeys) {
                xmlWriter.startTag("AppointmentToRequestCancel");
                xmlWriter.writeTextElement("Dat", appointmentKey);
                xmlWriter.endTag("AppointmentToRequestCancel");
            }
            xmlWriter.endTag("Appointments");
            xmlWriter.writeTextElement("Reason", reasonId);
            xmlWriter.writeTextElement("Comment", comment);
            xmlWriter.writeTextElement("IsExternal", Boolean.toString(m_appointment.isExternalOrganization()));
            xmlWriter.writeTextElement("OrganizationId", m_appointment.getOrganizationInfo().getOrganizationID());
            xmlWriter.writeTextElement("SeparateMessages", Boolean.toString(m_appointment.hasComponentAppointments()));
            if (!m_isDirCancelWorkFlow) {
                // A subject is added only for the request workflow, where the server sends it as a
                // message.
                xmlWriter.writeTextElement("CancellationSubject", getString(R.string.wp_appointment_cancel_request_subject));
            }
            xmlWriter.endTag("CancelAppointment");
            xmlWriter.endDocument();


            return xmlWriter.toString();

        } catch (Exception e) {
            // The error is shown, and the empty string returned below is posted as is by
            // submitCancelRequest.
            MyChartError err = new MyChartError();
            err.setException(e);
            showErrorResponse(err, false);
        }

        return "";
    }

    private void handleCancelResult(String result) {
        // A null result shows a generic failure message and logs a failed-cancel audit entry.
        if (result != null) {
            // The outcome is read from the first "boolean" element of the response.
            CancelAppointmentResponse response = XmlUtils.parseFirstObject(result, "boolean", CancelAppointmentResponse.class);

            Intent resultIntent = new Intent();
            // Both outcomes return the keys and the workflow flag, so the caller knows which
            // appointments were involved.
            resultIntent.putExtra("extras_canceled_appts", m_appointmentKeys);
            resultIntent.putExtra("extras_isDirCancel", m_isDirCancelWorkFlow);

            if (response.isSuccess()) {
                // On success, location tracking is turned off and result code 101 is set.
                AppointmentLocationManager.setLocationTrackingEnabled(false);
                setResult(101, resultIntent);

                // The toast matches the workflow: a direct-cancel message (ED or plural by count)
                // or a request-sent confirmation.
                if (m_isDirCancelWorkFlow) {
                    if (m_appointment.isUpcomingEd()) {
                        Toast.makeText(this, R.string.wp_visit_cancelled_direct_popup_message, Toast.LENGTH_LONG).show();
                    } else {
                        int numberOfAppointmentsToCancel = m_appointment.hasComponentAppointments()? m_appointment.getComponentAppointments().size(): 1;
                        Toast.makeText(this, getResources().getQuantityString(R.plurals.wp_appointment_direct_cancellation_succeeded_alert_message, numberOfAppointmentsToCancel), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.wp_cancelappt_requestcancelconfirm, Toast.LENGTH_LONG).show();
                }

                // Refreshes alerts and web views and broadcasts that just-scheduled details should
                // be cleared before closing.
                AlertManager.getInstance().refresh(this);

                WebViewUtil.requestRefresh(this);
                BroadcastManager.sendBroadcastAction(this, "epic.mychart.android.library.broadcast.CancelAppointmentActivity#ACTION_CLEAR_JUST_SCHEDULED_DETAILS");
                this.finish();
            } else {
                // Code 102 marks a refused cancel; the screen then tells the user to call or shows
                // a failure message.
                setResult(102, resultIntent);
                // With a phone number, a dialog offers to dial it; any dismissal, including after
                // the call or the negative button, finishes the activity.
                if (m_appointment != null && m_appointment.hasPhoneNumber()) {
                    // The primary department's phone is the number to dial.
                    final String phoneNumber = m_appointment.getPrimaryDepartment().getPhone();

                    // ED visits and ordinary appointments use different call-to-cancel wording.
                    int messageResId = m_appointment.isUpcomingEd() ? R.string.wp_visit_cancel_phone_alert_message
                            : R.string.wp_futureappointment_calltocancel;

                    AlertDialogHelper.showAlertDialog(this, null, StringUtils.getFormattedString(this,
                            messageResId, phoneNumber),
                            getString(R.string.wp_futureappointment_makecall),
                            getString(R.string.wp_futureappointment_donotmakecall),
                            new AlertDialogHelper.DialogActionListener() {
                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                }

                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                    AuditLogger.callPhoneNumber(CancelAppointmentActivity.this, phoneNumber);
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                } else {
                    // Without a phone number, a titled failure message is shown, worded for an ED
                    // visit or an appointment.
                    int msg = m_appointment.isUpcomingEd() ? R.string.wp_cancelvisit_attempt_failure_message
                            : R.string.wp_cancelappt_attempt_failure_message;
                    int title = R.string.wp_cancelappt_attempt_failure_title;
                    this.showMessage(msg, title, true);
                }
            }
        } else {
            int errMessage = m_appointment.isUpcomingEd() ? R.string.wp_visit_cancel_fail_generic : R.string.wp_cancelappt_failure;
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.AppointmentCancel, AuditUtil.CommandActionType.Put, "failed to cancel appointment"));
            showMessageResId(errMessage);
        }
    }

    public void collapseLinkedAppointments() {
        // Shrinks the container from its current height to 0 over 250 ms by writing the height
        // into its layout params on each frame.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(m_linkedAppointmentsContainer.getHeight(),0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                m_linkedAppointmentsContainer.getLayoutParams().height = value;
                m_linkedAppointmentsContainer.requestLayout();

                // Hiding at 0 lets the header toggle see GONE and call expand next time.
                if (value == 0) {
                    m_linkedAppointmentsContainer.setVisibility(View.GONE);
                }
            }

        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    public void expandLinkedAppointments() {
        // Made visible first so the header toggle sees the expanded state at once.
        m_linkedAppointmentsContainer.setVisibility(View.VISIBLE);

        // The target is the natural height of the rows at the root's current width.
        final int targetHeight = measureLinkedAppointmentsHeight();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                m_linkedAppointmentsContainer.getLayoutParams().height = value;
                m_linkedAppointmentsContainer.setVisibility(View.VISIBLE);
                m_linkedAppointmentsContainer.requestLayout();

                // At the end the height goes back to WRAP_CONTENT, so later content changes resize
                // naturally and collapse starts from the real height.
                if (value == targetHeight) {
                    m_linkedAppointmentsContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
            }

        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    private int measureLinkedAppointmentsHeight() {
        // Measures with the root's exact width so the rows wrap as they will when shown.
        int newWidth = m_linkedAppointmentsRoot.getWidth();

        int availableWidth = View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY);

        // Layout params must exist before their width is read below.
        if (m_linkedAppointmentsContainer.getLayoutParams() == null) {
            m_linkedAppointmentsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Subtracts the root's horizontal padding; for example, a 1080 px root with 32 px on each
        // side gives 1016 px for a MATCH_PARENT container.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(availableWidth,
                m_linkedAppointmentsRoot.getPaddingLeft()+ m_linkedAppointmentsRoot.getPaddingRight(),
                m_linkedAppointmentsContainer.getLayoutParams().width);

        // An unspecified height lets the container report its full height regardless of the
        // current animated value.
        m_linkedAppointmentsContainer.measure(childWidthSpec, View.MeasureSpec.UNSPECIFIED);

        return m_linkedAppointmentsContainer.getMeasuredHeight();
    }

    private void setupClickListeners() {
        m_cancelAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmitCancel();
            }
        });
        // Any selection enables the button, and nothing disables it again afterwards.
        m_reasonPicker.setOnSelectionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCancelButtonEnabled(true);
            }
        });
    }


    /**
     * The extra keys must match the ones onCreate reads.
     */
    public static Intent createIntent(Context context, Appointment appointment, boolean isDirectCancel) {
        Intent intent = new Intent(context, CancelAppointmentActivity.class);
        intent.putExtra("extras_appointment", appointment);
        intent.putExtra("extras_isDirCancel", isDirectCancel);
        return intent;
    }

    private void fetchLinkedAppointments() {
        // The parent appointment's date text is the key sent for the lookup.
        String apptKey = m_appointment.getDateText();
        // With the XORG_TELEHEALTH feature bit, the request is posted in the 2018 namespace with
        // organization info; otherwise the older linkedAppointments object call is used.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2018.XORG_TELEHEALTH)) {
            fetchLinkedAppointmentsFromServer(apptKey);
        } else {
            CustomAsyncTask linkedApptsTask = new CustomAsyncTask(this, new XmlWritable<LinkedAppointments>() {
                @Override
                public void onWebServiceError(MyChartError error) {
                    showErrorResponse(error, true);
                }

                @Override
                public void onWebServiceComplete(LinkedAppointments response) {
                    // Stores the data and calls onContentReady directly, which builds the reason
                    // picker and the linked rows.
                    m_linkedAppointments = response;

                    m_linkedDataLoaded = true;

                    onContentReady();
                }

            });
            linkedApptsTask.getObject("linkedAppointments", new String[]{ apptKey }, LinkedAppointments.class, "LinkedAppointments");
        }
    }

    private void fetchLinkedAppointmentsFromServer(String appointmentKey) {
        CustomAsyncTask task = new CustomAsyncTask(this, new XmlWritable<CommunityLinkResult>() {
            @Override
            public void onWebServiceError(MyChartError error) {
                showErrorResponse(error, true);
            }

            @Override
            public void onWebServiceComplete(CommunityLinkResult response) {
                // The linked data arrives as XML inside the CommunityLinkResult and is parsed out
                // of its LinkedAppointments element.
                m_linkedAppointments = XmlUtils.parseFirstObject(response.getXml(), "LinkedAppointments", LinkedAppointments.class);
                m_linkedDataLoaded = true;

                onContentReady();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
        try {
            // Building the request can throw IOException; the error is then shown and no request
            // is posted.
            String requestData = LinkedAppointments.buildRequest(appointmentKey, m_appointment.getOrganizationInfo());
            task.setResultType(CommunityLinkResult.class);
            task.postWithTimeout("linkedAppointments", requestData, WPUser.getProxyIndex());
        } catch (IOException e) {
            MyChartError error = new MyChartError();
            error.setException(e);
            showErrorResponse(error, false);
        }
    }
}
