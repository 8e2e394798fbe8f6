/*
 * Fills in the copay-specific parts of the base popup: its title, which components can be chosen
 * and where a choice goes. A component is listed only when it has a copay with payment enabled
 * that is still unpaid. Choosing one passes it to onCopayRequested.
 */
package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Copay;
import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Picks the component appointment whose copay to pay.
 */
public class CopayPopup extends CompositeAppointmentPopup {
    public interface Listener extends CompositeAppointmentPopup.Listener {
        void onCopayRequested(Appointment appointment);
    }

    private Listener listener;

    public static CopayPopup newInstance(Appointment appointment, Listener listener) {
        CopayPopup popup = withAppointment(new CopayPopup(), appointment);
        // The listener lives only in this field, outside the arguments Bundle.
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
        return R.string.wp_apt_popup_copay_title;
    }

    @Override
    protected boolean isSelectable(Appointment component) {
        Copay copay = component.getCopay();
        // For example, a copay with payment enabled that is already paid is left out, and so is a
        // component with no copay.
        return copay != null && copay.isEnablePayment() && !copay.isPaid();
    }

    @Override
    protected void onComponentSelected(Appointment component) {
        // With no listener attached, the selection is dropped.
        if (listener != null) {
            listener.onCopayRequested(component);
        }
    }
}
