package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.DateTimeViewModel;

import java.util.List;
import java.util.TimeZone;

/**
 * Implementation for the properties and actions needed by the UI for a single future appointment cell
 */
public class FutureAppointmentCellViewModel implements ItemViewModel {

    /**
     * Tap callbacks; both tap handlers do nothing when the listener is null.
     */
    public interface FutureAppointmentListener {
        void onDetailsClicked(Appointment appointment);
        void onScheduleClicked(ItemViewModel source, Appointment appointment);
    }

    private final Appointment appointment;
    private final DisplayText descriptionSource;
    private DisplayText title;
    private DisplayText statusText;
    private DisplayText providerText;
    private DisplayText departmentText;
    private DisplayText detailsText;
    private DisplayText scheduleText;
    private DateTimeViewModel visitDate;
    private boolean hasCheckIn = false;
    private boolean selectable = false;
    private boolean showDetails = false;
    private boolean showNotes = false;
    private boolean showActions = false;
    private final FutureAppointmentListener listener;

    public FutureAppointmentCellViewModel(Appointment appointment, FutureAppointmentListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        // initFromAppointment reads this.appointment, so the field must be assigned before this
        // call.
        initFromAppointment(appointment);

        // Admission-category visits fall back to the location name as details text when there is
        // no provider. Other visits leave both null.
        if (appointment.isAdmissionCategory()) {
            initWithProviderOrHistory(appointment);
        } else {
            initWithProvider(appointment);
        }
        setHasCheckIn(appointment.isExternalOrganization());
        // Built through AppointmentDisplayManager each time it is read, using the
        // FutureAppointmentsSection.
        descriptionSource = new DisplayText.LambdaText(context ->buildDescription(appointment,context));
    }

    public String getDepartmentText(Context context) {
        return departmentText == null ? null : departmentText.getText(context);
    }

    public String getDetailsText(Context context) {
        return detailsText == null ? null : detailsText.getText(context);
    }

    public String getProviderText(Context context) {
        return providerText == null ? null : providerText.getText(context);
    }

    public String getStatusText(Context context) {
        return statusText == null ? null : statusText.getText(context);
    }

    public String getScheduleText(Context context) {
        return scheduleText == null ? null : scheduleText.getText(context);
    }

    public String getTitle(Context context) {
        return title == null ? null : title.getText(context);
    }

    public boolean hasCheckIn() {
        return hasCheckIn;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public boolean isShowNotes() {
        return showNotes;
    }

    public boolean isShowActions() {
        return showActions;
    }

    public DisplayText getDescriptionSource() {
        return descriptionSource;
    }


    public DateTimeViewModel getVisitDate() {
        return visitDate;
    }

    public List getChildAppointments() {
        return appointment.getOrganizationInfoList();
    }

    //region setters

    public void setScheduleText(DisplayText scheduleText) {
        this.scheduleText = scheduleText;
    }

    public void setStatusText(DisplayText statusText) {
        this.statusText = statusText;
    }

    public void setTitle(DisplayText title) {
        this.title = title;
    }

    public void setDetailsText(DisplayText detailsText) {
        this.detailsText = detailsText;
    }

    public void setProviderText(DisplayText providerText) {
        this.providerText = providerText;
    }

    public void setDepartmentText(DisplayText departmentText) {
        this.departmentText = departmentText;
    }

    public void setVisitDate(DateTimeViewModel visitDate) {
        this.visitDate = visitDate;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setHasCheckIn(boolean hasCheckIn) {
        this.hasCheckIn = hasCheckIn;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public void setShowNotes(boolean showNotes) {
        this.showNotes = showNotes;
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    //endregion

    //region private methods

    private void initFromAppointment(Appointment appointment) {
        TimeZone timeZone;
        // Telemedicine visits show in the device's default time zone, all others in the
        // appointment's resolved zone.
        if (appointment.isTelemedicine()) {
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = appointment.resolveTimeZone();
        }
        setVisitDate(new DateTimeViewModel(appointment.getDateTimeWithTimeOfDay(), timeZone));
        setTitle(appointment.getVisitTitle());

        if (appointment.isTelemedicine()) {
            // A ready video visit shows details and is not selectable; a not-ready one is
            // selectable without details. Telemedicine and e-visits never get department text.
            boolean videoVisitReady = AppointmentDisplayManager.isVideoVisitReady(appointment);
            setShowDetails(videoVisitReady);
            setSelectable(!videoVisitReady);
        } else if (!appointment.isEVisit() && appointment.getPrimaryDepartment() != null) {
            setDepartmentText(new DisplayText.PlainText(appointment.getPrimaryDepartment().getDepartmentName()));
        }

        setShowNotes(AppointmentDisplayManager.hasBarcode(appointment));

        // Status text appears only when the start time changed, and is built from the arrival time
        // at each read.
        if (AppointmentDisplayManager.hasChangedStartTime(this.appointment)) {
            setStatusText(new DisplayText.LambdaText(context -> buildStatusText(context)));
        } else {
            setStatusText(null);
        }

        // No schedule text when the time is TBD or for isUpcomingEd visits.
        if (this.appointment.isTimeTbdVisible() || this.appointment.isUpcomingEd()) {
            setScheduleText(null);
        } else {
            setScheduleText(new DisplayText.LambdaText(context ->buildScheduleText(appointment,context)));
        }

        // Example: an UpcomingAdmission with 0 procedures shows actions even without the
        // APPTDETAILS security point. With 1 procedure it needs that point or an external
        // organization.
        boolean allowDetailedPreadmissionView = (appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission || appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD)
                && appointment.countProcedures() == 0;
        boolean hasDetails = MyChartPerson.hasSecurityPoint("APPTDETAILS", WPUser.getSelectedPerson()) || appointment.isExternalOrganization() || allowDetailedPreadmissionView;
        setShowActions(hasDetails);
    }

    private void initWithProvider(Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setProviderText(new DisplayText.PlainText(appointment.getPrimaryProvider().getName()));
        }
    }

    private void initWithProviderOrHistory(Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setProviderText(new DisplayText.PlainText(appointment.getPrimaryProvider().getName()));
        } else if (appointment.getLocation() != null) {
            setDetailsText(new DisplayText.PlainText(appointment.getLocation().getDisplayName()));
        }
    }

//endregion

    private final static String buildDescription(Appointment appointment, Context context) {
        return AppointmentDisplayManager.getAccessibilityDescription(context, appointment, AppointmentDisplayManager.FutureAppointmentSection.FutureAppointmentsSection);
    }

    private static String buildScheduleText(Appointment appointment, Context context) {
        return AppointmentDisplayManager.getExpectedTimeText(context, appointment);
    }

    private String buildStatusText(Context context) {
        return AppointmentDisplayManager.getArrivalTimeText(context, appointment);
    }

    public void onDetailsTapped() {
        if (listener == null) {
            return;
        }

        listener.onDetailsClicked(appointment);
    }

    public void onScheduleTapped() {
        if (listener == null) {
            return;
        }

        listener.onScheduleClicked(this, appointment);
    }
}
