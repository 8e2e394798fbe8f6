/*
 * Posts a cancellation-request prompt to observers of changeObservable when an appointment event
 * arrives for an appointment whose cancel request has been sent. The static shouldDisplay check
 * gates this and can also be called on its own.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

public class AppointmentCancelViewModel implements AppointmentViewModel {

    @NonNull
    public final PEChangeObservable changeObservable = new PEChangeObservable<>(null);

    @Override
    public void setListener(Object listener) {}

    @Override
    public void onAppointmentEvent(@NonNull AppointmentHolder appointmentContext) {
        // A failed check returns without touching the observable, so any value it already holds
        // stays.
        if (!AppointmentCancelViewModel.shouldDisplay(appointmentContext)) {
            return;
        }

        DisplayText cancellationPrompt = new DisplayText.ResourceText(R.string.wp_appointment_cancellation_request_prompt);
        changeObservable.setValue(cancellationPrompt);
    }

    /**
     * Admission-category appointments are always excluded; for the rest the answer is
     * isCancelRequestSent.
     */
    public static boolean shouldDisplay(AppointmentHolder appointmentContext) {
        Appointment appointment = appointmentContext.appointment;
        if (appointment.isAdmissionCategory()) return false;
        return appointment.isCancelRequestSent();
    }
}
