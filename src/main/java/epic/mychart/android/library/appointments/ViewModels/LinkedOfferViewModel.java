package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

import java.util.Date;

/**
 * View model used to show an offer for a wait list appointment, if present
 */
public class LinkedOfferViewModel implements AppointmentViewModel, ItemViewModel {
    /**
     * The accept item holds the offered appointment and the keep item the linked one. Either is
     * null when its appointment is missing.
     */
    public final PEChangeObservable<WaitListAppointmentItemViewModel> acceptItem = new PEChangeObservable<>(null);
    public final PEChangeObservable<WaitListAppointmentItemViewModel> keepItem = new PEChangeObservable<>(null);

    private WaitListOfferListener listener;
    private WaitListEntry waitListEntry;

    /**
     * Leaves everything null until bindAppointment. The click handlers do nothing until an active
     * offer has been bound.
     */
    public LinkedOfferViewModel() {

    }

    public LinkedOfferViewModel(WaitListEntry waitListEntry, WaitListOfferListener listener) {
        this.listener = listener;
        updateOffer(waitListEntry);
    }

    public static boolean shouldDisplay(AppointmentHolder appointmentContext) {
        // Requires a non-null appointment. A missing wait list entry or a missing offer gives
        // false.
        return hasActiveOffer(appointmentContext.appointment.getWaitListEntry());
    }

