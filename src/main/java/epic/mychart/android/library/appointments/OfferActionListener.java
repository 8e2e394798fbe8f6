package epic.mychart.android.library.appointments;

import epic.mychart.android.library.appointments.Models.Offer;

/**
 * Handles the Accept and Decline buttons of a wait list offer shown at the given position.
 */
public interface OfferActionListener {
    void acceptOffer(int position, Offer offer);

    void declineOffer(int position, Offer offer);
}
