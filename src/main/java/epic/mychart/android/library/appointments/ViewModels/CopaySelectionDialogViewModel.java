/*
 * Builds the state of the copay selection dialog for an appointment made of component
 * appointments. It creates one CopayDetailViewModel per appointment in the composite payment and
 * adds a title and a two-line summary of the total due and the total paid. Each detail model
 * reports its clicks back here. The click is then re-emitted on eventInfoObservable for the
 * screen. The finished state goes out through the inherited stateObservable in one call.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.locales.FormatterUtil;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class CopaySelectionDialogViewModel extends BaseAppointmentViewModel implements CopayDetailViewModel.CopayDetailListener {
    /**
     * Emitted from onCopayDetailsClicked with the child appointment whose details the user chose.
     */
    public final PEEventInfoObservable eventInfoObservable = new PEEventInfoObservable<>();

    @Override
    public void loadAppointment(Appointment appointment) {
        // An appointment without components publishes no state, so stateObservable keeps whatever
        // it held before; the same holds when the composite payment lists no appointments.
        if (!appointment.hasComponentAppointments()) {
            return;
        }

        CopayDetailViewModel.CompositeAppointmentPayment compositeAppointmentPayment = new CopayDetailViewModel.CompositeAppointmentPayment(appointment);

        if (compositeAppointmentPayment.getAppointments().size() == 0) {
            return;
        }

        ViewState viewState = new ViewState();
        viewState.setLoading(false);

        List<CopayDetailViewModel> detailViewModels = new ArrayList<>();
        for (Appointment childAppointment : (List<Appointment>) compositeAppointmentPayment.getAppointments()) {
            CopayDetailViewModel detailViewModel = new CopayDetailViewModel(childAppointment);
            // Each detail model gets this dialog model as its listener, so its clicks reach
            // onCopayDetailsClicked.
            detailViewModel.setListener(this);
            detailViewModels.add(detailViewModel);
        }
        viewState.setItems(detailViewModels);

        // The amounts are formatted now, but the strings need a Context, so the summary is built
        // only when the text is resolved; the due and paid lines are joined with a newline.
        final String totalDue = FormatterUtil.formatCurrency(compositeAppointmentPayment.getTotalDue());
        final String totalPaid = FormatterUtil.formatCurrency(compositeAppointmentPayment.getTotalPaid());
        viewState.setSummaryText(new DisplayText.LambdaText(new DisplayText.LambdaText.TextResolver() {
            @Override
            public String resolve(Context context) {
                return context.getString(R.string.wp_composite_appointment_total_payment_due, totalDue) + "\n" + context.getString(R.string.wp_composite_appointment_total_payment_paid, totalPaid);
            }
        }));
        viewState.setTitle(new DisplayText.ResourceText(R.string.wp_appointment_payment_name));

        // Set only after every field of the state is filled, so observers receive one complete
        // state.
        stateObservable.setValue(viewState);
    }

    @Override
    public void onCopayDetailsClicked(Appointment appointment) {
        eventInfoObservable.emit(appointment);
    }

    @Override
    public void launchCompositeCopaySelectionDialog(Appointment appointment) {
        // A nested panel request is only logged: no event is emitted and the dialog state does not
        // change.
        Logger.getInstance().log("launchCompositeCopaySelectionDialog should never get called in CopaySelectionDialogViewModel. " +
                "We may have a panel appointment containing another panel appointment.");
    }
}
