/*
 * Keeps no state; these are static helpers around wait list offers. acceptOffer and declineOffer
 * both go through respond, which asks the patient to confirm and only on Yes calls the callback
 * and posts Visits/RespondToOffer. bindOffer writes an Offer into an OfferCellHolder and wires its
 * buttons to an OfferActionListener. clearOffer takes a resolved offer out of its wait list entry.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.TimeZone;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseCallback;

/**
 * Responds to wait list offers (accept or decline, after the patient confirms) and fills the
 * offer cells.
 */
public final class OfferManager {

    /**
     * Has no instances; every method is static.
     */
    private OfferManager() {
    }

    public static void acceptOffer(Context context, Offer offer, OfferActionCallback callback, ResponseCallback<String> responseCallback) {
        // The boolean passed to respond picks the confirmation text and the kind of response sent.
        respond(context, offer, true, callback, responseCallback);
    }

    public static void declineOffer(Context context, Offer offer, OfferActionCallback callback, ResponseCallback<String> responseCallback) {
        respond(context, offer, false, callback, responseCallback);
    }

    /**
     * Asks the patient to confirm, then sends the response; the server's answer (a
     * RespondToOfferResponse document) goes to responseCallback as text.
     */
    private static void respond(Context context, final Offer offer, final boolean isAccept, final OfferActionCallback callback,
                                final ResponseCallback<String> responseCallback) {
        new AlertDialog.Builder(context)
                .setMessage(isAccept ? R.string.wp_offer_accept_confirm : R.string.wp_offer_decline_confirm)
                .setPositiveButton(R.string.wp_generic_yes, (dialog, which) -> {
                    // Runs on the Yes click before the post, so whatever the callback changes is
                    // already in place when responseCallback gets the answer.
                    callback.onConfirmed();
                    CustomAsyncTask task = new CustomAsyncTask(responseCallback);
                    // The task shows no progress of its own; a pending offer's cell shows the
                    // progress bar instead (see bindOffer).
                    task.setShowProgress(false);
                    task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
                    // The request body comes from AppointmentService with the accept flag, and it
                    // is posted with WPUser's current proxy index.
                    task.postWithTimeout("Visits/RespondToOffer", AppointmentService.buildRespondToOfferRequest(isAccept, offer), WPUser.getProxyIndex());
                })
                .setNegativeButton(R.string.wp_generic_no, null)
                .show();
    }

    /**
     * Fills an offer cell: the offered appointment, when the offer expires, and the Accept and
     * Decline buttons, which are replaced by the progress indicator while a response is pending.
     */
    public static void bindOffer(Context context, OfferCellHolder holder, final Offer offer, final int position, final OfferActionListener listener) {
        AutoWaitListAppointment appointment = offer.getOfferedAppointment();
        if (appointment != null) {
            // The appointment's date and time are formatted in its effective time zone. The
            // expiration below is formatted and compared in the default zone.
            TimeZone timeZone = appointment.getEffectiveTimeZone();
            holder.topic.setText(appointment.getVisitTypeName());
            holder.date.setText(DateUtil.formatDateInZone(context, appointment.getDateTime(), DateUtil.DateFormatType.FULL, timeZone));
            holder.time.setText(DateUtil.formatDateInZone(context, appointment.getDateTime(), DateUtil.DateFormatType.TIME, timeZone));
            // A missing provider gets empty text, so a recycled cell keeps no old name.
            holder.provider.setText(appointment.getProvider() == null ? "" : appointment.getProvider().getName());
        }

        Date expiration = offer.getExpirationDate();
        if (expiration == null) {
            holder.expiration.setVisibility(View.GONE);
        } else {
            holder.expiration.setVisibility(View.VISIBLE);
            String time = DateUtil.formatDateWithType(context, expiration, DateUtil.DateFormatType.TIME);
            // The expiration wording is picked from the default zone: today gives the "today"
            // string with the time, tomorrow gives the "tomorrow" string, and any other day gives
            // the date plus the time.
            if (DateUtil.isTodayDefaultZone(expiration)) {
                holder.expiration.setText(context.getString(R.string.wp_appointment_offer_expire_today, time));
            } else if (DateUtil.isTomorrowDefaultZone(expiration)) {
                holder.expiration.setText(context.getString(R.string.wp_appointment_offer_expire_tomorrow, time));
            } else {
                holder.expiration.setText(context.getString(R.string.wp_appointment_offer_expire,
                        DateUtil.formatDateWithType(context, expiration, DateUtil.DateFormatType.DATE), time));
            }
        }

        // While a response is pending, both buttons are hidden and the progress bar shows, so the
        // cell offers no second accept or decline.
        boolean pending = offer.isPending();
        holder.acceptButton.setVisibility(pending ? View.GONE : View.VISIBLE);
        holder.declineButton.setVisibility(pending ? View.GONE : View.VISIBLE);
        holder.progress.setVisibility(pending ? View.VISIBLE : View.GONE);
        // Listeners are set again on every bind and capture this position and offer, so a recycled
        // view never acts on the row it showed before.
        holder.acceptButton.setOnClickListener(v -> listener.acceptOffer(position, offer));
        holder.declineButton.setOnClickListener(v -> listener.declineOffer(position, offer));
    }

    /**
     * Drops the offer from its wait list entry once it is no longer active.
     */
    public static void clearOffer(Offer offer) {
        WaitListEntry entry = offer.getWaitListEntry();
        // Active offers and offers without an entry are left alone. remove(Object) drops the first
        // element equal to this offer.
        if (entry != null && offer.getStatus() != Offer.OfferStatus.Active) {
            entry.getOffers().remove(offer);
        }
    }
}