    @Override
    public void setListener(Object obj) {
        if (obj instanceof WaitListOfferListener) {
            listener = (WaitListOfferListener)obj;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentHolder appointmentContext) {
        updateOffer(appointmentContext.appointment.getWaitListEntry());
    }

    /**
     * A listener used to signal offer events that originate from the offer item
     */
    public interface WaitListOfferListener {
        void onOfferAccepted(WaitListEntry waitListEntry);

        void onOfferDeclined(WaitListEntry waitListEntry);
    }

    /**
     * Tells whether or not there is an offer for this wait list entry and if it is active
     * @param waitListEntry The wait list entry to check
     *
     * @return True if the offer is present and active, false otherwise
     */
    private static boolean hasActiveOffer(WaitListEntry waitListEntry) {
        if (waitListEntry == null) {
            return false;
        }

        Offer offer = waitListEntry.getActiveOffer();

        if (offer == null) {
            return false;
        }

        // An offer in any other status counts as no offer.
        return offer.getStatus() == Offer.OfferStatus.Active;
    }

    /**
     * Updates the offer with the new offer data
     *
     * @param waitListEntry The wait list entry that has a wait list offer
     */
    private void updateOffer(WaitListEntry waitListEntry) {
        // Without an active offer, the stored entry and both items keep their earlier values.
        if (!hasActiveOffer(waitListEntry)) {
            return;
        }

        // Stored only for an active offer; the click handlers and the expiration text read it.
        this.waitListEntry = waitListEntry;
        Offer offer = waitListEntry.getActiveOffer();

        // Set up the accept item
        if (offer != null) {
            AutoWaitListAppointment appt = offer.getOfferedAppointment();

            if (appt != null) {
                // Built like the keep item, but with the second argument false where the keep item
                // passes true.
                acceptItem.setValue(new WaitListAppointmentItemViewModel(appt, false, false));
            }
            else {
                acceptItem.setValue(null);
            }
        } else {
            acceptItem.setValue(null);
        }

        // Set up the keep item
        AutoWaitListAppointment appt = waitListEntry.getLinkedAppointment();
        if (appt != null) {
            keepItem.setValue(new WaitListAppointmentItemViewModel(appt, true, false));
        } else {
            keepItem.setValue(null);
        }
    }

    /**
     * Gets the text that should be displayed by the accept button
     * @param context The context to get the resources from
     *
     * @return The text displayed by the accept button
     */
    public String getAcceptButtonText(Context context) {
        // Returns "" rather than null when there is no accept item.
        WaitListAppointmentItemViewModel acceptItem = this.acceptItem.getValue();
        if (acceptItem == null) {
            return "";
        }
        String day = StringUtils.isNullOrEmpty(this.acceptItem.getValue().getDateText(context)) ? "" : this.acceptItem.getValue().getDateText(context);
        String time = StringUtils.isNullOrEmpty(this.acceptItem.getValue().getTimeText(context))? "" : this.acceptItem.getValue().getTimeText(context);
        String arrival = StringUtils.isNullOrEmpty(this.acceptItem.getValue().getApproximateTimeNote(context))? "" : this.acceptItem.getValue().getApproximateTimeNote(context);

        // Three formats are used. The fuzzy-time and default formats take day, time and arrival;
        // the no-time format takes only day and time.
        if (this.acceptItem.getValue().isApproximateTime()) {
            return context.getResources().getString(R.string.wp_wait_list_ax_offer_accept_button_fuzzy_time, day, time, arrival);
        }
        else if (StringUtils.isNullOrEmpty(arrival)) {
            return context.getResources().getString(R.string.wp_wait_list_ax_offer_accept_button_no_time, day, time);
        }
        else {
            return context.getResources().getString(R.string.wp_wait_list_ax_offer_accept_button, day, time, arrival);
        }
    }

    /**
     * Notifies the listener that the offer was accepted
     */
    public void onAcceptClicked() {
        if (listener != null && waitListEntry != null) {
            listener.onOfferAccepted(waitListEntry);
        }
    }

    /**
     * Gets the text that should be displayed by the keep button
     * @param context The context to get the resources from
     *
     * @return The text displayed by the keep button
     */
    public String getKeepButtonText(Context context) {
        // Returns "" rather than null when there is no keep item.
        WaitListAppointmentItemViewModel keepItem = this.keepItem.getValue();
        if (keepItem == null) {
            return "";
        }
        String day = StringUtils.isNullOrEmpty(this.keepItem.getValue().getDateText(context)) ? "" : this.keepItem.getValue().getDateText(context);
        String time = StringUtils.isNullOrEmpty(this.keepItem.getValue().getTimeText(context)) ? "" : this.keepItem.getValue().getTimeText(context);
        String arrival = StringUtils.isNullOrEmpty(this.keepItem.getValue().getApproximateTimeNote(context))? "" : this.keepItem.getValue().getApproximateTimeNote(context);

        if (this.keepItem.getValue().isApproximateTime()) {
            return context.getResources().getString(R.string.wp_wait_list_ax_offer_keep_button_fuzzy_time, day, time, arrival);
        }
        else if (StringUtils.isNullOrEmpty(arrival)) {
            return context.getResources().getString(R.string.wp_wait_list_ax_offer_keep_button_no_time, day, time);
        }
        else {
            return context.getResources().getString(R.string.wp_wait_list_ax_offer_keep_button, day, time, arrival);
        }
    }

    /**
     * Notifies the listener that the offer was declined
     */
    public void onKeepClicked() {
        if (listener != null && waitListEntry != null) {
            listener.onOfferDeclined(waitListEntry);
        }
    }

    /**
     * Gets the expiration text for the offer
     * @param context The context to get resources from
     *
     * @return The expiration text for the offer
     */
    public String getAcceptTimeText(Context context) {
        // Returns null, not "", when no offer is stored, unlike the button texts.
        Offer offer = waitListEntry == null? null : waitListEntry.getActiveOffer();

        if (offer == null) {
            return null;
        }

        Date expiration = offer.getExpirationDate();
        if (expiration == null) {
            // A missing expiration date falls back to the current time, so the text is computed
            // against now.
            expiration = new Date();
        }
        AutoWaitListAppointment appointment = waitListEntry.getLinkedAppointment();
        return AppointmentDisplayManager.getOfferExpirationText(context, expiration, true, appointment != null && appointment.isSurgery());
    }

    /**
     * Gets the text to speak for the accept text view
     * @param context The context to get resources from
     *
     * @return The text to speak for the accept text view
     */
    public String getAcceptDetails(Context context) {
        // Returns "" when there is no item, so callers can use the result without a null check.
        if (acceptItem.getValue() == null) {
            return "";
        }
        return AppointmentDisplayManager.getVoiceOverSummary(context, acceptItem.getValue());
    }

    /**
     * Gets the text to speak for the keep text view
     * @param context The context to get resources from
     *
     * @return The text to speak for the keep text view
     */
    public String getKeepDetails(Context context) {
        if (keepItem.getValue() == null) {
            return "";
        }
        return AppointmentDisplayManager.getVoiceOverSummary(context, keepItem.getValue());
    }
}
