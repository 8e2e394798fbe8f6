/*
 * Drives the confirm-appointment detail item: bind decides from an AppointmentHolder whether the
 * item applies and whether to show a confirm button or a completed state. confirm() starts a
 * loading state, calls AppointmentService, and on the callback returns to the button or the
 * completed state. The header and body text follow each state change and switch to the
 * multi-component wording when the appointment has multiple components. Confirmation failures go
 * to an optional ConfirmationListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.utilities.AuditLogger;

public class ConfirmationDetailViewModel extends FutureDetailItemViewModel implements FutureDetailBindable
{
    /**
     * Set only through setListener; stays null when no matching listener was given.
     */
    private ConfirmationListener listener;
    /**
     * Stored by bind and read by confirm and the state overrides; null until bind is first called.
     */
    private Appointment appointment;

    public interface ConfirmationListener
    {
        void onConfirmationFailed(MyChartError error, Appointment appointment);
    }

    /**
     * Checks run in order: the selected person needs the APPTCONFIRM security point;
     * external-organization appointments need H2G actions enabled; a status of Unknown is never
     * confirmable; surgery visits, appointments with a cancel request sent and upcoming ED visits
     * are excluded. Any other case returns true.
     */
    public static boolean isConfirmable(@NonNull AppointmentHolder apptWrapper)
    {
        if (!MyChartPerson.hasSecurityPoint("APPTCONFIRM", WPUser.getSelectedPerson()))
        {
            return false;
        }
        if (apptWrapper.appointment.isExternalOrganization() && !AuditLogger.isH2GActionsEnabled())
        {
            return false;
        }

        if (apptWrapper.appointment.getConfirmStatus() != Appointment.AppointmentConfirmStatus.Unknown)
        {
            if (apptWrapper.appointment.isSurgeryVisit())
            {
                return false;
            }
            if (apptWrapper.appointment.isCancelRequestSent())
            {
                return false;
            }
            if (apptWrapper.appointment.isUpcomingEd())
            {
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public void bind(@NonNull AppointmentHolder apptWrapper)
    {
        // Stored before the eligibility check, so confirm() and the text overrides see this
        // appointment even when the item is not confirmable.
        appointment = apptWrapper.appointment;

        if (!isConfirmable(apptWrapper))
        {
            return;
        }

        // Clears any loading state before the button model and final state are applied.
        finishLoading();
        setButtonModel(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointment_confirm_button_title),
                                           R.drawable.wp_icon_confirm));

        if (apptWrapper.appointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.Confirmed)
        {
            markActionComplete();
        }
        else
        {
            showButton();
        }
    }

    @Override
    public void setListener(@Nullable Object listener)
    {
        // Objects of other types are ignored, and the earlier listener, if any, is kept.
        if (listener instanceof ConfirmationListener)
        {
            this.listener = (ConfirmationListener)listener;
        }
    }

    @Override
    public void markActionComplete()
    {
        // The super call runs first so the texts set here replace any it sets.
        super.markActionComplete();
        if (appointment != null && appointment.hasMultipleComponents())
        {
            this.setHeaderText(
                    new DisplayText.ResourceText(R.string.wp_appointment_confirmation_multiple_item_confirmed_title));
            this.setBodyText(
                    new DisplayText.ResourceText(R.string.wp_appointment_confirmation_item_confirmed_message_panels));
        }
        else
        {
            this.setHeaderText(
                    new DisplayText.ResourceText(R.string.wp_appointment_confirmation_item_confirmed_title));
            this.setBodyText(new DisplayText.ResourceText(R.string.wp_appointment_confirmation_item_confirmed_message));
        }
    }

    @Override
    public void showButton()
    {
        // The texts set here match those in startLoading, so the wording does not change between
        // showing the button and loading.
        super.showButton();

        if (appointment != null && appointment.hasMultipleComponents())
        {
            this.setHeaderText(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            this.setBodyText(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        }
        else
        {
            this.setHeaderText(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_not_confirmed_detail_title));
            this.setBodyText(new DisplayText.StringTypeText(CustomStrings.StringType.APPOINTMENT_CONFIRM_DETAILS));
        }
    }

    @Override
    public void startLoading()
    {
        super.startLoading();

        if (appointment != null && appointment.hasMultipleComponents())
        {
            this.setHeaderText(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            this.setBodyText(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        }
        else
        {
            this.setHeaderText(
                    new DisplayText.ResourceText(R.string.wp_future_appointment_not_confirmed_detail_title));
            this.setBodyText(new DisplayText.StringTypeText(CustomStrings.StringType.APPOINTMENT_CONFIRM_DETAILS));
        }
    }

    public void confirm()
    {
        // Nothing happens before bind has stored an appointment.
        if (appointment == null)
        {
            return;
        }

        startLoading();

        AppointmentService.confirmAppointment(appointment, new AppointmentService.ConfirmCallback()
            {
                @Override
                public void onError(MyChartError error)
                {
                    finishLoading();
                    showButton();
                    // Read when the callback runs, so the listener set at that moment is notified,
                    // not the one present when confirm() was called.
                    ConfirmationListener listener = ConfirmationDetailViewModel.this.listener;
                    if (listener != null)
                    {
                        listener.onConfirmationFailed(error, appointment);
                    }
                }

                @Override
                public void onConfirmed()
                {
                    finishLoading();
                    markActionComplete();
                    // Updates the in-memory status so a later bind of this same appointment takes
                    // the Confirmed branch and shows the completed state.
                    appointment.setConfirmStatus(Appointment.AppointmentConfirmStatus.Confirmed);
                }
            });
    }
}
