package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

/**
 * An {@link AppointmentViewModel} which can be bound to an upcoming {@link Appointment} to display
 * location details and the calendar, call and maps actions for the appointment.
 */
public class FutureAppointmentDetailViewModel implements AppointmentViewModel {

    /**
     * The location name to be displayed.
     */
    public final PEChangeObservable<DisplayText> locationName = new PEChangeObservable<>(null);

    /**
     * The location subtext.
     */
    public final PEChangeObservable<DisplayText> subtitle = new PEChangeObservable<>(null);

    /**
     * The address for the location.
     */
    public final PEChangeObservable<DisplayText> address = new PEChangeObservable<>(null);

    /**
     * The time text.
     */
    public final PEChangeObservable<DisplayText> timeText = new PEChangeObservable<>(null);

    /**
     * The phone number to be used when calling.
     */
    public final PEChangeObservable<DisplayText> phoneNumber = new PEChangeObservable<>(null);

    /**
     * The action model used for the maps (directions) button.
     */
    public final PEChangeObservable<ActionViewModel> directionsButton = new PEChangeObservable<>(null);

    /**
     * The action model used for adding the appointment to the device calendar.
     */
    public final PEChangeObservable<ActionViewModel> calendarButton = new PEChangeObservable<>(null);

    /**
     * The action model used for calling the location's phone number.
     */
    public final PEChangeObservable<ActionViewModel> callButton = new PEChangeObservable<>(null);

    /**
     * The accessibility text for the {@link #directionsButton}.
     */
    public final PEChangeObservable<DisplayText> directionsAccessibilityText = new PEChangeObservable<>(null);

    /**
     * The accessibility text for the {@link #callButton}.
     */
    public final PEChangeObservable<DisplayText> callAccessibilityText = new PEChangeObservable<>(null);

    /**
     * Set only by bind, and only for an appointment that passes hasLocation. addToCalendar does
     * nothing while it is null.
     */
    private Appointment appointment;
    /**
     * Coordinates of the primary department, taken in bind. openDirections needs these as well as
     * the address text, so directions are never requested without coordinates.
     */
    private LatLng organizationLocation;
    /**
     * Kept only when setListener receives a FutureAppointmentListener. All three actions do
     * nothing while it is null.
     */
    private FutureAppointmentListener listener;

    /**
     * Returns whether or not the given appointment should display location data.
     */
    public static boolean shouldDisplay(@NonNull AppointmentHolder context) {
        Appointment appointment = context.appointment;
        // Only admission-category appointments show location data, even if another appointment
        // carries a location.
        if (!appointment.isAdmissionCategory()) {
            return false;
        }

        return (appointment.getLocation() != null);
    }

    /**
     * Invokes {@link FutureAppointmentListener#onAddToCalendar(Appointment)} if this
     * view model is bound to an appointment and a listener is set.
     */
    public void addToCalendar() {
        if (this.appointment != null && this.listener != null) {
            listener.onAddToCalendar(this.appointment);
        }
    }

    /**
     * Invokes {@link FutureAppointmentListener#onCallPhone(String)} if this view model is bound
     * to an appointment with a valid {@link #phoneNumber}, and a listener is set.
     */
    public void callPhone(@Nullable Context context) {
        // Reads the number published by bind. bind clears it for telemedicine visits and when no
        // number exists, so no call is made in those cases.
        DisplayText displayText = this.phoneNumber.getValue();
        if (displayText != null) {
            String phoneNumber = displayText.getText(context);
            if (!StringUtils.isNullOrEmpty(phoneNumber) && this.listener != null) {
                listener.onCallPhone(phoneNumber);
            }
        }
    }

    /**
     * Invokes {@link FutureAppointmentListener#onOpenDirections(String, LatLng)} if this view model
     * is bound to an appointment with a valid {@link #address}, and a listener is set.
     *
     * @see #bind(AppointmentHolder)
     */
    public void openDirections(@Nullable Context context) {
        DisplayText displayText = this.address.getValue();
        if (displayText != null) {
            String address = displayText.getText(context);
            if (!StringUtils.isNullOrEmpty(address) && this.organizationLocation != null && listener != null) {
                listener.onOpenDirections(address, this.organizationLocation);
            }
        }
    }

    @Override
    public void setListener(@NonNull Object o) {
        // Any other listener type is ignored and the previous listener is kept.
        if (o instanceof FutureAppointmentListener) {
            this.listener = (FutureAppointmentListener)o;
        }
    }

