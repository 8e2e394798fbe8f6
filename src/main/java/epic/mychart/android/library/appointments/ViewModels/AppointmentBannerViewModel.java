/*
 * Builds the header, body, button text, colors, purpose and button visibility of a banner for a
 * telemedicine appointment, then hands them to the base banner's observable state. setAppointment
 * skips ineligible appointments and stores the rest through the superclass. It then calls
 * updateBannerForStatus before publishState, so the published values are the ones the status logic
 * just set. updateBannerForStatus picks texts from the reason the visit cannot be joined; only the
 * eCheck-In-incomplete reason goes on to applyStatusStyle, which picks texts by eCheck-In status
 * and can show the action button. refresh forwards a button press to the listener while eCheck-In
 * is unfinished.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.DisplayText.LambdaText;
import epic.mychart.android.library.customobjects.DisplayText.ResourceText;
import epic.mychart.android.library.customobjects.DisplayText.StringTypeText;
import epic.mychart.android.library.general.CustomStrings;

/**
 * A ViewModel for handling the state and publishing the current state to the appropriate observable fields.
 */
public class AppointmentBannerViewModel extends BannerViewModel implements AppointmentViewModel {

    /**
     * Gets the title for an appointment eCheck-In banner, using the configured label if available, or falling back to
     * a common resource.
     * @param eCheckInText Custom eCheck-In string.
     * @param context Context for getting text resources.
     * @return The appropriate eCheck-In title string.
     */
    private String echeckInTitle(StringTypeText eCheckInText, Context context) {
        // The HEADER label is looked up on every call, so a LambdaText built in applyStatusStyle
        // resolves it with the Context supplied when the text is shown, not when the banner was
        // built.
        String ret = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.HEADER);
        // An empty label selects the resource fallback; isEmpty is called directly, so
        // getECheckInLabel has to return a non-null string here.
        if (ret.isEmpty()) {
            // The fallback resource is formatted with the custom eCheck-In term as its argument,
            // so the configured wording appears inside the common text.
            ret = context.getString(R.string.wp_future_appointment_echeckin_title, eCheckInText.getText(context));
        }
        return ret;
    }

    /**
     * Gets the body text for an appointment eCheck-In banner, using the configured label if available, or falling back
     * to a common body text resource.
     * @param eCheckInText Custom eCheck-In string.
     * @param context Context for getting text resources.
     * @return The appropriate eCheck-In body string.
     */
    private String echeckInMessage(StringTypeText eCheckInText, Context context) {
        // Same lookup as the title but with the BODY label type; this text becomes the body of the
        // NotStarted banner.
        String ret = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.BODY);
        if(ret.isEmpty()){
            ret = context.getString(R.string.wp_future_appointment_echeckin_message_alert, eCheckInText.getText(context));
        }
        return ret;
    }

    /**
     * Indicates if this banner is eligible to show for the supplied Appointment.
     * @param appointment The Appointment to check.
     * @return True if this item is a banner-enabled visit, false otherwise.
     */
    public static boolean isEligibleAppointment(Appointment appointment) {
        // Only a telemedicine appointment that is neither an admission nor an upcoming ED visit
        // passes; for example, a telemedicine visit that is also an upcoming ED visit returns
        // false.
        return !(appointment.isAdmissionCategory() || appointment.isUpcomingEd()) && (appointment.isTelemedicine());
    }

    /**
     * Applies the same test to the holder's appointment; the holder itself must be non-null.
     */
    public static boolean shouldDisplay(AppointmentHolder holder) {
        return isEligibleAppointment(holder.appointment);
    }

    /**
     * ACTION label used as the button text while eCheck-In has not started; an empty label falls
     * back to the not-started button resource.
     */
    private String videoVisitNotStartedAction(StringTypeText eCheckInText, Context context) {
        String ret = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.ACTION);
        if (ret.isEmpty()) {
            ret = context.getString(R.string.wp_video_visit_banner_not_started_button_text, eCheckInText.getText(context));
        }
        return ret;
    }

    /**
     * Reads the same HEADER label as echeckInTitle but falls back to a different resource; it is
     * used for the InProgress header.
     */
    private String futureEcheckInTitle(StringTypeText eCheckInText, Context context) {
        String ret = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.HEADER);
        if (ret.isEmpty()) {
            ret = context.getString(R.string.wp_futureappointment_echeckin_title, eCheckInText.getText(context));
        }
        return ret;
    }

    /**
     * Button text for the InProgress state, falling back to the started button resource when no
     * ACTION label is configured.
     */
    private String videoVisitStartedAction(StringTypeText eCheckInText, Context context) {
        String ret = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.ACTION);
        if (ret.isEmpty()) {
            ret = context.getString(R.string.wp_video_visit_banner_started_button_text, eCheckInText.getText(context));
        }
        return ret;
    }

    /**
     * Header for the Completed state; a configured HEADER label overrides the completed-title
     * resource.
     */
    private String videoVisitCompletedTitle(StringTypeText eCheckInText, Context context) {
        String ret = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.HEADER);
        if (ret.isEmpty()) {
            ret = context.getString(R.string.wp_video_visit_banner_completed_title, eCheckInText.getText(context));
        }
        return ret;
    }

    @Override
    public void setAppointment(Appointment appt) {
        // An ineligible appointment returns before the superclass call, so any appointment and
        // banner state bound earlier stay unchanged.
        if (!isEligibleAppointment(appt)) {
            return;
        }
        super.setAppointment(appt);
        // Status handling and publishing need a stored appointment; if the field is still null
        // after the superclass call, nothing is built or published.
        if (this.appointment == null) {
            return;
        }

        // Must run before publishState so the observable fields receive the texts, colors and
        // flags chosen for the current status.
        updateBannerForStatus();
        publishState();
    }

    @Override
    public void refresh() {
        if (listener == null || appointment == null) {
            return;
        }
        // Only NotStarted and InProgress forward the press, matching the two statuses for which
        // applyStatusStyle shows the button; Completed and other statuses do nothing.
        switch (appointment.getECheckInStatus()) {
            case NotStarted:
            case InProgress:
                listener.onPrimaryAction(appointment);
                break;
            default:
                break;
        }
    }

    @Override
    public void setListener(Object observer) {
        super.setListener(observer);
    }

    /**
     * Updates the model based on the status of the appointment.
     */
    public void applyStatusStyle() { // when the join reason is ECHECK_IN_INCOMPLETE
        // Without a theme this returns early, leaving the INFORMATIONAL purpose and hidden button
        // set by updateBannerForStatus, with header and body sources unchanged.
        if (this.appointment == null || this.theme == null ) {
            return;
        }

        // Colors.
        this.headerColorValue = this.theme.getBrandedColor(MyChartManager.applicationContext, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
        // Colors are resolved against the application context rather than a display Context.
        this.accentColorValue = this.theme.getBrandedColor(MyChartManager.applicationContext, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);
        // WARNING is the default for this path; only the Completed case below replaces it with
        // SUCCESS.
        this.purpose = BannerPurpose.WARNING;

        // Loading text: a custom string for "eCheck-In".
        final StringTypeText eCheckInText = new StringTypeText(CustomStrings.StringType.ECHECKIN);

        // A status not listed keeps the WARNING purpose and the new colors, but leaves the text
        // sources as they were and the button hidden.
        switch (this.appointment.getECheckInStatus()) {
            case NotStarted:
                // The lambdas capture eCheckInText and run only when the text is resolved, so the
                // label lookup happens at display time.
                headerSource = new LambdaText((context) -> this.echeckInTitle(eCheckInText, context));
                bodySource = new LambdaText((context) -> this.echeckInMessage(eCheckInText, context));
                detailSource = new LambdaText((context) -> this.videoVisitNotStartedAction(eCheckInText, context));
                visibleFlag = true;
                break;

            case InProgress:
                headerSource = new LambdaText((context) -> this.futureEcheckInTitle(eCheckInText, context));
                // The InProgress body is a fixed resource; unlike the header and button, no
                // configured label can replace it.
                bodySource = new ResourceText(R.string.wp_video_visit_banner_started_content);
                detailSource = new LambdaText((context) -> this.videoVisitStartedAction(eCheckInText, context));
                visibleFlag =  true;
                break;

            case Completed:
                // Completed sets no detailSource and hides the button, so the detail source set
                // earlier is left in place but not shown.
                headerSource = new LambdaText((context) -> this.videoVisitCompletedTitle(eCheckInText, context));
                bodySource = new ResourceText(R.string.wp_video_visit_banner_completed_content);
                visibleFlag = false;
                purpose = BannerPurpose.SUCCESS;
                break;

            default:
                break;
        }
    }

    public void updateBannerForStatus() {
        if (appointment == null) {
            return;
        }
        // Both are reset before the switch so every reason that does not set them gets an
        // informational banner with no action button.
        purpose = BannerPurpose.INFORMATIONAL;
        visibleFlag = false;

        // Only ECHECK_IN_INCOMPLETE touches colors, detail text or button visibility; the other
        // cases set only header and body, and an unlisted reason leaves them as they were.
        switch (appointment.getCannotJoinReason()) {
            case ECHECK_IN_INCOMPLETE:
                applyStatusStyle();
                break;
            case RULE_PREVENTING_JOINING_VIDEO_VISIT:
                headerSource = new ResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                bodySource = new ResourceText(R.string.wp_appointment_cannot_join_video_visit_message);
                break;
            case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
                headerSource = new ResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                bodySource = new ResourceText(R.string.wp_appointment_not_allowed_to_join_video_message);
                break;
            case OUTSIDE_WINDOW:
                headerSource = new ResourceText(R.string.wp_video_visit_banner_not_time_title);
                bodySource = new ResourceText(R.string.wp_video_visit_banner_not_time_content);
                break;
            case CONFERENCE_FULL:
                headerSource = new ResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                bodySource = new ResourceText(R.string.wp_future_appointments_video_visit_conference_full_message);
                break;
            case UNDEFINED:
                headerSource = new ResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                bodySource = new ResourceText(R.string.wp_video_visit_banner_undefined_cannot_join_reason_content);
                break;
            case NONE:
                // For example, an on-demand visit whose notification has not been sent shows the
                // waiting texts with INFORMATIONAL purpose; any other NONE case shows the ready
                // texts and switches the purpose to SUCCESS.
                if (appointment.isOnDemand() && !appointment.hasNotificationSent()) {
                    headerSource = new ResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                    bodySource = new ResourceText(R.string.wp_video_visit_banner_waiting_for_notification_content);
                }
                else {
                    headerSource = new ResourceText(R.string.wp_video_visit_banner_ready_title);
                    bodySource = new ResourceText(R.string.wp_video_visit_banner_ready_content);
                    purpose = BannerPurpose.SUCCESS;
                }
        }
    }
}
