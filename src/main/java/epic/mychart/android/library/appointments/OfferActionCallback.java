package epic.mychart.android.library.appointments;

/**
 * Told when the patient has confirmed accepting or declining an offer, right before the response
 * is sent.
 */
public interface OfferActionCallback {
    void onConfirmed();
}
