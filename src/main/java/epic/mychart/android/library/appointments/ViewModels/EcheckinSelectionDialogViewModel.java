package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A view model for a dialog that lets users select a composite appointment component from appointments with multiple
 * phases.
 */
public class EcheckinSelectionDialogViewModel extends BaseAppointmentViewModel implements EcheckinDetailViewModel.EcheckinNavigator
{

    /**
     * Each event carries the component appointment the user picked in the dialog.
     */
    public final PEEventInfoObservable<Appointment> checkinInProgressEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> checkinEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> evisitResponseEvent = new PEEventInfoObservable<>();

    /**
     * Returns true if more than one startable component is in progress, or if startable components are both in
     * progress and not started.
     */
    public static boolean hasMultiplePhases(Appointment compositeAppointment)
    {
        // A plain appointment with no components never counts as multi-phase.
        if (!compositeAppointment.hasComponentAppointments())
        {
            return false;
        }

        int countInProgress = 0;
        int countNotStarted = 0;

        for (Appointment a : compositeAppointment.getComponentAppointments())
        {
            // Components that cannot start e-check-in are left out. Statuses other than NotStarted
            // and InProgress are not counted.
            if (!AppointmentDisplayManager.canStartECheckIn(a))
            {
                continue;
            }
            switch (a.getECheckInStatus())
            {
                case NotStarted:
                    countNotStarted++;
                    break;

                case InProgress:
                    countInProgress++;
                    break;
            }
        }

        // Example: two components in progress gives true. One in progress plus one not started
        // gives true. One in progress alone gives false, and so do three not started.
        return countInProgress > 1 || (countNotStarted > 0 && countInProgress > 0);
    }

    @Override
    public void loadAppointment(@NonNull Appointment a)
    {
        // Only composite appointments fill the dialog. Otherwise the observable keeps its previous
        // state.
        if (!a.hasComponentAppointments())
        {
            return;
        }

        ViewState state = new ViewState();
        state.setEnabled(false);
        List<Object> itemViewModels = new ArrayList<>();
        int count = 0, countCompleted = 0;
        for (Appointment component : a.getComponentAppointments())
        {
            // Components without e-check-in get no row and are not counted in the subtitle totals.
            if (!EcheckinDetailViewModel.isEcheckinAvailable(component))
            {
                continue;
            }

            count++;
            // A listed component that can no longer start e-check-in counts as completed. Example:
            // three listed components with two not startable give countCompleted 2 and count 3.
            if (!AppointmentDisplayManager.canStartECheckIn(component))
            {
                countCompleted++;
            }

            EcheckinDetailViewModel model = new EcheckinDetailViewModel();
            model.setListener(this);
            model.bindEcheckin(component);

            itemViewModels.add(model);
        }

        state.setItems(itemViewModels);
        // Title and subtitle are lambdas, so the licensed feature check and string lookup happen
        // when the text is rendered with a context.
        state.setTitle(new DisplayText.LambdaText(context -> getPrearrivalHeader(a, context)));

        // The lambda needs effectively final copies of the loop counters.
        final int compC = countCompleted;
        final int c = count;
        state.setSubtitle(new DisplayText.LambdaText(context -> getCompositeCompletedText(compC, c, a, context)));

        stateObservable.setValue(state);
    }

    /**
     * Returns the text with the number of completed components. Without the MultiPhaseECheckIn licensed feature, the
     * e-check-in title of the appointment is included.
     *
     * @param countCompleted The number of items completed.
     * @param count The total number of items.
     * @param a The appointment.
     * @param context The context.
     * @return The string.
     */
    private static String getCompositeCompletedText(int countCompleted, int count, Appointment a,
            Context context)
    {
        // With no current user, the version that includes the e-check-in title is used.
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser()
                .isLicensedFeatureEnabled("MultiPhaseECheckIn"))
        {
            return context
                    .getString(R.string.wp_appointments_multiphase_echeckin_composite_number_completed_body,
                            Integer.toString(countCompleted),
                            Integer.toString(count));
        }
        else
        {
            return context
                    .getString(R.string.wp_appointment_echeckin_composite_number_completed_title,
                            AppointmentDisplayManager
                                    .getECheckInTitle(context, a), Integer.toString(countCompleted),
                            Integer.toString(count));
        }

    }

    /**
     * Returns the pre-arrival header. Without the MultiPhaseECheckIn licensed feature, the e-check-in title of the
     * appointment is used.
     *
     * @param a The composite appointment with multi phase e-check in
     * @param context The context
     * @return The string.
     */
    private static String getPrearrivalHeader(Appointment a,
            Context context)
    {
        String preArrivalHeader;
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser()
                .isLicensedFeatureEnabled("MultiPhaseECheckIn"))
        {
            preArrivalHeader = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_header);
        }
        else
        {
            preArrivalHeader = AppointmentDisplayManager.getECheckInTitle(context, a);
        }

        return preArrivalHeader;
    }

    @Override
    public void openCheckin(Appointment component)
    {
        checkinEvent.emit(component);
    }

    @Override
    public void openCheckinInProgress(Appointment component)
    {
        checkinInProgressEvent.emit(component);
    }

    @Override
    public void openEvisitResponse(Appointment component)
    {
        evisitResponseEvent.emit(component);
    }

    @Override
    public void openEcheckinDetails(Appointment book)
    {
        // Rows in this dialog are component appointments, so this path only logs and navigates
        // nowhere.
        Logger.getInstance().log("tappedEcheckinButtonWithCompositeAppointment should never get called in "
                             + "EcheckinSelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
