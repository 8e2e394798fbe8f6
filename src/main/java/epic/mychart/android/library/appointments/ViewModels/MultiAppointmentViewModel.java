package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * A view model that takes an appointment with several component appointments and displays each
 * appointment in its own row with its own relevant information.
 */
public class MultiAppointmentViewModel implements AppointmentViewModel, AppointmentDetailViewModel.DetailListener {
    /**
     * The whole list is replaced on each bind that has components; it is never updated item by
     * item.
     */
    public final PEChangeObservable<List<AppointmentDetailViewModel>> appointments = new PEChangeObservable<>(new ArrayList<AppointmentDetailViewModel>());

    private MultiAppointmentListener listener;

    /**
     * Objects that are not a MultiAppointmentListener are ignored and the previous listener is
     * kept.
     */
    @Override
    public void setListener(Object listener) {
        if (listener instanceof MultiAppointmentListener) {
            this.listener = (MultiAppointmentListener)listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentHolder appointments) {
        // Nothing changes when there are no component appointments, so the earlier list stays.
        if (!shouldDisplay(appointments)) {
            return;
        }

        Appointment appt = appointments.appointment;
        List<AppointmentDetailViewModel> detailViewModels = new ArrayList<>();
        List<Appointment> componentAppointments = appt.getComponentAppointments();

        // Add all of the appointment details to the view model
        for (int i = 0; i < componentAppointments.size(); i++){
            Appointment componentAppointment = componentAppointments.get(i);
            // The index is the component's position in the appointment's list, starting at 0.
            AppointmentDetailViewModel viewModel = new AppointmentDetailViewModel(componentAppointment, i);
            // Each row reports taps to this view model, which forwards them only when a listener
            // is set.
            viewModel.setListener(this);
            detailViewModels.add(viewModel);
        }
        this.appointments.setValue(detailViewModels);
    }

    /**
     * Tells whether or not there are any component appointments present on the appointment
     *
     * @return True if there is at least one component appointment
     */
    public static boolean shouldDisplay(AppointmentHolder appointmentContext) {
        // Requires a non-null appointment on the context.
        return appointmentContext.appointment.hasComponentAppointments();
    }

    /**
     * Notifies the listener that the address of the an appointment has been tapped, if the listener is set
     *
     * @param earlyArrivalReason The early-arrival reason of the appointment
     * @param arrivalTimeText The arrival-time text of the appointment
     */
    @Override
    public void onAddressTapped(String earlyArrivalReason, String arrivalTimeText) {
        // The arrival-time text is passed as the message argument of onLinkAction.
        if (listener != null) {
            listener.onLinkAction(earlyArrivalReason, arrivalTimeText);
        }
    }

    /**
     * Notifies the listener that the location of the an appointment has been tapped, if the listener is set
     *
     * @param title The title of the location that has been tapped
     * @param location The location of the location that has been tapped
     */
    @Override
    public void onLocationTapped(String title, LatLng location) {
        if (listener != null) {
            listener.onLocationAction(title, location);
        }
    }

    /**
     * Notifies the listener that the provided text is being acted upon, if the listener is set.
     *
     * @param text The text being acted upon
     */
    @Override
    public void onTextAction(String text) {
        if (listener != null) {
            listener.onTextAction(text);
        }
    }

    /**
     * Notifies the listener that the viewing of an appointment is being acted upon, if the listener is set.
     *
     * @param appointment The appointment to view
     */
    @Override
    public void onViewAppointmentRequested(Appointment appointment) {
        if (listener != null) {
            listener.onAppointmentAction(appointment);
        }
    }

    /**
     * Listens for info that is described to a user using text
     */
    public interface MultiAppointmentListener {
        void onTextAction(String text);

        void onAppointmentAction(Appointment appointment);

        void onLocationAction(String title, LatLng location);

        void onLinkAction(String title, String message);
    }
}
