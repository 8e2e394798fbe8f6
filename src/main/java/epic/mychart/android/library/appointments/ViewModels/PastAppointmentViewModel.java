/*
 * Computes everything a past-appointment cell shows once, in the constructor: title, status,
 * discharge date for admissions, provider, department, visit date, unread state, which buttons
 * appear, and an accessibility summary. Texts are DisplayText values resolved against a Context
 * only when read. The tap handlers check the same AppointmentDisplayManager rules again and
 * forward to the PastAppointmentListener. The check-in and video-visit taps also clear the
 * appointment's not-viewed flag, on the shared Appointment object this model keeps.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.shared.ViewModels.DateTimeViewModel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Implementation for the properties and actions needed by the UI for a single past appointment cell
 */
public class PastAppointmentViewModel implements ItemViewModel {

    /**
     * Receives the cell's taps; onPendingActionCleared fires only when a check-in or video-visit
     * tap clears an appointment that was still unread.
     */
    public interface PastAppointmentListener {
        void onVisitNotesClicked(Appointment appointment);
        void onVideoVisitClicked(Appointment appointment);
        void onCheckInClicked(Appointment appointment);
        void onPendingActionCleared();
        void onPanelDetailsClicked(Appointment appointment);
    }

    private DisplayText title;
    private DisplayText subtitle;
    private DisplayText dischargeDate;
    private DisplayText providerName;
    private DisplayText departmentName;
    private ActionViewModel notesButton;
    private ActionViewModel avsButton;
    private ActionViewModel feedbackButton;
    private DateTimeViewModel visitDate;
    /**
     * Holds whether the appointment is unread: the constructor sets it from
     * AppointmentDisplayManager.isUnread, and the check-in and video-visit taps set it to false.
     */
    private final PEChangeObservable loadingState = new PEChangeObservable<>(false);
    /**
     * Mirrors isExternalOrganization, the same test onPanelDetailsTapped uses.
     */
    private boolean canCheckIn = false;
    private boolean checkInVisible = false;
    private boolean avsButtonVisible = false;
    private boolean notesButtonVisible = false;
    private boolean feedbackVisible = false;
    private Appointment appointment;
    private PastAppointmentListener listener;
    private DisplayText accessibilitySummary;

