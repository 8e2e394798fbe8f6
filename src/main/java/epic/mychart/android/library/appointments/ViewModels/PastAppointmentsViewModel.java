package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link AppointmentListSectionViewModel.ListViewModel} for the Past visits section of the
 * app. This can be set up any number of times to bind an indicator-based view model, and any number
 * of {@link PastAppointmentViewModel} models.
 * <p>
 * This view model can be enabled or disabled based on the user's security points.
 */
public class PastAppointmentsViewModel extends AppointmentListSectionViewModel.ListViewModel implements PastAppointmentViewModel.PastAppointmentListener {

    public interface PastAppointmentsListener {

        /**
         * Tells this listener to open/navigate towards the past visits list page.
         */
        void onSeeAllClicked();

        /**
         * Tells this listener to show the visit notes of an appointment.
         *
         * @param appointment The appointment to show details for.
         */
        void onVisitNotesClicked(@NonNull Appointment appointment);

        /**
         * Tells this listener that the user has clicked the check-in button for the given
         * appointment.
         *
         * @param appointment The appointment to check in into.
         */
        void onCheckInClicked(@NonNull Appointment appointment);

        /**
         * Called when the details button has been clicked on the given appointment.
         *
         * @param appointment The appointment to show details for.
         */
        void onPanelDetailsClicked(@NonNull Appointment appointment);

        /**
         * Called when the Join Video Visit button is clicked.
         *
         * @param appointment The appointment
         */
        void onVideoVisitClicked(@NonNull Appointment appointment);

        /**
         * Notifies the listener that the previously-assigned pending action has been cleared.
         */
        void onPendingActionCleared();

    }


    private PastAppointmentsListener listener;

    /**
     * Declared above the initializer block so it is assigned before the header is built.
     * showAppointmentsWithOrgFailures reuses it when it rebuilds the header.
     */
    private final int sectionTitle = R.string.wp_appointments_list_past_section_title;

    { // Set up the AppointmentListSectionViewModel with a consistent header.
        super.header.setValue(new SectionHeaderViewModel(new DisplayText.ResourceText(sectionTitle)));
    }

    /**
     * Wraps each appointment in an item view model.
     */
    private List toItemViewModels(@NonNull List appointmentList) {

        // Each item gets this view model as its listener, so item clicks reach the outer listener
        // through the forwarding methods below.
        ArrayList list = new ArrayList();

        for (Iterator it = appointmentList.iterator(); it.hasNext(); ) {
            Appointment appointment = (Appointment)it.next();
            list.add(new PastAppointmentViewModel(appointment, this));
        }

        return list;
    }

    public void onSeeAllClicked() {

        if (this.listener == null) {
            return;
        }
        this.listener.onSeeAllClicked();
    }

    @Override
    public void onVideoVisitClicked(@NonNull Appointment appointment) {

        if (this.listener == null) {
            return;
        }
        this.listener.onVideoVisitClicked(appointment);
    }

    @Override
    public void onPendingActionCleared() {

        if (this.listener == null) {
            return;
        }
        this.listener.onPendingActionCleared();
    }

    @Override
    public void setListener(@NonNull CallbackTarget o) {
        // Any other listener type is ignored and the previous listener is kept.
        if (o instanceof PastAppointmentsListener) {
            this.listener = (PastAppointmentsListener)o;
        }
    }

    @Override
    public void showLoadingState() {

        // Replaces any visits already shown with a single placeholder.
        items.setItems(new ArrayList() {{ add(new PlaceholderViewModel()); }});
    }


    @Override
    public void showLoadError() {

        items.setItems(new ArrayList() {{ add(new GenericMessageItemViewModel(new DisplayText.ResourceText(R.string.wp_generic_data_cannot_be_loaded_message))); }});
    }

    @Override
    public void onVisitNotesClicked(@NonNull Appointment appointment) {

        if (this.listener == null) {
            return;
        }
        this.listener.onVisitNotesClicked(appointment);
    }

    @Override
    public void onCheckInClicked(@NonNull Appointment appointment) {

        if (this.listener == null) {
            return;
        }
        this.listener.onCheckInClicked(appointment);
    }

    @Override
    public void onPanelDetailsClicked(@NonNull Appointment appointment) {

        if (this.listener == null) {
            return;
        }
        this.listener.onPanelDetailsClicked(appointment);
    }


    /**
     * Available when the selected person has any one of the three security points.
     */
    @Override
    public boolean isAvailable() {

        // Check each of the past appointments/visits/admissions security points and return the result.
        return MyChartPerson.hasSecurityPoint("RECENTAPPTS", WPUser.getSelectedPerson()) || MyChartPerson.hasSecurityPoint("RECENTVISITS", WPUser.getSelectedPerson()) || MyChartPerson.hasSecurityPoint("ADMISSIONS", WPUser.getSelectedPerson());
    }


    @Override
    public void showAppointments(@NonNull List appointmentList, boolean atEndOfList, @Nullable List organizationFailures) {

        ArrayList newRestoreToOriginalState = new ArrayList(toItemViewModels(appointmentList));

        // A trailing placeholder marks that more pages remain. The next call replaces it with that
        // page.
        if (!atEndOfList) {
            // Add placeholder to indicate more items to be shown.
            newRestoreToOriginalState.add(new PlaceholderViewModel());
        }

        // Replace a trailing placeholder with the new items.
        if (items.last() instanceof PlaceholderViewModel) {
            // Covers only the last index. For example, with five visits and a placeholder shown
            // (six items), it is built from 5 and 1, so only the placeholder gives way to the new
            // page.
            PEIndexRange newRestoreToOriginalState3 = new PEIndexRange(items.size() - 1, 1);

            items.replaceRange(newRestoreToOriginalState3, newRestoreToOriginalState);
        } else {
            // With no trailing placeholder, the new page goes after the items already shown.
            items.addAll(newRestoreToOriginalState);
        }
    }

    @Override
    public void showAppointmentsWithOrgFailures(@NonNull List appointmentList, boolean atEndOfList, @Nullable List failedOpList) {

        DisplayText title = new DisplayText.ResourceText(sectionTitle);
        DisplayText failedHTLabel = new DisplayText.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);

        SectionHeaderViewModel sectionHeader = new SectionHeaderViewModel(title, failedOpList, failedHTLabel);

        // The header is rebuilt with the failed organizations on every call, replacing the one set
        // in the initializer.
        super.header.setValue(sectionHeader);

        // Unlike showAppointments, this replaces all items instead of adding a page. An empty list
        // shows the no-past-visits message, with no placeholder even when more pages remain.
        if (appointmentList.size() == 0) {
            items.setItems(new ArrayList() {{ add(new GenericMessageItemViewModel(new DisplayText.ResourceText(R.string.wp_appointments_list_no_past_appointments_message))); }});
        } else {
            List past = toItemViewModels(appointmentList);

            if (!atEndOfList) {
                past.add(new PlaceholderViewModel());
            }

            items.setItems(past);
        }
    }


}
