/*
 * Specializes the composite appointment popup for eCheck-In. A component can be picked when
 * eCheck-In can start for it or when it still needs additional steps, and the choice goes to one
 * of two listener callbacks. newInstance attaches the appointment and the listener in a single
 * step.
 */
package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Picks the component appointment to eCheck-in for, or to finish its additional steps.
 */
public class EcheckinPopup extends CompositeAppointmentPopup {
    public interface Listener extends CompositeAppointmentPopup.Listener {
        void onEcheckinRequested(Appointment appointment);

        void onAdditionalStepsRequested(Appointment appointment);
    }

    /**
     * May be null; onComponentSelected then drops the choice without calling anything.
     */
    private Listener listener;

    public static EcheckinPopup newInstance(Appointment appointment, Listener listener) {
        EcheckinPopup popup = withAppointment(new EcheckinPopup(), appointment);
        popup.attachListener(listener);
        return popup;
    }

    public void attachListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Listener getListener() {
        return listener;
    }

    @Override
    protected int getTitleResId() {
        return R.string.wp_apt_popup_echeckin_title;
    }

    @Override
    protected boolean isSelectable(Appointment component) {
        // Either condition is enough, so a component that only needs additional steps is still
        // offered.
        return AppointmentDisplayManager.canStartECheckIn(component) || component.needsAdditionalSteps();
    }

    @Override
    protected void onComponentSelected(Appointment component) {
        if (listener == null) {
            return;
        }
        // eCheck-In comes first: a component that can start eCheck-In and also needs additional
        // steps goes to onEcheckinRequested. Any component for which eCheck-In cannot start goes
        // to onAdditionalStepsRequested.
        if (AppointmentDisplayManager.canStartECheckIn(component)) {
            listener.onEcheckinRequested(component);
        } else {
            listener.onAdditionalStepsRequested(component);
        }
    }
}
