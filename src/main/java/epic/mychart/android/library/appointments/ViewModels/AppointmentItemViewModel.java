/*
 * Turns one Appointment into the display state of an appointment list row. The constructor fills
 * the fields once. initAppointmentDetails sets time, date, provider, status, cancel and check-in
 * state. Admission-category appointments then go through initFromLocation and the rest through
 * initActions, which may publish an ArrivalBannerViewModel on changeObservable. Most texts are
 * stored as DisplayText, often lambdas, and resolved only when a getter receives a Context. User
 * actions and banner callbacks are relayed to the optional AppointmentListener, and each relay
 * does nothing while that listener is null.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.shared.ViewModels.DateTimeViewModel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocationUtil;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An {@link ItemViewModel} that presents a single upcoming {@link Appointment}.
 */
public class AppointmentItemViewModel implements ItemViewModel, ArrivalBannerViewModel.ArrivalBannerListener {
    /**
     * Row title. For admissions it is the expected time, or null while the time is TBD. For other
     * visits it is the expected time, except upcoming ED visits, which get none.
     */
    @Nullable
    private DisplayText title;
    @Nullable
    private DisplayText subtitle;
    /**
     * Accessibility description of the row in the upcoming section, built last in the constructor
     * and evaluated per Context.
     */
    @NonNull
    private final DisplayText detailsItem;
    @Nullable
    private DisplayText statusText;
    @Nullable
    private DisplayText locationText;
    @Nullable
    private DisplayText actionLabel;
    @Nullable
    private DisplayText dateTitle;
    @Nullable
    private DisplayText departmentText;
    @Nullable
    private DisplayText visitLabel;
    @Nullable
    private DisplayText detailLine;
    @Nullable
    private DisplayText providerLine;
    @Nullable
    private IProviderImageDataSource providerImage;
    /**
     * Set only for admission appointments with at least one procedure; otherwise null.
     */
    @Nullable
    private Integer procedureCount;
    @Nullable
    private ActionViewModel primaryButton;
    @Nullable
    private ActionViewModel checkInButton;
    /**
     * Carries an ArrivalBannerViewModel when arrival check-in is enabled for a non-admission
     * appointment, and null otherwise. Admission appointments never set it, so it keeps its
     * initial null.
     */
    @NonNull
    public final PEChangeObservable changeObservable = new PEChangeObservable<>(null);
    /**
     * Holds the specific {@link Appointment} that represents an upcoming appointment
     */
    @NonNull
    private final Appointment appointment;
    /**
     * Optional receiver of every relayed action; null turns each relay into a no-op.
     */
    @Nullable
    private final AppointmentListener listener;
    @Nullable
    private DateTimeViewModel timeInfo;

    /**
     * The flags start false and change only during construction or through their setters.
     * initAppointmentDetails assigns cancelEnabled, checkInVisible, showDirections, showDetails
     * and checkedIn for every appointment. routeAvailable and showMap change only for
     * telemedicine.
     */
    private boolean cancelEnabled;
    private boolean checkInVisible;
    private boolean groupVisit;
    private boolean showDirections;
    private boolean showMap;
    private boolean routeAvailable;
    private boolean showDetails;
    private boolean checkedIn;

    /**
     * Interface for handling callbacks regarding a {@link Appointment}
     */
    public interface AppointmentListener {
        /**
         * Called to request cancellation of the {@link Appointment}
         *
         * @param appointment the {@link Appointment} that should be canceled
         */
        void onAppointmentCancelRequested(@NonNull Appointment appointment, @NonNull AppointmentService.AppointmentCancellationType cancellationType);

        void onAppointmentChanged(@NonNull Appointment appointment);

        void onDetailsRequested(@NonNull Appointment appointment);

        void onAppointmentRemoved(@NonNull Appointment appointment);

        void onAppointmentDismissed(@NonNull Appointment appointment);
    }

