/*
 * Presents one active wait list offer with accept and decline actions. The constructor wraps the
 * entry's active offer appointment, if present, in an OfferAppointmentViewModel. The text getters
 * build accessibility labels, a summary and the expiration text from it and from the offer. Button
 * clicks forward the entry unchanged to the optional OfferListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

import java.util.Date;

/**
 * View model for a wait list appointment offer.
 */
public class WaitListOfferViewModel implements ItemViewModel {
    /**
     * Callback to notify when a wait list offer is accepted or declined.
     */
    public interface OfferListener {
        void onOfferAccepted(@NonNull WaitListEntry entry);

        void onOfferDeclined(@NonNull WaitListEntry entry);
    }

    /**
     * Null when the entry has no active offer or the offer has no auto wait list appointment; the
     * button texts and details text then return empty strings.
     */
    private OfferAppointmentViewModel offerAppointment;
    private OfferListener listener;

    /**
     * Kept so the expiration text reads the entry's current active offer and clicks can report the
     * entry.
     */
    private final WaitListEntry entry;

    public OfferAppointmentViewModel getOfferAppointment() {
        return offerAppointment;
    }

    public void setOfferAppointment(OfferAppointmentViewModel offerAppointment) {
        this.offerAppointment = offerAppointment;
    }

    /**
     * Fills the decline accessibility string with the provider name, location or department, and
     * date. Any part that is null or whitespace becomes an empty string, so the format always gets
     * three string arguments.
     */
    public String getDeclineButtonText(Context ctx) {
        String ax = "";
        if (offerAppointment == null) return ax;
        String providerName = "";
        if (!StringUtils.isNullOrWhiteSpace(offerAppointment.getDisplayName(ctx))) {
            providerName = offerAppointment.getDisplayName(ctx);
        }
        String appointmentLocationDept = "";
        if (!StringUtils.isNullOrWhiteSpace(offerAppointment.getLocationText(ctx))) {
            appointmentLocationDept = offerAppointment.getLocationText(ctx);
        }
        String date = "";
        if (!StringUtils.isNullOrWhiteSpace(offerAppointment.getDateText(ctx))) {
            date = offerAppointment.getDateText(ctx);
        }
        ax = ctx.getResources().getString(R.string.wp_wait_list_offer_ax_standalone_decline_button, providerName, appointmentLocationDept, date);
        return ax;
    }

    /**
     * Same composition as the decline text, using the accept button string.
     */
    public String getAcceptButtonText(Context ctx) {
        String ax = "";
        if (offerAppointment == null) return ax;
        String providerName = "";
        if (!StringUtils.isNullOrWhiteSpace(offerAppointment.getDisplayName(ctx))) {
            providerName = offerAppointment.getDisplayName(ctx);
        }
        String appointmentLocationDept = "";
        if (!StringUtils.isNullOrWhiteSpace(offerAppointment.getLocationText(ctx))) {
            appointmentLocationDept = offerAppointment.getLocationText(ctx);
        }
        String date = "";
        if (!StringUtils.isNullOrWhiteSpace(offerAppointment.getDateText(ctx))) {
            date = offerAppointment.getDateText(ctx);
        }
        ax = ctx.getResources().getString(R.string.wp_wait_list_offer_ax_standalone_accept_button, providerName, appointmentLocationDept, date);
        return ax;
    }


    public WaitListOfferViewModel(@NonNull WaitListEntry entry, OfferListener listener) {
        this.entry = entry;
        this.listener = listener;
        Offer offer = entry.getActiveOffer();
        if (offer != null) {
            AutoWaitListAppointment waitListAppt = offer.getAutoWaitListAppointment();
            if (waitListAppt != null) {
                // Built once here; getOfferDateText, by contrast, reads the entry's active offer
                // again on each call.
                OfferAppointmentViewModel offerAppointment = new OfferAppointmentViewModel(waitListAppt, false, true);
                setOfferAppointment(offerAppointment);
            }
        }
    }

    /**
     * Spoken summary of the offered appointment, or an empty string when there is none.
     */
    public String getOfferDetailsText(Context ctx) {
        if (offerAppointment == null) return "";
        return AppointmentDisplayManager.getVoiceOverSummary(ctx, offerAppointment);
    }

    /**
     * Null when there is no active offer. A missing expiration date is replaced with the current
     * time before formatting.
     */
    public String getOfferDateText(Context ctx) {
        Offer offer = entry.getActiveOffer();
        if (offer == null) return null;

        Date expirationDate = offer.getExpirationDate();
        if (expirationDate == null) expirationDate = new Date();
        return AppointmentDisplayManager.getOfferExpirationText(ctx, expirationDate, false, false);
    }

    public void onAcceptClicked() {
        // No-op without a listener; the entry goes out as is, and the decline path below behaves
        // the same way.
        if (listener == null) return;
        listener.onOfferAccepted(entry);
    }

    public void onDeclineClicked() {
        if (listener == null) return;
        listener.onOfferDeclined(entry);
    }


}
