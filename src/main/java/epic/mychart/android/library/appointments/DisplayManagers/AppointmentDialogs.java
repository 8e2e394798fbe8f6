/*
 * Builds and shows the alerts used by the appointment screens. Titles and messages come either
 * from AppointmentDisplayManager or from string resources, and are handed to AlertDialogHelper,
 * AlertStrings.show or an AlertDialog.Builder. Every method is static and keeps no state, and each
 * call shows at most one dialog on the given context. User choices flow back only from positive
 * buttons or list items, through the listener interfaces declared below or a Reloadable; negative
 * buttons and dismissals do nothing.
 */
package epic.mychart.android.library.appointments.DisplayManagers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.Reloadable;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.AlertStrings;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.webapp.LoginTokenRequester;

/**
 * Shows the dialogs used by the appointments screens.
 */
public final class AppointmentDialogs {
    /**
     * Private so the class is only a holder of static methods and is never instantiated.
     */
    private AppointmentDialogs() {}

    /**
     * Shows the video-conference-full alert.
     */
    public static void showVideoConferenceFullAlert(@NonNull Context context) {
        AppointmentDisplayManager.getVideoConferenceFullAlert(context).show(context);
    }

    /**
     * numMins is passed unchanged to AppointmentDisplayManager.getVideoTooEarlyAlert, and the
     * AlertStrings it returns is shown on the same context.
     */
    public static void showVideoTooEarlyAlert(@NonNull Context context, int numMins) {
        AppointmentDisplayManager.getVideoTooEarlyAlert(context, numMins).show(context);
    }

    /**
     * Shows a two-item list rather than buttons. The item order, reschedule then cancel, is what
     * handleChangeTypeChoice maps from the tapped index, so reordering the array also requires
     * changing that switch.
     */
    public static void showChangeAppointmentChoice(@NonNull Context context, final AppointmentChangeListener listener) {
        AppointmentDisplayManager.AppointmentChangeAlert appointmentChangeAlert = AppointmentDisplayManager.getChangeAppointmentTypeAlert(context);

         new AlertDialog.Builder(context)
                .setTitle(appointmentChangeAlert.title)
                .setItems(new String[]{appointmentChangeAlert.rescheduleActionTitle, appointmentChangeAlert.cancelActionTitle},
                        (dialog, which) -> AppointmentDialogs.handleChangeTypeChoice(listener, dialog, which))
                .create().show();
    }