    /**
     * Constructor for {@link AppointmentItemViewModel}
     *
     * @param appointment an {@link Appointment}
     */
    public AppointmentItemViewModel(@NonNull Appointment appointment, @Nullable AppointmentListener listener) {
        this.cancelEnabled = false;
        this.checkInVisible = false;
        this.groupVisit = false;
        this.showDirections = false;
        this.showMap = false;
        this.routeAvailable = false;
        this.showDetails = false;
        this.checkedIn = false;
        // Both fields must be assigned before the init methods run, since those read
        // this.appointment and not only their argument.
        this.appointment = appointment;
        this.listener = listener;
        initAppointmentDetails(appointment);
        // Admission-category appointments take their title, labels and procedure count from
        // location data. All others get the arrival banner, department labels and detail line from
        // initActions.
        if (appointment.isAdmissionCategory()) {
            initFromLocation(appointment);
        } else {
            initActions(appointment);
        }
        // Built after the branches; the lambda resolves the upcoming-section accessibility
        // description each time it is read.
        detailsItem = new DisplayText.LambdaText(ctx -> getUpcomingSectionTitle(appointment, ctx));
    }

    private void initActions(@NonNull Appointment appointment) {
        // The banner receives this object as its ArrivalBannerListener, so its check-in and
        // details callbacks come back through onCheckInRequested and onDetailsRequested.
        if (ArrivalBannerViewModel.isCheckInEnabled(appointment)) {
            ArrivalBannerViewModel arrivalBanner = new ArrivalBannerViewModel(appointment, this);
            changeObservable.setValue(arrivalBanner);
        } else {
            changeObservable.setValue(null);
        }
        // Upcoming ED visits show no title; other visits show the expected time text, resolved
        // lazily.
        if (!this.appointment.isUpcomingEd()) {
            DisplayText.LambdaText title = new DisplayText.LambdaText(ctx -> getLocationInfoText(ctx));
            setTitle(title);
        } else {
            setTitle(null);
        }
        // Without a primary department, actionLabel, departmentText and detailLine keep their
        // initial null.
        Department primaryDepartment = appointment.getPrimaryDepartment();
        if (primaryDepartment != null) {
            String departmentName = primaryDepartment.getName();
            // The department name becomes the action label only for scheduled visits that are not
            // e-visits, as decided by AppointmentDisplayManager.
            if (AppointmentDisplayManager.isNotEvisitAndScheduled(appointment)) {
                setActionLabel(new DisplayText.LiteralText(departmentName));
                setDepartmentText(new DisplayText.LiteralText(AppointmentDisplayManager.getInPersonDepartmentName(appointment)));
            }
            String providerDepartmentName = AppointmentDisplayManager.getDepartmentOrProviderName(appointment);
            // A null or empty provider/department name leaves detailLine null rather than
            // producing an empty line.
            if (!StringUtils.isNullOrEmpty(providerDepartmentName)) {
                this.detailLine = new DisplayText.LiteralText(providerDepartmentName);
            } else {
                this.detailLine = null;
            }
        }
        setGroupVisit(appointment.isExternalOrganization());
    }

    /**
     * Uses the e-check-in action label, and falls back to the e-check-in title when that label is
     * empty or only whitespace.
     */
    private static String getCheckInActionText(Appointment appointment, Context ctx) {
        String result = AppointmentDisplayManager.getECheckInLabel(ctx, appointment, AppointmentDisplayManager.eCheckInLabelType.ACTION);
        if (result.isBlank()) {
            return AppointmentDisplayManager.getECheckInTitle(ctx, appointment);
        }
        return result;
    }

