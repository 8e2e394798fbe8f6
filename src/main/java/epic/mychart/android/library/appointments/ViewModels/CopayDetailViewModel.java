/*
 * Works out what the copay item shows for one appointment: a header with an amount, optional body
 * text and an optional pay button, and it marks the action complete once nothing is owed. Both the
 * appointment constructor and bind feed configure. For a composite appointment, configure sums the
 * components through CompositeAppointmentPayment; otherwise it reads the appointment's own copay.
 * An amount still due goes to showCopayDue. The appointment stored there is what onPayClicked
 * later routes to the listener. The static helpers define paid, pending and payable for both
 * paths.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Copay;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AppSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The copay item of the get-ready section (and a row of the composite copay dialog): the copay
 * amount, whether it is paid or pending, and a pay button when paying is allowed. The rules are
 * those of FutureAppointmentActivity's copay step.
 */
public class CopayDetailViewModel extends FutureDetailItemViewModel implements FutureDetailBindable {

    /**
     * onPayClicked calls one of these two callbacks, depending on whether the appointment has
     * component appointments.
     */
    public interface CopayDetailListener {
        void onCopayDetailsClicked(Appointment appointment);

        void launchCompositeCopaySelectionDialog(Appointment appointment);
    }

    /**
     * The component appointments of a composite appointment that carry a copay, with the total
     * still due and the total paid or authorized.
     */
    public static class CompositeAppointmentPayment {
        private final List<Appointment> appointments = new ArrayList<>();
        private BigDecimal totalDue = BigDecimal.ZERO;
        private BigDecimal totalPaid = BigDecimal.ZERO;

        public CompositeAppointmentPayment(@NonNull Appointment appointment) {
            // Components with no copay or a null amount are skipped and left out of the list.
            // Example: A is paid with amount 20, B is authorized with amountPaid 10, C is unpaid
            // at 15, and D has no copay. That gives appointments A, B and C, a totalPaid of 30 and
            // a totalDue of 15.
            for (Appointment component : appointment.getComponentAppointments()) {
                if (!hasCopay(component)) {
                    continue;
                }
                appointments.add(component);
                Copay copay = component.getCopay();
                if (copay.isPaid()) {
                    totalPaid = totalPaid.add(copay.getAmount());
                } else if (isCopayPending(component) && copay.getAmountPaid() != null) {
                    totalPaid = totalPaid.add(copay.getAmountPaid());
                } else {
                    totalDue = totalDue.add(copay.getAmount());
                }
            }
        }

        public List<Appointment> getAppointments() {
            return appointments;
        }

        public BigDecimal getTotalDue() {
            return totalDue;
        }

        public BigDecimal getTotalPaid() {
            return totalPaid;
        }
    }

    /**
     * Stays null until setListener receives a CopayDetailListener; objects of any other type are
     * ignored.
     */
    private CopayDetailListener listener;
    private Appointment appointment;

    public CopayDetailViewModel() {
    }

    public CopayDetailViewModel(@NonNull Appointment appointment) {
        this.appointment = appointment;
        configure(appointment);
    }

    public static boolean shouldDisplay(@NonNull AppointmentHolder holder) {
        Appointment appointment = holder.appointment;
        if (appointment.hasComponentAppointments()) {
            // A composite is shown only if at least one component has a copay amount; a pending
            // component without an amount does not count here.
            return !new CompositeAppointmentPayment(appointment).getAppointments().isEmpty();
        }
        // A pending copay is displayed even without an amount, and its header then shows an empty
        // amount.
        return hasCopay(appointment) || isCopayPending(appointment);
    }