    /**
     * Offers to phone the appointment's location to cancel. Nothing is shown when the display
     * location is null or empty, since both message formats embed it.
     */
    public static void showCancelPhoneDialog(@NonNull final Context context, @NonNull final Appointment appointment) {
        final String displayLocation = appointment.getDisplayLocation();
        if (StringUtils.isNullOrEmpty(displayLocation)) {
            return;
        }

        // The message text is chosen by isUpcomingEd, and both texts take the display location as
        // their only format argument.
        String cancelPhoneDialogMessage = appointment.isUpcomingEd() ?
                StringUtils.getFormattedString(context, R.string.wp_visit_cancel_phone_alert_message, displayLocation) :
                StringUtils.getFormattedString(context, R.string.wp_futureappointment_calltocancel, displayLocation);

        // The positive button is labelled as making the call and the negative as declining it;
        // only the positive path has any effect.
        AlertDialogHelper.showAlertDialog(context, null, cancelPhoneDialogMessage,context.getString(R.string.wp_futureappointment_makecall), context.getString(R.string.wp_futureappointment_donotmakecall), new AlertDialogHelper.DialogActionListener() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // do nothing
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // The attempt is recorded in the audit log when the context is a MyChartActivity,
                // and the dialer opens with the primary department's phone from any activity.
                if (context instanceof MyChartActivity) {
                    AuditLogger.logPhoneCallAttempt((MyChartActivity) context, displayLocation);
                }
                // Both checks are needed: callPhoneNumber takes an Activity, and hasPhoneNumber
                // guards the getPrimaryDepartment().getPhone() lookup. With a plain Context or no
                // number, the tap ends with at most the audit entry.
                if (context instanceof Activity && appointment.hasPhoneNumber()) {
                    AuditLogger.callPhoneNumber((Activity) context, appointment.getPrimaryDepartment().getPhone());
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // do nothing
            }
        });
    }

    /**
     * Displays a dialog with an option to continue to E-Check-in.
     */
    public static void showECheckInDialog(final Context context, final Appointment appointment, final AppointmentSelectionListener listener){
        // apptName is the format argument for the fallback title, the fallback button and the
        // default message body, so all of them name the same appointment.
        String apptName = appointment.getDisplayTitle(context);
        String eCheckinTitle = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.HEADER);
        String eCheckinButton = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.ACTION);
        String notNowButton = context.getString(R.string.wp_futureappointment_notnow_echeckin);

        // getECheckInLabel must return non-null because isEmpty is called on its result. An empty
        // HEADER label falls back to the echeckin_title resource formatted with apptName, and an
        // empty ACTION label works the same way for the button.
        final String title = eCheckinTitle.isEmpty() ? context.getString(R.string.wp_futureappointment_echeckin_title, apptName) : eCheckinTitle;
        // The multiphase body is used only when a current user exists and has the
        // MultiPhaseECheckIn licensed feature enabled. With no signed-in user, the default body
        // with apptName is chosen.
        final String message = WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isLicensedFeatureEnabled("MultiPhaseECheckIn") ? context.getString(R.string.wp_appointments_multiphase_echeckin_video_visit_body) : context.getString(R.string.wp_futureappointment_echeckin_message_alert, apptName);
        final String button = eCheckinButton.isEmpty() ? context.getString(R.string.wp_futureappointment_goto_echeckin, apptName) : eCheckinButton;

        // With login tokens enabled, the user gets a continue button that reports back through the
        // listener. Otherwise only an informational alert is shown, and the listener is never
        // called.
        if (LoginTokenRequester.isLoginTokenEnabled()) {
            AlertDialogHelper.showAlertDialog(context, title, message, button, notNowButton, new AlertDialogHelper.DialogActionListener() {
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    // do nothing
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // The selected appointment is handed back so the caller decides what happens
                    // next; this dialog starts nothing itself.
                    listener.onAppointmentSelected(appointment);
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // do nothing
                }
            });
        } else {
            // Uses the same licensed-feature test as above, but picks the website variants of the
            // two message bodies because this branch runs only when login tokens are off.
            String alertMessage = WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isLicensedFeatureEnabled("MultiPhaseECheckIn")
                    ? context.getString(R.string.wp_appointments_multiphase_echeckin_website_video_visit_body)
                    : context.getString(R.string.wp_futureappointment_echeckin_website_message_alert, apptName);

            // The alert has no action attached, so closing it leads to nothing further.
            AlertDialogHelper.showAlert(context, title, alertMessage);
        }
    }

    /**
     * Shows an alert message describing the status of waitlist offer
     * @param response the response to the offer
     * @param isAcceptingTheOffer whether the user is accepting the offer
     */
    public static void showWaitListOfferResponse(@NonNull Context context, @NonNull RespondToOfferResponse response, boolean isAcceptingTheOffer) {
        // title starts empty so that the fallback offer-status case, which sets only message,
        // produces an alert with no title.
        String title = "";
        String message;
        // The request status is checked first, and the offer status is consulted only when the
        // status is neither Pending nor Success.
        switch (response.getStatus()) {
            case Pending:
                if(isAcceptingTheOffer) {
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_accept);
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_accept_title);
                } else {
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_decline);
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_decline_title);
                }
                break;
            case Success:
                if(isAcceptingTheOffer) {
                    message = context.getString(R.string.wp_wait_list_successful_schedule_message);
                    title = context.getString(R.string.wp_wait_list_successful_schedule_title);
                } else {
                    // A successful decline needs no confirmation, so both strings are cleared and
                    // the empty check below skips the alert.
                    title = message = "";
                }
                break;
            default:
                // For example, a failed accept of an offer that is already Declined shows the
                // already-declined title and message. A failed decline of an Expired offer leaves
                // both strings empty and shows nothing.
                switch(response.getOfferStatus()) {
                    case Active:
                        if (isAcceptingTheOffer) {
                            message = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_message);
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                        } else {
                            message = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_message);
                            title = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_title);
                        }
                        break;
                    case Accepted:
                        if(isAcceptingTheOffer) {
                            // Accepting an offer that is already accepted produces no alert.
                            title = message = "";
                        } else {
                            message = context.getString(R.string.wp_wait_list_offer_already_accept_alert_message);
                            title = context.getString(R.string.wp_wait_list_offer_already_accept_alert_title);
                        }
                        break;
                    case Declined:
                        if(isAcceptingTheOffer) {
                            message = context.getString(R.string.wp_wait_list_offer_already_declined_alert_message);
                            title = context.getString(R.string.wp_wait_list_offer_already_declined_alert_title);
                        } else {
                            title = message = "";
                        }
                        break;
                    case Expired:
                        if(isAcceptingTheOffer) {
                            // Pairs the not-scheduled title from the Active case with an
                            // expired-offer message.
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_expired_alert_message);
                        } else {
                            title = message = "";
                        }
                        break;
                    default:
                        // If offer status is some other case, we didn't receive a proper response, so we say "problem"
                        message = context.getString(R.string.wp_futureappointment_alert_respondfail_tryagain);
                }
        }

        // don't show alert if we have no relevant message
        if (StringUtils.isNullOrEmpty(title) && StringUtils.isNullOrEmpty(message)) {
            return;
        }

        // At least one of the two strings is non-empty here; an empty title still shows the
        // message on its own.
        AlertDialogHelper.showAlert(context, title, message);
    }

    /**
     * Shows the wait list removal alert; confirming it reloads the given reloadable.
     */
    public static void showWaitListRemovalAlert(@NonNull Context context, final Reloadable reloadable) {
        // The positive button's only effect is reloadable.reload(), so reloadable must be non-null
        // by the time the user confirms.
        AppointmentDisplayManager.WaitListRemovalAlert waitListRemovalAlert = AppointmentDisplayManager.getWaitListRemovalAlert(context);
        AlertDialogHelper.showAlertDialog(context, waitListRemovalAlert.title, waitListRemovalAlert.message, waitListRemovalAlert.confirmButtonTitle, waitListRemovalAlert.cancelButtonTitle, new AlertDialogHelper.DialogActionListener() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // do nothing
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                reloadable.reload();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // do nothing
            }
        });

    }

    /**
     * Maps the tapped list index to a change type: 0 gives RESCHEDULE and 1 gives CANCEL, matching
     * the item order built in showChangeAppointmentChoice, and any other index gives NONE. The
     * listener is notified before the dialog is dismissed.
     */
    private static void handleChangeTypeChoice(AppointmentChangeListener listener, DialogInterface dialog, int which) {
        switch(which) {
            case 0:
                listener.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.RESCHEDULE);
                break;
            case 1:
                listener.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.CANCEL);
                break;
            default:
                listener.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.NONE);
        }
        dialog.dismiss();
    }

    /**
     * Implemented by callers of showECheckInDialog to receive the appointment when the user
     * chooses to continue.
     */
    public interface AppointmentSelectionListener {
        void onAppointmentSelected(Appointment appointment);
    }

    /**
     * Receives the outcome of showChangeAppointmentChoice, including NONE when the index is
     * unexpected.
     */
    public interface AppointmentChangeListener {
        void onChangeTypeSelected(AppointmentService.ChangeAppointmentType type);
    }

    /**
     * Fetches the AlertStrings for a failed video initialization from AppointmentDisplayManager
     * and shows it on the same context.
     */
    public static void showVideoInitializationFailedAlert(Context context){
        AlertStrings videoInitializationFailedAlert = AppointmentDisplayManager.getVideoInitializationFailedAlert(context);
        videoInitializationFailedAlert.show(context);
    }

    /**
     * The title resource is shared, and only the message differs by isUpcomingEd. appt must be
     * non-null because isUpcomingEd is called on it.
     */
    public static void showCancelError(@NonNull Context context, Appointment appt) {
        int messageId = (appt.isUpcomingEd()) ?
                R.string.wp_visit_error_cancel_alert_message : R.string.wp_appointment_error_cancel_alert_message;
        AlertDialogHelper.showAlert(context, R.string.wp_appointment_error_cancel_alert_title, messageId);
    }

    /**
     * Follows the same fetch-then-show pattern for a passed video test.
     */
    public static void showVideoTestSucceededAlert(Context context) {
        AlertStrings videoTestSucceededAlert = AppointmentDisplayManager.getVideoTestSucceededAlert(context);
        videoTestSucceededAlert.show(context);
    }

    /**
     * Same pattern, using the alert for a video visit that cannot be joined.
     */
    public static void showCannotJoinVideoVisitAlert(Context context) {
        AlertStrings cannotJoinVideoVisitAlert =
                AppointmentDisplayManager.getCannotJoinVideoVisitAlert(context);
        cannotJoinVideoVisitAlert.show(context);
    }

    public static void showVideoVisitNotAllowedAlert(Context context) {
        AlertStrings videoVisitNotAllowedAlert =
                AppointmentDisplayManager.getVideoVisitNotAllowedAlert(context);
        videoVisitNotAllowedAlert.show(context);
    }

    /**
     * Unlike the video alerts, this text comes straight from string resources rather than from
     * AppointmentDisplayManager.
     */
    public static void showSchedulingFailedAlert(@NonNull Context context) {
        AlertDialogHelper.showAlert(context,
                context.getString(R.string.wp_appointment_alert_scheduling_failed_title),
                context.getString(R.string.wp_appointment_alert_scheduling_failed_message));
    }
}
