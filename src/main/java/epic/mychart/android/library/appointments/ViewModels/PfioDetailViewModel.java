package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText.ResourceText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

/**
 * A view model that represents the PFIO information for a future appointment's details.
 */
public class PfioDetailViewModel extends FutureDetailItemViewModel implements FutureDetailBindable {
    /**
     * Callback interface for this view model.
     *
     * @see PfioDetailViewModel
     */
    public interface PfioListener {
        void onPfioRequested(Appointment appointment);
    }

    private PfioListener callback;
    private Appointment appointment;

    /**
     * Indicates whether or not this view model can represent the model for a future appointment details fragment.
     * @param appointment The model that is being considered.
     * @return True if the view model can bind the model, false otherwise.
     */
    public static boolean hasPfioEnabled(AppointmentHolder appointment) {
        return appointment.appointment.shouldShowPfioLink();
    }

    /**
     * Binds the specified appointment model to the view model.
     * @param appointment The appointment to bind.
     */
    @Override
    public void bind(AppointmentHolder appointment) {
        // If PFIO is not enabled, nothing is bound, and any appointment bound earlier stays in
        // place.
        if (!hasPfioEnabled(appointment)) {
            return;
        }

        this.appointment = appointment.appointment;
        this.finishLoading();
        this.showButton();
        this.setHeaderText(new ResourceText(R.string.wp_future_appointment_PFIO_title));

        // The body text reflects the appointment's current opt-in state, read once at bind time.
        if(this.appointment.isCeoOptedIn()){
            this.setBodyText(new ResourceText(R.string.wp_future_appointment_PFIO_message_Opted_In));
        }else {
            this.setBodyText(new ResourceText(R.string.wp_future_appointment_PFIO_message_Opted_Out));
        }

        this.setButtonModel(new ActionViewModel(
                new ResourceText(R.string.wp_future_appointment_PFIO_button_title),
                R.drawable.branding_springboard_accountsettings));


    }

    /**
     * Sets the callback object for the view model. Must be of the PfioListener type.
     * @see PfioListener
     */
    @Override
    public void setListener(Object callback) {
        // Callbacks of any other type are ignored, and the previous callback is kept.
        if (callback instanceof PfioListener) {
            this.callback = (PfioListener)callback;
        }
    }

    /**
     * Called when the PFIO button is clicked; notifies the callback with the bound appointment.
     * @see PfioListener
     */
    public void onOptInClicked() {
        // Clicks are a no-op until both an appointment has been bound and a callback has been set.
        if (this.appointment != null && this.callback != null) {
            this.callback.onPfioRequested(this.appointment);
        }
    }
}