    @Override
    public void onAppointmentEvent(@NonNull AppointmentHolder context) {
        Appointment appointment = context.appointment;
        final AppointmentLocation location = appointment.getLocation();
        final boolean hasLocation = shouldDisplay(context);
        // The location is checked again so the code below can use it without a null test. An
        // ineligible appointment leaves the stored appointment and every observable unchanged.
        if (!hasLocation || location == null) {
            return;
        }

        // Stored before the observables are filled, so addToCalendar works on the appointment
        // being shown.
        this.appointment = appointment;
        // Determine the location name:
        String locName = location.getName();
        if (StringUtils.isNullOrEmpty(locName)) {
            // If the location name is empty, use the organization name instead.
            OrganizationInfo organizationInfo = appointment.getOrganizationInfo();
            // Without organization info the name becomes null; there is no further fallback.
            locName = organizationInfo == null ? null : organizationInfo.getOrganizationName();
        }
        this.locationName.setValue(new DisplayText.PlainText(locName));

        // Determine the address:
        final String addressSubtext = AppointmentDisplayManager.getDepartmentAddress(appointment);
        this.address.setValue(new DisplayText.PlainText(addressSubtext));
        this.subtitle.setValue(new DisplayText.PlainText(AppointmentDisplayManager.getInPersonDepartmentName(appointment)));

        this.timeText.setValue(new DisplayText.PlainText(AppointmentDisplayManager.getInpatientAdmissionNote(appointment)));

        ActionViewModel addToCalendarButton = new ActionViewModel(
                new DisplayText.ResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title),
                R.drawable.wp_icon_add_to_cal
        );

        this.calendarButton.setValue(addToCalendarButton);

        // Set up maps button. Hide maps button if driving directions are not enabled.
        appointment.getPrimaryProvider();
        WPDepartment department = appointment.getPrimaryDepartment();

        // Null when the appointment has no primary department. openDirections then does nothing.
        this.organizationLocation = department == null ? null : department.getLatLng();

        // The maps button needs both the address text and the DRIVINGDIRECTIONS security point of
        // the selected patient.
        boolean showMaps = !StringUtils.isNullOrEmpty(addressSubtext)
                && WPUser.getSelectedPatientOrNew().hasSecurityPoint("DRIVINGDIRECTIONS");

        if (showMaps) {
            final ActionViewModel mapsButton = new ActionViewModel(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_map_button_title),
                    R.drawable.wp_icon_directions
            );
            this.directionsButton.setValue(mapsButton);
            this.directionsAccessibilityText.setValue(new DisplayText.ResourceText(R.string.wp_appointment_acc_map_button_string, addressSubtext));
        } else {
            // Cleared explicitly so that rebinding this view model does not keep a maps button
            // from an earlier appointment.
            this.directionsButton.setValue(null);
            this.directionsAccessibilityText.setValue(null);
        }

        // Set up call button. Hide call button for telemedicine or if the phone number does not exist.
        String phoneNumber = StringUtils.formatPhoneNumber(department == null ? null : department.getPhone());

        // The number comes from the primary department. Telemedicine visits never get a call
        // button, even if they have a number.
        boolean showCall = !appointment.isTelemedicine() && !StringUtils.isNullOrEmpty(phoneNumber);

        if (showCall) {
            this.phoneNumber.setValue(new DisplayText.PlainText(phoneNumber));
            final ActionViewModel callButton = new ActionViewModel(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_call_button_title),
                    R.drawable.wp_icon_call
            );
            this.callButton.setValue(callButton);
            this.callAccessibilityText.setValue(new DisplayText.ResourceText(R.string.wp_appointment_acc_call_button_string, phoneNumber));
        } else {
            // Cleared so that callPhone cannot reach a number left from an earlier bind.
            this.phoneNumber.setValue(null);
            this.callButton.setValue(null);
            this.callAccessibilityText.setValue(null);
        }
    }

    /**
     * A listener for receiving future appointment callbacks.
     */
    public interface FutureAppointmentListener {

        /**
         * Tells the listener to open directions with the given parameters.
         * @param address The address of the destination
         * @param location The coordinates of the destination
         */
        void onOpenDirections(@NonNull String address, @NonNull LatLng location);

        /**
         * Tells the listener to add the given appointment to the user's device calendar.
         * @param appointment The appointment to add to the device's calendar.
         */
        void onAddToCalendar(@NonNull Appointment appointment);

        /**
         * Tells the listener to call the given phone number.
         * @param phoneNumber The phone number to call.
         */
        void onCallPhone(@NonNull String phoneNumber);

    }
}
