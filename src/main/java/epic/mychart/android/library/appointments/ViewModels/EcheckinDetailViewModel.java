/*
 * Drives the eCheckIn or eVisit section of a future appointment's detail view. bind picks the
 * path: appointments with component appointments go to bindMultiAppointment, eVisits go to
 * bindEvisit, and all others go to bindSingleAppointment. Each bind path stores the appointment,
 * resets the base state and leaves loading. It returns early with cleared text when
 * isEcheckinAvailable is false. Otherwise it sets header and body as DynamicText lambdas that are
 * resolved later with a Context. It then picks an EcheckinButtonStatus, which setButtonStatus
 * turns into a button model or the action-complete state. onButtonClicked sends the last stored
 * appointment to the EcheckinNavigator given through setListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.CustomText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EcheckinDetailViewModel extends FutureDetailItemViewModel implements FutureDetailBindable {
    /**
     * The most recently bound appointment. onButtonClicked uses it. bindMultiAppointment may
     * replace it with a component appointment.
     */
    private Appointment appointment;
    /**
     * Null until setListener receives an EcheckinNavigator. While it is null, button clicks are
     * ignored.
     */
    private EcheckinNavigator navigator;
    /**
     * Button states that setButtonStatus maps to a button model, or to marking the action
     * complete.
     */
    private enum EcheckinButtonStatus {
        BEGIN,
        IN_PROGRESS,
        ADDITIONAL_STEPS,
        COMPLETE,
        NEW_EVISIT_MESSAGE,
        IN_PROGRESS_EVISIT
    }

    /**
     * @return true if we can show a echeckin section for this appt, false otherwise.
     */
    public static boolean isEligible(AppointmentHolder wrapper) {
        // Eligibility depends only on the wrapped appointment.
        Appointment appointment = wrapper.appointment;

        return isEcheckinAvailable(appointment);
    }

    /**
     * @return true when eCheckIn is available for the appointment and arrival check-in is not
     */
    public static boolean isEcheckinAvailable(Appointment appt)
    {
        // Both conditions must hold, so an appointment offering arrival check-in is never shown
        // here, even when eCheckIn is available.
        return AppointmentDisplayManager.isECheckInAvailableForAny(appt) && !AppointmentDisplayManager.isArrivalCheckInAvailable(appt);
    }

    /**
     * bind eCheckin section to an appointment, using the appointment's own header text
     */
    public void bindWithCustomHeader(Appointment appointment) {
        this.appointment = appointment;
        // reset clears the text and actionComplete, and finishLoading then switches to
        // DISPLAYING_BUTTON. An early return therefore leaves the button state showing with null
        // header and body.
        reset();
        finishLoading();
        if (!(isEcheckinAvailable(appointment))) {
            return;
        }

        // Only the header is set on this path, so the body stays null from reset. Status order:
        // NotStarted gives BEGIN, a required action gives IN_PROGRESS, and anything else gives
        // COMPLETE.
        setHeaderText(new CustomText.DynamicText(context -> AppointmentDisplayManager.getECheckInTitle(context, appointment)));
        if (appointment.getECheckInStatus() == Appointment.ECheckInStatus.NotStarted) {
            setButtonStatus(EcheckinButtonStatus.BEGIN);
            return;
        }
        if (AppointmentDisplayManager.isECheckInActionRequired(appointment)) {
            setButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
            return;
        }
        setButtonStatus(EcheckinButtonStatus.COMPLETE);
    }

    /**
     * bind eCheckin section to a multi-appointment
     */
    public void bindMultiAppointment(Appointment appointment) {
        this.appointment = appointment;
        reset();
        finishLoading();
        if (!(isEcheckinAvailable(appointment))) {
            return;
        }

        // Availability is checked here per component, unlike the parent-level check above.
        List<Appointment> echeckinAppts = ListUtil.filter(appointment.getComponentAppointments(), AppointmentDisplayManager::isECheckInAvailable);
        // When no component qualifies, the section keeps the cleared text from reset.
        if (echeckinAppts.isEmpty()) {
            return;
        }

        // A single eCheckin is shown like a non-multi-appointment
        if (echeckinAppts.size() == 1) {
            // bindSingleAppointment stores the component in this.appointment, so a later button
            // click acts on that component rather than on the parent.
            bindSingleAppointment(echeckinAppts.get(0));
            return;
        }

        int eCheckinsComplete = 0;
        boolean needsAdditionalSteps = false;
        boolean multiPhaseWithKiosk = false;
        // Counts completed eCheckIns over the component appointments kept by the filter above.
        for (Appointment launchableAppointment : echeckinAppts) {
            // A component counts as complete when no eCheckIn action is required. The
            // additional-steps and kiosk flags are taken only from completed components.
            if (!AppointmentDisplayManager.isECheckInActionRequired(launchableAppointment)) {
                eCheckinsComplete++;
                if (launchableAppointment.needsAdditionalSteps()) {
                    needsAdditionalSteps = true;
                }
                if (AppointmentDisplayManager.hasArrivalInstructions(launchableAppointment)) {
                    multiPhaseWithKiosk = true;
                }
            }
        }

        // ECheckin remaining
        if (eCheckinsComplete < echeckinAppts.size()) {
            setHeaderText(new CustomText.DynamicText(context -> prearrivalHeader(appointment, context)));
            // The completed count is copied into a final local because eCheckinsComplete is
            // modified in the loop and lambdas need effectively final values. Example: 3 filtered
            // components with 1 complete pass "1" and "3" to the string and choose IN_PROGRESS.
            // With 0 complete they choose BEGIN.
            final int remainingCount = eCheckinsComplete;
            setBodyText(new CustomText.DynamicText(context -> composeCompletedTitle(remainingCount, echeckinAppts, appointment, context)));
            if (eCheckinsComplete == 0) {
                setButtonStatus(EcheckinButtonStatus.BEGIN);
            } else {
                setButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
            }
            return;
        }

        // ECheckin Complete
        setHeaderText(new CustomText.DynamicText(context -> getAppointmentDetails(appointment, context)));
        // When every component is complete, additional steps take priority over the kiosk barcode
        // message, which takes priority over the completion details. Only the additional-steps
        // case shows a button; the others mark the action complete.
        if (needsAdditionalSteps) {
            setBodyText(new CustomText.ResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
            setButtonStatus(EcheckinButtonStatus.ADDITIONAL_STEPS);
            return;
        } else if (multiPhaseWithKiosk) {
            setBodyText(new CustomText.ResourceText(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
        } else {
            setBodyText(new CustomText.DynamicText(context -> getAppointmentLabel(appointment, context)));
        }

        setButtonStatus(EcheckinButtonStatus.COMPLETE);
    }

    //Composes the text showing how many of the eCheckins are complete
    private static String composeCompletedTitle(int eCheckinsComplete, List<Appointment> echeckinAppts, Appointment appointment, Context context){
        // The licensed-feature check runs each time the DynamicText is resolved, not when bind
        // runs. Counts are passed as strings to the format.
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
            return context.getString(R.string.wp_appointments_multiphase_echeckin_composite_number_completed_body, Integer.toString(eCheckinsComplete), Integer.toString(echeckinAppts.size()));
        } else {
            return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title, AppointmentDisplayManager.getECheckInTitle(context, appointment), Integer.toString(eCheckinsComplete), Integer.toString(echeckinAppts.size()));
        }
    }

    //Header for a multi-appointment that still has eCheckins remaining
    private static String prearrivalHeader(Appointment appt, Context context) {
        // The multi-phase header replaces the eCheckIn title only when a current user exists and
        // has the feature licensed.
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
            return context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_header);
        }
        return AppointmentDisplayManager.getECheckInTitle(context, appt);
    }

    /**
     * bind eCheckin section to a non-multi-appointment
     */
    public void bindSingleAppointment(Appointment appointment) {

        this.appointment = appointment;
        reset();
        finishLoading();

        if (!(isEcheckinAvailable(appointment))) {
            return;
        }

        // if the appt is awaiting eCheckin and not yet started
        // we can take users through the Begin screens
        if (AppointmentDisplayManager.canStartECheckIn(appointment)) {
            setHeaderText(new CustomText.DynamicText(context -> getEcheckinHeader(appointment, context)));
            setBodyText(new CustomText.DynamicText(context -> getEcheckinBody(appointment, context)));
            switch (appointment.getECheckInStatus()) {
                case NotStarted:
                    setButtonStatus(EcheckinButtonStatus.BEGIN);
                    int iconRes;
                    WebServer currentServer = WebServer.currentServer;
                    // Unlike composeCompletedTitle, this licence check reads the current WebServer
                    // rather than the current user.
                    if (currentServer != null && currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
                        iconRes = R.drawable.wp_checkmark;
                    } else {
                        iconRes = R.drawable.wp_icon_check_in_online;
                    }
                    setButtonModel(new ActionViewModel(new CustomText.ResourceText(R.string.wp_future_appointment_start_echeckin_button_title), iconRes));
                    break;
                default:
                    setButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
                    break;
            }
            return;
        }

        // Check-in has already completed. Inform user about any additional requirements.
        // Or inform user that they need to review their info at a kiosk
        setHeaderText(new CustomText.DynamicText(context -> getAppointmentSummary(appointment, context)));
        if (appointment.needsAdditionalSteps()) {
            setBodyText(new CustomText.ResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
            setButtonStatus(EcheckinButtonStatus.ADDITIONAL_STEPS);
            return;
        } else if (AppointmentDisplayManager.hasArrivalInstructions(appointment)) {
            setBodyText(new CustomText.ResourceText(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
        }

        setButtonStatus(EcheckinButtonStatus.COMPLETE);
    }

    /**
     * @return The appointment header string
     */
    private static String getAppointmentSummary(Appointment appt, Context context) {
        return AppointmentDisplayManager.getECheckInCompleteHeader(context, appt);
    }

    /**
     * @return ECheckin Header String
     */
    private static String getEcheckinHeader(Appointment appt, Context context) {
        String header = AppointmentDisplayManager.getECheckInLabel(context, appt, AppointmentDisplayManager.eCheckInLabelType.HEADER);
        // isBlank is called on the label, so getECheckInLabel must not return null. A blank label
        // falls back to the eCheckIn title.
        if (header.isBlank()) {
            header = AppointmentDisplayManager.getECheckInTitle(context, appt);
        }
        return header;
    }

    /**
     * @return ECheckin body string
     */
    private static String getEcheckinBody(Appointment appt, Context context) {
        String body = AppointmentDisplayManager.getECheckInLabel(context, appt, AppointmentDisplayManager.eCheckInLabelType.BODY);
        // Example: a blank body label with a NotStarted status gives the generic not-started
        // message. With any other status, the in-progress message is formatted with the eCheckIn
        // title.
        if (body.isBlank()) {
            if (appt.getECheckInStatus() == Appointment.ECheckInStatus.NotStarted) {
                body = context.getString(R.string.wp_future_appointment_echeckin_not_started_details_message);
            } else {
                String currentEcheckinName = AppointmentDisplayManager.getECheckInTitle(context, appt);
                body = context.getString(R.string.wp_future_appointment_echeckin_in_progress_details_message, currentEcheckinName);
            }
        }
        return body;
    }

    /**
     * bind Evisit section to a visit
     */
    public void bindEvisit(Appointment appointment) {
        this.appointment = appointment;
        reset();
        finishLoading();

        if (!(isEcheckinAvailable(appointment))) {
            return;
        }

        // A value of -1 for evisitSubtextRes means there is no subtext resource. When stringType
        // is set, it supplies the body instead.
        int headerStringRes, evisitSubtextRes;
        CustomStrings.StringType stringType = null;

        // Get eVisit model for our appt
        EVisit eVisit = appointment.getEVisit();
        // getEVisit must return non-null here. The status depends on whether eCheckIn is
        // Completed, and the switch maps each status to a header, a body source and a button
        // status.
        switch (eVisit.getEVisitStatus(appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case NEW_MESSAGE:
                headerStringRes = R.string.wp_appointment_new_evisit_message_section_title;
                evisitSubtextRes = R.string.wp_appointment_new_evisit_message;
                setButtonStatus(EcheckinButtonStatus.NEW_EVISIT_MESSAGE);
                break;
            case UNDER_REVIEW:
                headerStringRes = R.string.wp_appointment_evisit_under_review_section_title;
                evisitSubtextRes = -1;
                stringType = CustomStrings.StringType.EVISIT_UNDER_REVIEW_MESSAGE;
                setButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case SUBMITTED:
                headerStringRes = R.string.wp_appointment_evisit_submitted_section_title;
                evisitSubtextRes = -1;
                stringType = CustomStrings.StringType.EVISIT_SUBMITTED_MESSAGE;
                setButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case READ_MESSAGE:
                headerStringRes = R.string.wp_appointment_evisit_under_review_section_title;
                evisitSubtextRes = R.string.wp_appointment_evisit_has_read_response;
                setButtonStatus(EcheckinButtonStatus.NEW_EVISIT_MESSAGE);
                break;
            case DELETED_RESPONSE:
                headerStringRes = R.string.wp_appointment_evisit_under_review_section_title;
                evisitSubtextRes = R.string.wp_appointment_evisit_has_deleted_response;
                setButtonStatus(EcheckinButtonStatus.COMPLETE);
               break;
            default: // Not Yet Submitted
                headerStringRes = R.string.wp_appointment_evisit_not_yet_submitted_section_title;
                evisitSubtextRes = -1;
                stringType = CustomStrings.StringType.EVISIT_INSTRUCTION_MESSAGE;
                setButtonStatus(EcheckinButtonStatus.IN_PROGRESS_EVISIT);
        }

        // The custom string type wins over the subtext resource. Every switch case sets one of the
        // two, so the body is always replaced. The > 0 test separates a real resource id from the
        // -1 marker.
        if (stringType != null) {
            CustomStrings.StringType finalStringType = stringType;
            setBodyText(new CustomText.DynamicText(context -> eVisitBodyText(finalStringType, eVisit, appointment, context)));
        } else if (evisitSubtextRes > 0) {
            int finalEvisitSubtextRes = evisitSubtextRes;
            setBodyText(new CustomText.DynamicText(context -> getEvisitTitleText(finalEvisitSubtextRes, context)));
        }

        int finalHeaderStringRes = headerStringRes;
        // The header resource is formatted with the eVisit title from CustomStrings.
        setHeaderText(new CustomText.DynamicText(context -> getEvisitTitleFormatted(finalHeaderStringRes, context)));
    }

    private static String getEvisitTitleText(int res, Context context) {
        return context.getString(res, CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE));
    }

    private static String eVisitBodyText(CustomStrings.StringType stringType, EVisit eVisit, Appointment appointment, Context context) {
        // Falls back to the app name when the server's brand name is null or empty.
        String brandName = !TextUtil.isNullOrEmpty(WebServer.getCurrent().getMyChartBrandName())
                ? WebServer.getCurrent().getMyChartBrandName()
                : context.getString(R.string.app_name);
        // The keys eVisitName and myChartBrandName are the placeholders handed to the formatted
        // custom string.
        Map<String, String> substitutions = new HashMap<>();
        substitutions.put("eVisitName", CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE));
        substitutions.put("myChartBrandName", brandName);
        String bodyText = CustomStrings.getFormattedString(context, stringType, substitutions);

        // When the custom string resolves empty, the status is computed again. UNDER_REVIEW,
        // SUBMITTED and NOT_YET_SUBMITTED get built-in messages; any other status yields an empty
        // body.
        if (StringUtils.isNullOrEmpty(bodyText)) {
            switch (eVisit.getEVisitStatus(appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed))
            {
                case UNDER_REVIEW:
                    return context.getString(R.string.wp_appointment_evisit_is_under_review, CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE), brandName);
                case SUBMITTED:
                    return context.getString(R.string.wp_appointment_evisit_is_submitted, brandName);
                case NOT_YET_SUBMITTED:
                    return context.getString(R.string.wp_appointment_evisit_is_not_yet_submitted, CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE), brandName);
                default:
                    return "";
            }
        }
        return bodyText;
    }

    private void setButtonStatus(EcheckinButtonStatus status) {
        // The begin and continue buttons use an icon that depends on the MultiPhaseECheckIn
        // licence. The additional-steps and eVisit buttons use fixed icons.
        int iconRes;
        WebServer currentServer = WebServer.currentServer;
        if (currentServer != null && currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
            iconRes = R.drawable.wp_checkmark;
        } else {
            iconRes = R.drawable.wp_icon_check_in_online;
        }
        switch (status) {
            case BEGIN:
                showButton();
                setButtonModel(new ActionViewModel(new CustomText.ResourceText(R.string.wp_future_appointment_start_echeckin_button_title), iconRes));
                break;
            case IN_PROGRESS:
                showButton();
                setButtonModel(new ActionViewModel(new CustomText.ResourceText(R.string.wp_future_appointment_echeckin_continue_button_title), iconRes));
                break;
            case ADDITIONAL_STEPS:
                showButton();
                setButtonModel(new ActionViewModel(new CustomText.ResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_button_title), R.drawable.wp_icon_more_info));
                break;
            case COMPLETE:
                // COMPLETE leaves the button model untouched and only switches the state to
                // ACTION_COMPLETE.
                markActionComplete();
                break;
            case NEW_EVISIT_MESSAGE:
                showButton();
                setButtonModel(new ActionViewModel(new CustomText.ResourceText(R.string.wp_future_appointment_evisit_new_message_button_title), R.drawable.wp_inbox_messages));
                break;
            case IN_PROGRESS_EVISIT: {
                showButton();
                setButtonModel(new ActionViewModel(new CustomText.ResourceText(R.string.wp_future_appointment_echeckin_continue_button_title), R.drawable.wp_icon_questionnaire));
            }
            break;
        }
    }

    private static String getEvisitTitleFormatted(int res, Context context) {
        return context.getString(res, CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE));
    }

    private static String getAppointmentLabel(Appointment appt, Context context) {
        return AppointmentDisplayManager.getECheckInCompleteDetails(context, appt);
    }

    private static String getAppointmentDetails(Appointment appt, Context context) {
        return AppointmentDisplayManager.getECheckInCompleteHeader(context, appt);
    }

    public void onButtonClicked() {
        // Does nothing until both a bound appointment and a navigator exist.
        if (appointment == null || navigator == null) {
            return;
        }
        // Routing order matters. Component appointments go first, then eVisits that have any
        // response, then appointments needing an eCheckIn action; all others open check-in.
        if (appointment.hasComponentAppointments()) {
            navigator.openEcheckinDetails(appointment);
        } else if(appointment.isEVisit() && appointment.getEVisit().hasAnyResponse()){
            navigator.openEvisitResponse(appointment);
        } else if (AppointmentDisplayManager.isECheckInActionRequired(appointment)) {
            navigator.openCheckinInProgress(appointment);
        } else {
            navigator.openCheckin(appointment);
        }

    }

    /**
     * bind the Echeckin/Evisit section to an appointment, which will display the correct text and button to the user
     */
    @Override
    public void bind(AppointmentHolder appointmentWrapper) {
        // The component check comes before the eVisit check, so an eVisit with component
        // appointments takes the multi-appointment path.
        if (appointmentWrapper.appointment.hasComponentAppointments()){
            bindMultiAppointment(appointmentWrapper.appointment);
        } else if (appointmentWrapper.appointment.isEVisit()){
            bindEvisit(appointmentWrapper.appointment);
        } else {
            bindSingleAppointment(appointmentWrapper.appointment);
        }
    }

    @Override
    public void setListener(Object listener) {
        // Listeners that aren't EcheckinNavigator are ignored, and the previous navigator stays in
        // place.
        if (listener instanceof EcheckinNavigator) {
            navigator = (EcheckinNavigator) listener;
        }
    }

    public interface EcheckinNavigator {
        void openEcheckinDetails(Appointment appointment);
        void openCheckin(Appointment appointment);
        void openCheckinInProgress(Appointment appointment);
        void openEvisitResponse(Appointment appointment);
    }
}