    private void initAppointmentDetails(@NonNull Appointment appointment) {
        // The reads below use this.appointment, which the constructor sets to the same object
        // passed in.
        Date dateTimeWithTimeOfDay = this.appointment.getDateTimeWithTimeOfDay();
        Appointment.VisitCategory visitCategory = this.appointment.getVisitCategory();
        // Without a scheduled time, both timeInfo and dateTitle are cleared. With one, unverified
        // on-demand video visits get timeInfo but no date title.
        if (AppointmentDisplayManager.hasScheduledTime(this.appointment)) {
            TimeZone timeZone = this.appointment.getTimeZone();
            setTimeInfo(new DateTimeViewModel(dateTimeWithTimeOfDay, timeZone));
            if (!this.appointment.isUnverifiedOnDemandVideoVisit()) {
                DisplayText.LambdaText dateTitle = new DisplayText.LambdaText(ctx -> getExpectedDateText(appointment, dateTimeWithTimeOfDay, timeZone, ctx));
                setDateTitle(dateTitle);
            }
        } else {
            setTimeInfo(null);
            setDateTitle(null);
        }
        // Runs after the scheduled-time branch, so an e-visit's status text replaces any date
        // title set above.
        if (this.appointment.isEVisit()) {
            setDateTitle(new DisplayText.LambdaText(ctx -> getEVisitStatusText(appointment, ctx)));
        }
        // With no primary provider, providerLine and providerImage stay null. With one, the image
        // is kept only when ProviderImageView reports that the provider has an image.
        Provider mainProvider = this.appointment.getPrimaryProvider();
        if (mainProvider != null) {
            String providerName = mainProvider.getName();
            Provider imageProvider = ProviderImageView.hasProviderImage(mainProvider) ? mainProvider : null;
            setProviderLine(new DisplayText.LiteralText(providerName));
            setProviderImage(imageProvider);
        }

        setStatusText(new DisplayText.LambdaText(ctx -> getDetailsTitle(ctx)));
        this.visitLabel = AppointmentDisplayManager.getDurationText(appointment);
        setSubtitle(appointment.getVisitTitle());
        // Cancel is offered only when the service deems the appointment cancellable and it is not
        // in progress. In every other case primaryButton stays null.
        boolean cc = AppointmentService.isCancellable(appointment);
        boolean isUnregFutureAppt = cc && !appointment.isInProgress();
        setCancelEnabled(isUnregFutureAppt);
        if (isUnregFutureAppt) {
            setPrimaryButton(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointments_cancel_appointment_button_title), R.drawable.wp_icon_cancel));
        }
        // The e-check-in button appears only when an e-check-in action is required and arrival
        // check-in is not available. An appointment with arrival check-in available therefore gets
        // no button here.
        boolean isECheckIn = AppointmentDisplayManager.isECheckInActionRequired(appointment) && !AppointmentDisplayManager.isArrivalCheckInAvailable(appointment);
        setCheckInVisible(isECheckIn);
        if (isECheckIn) {
            ActionViewModel action = new ActionViewModel();
            action.setLabel(new DisplayText.LambdaText(ctx -> getCheckInActionText(appointment, ctx)));
            // E-visits show the questionnaire icon. Other visits show the checkmark only when a
            // current server exists and has MultiPhaseECheckIn licensed. Otherwise they show the
            // online check-in icon, including when no server is set.
            if (appointment.isEVisit()) {
                action.setIconResId(R.drawable.wp_icon_questionnaire);
            } else {
                WebServer cs = WebServer.currentServer;
                if (cs != null && cs.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
                    action.setIconResId(R.drawable.wp_checkmark);
                } else {
                    action.setIconResId(R.drawable.wp_icon_check_in_online);
                }
            }
            setCheckInButton(action);
        }
        // For telemedicine the two flags are opposite. A ready video visit sets routeAvailable
        // true and showMap false; a visit not yet ready does the reverse. Other visits leave both
        // false.
        if (appointment.isTelemedicine()) {
            boolean isVVready = AppointmentDisplayManager.isVideoVisitReady(appointment);
            setRouteAvailable(isVVready);
            setShowMap(!isVVready);
        }
        setShowDirections(AppointmentDisplayManager.hasBarcode(appointment));
        // showDetails is true when any of three conditions holds: the selected person has the
        // APPTDETAILS security point, the appointment is from an external organization, or its
        // category is UpcomingAdmission or UpcomingLD with zero procedures. For example, an
        // UpcomingLD visit with no procedures shows details without the security point. One with
        // two procedures needs one of the other conditions.
        boolean isNonAdultAppt = visitCategory == Appointment.VisitCategory.UpcomingAdmission || visitCategory == Appointment.VisitCategory.UpcomingLD;
        boolean fullAccess = this.appointment.countProcedures() == 0;
        boolean inaccessibleByProxy = isNonAdultAppt && fullAccess;
        setShowDetails(MyChartPerson.hasSecurityPoint("APPTDETAILS", WPUser.getSelectedPerson()) || this.appointment.isExternalOrganization() || inaccessibleByProxy);
        // checkedIn simply mirrors whether the appointment is an e-visit.
        setCheckedIn(this.appointment.isEVisit());
    }

    private String getEVisitStatusText(@NonNull Appointment appointment, Context ctx) {
        return getEVisitStatusMessage(appointment, ctx);
    }

    /**
     * The e-visit status is computed with a flag saying whether e-check-in is Completed.
     * UNDER_REVIEW, READ_MESSAGE and DELETED_RESPONSE share the under-review string, and any
     * status not listed falls to the not-yet-submitted string.
     */
    private String getEVisitStatusMessage(@NonNull Appointment appointment, Context ctx) {
        switch (appointment.getEVisit().getEVisitStatus(appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case NEW_MESSAGE:
                return ctx.getString(R.string.wp_futureappointment_evisit_status_new_message);
            case UNDER_REVIEW:
            case READ_MESSAGE:
            case DELETED_RESPONSE:
                return ctx.getString(R.string.wp_futureappointment_evisit_status_under_review);
            case SUBMITTED:
                return ctx.getString(R.string.wp_futureappointment_evisit_status_submitted);
            default:
                return ctx.getString(R.string.wp_futureappointment_evisit_status_not_yet_submitted);
        }
    }

    /**
     * Title for admission rows. It is null while the TBD time is visible, so no time is shown;
     * otherwise it is the expected time text.
     */
    private String getLocationLabel(Context ctx) {
        if (appointment.isTimeTbdVisible()) {
            return null;
        }
        return AppointmentDisplayManager.getExpectedTimeText(ctx, appointment);
    }

    /**
     * Upcoming ED visits not yet in progress show the weekday and full month inside the
     * expected-date string. Every other case uses the FULL date format. Both format in the
     * appointment's own time zone.
     */
    private static String getExpectedDateText(Appointment appointment, Date date, TimeZone zone, Context ctx) {
        if (appointment.isUpcomingEd() && !appointment.isInProgress()) {
            String formattedDate = DateUtil.formatDate(ctx, date, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, zone);
            return ctx.getString(R.string.wp_ed_visit_expected_date, formattedDate);
        }
        return DateUtil.formatDate(ctx, date, DateUtil.DateFormatType.FULL, zone);
    }

    /**
     * Unlike getLocationLabel, this does not check the TBD flag.
     */
    private String getLocationInfoText(Context ctx) {
        return AppointmentDisplayManager.getExpectedTimeText(ctx, appointment);
    }

    //region Admission Appointment Model
    private void initFromLocation(@NonNull Appointment appointment) {
        // Location and department names are null when their objects are missing, and the empty
        // checks below treat that like an empty name.
        AppointmentLocation appointmentLocation = appointment.getLocation();
        String locationName = appointmentLocation ==
                null ? null : appointmentLocation.getName();
        Department appointmentDepartment = appointment.getPrimaryDepartment();
        String departmentName = appointmentDepartment == null ? null : appointmentDepartment.getName();

        setTitle(new DisplayText.LambdaText(ctx -> getLocationLabel(ctx)));
        String detailLineText = AppointmentDisplayManager.getInpatientAdmissionNote(appointment);
        if (!StringUtils.isNullOrEmpty(detailLineText)) {
            this.detailLine = new DisplayText.LiteralText(detailLineText);
        } else {
            this.detailLine = null;
        }
        // A location name wins. The department name is used as the action label only when there is
        // no location name and the visit is not telemedicine, so at most one of the two is set
        // here.
        if (!StringUtils.isNullOrEmpty(locationName)) {
            setLocationText(new DisplayText.LiteralText(locationName));
        } else if (!appointment.isTelemedicine() && !StringUtils.isNullOrEmpty(departmentName)) {
            setActionLabel(new DisplayText.LiteralText(departmentName));
        }
        // Virtual visits never show the department display name.
        if (!appointment.isVirtual()) {
            if (null != appointmentDepartment) {
                setDepartmentText(new DisplayText.LiteralText(appointmentDepartment.getDisplayName()));
            }
        }
        // Only a positive count is stored; getProcedureCountText further hides a count of one.
        int numberOfProcedures = appointment.countProcedures();
        if (numberOfProcedures > 0) {
            setProcedureCount(numberOfProcedures);
        }
        this.setGroupVisit(appointment.isExternalOrganization());
    }
    //endregion

    //region Display Text Providers
    private String getDetailsTitle(Context ctx) {
        if (AppointmentDisplayManager.hasChangedStartTime(appointment)) {
            return AppointmentDisplayManager.getArrivalTimeText(ctx, appointment);
        }

        return null;
    }

    private static String getUpcomingSectionTitle(Appointment appt, Context ctx) {
        String upcomingAppointmentSection = AppointmentDisplayManager.getAccessibilityDescription(ctx, appt, AppointmentDisplayManager.FutureAppointmentSection.UpcomingAppointmentsSection);
        return upcomingAppointmentSection;
    }
    //endregion

    //region Framework Implementation Methods
    public String getStatusText(Context ctx) {
        // Like the other Context-taking text getters here, this returns null for an unset field
        // and otherwise resolves the DisplayText with the given Context, so lambda texts are
        // recomputed on each call.
        return this.statusText == null ? null : this.statusText.getText(ctx);
    }

    public void setActionLabel(DisplayText actionLabel) {
        this.actionLabel = actionLabel;
    }

    public void setRouteAvailable(boolean routeAvailable) {
        this.routeAvailable = routeAvailable;
    }

    public ActionViewModel getPrimaryButton() {
        return primaryButton;
    }

    public String getActionLabel(Context ctx) {
        return this.actionLabel == null ? null : this.actionLabel.getText(ctx);
    }

    /**
     * Banner check-in requests reach the listener as onAppointmentChanged, carrying the
     * appointment the banner passes.
     */
    @Override
    public void onCheckInRequested(Appointment appointment) {
        if (listener == null) return;
        listener.onAppointmentChanged(appointment);
    }

    public void setLocationText(DisplayText locationText) {
        this.locationText = locationText;
    }

    public void setShowDirections(boolean showDirections) {
        this.showDirections = showDirections;
    }

    public DateTimeViewModel getTimeInfo() {
        return this.timeInfo;
    }

    public String getVisitLabel(Context ctx) {
        return this.visitLabel == null ? null : this.visitLabel.getText(ctx);
    }

    public void setProviderLine(DisplayText providerLine) {
        this.providerLine = providerLine;
    }

    public void setCancelEnabled(boolean cancelEnabled) {
        this.cancelEnabled = cancelEnabled;
    }

    public ActionViewModel getCheckInButton() {
        return checkInButton;
    }

    public void setDateTitle(DisplayText dateTitle) {
        this.dateTitle = dateTitle;
    }

    public void setCheckInVisible(boolean checkInVisible) {
        this.checkInVisible = checkInVisible;
    }

    /**
     * Returns the plural string only for more than one procedure. For example, a stored count of 3
     * yields the plural text with 3, while a count of 1 or no count yields null.
     */
    public String getProcedureCountText(Context ctx) {
        return this.procedureCount != null && this.procedureCount > 1 ? ctx.getResources().getQuantityString(R.plurals.wp_appointment_number_upcoming_procedures, this.procedureCount, this.procedureCount) : null;
    }

    /**
     * Returns the appointment's organization info list as given by the model.
     */
    public List getRelatedAppointments() {
        return this.appointment.getOrganizationInfoList();
    }

    public void setTitle(DisplayText title) {
        this.title = title;
    }

    public void setGroupVisit(boolean groupVisit) {
        this.groupVisit = groupVisit;
    }

    public IProviderImageDataSource getProviderImage() {
        return providerImage;
    }

    public String getProviderLine(Context ctx) {
        return this.providerLine == null ? null : this.providerLine.getText(ctx);
    }

    public void setSubtitle(DisplayText subtitle) {
        this.subtitle = subtitle;
    }

    public void setShowMap(boolean showMap) {
        this.showMap = showMap;
    }

    public String getDateTitle(Context ctx) {
        return this.dateTitle == null ? null : this.dateTitle.getText(ctx);
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public String getTitle(Context ctx) {
        return this.title == null ? null : this.title.getText(ctx);
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public String getSubtitle(Context ctx) {
        return this.subtitle == null ? null : this.subtitle.getText(ctx);
    }

    public String getDetailLine(Context ctx) {
        return this.detailLine == null ? null : this.detailLine.getText(ctx);
    }

    //endregion

    /**
     * Call to call back {@link AppointmentItemViewModel#listener} to cancel this {@link AppointmentItemViewModel#appointment}
     */
    public void cancelAppointment() {
        // Derives the cancellation type from the appointment and passes both to the listener. The
        // method does not look at cancelEnabled, so callers decide when it is offered.
        if (listener == null) return;
        AppointmentService.AppointmentCancellationType cancellationType = AppointmentService.getCancellationType(appointment);
        listener.onAppointmentCancelRequested(appointment, cancellationType);
    }

    public String getLocationText(Context ctx) {
        return this.locationText == null ? null : this.locationText.getText(ctx);
    }

    public void setProviderImage(IProviderImageDataSource providerImage) {
        this.providerImage = providerImage;
    }

    public boolean isRouteAvailable() {
        return routeAvailable;
    }

    public boolean isShowDirections() {
        return showDirections;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public boolean isCancelEnabled() {
        return cancelEnabled;
    }

    public void setDepartmentText(DisplayText departmentText) {
        this.departmentText = departmentText;
    }

    public boolean isCheckInVisible() {
        return checkInVisible;
    }

    public void setTimeInfo(DateTimeViewModel timeInfo) {
        this.timeInfo = timeInfo;
    }

    public boolean isGroupVisit() {
        return groupVisit;
    }

    public void setPrimaryButton(ActionViewModel primaryButton) {
        this.primaryButton = primaryButton;
    }

    /**
     * Review requests go to the listener as onDetailsRequested.
     */
    public void onReviewRequested() {
        if (listener == null) return;
        listener.onDetailsRequested(appointment);
    }

    /**
     * Returns false when the device cannot use the arrival feature, or when the appointment has
     * neither an arrival nor an appointment location. Otherwise it returns whether LocationUtil is
     * monitoring this appointment.
     */
    public boolean hasNavigableLocation(Context context) {
        if (!LocationUtil.canUseArrivalFeature(context)) {
            return false;
        }

        boolean hasArrivalLocation = LocationUtil.hasArrivalLocation(appointment);
        boolean hasAppointmentLocation = LocationUtil.hasAppointmentLocation(appointment);

        if (hasArrivalLocation || hasAppointmentLocation) {
            return LocationUtil.isMonitoringAppointment(appointment, context);
        }

        return false;
    }

    public void setProcedureCount(Integer procedureCount) {
        this.procedureCount = procedureCount;
    }

    public boolean isShowMap() {
        return showMap;
    }

    /**
     * Banner details requests pass the banner's appointment straight through to the listener.
     */
    @Override
    public void onDetailsRequested(Appointment appointment) {
        if (listener == null) return;
        listener.onDetailsRequested(appointment);
    }

    public void onAppointmentDismissed() {
        if (listener == null) return;
        listener.onAppointmentDismissed(appointment);
    }

    public String getDepartmentText(Context ctx) {
        return departmentText == null ? null : departmentText.getText(ctx);
    }

    /**
     * Routes to onAppointmentChanged, the same callback used for banner check-in, and not to
     * onDetailsRequested.
     */
    public void onViewDetailsRequested() {
        if (listener == null) return;
        listener.onAppointmentChanged(appointment);
    }

    public void setStatusText(DisplayText statusText) {
        this.statusText = statusText;
    }

    public void setCheckInButton(ActionViewModel checkInButton) {
        this.checkInButton = checkInButton;
    }

    public void setCheckedIn(boolean checkedin) {
        checkedIn = checkedin;
    }

    /**
     * Returned unresolved, unlike the text getters, so callers resolve it with their own Context.
     */
    public DisplayText getDetailsItem() {
        return detailsItem;
    }

}
