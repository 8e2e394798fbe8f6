package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.utilities.LocationUtil;

/**
 * A {@link FutureDetailBindable} which models the location services card of the appointment
 * detail list. This view model will only bind if the Appointment is eligible for location monitoring.
 */
public class FutureLocationItemViewModel extends FutureDetailItemViewModel implements FutureDetailBindable {

    /**
     * Recorded by bind and read by onActionClicked to choose which listener callback fires.
     */
    private boolean enabled;
    private LocationItemListener listener;

    public interface LocationItemListener {

        /**
         * Tells the listener to perform the action for enabled location monitoring.
         */
        void showEnabledAction(@NonNull DisplayText serviceTitle);

        /**
         * Tells the listener to perform the action for disabled location monitoring.
         */
        void showDisabledAction();
    }

    /**
     * Returns whether or not the given appointment can display location monitoring.
     */
    public static boolean isLocationAlertEligible(@NonNull AppointmentHolder context) {
        // Arrival permission for the selected patient is checked before any property of the
        // appointment.
        if (!LocationUtil.isArrivalAllowed(WPUser.getSelectedPatient())) {
            return false;
        }

        return !context.appointment.isExternalOrganization()
                && !context.appointment.isSurgeryVisit()
                && LocationUtil.canMonitorAppointment(context.appointment);
    }

    @Override
    public void bind(@NonNull AppointmentHolder holder) {
        AppointmentOptionsViewModel context = (AppointmentOptionsViewModel) holder;
        // An ineligible appointment leaves the header, body and button as they were.
        if (!isLocationAlertEligible(context)) {
            return;
        }
        final ActionViewModel action;

        setHeaderText(new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_header_title));

        // Determine which button and message to show.
        // Bluetooth arrival:
        if (LocationUtil.hasArrivalLocation(context.appointment)) {
            // Bluetooth arrival also requires the context to be visible. Location-based arrival
            // below does not check visibility.
            if (context.isEnabled() && context.isVisible() && LocationUtil.isArrivalFeatureEnabled()) {
                setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_enabled_bluetooth_details_message));
                action = new ActionViewModel(
                        new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_enabled_button_title),
                        R.drawable.wp_icon_geo_monitored_active_animated
                );
                enabled = true;
            } else {
                setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_bluetooth_details_message));
                action = new ActionViewModel(
                        new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_button_title),
                        R.drawable.wp_icon_geo_monitored_inactive
                );
                enabled = false;

            }

            // Location-based arrival:
        } else if (LocationUtil.hasAppointmentLocation(context.appointment)) {
            if (context.isEnabled() && LocationUtil.isArrivalFeatureEnabled()) {
                setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_enabled_details_message));
                action = new ActionViewModel(
                        new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_enabled_button_title),
                        R.drawable.wp_icon_geo_monitored_active_animated
                );
                enabled = true;
            } else {
                setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_details_message));
                action = new ActionViewModel(
                        new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_button_title),
                        R.drawable.wp_icon_geo_monitored_inactive
                );
                enabled = false;
            }

            // No monitoring.
        } else {
            // A null action falls through to the default disabled body and button below. enabled
            // is cleared on this path.
            action = null;
            enabled = false;
        }
        // Default disabled case.
        if (action == null) {
            setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_details_message));
            setButtonModel(new ActionViewModel(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_hello_patient_disabled_button_title),
                    R.drawable.wp_icon_geo_monitored_inactive
            ));
        } else {
            setButtonModel(action);
        }
    }

    @Override
    public void setListener(@NonNull Object o) {
        if (o instanceof LocationItemListener) {
            this.listener = (LocationItemListener)o;
        }
    }

    /**
     * Notifies the listener depending on whether location monitoring is enabled.
     */
    public void onActionClicked() {
        // When enabled, only notify if there is a body text to pass along.
        if (listener != null) {
            DisplayText title;
            // When enabled but no body text is set, neither callback fires.
            if (enabled && getBodyText().getValue() != null) {
                title = (DisplayText)getBodyText().getValue();
                listener.showEnabledAction(title);
            } else if (!enabled) {
                listener.showDisabledAction();
            }
        }
    }
}