    @Override
    public void bind(@NonNull AppointmentHolder holder) {
        // When the item should not show, the earlier appointment and texts stay unchanged.
        if (!shouldDisplay(holder)) {
            return;
        }
        appointment = holder.appointment;
        configure(appointment);
    }

    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof CopayDetailListener) {
            this.listener = (CopayDetailListener) listener;
        }
    }

    /**
     * A composite appointment opens the selection of its component copays; any other pays its own.
     */
    public void onPayClicked() {
        // The no-argument constructor leaves appointment null until a displayable bind, so clicks
        // before that do nothing.
        if (listener == null || appointment == null) {
            return;
        }
        if (appointment.hasComponentAppointments()) {
            listener.launchCompositeCopaySelectionDialog(appointment);
        } else {
            listener.onCopayDetailsClicked(appointment);
        }
    }

    private void configure(@NonNull Appointment appointment) {
        finishLoading();
        boolean isTelehealth = appointment.isTelemedicine();
        if (appointment.hasComponentAppointments()) {
            CompositeAppointmentPayment payment = new CompositeAppointmentPayment(appointment);
            // signum ignores scale, so a total such as 0.00 still counts as nothing due, which
            // equals(BigDecimal.ZERO) would not.
            if (payment.getTotalDue().signum() == 0) {
                setHeaderText(new DisplayText.ResourceText(R.string.wp_futureappointment_prep_copaid_topic,
                        ActivityUtil.formatCurrency(payment.getTotalPaid())));
                setBodyText(new DisplayText.ResourceText(isTelehealth
                        ? R.string.wp_futureappointment_prep_copaid_details_telemedicine : R.string.wp_futureappointment_prep_copaid_details));
                setButtonModel(null);
                markActionComplete();
                return;
            }
            boolean canPayAny = false;
            for (Appointment component : payment.getAppointments()) {
                // A component counts as payable only when it is neither paid nor pending and
                // canPayCopay holds. One such component is enough for the pay button, while the
                // header still shows the combined total due.
                canPayAny |= !component.getCopay().isPaid() && !isCopayPending(component) && canPayCopay(component);
            }
            showCopayDue(payment.getTotalDue(), canPayAny, isTelehealth);
            return;
        }

        Copay copay = appointment.getCopay();
        boolean copayPending = isCopayPending(appointment);
        // Pending is tested before hasCopay, so an authorized copay with no amount still takes the
        // copaid branch.
        if (copayPending || (hasCopay(appointment) && copay.isPaid())) {
            // Paid, or authorized and not yet settled: the amount paid so far while pending.
            BigDecimal amount = copayPending ? copay.getAmountPaid() : copay.getAmount();
            setHeaderText(new DisplayText.ResourceText(R.string.wp_futureappointment_prep_copaid_topic,
                    amount != null ? ActivityUtil.formatCurrency(amount) : ""));
            setBodyText(copayPending ? null : new DisplayText.ResourceText(isTelehealth
                    ? R.string.wp_futureappointment_prep_copaid_details_telemedicine : R.string.wp_futureappointment_prep_copaid_details));
            setButtonModel(null);
            markActionComplete();
        } else {
            // When reached through bind, this branch always has a copay amount: shouldDisplay
            // required hasCopay or pending, and pending was ruled out above.
            showCopayDue(copay.getAmount(), canPayCopay(appointment), isTelehealth);
        }
    }

    /**
     * The header always names the amount due. Body text and the pay button appear only together,
     * when paying is allowed.
     */
    private void showCopayDue(BigDecimal amountDue, boolean canPay, boolean isTelehealth) {
        setHeaderText(new DisplayText.ResourceText(R.string.wp_futureappointment_prep_copay_topic,
                ActivityUtil.formatCurrency(amountDue)));
        if (canPay) {
            setBodyText(new DisplayText.ResourceText(isTelehealth ? R.string.wp_futureappointment_prep_copay_details_telemedicine
                    : R.string.wp_futureappointment_prep_copay_details));
            setButtonModel(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_futureappointment_prep_copay_icon), R.drawable.wp_icon_paycopay));
        } else {
            setBodyText(null);
            setButtonModel(null);
        }
    }

    private static boolean hasCopay(Appointment appointment) {
        Copay copay = appointment.getCopay();
        // A copay object whose amount is null counts as no copay.
        return copay != null && copay.getAmount() != null;
    }

    private static boolean canPayCopay(Appointment appointment) {
        Copay copay = appointment.getCopay();
        // Paying requires an amount, a payable copay and the COPAYPAY security point.
        return hasCopay(appointment) && copay.isEnablePayment() && AppSettings.hasSecurityPoint("COPAYPAY");
    }

    private static boolean isCopayPending(Appointment appointment) {
        Copay copay = appointment.getCopay();
        // Pending means authorized and is read separately from isPaid. The composite totals check
        // isPaid first, while configure's single-appointment branch checks pending first.
        return copay != null && copay.isAuthorized();
    }
}
