package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.AppointmentService.AppointmentCancellationType;
import epic.mychart.android.library.appointments.Services.AppointmentService.CancelRescheduleAvailability;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

/**
 * Provides information to be displayed in a standardized format for an individual appointment. Also
 * provides the ability to share, cancel or reschedule an appointment.
 */
public class AppointmentActionsViewModel {
    private DisplayText titleText;
    private DisplayText detailText;
    private DisplayText subtitleText;
    private DisplayText accessibilityText;
    private ActionViewModel primaryAction;
    private ActionViewModel secondaryAction;
    /**
     * Starts at NONE and is overwritten once in the constructor.
     */
    private CancelRescheduleAvailability availability = CancelRescheduleAvailability.NONE;

    private Appointment appointment;

    private AppointmentActionListener listener;

    /**
     * Creates a new appointment actions view model with the given appointment
     *
     * @param appointment The appointment that the view model gets its information from
     * @param l The listener that is notified of any actions from the view model
     */
    public AppointmentActionsViewModel(final Appointment appointment, AppointmentActionListener l) {
        this.appointment = appointment;
        this.listener = l;

        // Title and detail text resolve lazily against the Context passed to the getters. The
        // subtitle is computed once, here.
        setTitleText(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context c) {
                return AppointmentDisplayManager.getExpectedTimeText(c, appointment);
            }
        }));
        setDetailText(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context c) {
                return AppointmentDisplayManager.getArrivalTimeText(c, appointment);
            }
        }));
        setSubtitleText(AppointmentDisplayManager.getDurationText(appointment));

        // Availability is read once here for the labels. onActionClicked reads it again at click
        // time, so the handler follows the current value.
        CancelRescheduleAvailability avail = AppointmentService.getCancelRescheduleAvailability(appointment);

        setAvailability(avail);

        // There is no NONE case. The primary action and accessibility text then stay null, and
        // getAccessibilityText returns null.
        switch (avail){
            case CANCEL_RESCHEDULE:
                setPrimaryAction(new ActionViewModel(
                        new DisplayText.ResourceText(R.string.wp_future_appointment_change_appointment_button_title_cancel_reschedule),
                        R.drawable.wp_icon_change_appointment
                ));
                accessibilityText = new DisplayText.ResourceText(R.string.wp_appointment_acc_cancel_reschedule_appointment_button);
                break;
            case RESCHEDULE:
                setPrimaryAction(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointment_change_appointment_button_title_reschedule),
                        R.drawable.wp_icon_change_appointment));
                accessibilityText = new DisplayText.ResourceText(R.string.wp_appointment_acc_reschedule_appointment_button);
                break;
            // An appointment without components counts as 1 for the plural strings. One with 3
            // components picks the form for 3.
            case CANCEL:
                //get the number of component appointments
                final int componentCount = appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1;
                //set primary action to cancel
                setPrimaryAction(new ActionViewModel(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                    @Override
                    public String getText(Context c) {
                        // Order matters: the upcoming-ED check wins over e-visit, and everything
                        // else uses the plural string.
                        if (appointment != null && appointment.isUpcomingEd()) {
                            return c.getResources().getString(R.string.wp_future_visit_change_visit_button_title_cancel);
                        } else if (appointment != null && appointment.isEVisit()) {
                            return c.getResources().getString(R.string.wp_future_appointment_change_appointment_button_title_cancel_evisit, CustomStrings.getCustomString(c, CustomStrings.StringType.EVISIT_TITLE));
                        } else {
                            return c.getResources().getQuantityString(R.plurals.wp_future_appointment_change_appointment_button_title_cancel, componentCount);
                        }
                    }
                }), R.drawable.wp_icon_cancel));

                //set accessibility text
                accessibilityText = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                    @Override
                    public String getText(Context c) {
                        if (appointment != null && appointment.isUpcomingEd()) {
                            return c.getResources().getString(R.string.wp_visit_acc_cancel_visit_button);
                        } else {
                            return c.getResources().getQuantityString(R.plurals.wp_appointment_acc_cancel_appointment_button, componentCount);
                        }
                    }
                });

                break;
        }

        // Only standard appointments get the add-to-calendar secondary action; others leave it
        // null.
        if(AppointmentDisplayManager.isStandardAppointment(appointment)) {
            setSecondaryAction(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title), R.drawable.wp_icon_add_to_cal));
        }
    }

    //Call the appropriate listener function depending on what the cancellation model value is
    public void performCancellationAction()
    {
        // Without a listener nothing happens, not even the cancellation type lookup.
        if (listener == null) {
            return;
        }
        AppointmentCancellationType type = AppointmentService.getCancellationType(appointment);
        switch (type){
            // CALL chooses between contactToCancel and cancelViaCall based on the display
            // location.
            case CALL:
                if (StringUtils.isNullOrEmpty(appointment.getDisplayLocation())) {
                    listener.contactToCancel(appointment);
                } else {
                    listener.cancelViaCall(appointment);
                }
                break;
            case DIRECT:
                listener.cancelDirectly(appointment);
                break;
            case REQUEST:
                listener.requestCancellation(appointment);
                break;
            // NONE also routes to contactToCancel. As the last case it needs no break.
            case NONE:
                listener.contactToCancel(appointment);
        }
    }

    /**
     * Shares the appointment
     * @param context A context for getting resources and services
     */
    public void shareAppointment(Context context)
    {
        if (listener == null) {
            return;
        }
        // Sends the early arrival reason together with the resolved detail text. When the check
        // below stops it, nothing is reported, so canShare should gate the share control.
        String location = appointment.getEarlyArrivalReason();
        String message = getDetailText(context);

        if (StringUtils.isNullOrEmpty(location) || StringUtils.isNullOrEmpty(message)) {
            return;
        }
        else{
            listener.onShareRequested(location, message);
        }
    }

    /**
     * Changes the cancel/reschedule availability of the appointment
     *
     * @param a The cancel/reschedule availability of the appointment
     */
    public void setAvailability(CancelRescheduleAvailability a) {
        availability = a;
    }

    /**
     * Changes the detail text of the appointment
     *
     * @param text The detail text of the appointment
     */
    public void setDetailText(DisplayText text) {
        detailText = text;
    }

    /**
     * Changes the secondary action of the appointment
     *
     * @param action The secondary action of the appointment
     */
    public void setSecondaryAction(ActionViewModel action) {
        secondaryAction = action;
    }

    /**
     * @return The secondary action of the appointment
     */
    public ActionViewModel getSecondaryAction() {
        return secondaryAction;
    }

    /**
     * @param context The context to use for getting resources and services
     *
     * @return The detail text of the appointment
     */
    public String getDetailText(Context context) {
        if(detailText == null) {
            return null;
        }
        else {
            return detailText.getText(context);
        }
    }

    /**
     * Changes the subtitle text of the appointment
     *
     * @param text The subtitle text of the appointment
     */
    public void setSubtitleText(DisplayText text) {
        subtitleText = text;
    }

    /**
     * Changes the primary action of the appointment
     *
     * @param action The primary action of the appointment
     */
    public void setPrimaryAction(ActionViewModel action) {
        primaryAction = action;
    }

    /**
     * @return The primary action of the appointment
     */
    public ActionViewModel getPrimaryAction() {
        return primaryAction;
    }

    /**
     * @param context The context to use for getting resources and services
     *
     * @return The accessibility text of the appointment
     */
    public String getAccessibilityText(Context context) {
        if(accessibilityText == null) {
            return null;
        } else {
            return accessibilityText.getText(context);
        }
    }

    /**
     * Changes the title text of the appointment
     *
     * @param text The title text of the appointment
     */
    public void setTitleText(DisplayText text) {
        titleText = text;
    }

    /**
     * @param context The context to use for getting resources and services
     *
     * @return The subtitle text of the appointment
     */
    public String getSubtitleText(Context context) {
        if(subtitleText == null) {
            return null;
        }
        else {
            return subtitleText.getText(context);
        }
    }

    /**
     * Notifies the listener that the view details option has been selected
     */
    public void onDetailsClicked() {
        if (listener == null) {
            return;
        }

        listener.onViewDetails(appointment);
    }
    /**
     * @param context The context to use for getting resources and services
     *
     * @return The title text of the appointment
     */
    public String getTitleText(Context context) {
        if(titleText == null) {
            return null;
        }
        else {
            return titleText.getText(context);
        }
    }

    /**
     * Notifies the listener that the cancel/reschedule option has been selected
     */
    public void onActionClicked() {
        // Re-reads availability at click time. NONE matches no case, so nothing is sent.
        CancelRescheduleAvailability action = AppointmentService.getCancelRescheduleAvailability(appointment);

        switch (action){
            case CANCEL_RESCHEDULE:
                if(listener != null) {
                    listener.cancelAndReschedule(appointment);
                }
                break;
            case CANCEL:
                performCancellationAction();
                break;
            case RESCHEDULE:
                if(listener != null) {
                    listener.onReschedule(appointment);
                }
                break;
        }
    }

    /**
     * @param context The context to get the arrival time and early arrival reason from
     *
     * @return True if an early arrival reason and arrival time exist, false otherwise
     */
    public boolean canShare(Context context) {
        // Checks the same pair that shareAppointment sends, as long as the detail text still
        // resolves to the arrival time text set in the constructor.
        String reason = appointment.getEarlyArrivalReason();
        String time = AppointmentDisplayManager.getArrivalTimeText(context, appointment);

        return !(StringUtils.isNullOrEmpty(reason) || StringUtils.isNullOrEmpty(time));
    }

    /**
     * A listener for appointment actions from the appointment actions view model
     */
    public interface AppointmentActionListener {
        void cancelViaCall(Appointment appointment);

        void cancelAndReschedule(Appointment appointment);

        void onViewDetails(Appointment appointment);

        void cancelDirectly(Appointment appointment);

        void onShareRequested(String location, String message);

        void onReschedule(Appointment appointment);

        void contactToCancel(Appointment appointment);

        void requestCancellation(Appointment appointment);
    }
}
