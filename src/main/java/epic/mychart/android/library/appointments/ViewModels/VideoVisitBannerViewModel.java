/*
 * Chooses the text of a video visit banner from the reason the patient cannot join a telemedicine
 * visit. onAppointmentEvent first applies shouldDisplay, then maps the cannot-join reason either
 * to a fixed resource string or to text built from a context. Text that needs a context is wrapped
 * in a LambdaText and produced only when the view asks for it. At that moment it reads the
 * login-token setting and the current server.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.webapp.LoginTokenRequester;

/**
 * View model for the video visit "join" banner.
 */
public class VideoVisitBannerViewModel implements AppointmentViewModel {
    /**
     * The single observable the view reads for the banner. It keeps its previous value when an
     * appointment is not displayable.
     */
    public final PEChangeObservable bannerText = new PEChangeObservable<DisplayText>(null);

    @Override
    public void setListener(Object listener) {
        // No-op
    }

    @Override
    public void onAppointmentEvent(AppointmentHolder data) {
        // An appointment that fails the check leaves whatever banner text an earlier event set.
        if (!VideoVisitBannerViewModel.shouldDisplay(data)) {
            return;
        }

        Appointment appt = data.appointment;

        // Any reason without its own case falls through to the standard video visit message.
        switch (appt.getCannotJoinReason()) {
            case ECHECK_IN_INCOMPLETE:
                bannerText.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                    @Override
                    public String getText(final Context context) {
                        // appt is captured here, so the message is built from this appointment
                        // each time the text is produced.
                        return VideoVisitBannerViewModel.getEcheckInRequiredMessage(appt, context);
                    }
                }));
                break;
            case CONFERENCE_FULL:
                showConferenceFullBanner();
                break;
            case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
                showDenyJoiningBanner();
                break;
            case RULE_PREVENTING_JOINING_VIDEO_VISIT:
                showRuleBlockedBanner();
                break;
            default:
                showVideoVisitBanner();
                break;
        }
    }

    /**
     * All three conditions must hold. For example, a telemedicine visit that is an upcoming ED
     * visit is excluded.
     */
    public static boolean shouldDisplay(AppointmentHolder data) {
        Appointment appt = data.appointment;
        return !appt.isAdmissionCategory()
                && !appt.isUpcomingEd()
                && appt.isTelemedicine();
    }

    void showVideoVisitBanner() {
        bannerText.setValue(new DisplayText.ResourceText(R.string.wp_future_appointments_video_visit_banner_message));
    }
    void showConferenceFullBanner() {
        bannerText.setValue(new DisplayText.ResourceText(R.string.wp_future_appointments_video_visit_conference_full_message));
    }
    void showDenyJoiningBanner() {
        bannerText.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                return VideoVisitBannerViewModel.getNotAllowedToJoinMessage(context);
            }
        }));
    }
    void showRuleBlockedBanner() {
        bannerText.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                return VideoVisitBannerViewModel.getCannotJoinMessage(context);
            }
        }));
    }

    /**
     * Four messages come from two switches. Whether login tokens are enabled picks the in-app or
     * website wording, and whether the current server licenses MultiPhaseECheckIn picks the
     * multiphase body, which takes no department name. With no current server the single-phase
     * message is used, and a missing primary department gives an empty department name.
     */
    private static String getEcheckInRequiredMessage(Appointment appointment, Context context) {
        String departmentName = appointment.getPrimaryDepartment() == null ? "" : appointment.getPrimaryDepartment().getDisplayName();
        if (LoginTokenRequester.isLoginTokenEnabled()) {
            WebServer currentServer = WebServer.currentServer;
            if (currentServer != null && currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
                return context.getString(R.string.wp_appointments_multiphase_echeckin_video_visit_body);
            }
            return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message, departmentName);
        }
        WebServer currentServer = WebServer.currentServer;
        if (currentServer != null && currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
            return context.getString(R.string.wp_appointments_multiphase_echeckin_website_video_visit_body);
        }
        return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message_website, departmentName);
    }

    /**
     * This helper and the next read their text from CustomStrings by string type rather than from
     * a fixed resource.
     */
    private static String getNotAllowedToJoinMessage(Context context) {
        return CustomStrings.getString(context, CustomStrings.StringType.NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE);
    }

    private static String getCannotJoinMessage(Context context) {
        return CustomStrings.getString(context, CustomStrings.StringType.CANNOT_JOIN_VIDEO_VISIT_MESSAGE);
    }
}
