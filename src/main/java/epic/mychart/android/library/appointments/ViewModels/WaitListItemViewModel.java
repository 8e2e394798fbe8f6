/*
 * Drives the wait list card for one appointment. initDetailItems picks the header, body and add or
 * remove button from the appointment's wait list state, and addToWaitList or removeFromWaitList
 * send an update through AppointmentService. While an update runs the card shows loading. Success
 * flips the appointment's on-wait-list flag and rebuilds the items, and failures go to the
 * optional WaitListListener. The static canShowWaitList decides whether the card should exist at
 * all.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2014;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.utilities.AuditLogger;

public class WaitListItemViewModel extends FutureDetailItemViewModel {
    private WaitListListener listener;
    private Appointment appointment;

    public interface WaitListListener {
        void onWaitListAddError(@NonNull MyChartError error);

        void onWaitListError(@NonNull MyChartError error);

        void onWaitListDeclined();
    }

    /**
     * Items are built before loading is finished and the button shown, so the card starts idle
     * with its button visible.
     */
    WaitListItemViewModel(Appointment appointment, WaitListListener listener) {
        this.listener = listener;
        this.appointment = appointment;
        initDetailItems(appointment);
        finishLoading();
        showButton();
    }

    private void updateWaitList(@NonNull Appointment appointment, @NonNull AppointmentService.WaitListUpdateAction action) {
        // Each callback path below calls finishLoading, so the loading state set here ends
        // whichever way the service answers.
        startLoading();
        AppointmentService.updateWaitList(appointment, action, new AppointmentService.WaitListCallback() {
            @Override
            public void onError(@NonNull MyChartError error) {
                finishLoading();
                WaitListListener listener = WaitListItemViewModel.this.listener;
                if (listener != null) {
                    listener.onWaitListError(error);
                }
            }

            @Override
            public void onAdded() {
                finishLoading();
                // The appointment is updated locally rather than reloaded, and rebuilding the
                // items switches the button to match.
                WaitListItemViewModel.this.appointment.setOnWaitList(true);
                WaitListItemViewModel.this.initDetailItems(WaitListItemViewModel.this.appointment);
            }

            @Override
            public void onRemoved() {
                finishLoading();
                WaitListItemViewModel.this.appointment.setOnWaitList(false);
                WaitListItemViewModel.this.initDetailItems(WaitListItemViewModel.this.appointment);
            }

            @Override
            public void onAddError(@NonNull MyChartError error) {
                finishLoading();
                WaitListListener listener = WaitListItemViewModel.this.listener;
                if (listener != null) {
                    listener.onWaitListAddError(error);
                }
            }
        });
    }

    /**
     * Rules in order: external-organization appointments need H2G actions enabled. Appointments
     * with component appointments, upcoming ED visits and those with an active offer are excluded.
     * The rest must be on or addable to the wait list, and the selected person needs both the
     * AUTOWAITLIST and UPDATEWAITLIST security points.
     */
    static boolean canShowWaitList(@NonNull Appointment appointment) {
        if (appointment.isExternalOrganization() && !AuditLogger.isH2GActionsEnabled()) {
            return false;
        }

        if (appointment.hasComponentAppointments()) {
            return false;
        }

        if (appointment.isUpcomingEd()) {
            return false;
        }

        WaitListEntry entry = appointment.getWaitListEntry();
        Offer activeOffer = entry == null ? null : entry.getActiveOffer();
        if (activeOffer != null && activeOffer.getStatus() == Offer.OfferStatus.Active) {
            return false;
        }

        return (appointment.isOnWaitList() || appointment.canAddToWaitList()) &&
                MyChartPerson.hasSecurityPoint("AUTOWAITLIST", WPUser.getSelectedPerson())
                && MyChartPerson.hasSecurityPoint("UPDATEWAITLIST", WPUser.getSelectedPerson());
    }

    /**
     * Header and body are always reset. The button becomes the remove button when on the wait
     * list, or the add button when adding is allowed; otherwise it is left as it was.
     */
    private void initDetailItems(@NonNull Appointment appointment) {
        setHeaderText(new DisplayText.ResourceText(R.string.wp_future_appointment_waitlist_detail_header));
        setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_waitlist_detail_message));
        if (appointment.isOnWaitList()) {
            setButtonModel(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointment_remove_from_wait_list_button_title), R.drawable.wp_icon_wait_list_remove));
        } else if (appointment.canAddToWaitList()) {
            setButtonModel(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointment_get_on_wait_list_button_title), R.drawable.wp_icon_wait_list_add));
        }
    }

    public void removeFromWaitList() {
        // Without a CSN nothing is sent.
        if (StringUtils.isNullOrEmpty(appointment.getCsn())) {
            return;
        }

        updateWaitList(appointment, AppointmentService.WaitListUpdateAction.REMOVE);
    }

    public void addToWaitList() {
        // Nothing is sent when the AutoWaitList feature bit is off or the appointment has no CSN.
        if (!WPUser.hasFeatureBit(EpicServicesAvailable2014.AutoWaitList) || StringUtils.isNullOrEmpty(appointment.getCsn())) {
            return;
        }

        // If not on the wait list, we can always add it.
        if (!appointment.isOnWaitList()) {
            updateWaitList(appointment, AppointmentService.WaitListUpdateAction.ADD);
            return;
        }

        // Already on the list, a REMOVE update is sent only when canAddToWaitList is true.
        // Otherwise the listener, if any, gets onWaitListDeclined.
        if (appointment.canAddToWaitList()) {
            updateWaitList(appointment, AppointmentService.WaitListUpdateAction.REMOVE);
            return;
        }

        if (listener != null) {
            listener.onWaitListDeclined();
        }
    }
}