    public PastAppointmentViewModel(Appointment appointment, PastAppointmentListener listener) {
        this.appointment = appointment;
        this.listener = listener;
        setTitle(appointment.getVisitTitle());
        setSubtitle(appointment.getStatusDisplay());

        if (appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission) {
            // Resolved when read; a missing discharge date yields null text instead of a label.
            setDischargeDate(new DisplayText.LambdaText(context -> {
                Date dischargeDate = appointment.getDischargeDate();
                if (dischargeDate == null) {
                    return null;
                }

                return context.getString(R.string.wp_appointment_discharged_date_string, DateUtil.formatDate(context, dischargeDate, DateUtil.DateFormatType.LONG, appointment.getTimeZone()));
            }));
        } else {
            setDischargeDate(null);
        }

        Provider provider = appointment.getPrimaryProvider();
        // Without a provider, providerName stays null and the accessibility summary leaves the
        // provider out.
        if (provider != null) {
            setProviderName(new DisplayText.PlainText(provider.getName()));
        }

        Department department = appointment.getPrimaryDepartment();
        if (department != null) {
            setDepartmentName(new DisplayText.PlainText(department.getDepartmentName()));
        }

        setCanCheckIn(appointment.isExternalOrganization());

        Date dateTime = appointment.getDateTimeWithTimeOfDay();
        if (dateTime != null) {
            setVisitDate(new DateTimeViewModel(dateTime, appointment.getTimeZone()));
        }

        setLoading(AppointmentDisplayManager.isUnread(appointment));
        // Means the details can be viewed; it also gates the AVS button below.
        setCheckInVisible(AppointmentDisplayManager.canViewAppointmentDetails(appointment));

        // All three buttons require the PANEL_APPOINTMENTS feature bit; without it none is visible
        // or created.
        boolean panelAppointmentsFeatureBitPresent = epic.mychart.android.library.general.WPUser.hasFeatureBit(EpicServicesAvailable2019.PANEL_APPOINTMENTS);

        setAvsButtonVisible(panelAppointmentsFeatureBitPresent && isCheckInVisible());
        if (isAvsButtonVisible()) {
            boolean shouldShowAvsButton = !appointment.isDxrAppointment() && AppointmentDisplayManager.canViewVisitSummary(appointment);
            // The label is the visit-summary text when the appointment is not a Dxr appointment
            // and its summary can be viewed, otherwise the view-details text.
            setAvsButton(new ActionViewModel(new DisplayText.ResourceText(shouldShowAvsButton ? R.string.wp_past_appointment_avs_button_text : R.string.wp_past_appointment_view_visit_details_button), UnreadIndicatorView.UnreadIndicatorStyle.VISIT_AVS));
        }

        // Shown when either the details or a summary can be viewed.
        setNotesButtonVisible(panelAppointmentsFeatureBitPresent && AppointmentDisplayManager.canViewDetailsOrSummary(appointment));
        if (isNotesButtonVisible()) {
            setNotesButton(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_past_appointment_notes_button_text), UnreadIndicatorView.UnreadIndicatorStyle.VISIT_NOTE));
        }

        // Visibility follows attached instructions; the label uses a plural string keyed on the
        // number of feedback questionnaire links, so 2 links give the plural form showing "2".
        setFeedbackVisible(panelAppointmentsFeatureBitPresent && AppointmentDisplayManager.hasAttachedInstructions(appointment));
        if (isFeedbackVisible()) {
            // The count is taken once, so the label does not follow later changes to the links.
            final int qnrSize = appointment.getFeedbackQuestionnaireLinks().size();
            setFeedbackButton(new ActionViewModel(new DisplayText.LambdaText(context -> context.getResources().getQuantityString(R.plurals.wp_past_appointment_qnr_button_text, qnrSize, Integer.toString(qnrSize))), R.drawable.feedbackthumbsup));
        }

        // A provider or department with a null or empty name counts as missing, the same as having
        // none at all.
        final boolean providerNameMissing = StringUtils.isNullOrEmpty(provider == null ? null : provider.getName());
        final boolean departmentNameMissing = StringUtils.isNullOrEmpty(department == null ? null : department.getDepartmentName());

        // Formatted with FULL each time the summary is read, using the appointment's date and time
        // zone at that moment.
        DisplayText visitDateAccessibility = new DisplayText.LambdaText(context -> DateUtil.formatDate(context, appointment.getDateTimeWithTimeOfDay(), DateUtil.DateFormatType.FULL, appointment.getTimeZone()));
        DisplayText descriptionText = new DisplayText.LambdaText(context -> getDescription(context));

        // Four summary strings cover the cases: provider only, department only, both, or neither
        // (brief). For example, a provider with an empty department name gives the provider-only
        // form with the description, provider and date.
        if (!providerNameMissing && departmentNameMissing) {
            accessibilitySummary = new DisplayText.LambdaText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary, descriptionText.getText(context), getProviderName(context), visitDateAccessibility.getText(context)));
        } else if (providerNameMissing && !departmentNameMissing) {
            accessibilitySummary = new DisplayText.LambdaText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary_department, descriptionText.getText(context), getDepartmentName(context), visitDateAccessibility.getText(context)));
        } else if (!providerNameMissing && !departmentNameMissing) {
            accessibilitySummary = new DisplayText.LambdaText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary_provider_and_department, descriptionText.getText(context), getProviderName(context), getDepartmentName(context), visitDateAccessibility.getText(context)));
        } else {
            accessibilitySummary = new DisplayText.LambdaText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary_brief, descriptionText.getText(context), visitDateAccessibility.getText(context)));
        }
    }

    public PEChangeObservable getLoadingState() {
        return loadingState;
    }

    public ActionViewModel getNotesButton() {
        return notesButton;
    }

    public ActionViewModel getAvsButton() {
        return avsButton;
    }

    public ActionViewModel getFeedbackButton() {
        return feedbackButton;
    }

    public boolean isCheckInVisible() {
        return checkInVisible;
    }

    public boolean isAvsButtonVisible() {
        return avsButtonVisible;
    }

    public boolean isNotesButtonVisible() {
        return notesButtonVisible;
    }

    public boolean isFeedbackVisible() {
        return feedbackVisible;
    }

    public boolean canCheckIn() {
        return canCheckIn;
    }

    /**
     * The title alone when the subtitle is null or empty, otherwise both joined by a space; for
     * example, "Office Visit" and "Completed" give "Office Visit Completed".
     */
    public String getDescription(Context context) {
        return StringUtils.isNullOrEmpty(getSubtitle(context)) ? getTitle(context) : getTitle(context) + " " + getSubtitle(context);
    }

    public String getTitle(Context context) {
        // This getter and the ones below return null for any text that was never set.
        return title == null ? null : title.getText(context);
    }

    public String getSubtitle(Context context) {
        return subtitle == null ? null : subtitle.getText(context);
    }

    public String getProviderName(Context context) {
        return providerName == null ? null : providerName.getText(context);
    }

    public String getDepartmentName(Context context) {
        return departmentName == null ? null : departmentName.getText(context);
    }

    public String getDischargeDate(Context context) {
        return dischargeDate == null ? null : dischargeDate.getText(context);
    }

    public DateTimeViewModel getVisitDate() {
        return visitDate;
    }

    public DisplayText getAccessibilitySummary() {
        return accessibilitySummary;
    }

    public List getChildAppointments() {
        return appointment.getOrganizationInfoList();
    }

    //region setters

    public void setTitle(DisplayText title) {
        this.title = title;
    }

    public void setSubtitle(DisplayText subtitle) {
        this.subtitle = subtitle;
    }

    public void setProviderName(DisplayText providerName) {
        this.providerName = providerName;
    }

    public void setDepartmentName(DisplayText departmentName) {
        this.departmentName = departmentName;
    }

    public void setDischargeDate(DisplayText dischargeDate) {
        this.dischargeDate = dischargeDate;
    }

    public void setVisitDate(DateTimeViewModel visitDate) {
        this.visitDate = visitDate;
    }

    public void setNotesButton(ActionViewModel notesButton) {
        this.notesButton = notesButton;
    }

    public void setAvsButton(ActionViewModel avsButton) {
        this.avsButton = avsButton;
    }

    public void setFeedbackButton(ActionViewModel feedbackButton) {
        this.feedbackButton = feedbackButton;
    }

    public void setLoading(boolean loading) {
        loadingState.setValue(loading);
    }

    public void setFeedbackVisible(boolean feedbackVisible) {
        this.feedbackVisible = feedbackVisible;
    }

    public void setNotesButtonVisible(boolean notesButtonVisible) {
        this.notesButtonVisible = notesButtonVisible;
    }

    public void setAvsButtonVisible(boolean avsButtonVisible) {
        this.avsButtonVisible = avsButtonVisible;
    }

    public void setCheckInVisible(boolean checkInVisible) {
        this.checkInVisible = checkInVisible;
    }

    public void setCanCheckIn(boolean canCheckIn) {
        this.canCheckIn = canCheckIn;
    }

    //endregion

    public void onCheckInTapped() {
        // Repeats the visibility rule, so a tap on a cell that cannot show details does nothing.
        if (!AppointmentDisplayManager.canViewAppointmentDetails(appointment)) {
            return;
        }

        // Checked before setNotViewed(false) clears the flag; otherwise the clearing could never
        // be reported.
        if (appointment.isNotViewed() && listener != null) {
            listener.onPendingActionCleared();
        }
        appointment.setNotViewed(false);
        setLoading(false);

        if (listener != null) {
            listener.onCheckInClicked(appointment);
        }
    }

    /**
     * Follows the same sequence as onCheckInTapped, but is gated by whether the details or a
     * summary can be viewed.
     */
    public void onVideoVisitTapped() {
        if (!AppointmentDisplayManager.canViewDetailsOrSummary(appointment)) {
            return;
        }

        if (appointment.isNotViewed() && listener != null) {
            listener.onPendingActionCleared();
        }
        appointment.setNotViewed(false);
        setLoading(false);

        if (listener != null) {
            listener.onVideoVisitClicked(appointment);
        }
    }

    /**
     * Leaves the unread state untouched.
     */
    public void onVisitNotesTapped() {
        if (!AppointmentDisplayManager.hasAttachedInstructions(appointment)) {
            return;
        }

        if (listener != null) {
            listener.onVisitNotesClicked(appointment);
        }
    }

    /**
     * Gated on isExternalOrganization, the same test behind canCheckIn.
     */
    public void onPanelDetailsTapped() {
        if (!appointment.isExternalOrganization()) {
            return;
        }

        if (listener != null) {
            listener.onPanelDetailsClicked(appointment);
        }
    }
}
