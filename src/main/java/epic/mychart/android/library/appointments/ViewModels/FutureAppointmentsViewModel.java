package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all of the data necessary to display a list of future appointments
 */
public class FutureAppointmentsViewModel extends
        AppointmentListSectionViewModel.ListViewModel implements
        FutureAppointmentCellViewModel.FutureAppointmentListener,
        ActionSourceViewModel.Callback {
    /**
     * Holds the appointments past the visible cutoff until more are requested. It is cleared
     * whenever the list is rebuilt or replaced.
     */
    private final List<Appointment> appointments = new ArrayList<>();

    private FutureAppointmentsListener listener;

    private final int maxVisibleCount = 4;
    private final int sectionTitleResId = R.string.wp_appointments_list_future_section_title;

    public FutureAppointmentsViewModel() {
        // The header has no failed organizations until the first load.
        header.setValue(new SectionHeaderViewModel(new DisplayText.ResourceText(sectionTitleResId)));
    }

    @Override
    public void setListener(CallbackTarget listener) {
        if (listener instanceof FutureAppointmentsListener) {
            this.listener = (FutureAppointmentsListener)listener;
        }
    }

    //Generate the view models for the remaining future appointments
    private void rebuildItems() {
        List<FutureAppointmentCellViewModel> viewModels = new ArrayList<>();
        for (Appointment appointment : appointments) {
            viewModels.add(new FutureAppointmentCellViewModel(appointment, this));
        }

        // Replace the action source item at the end of the list, if present
        if (items.last() instanceof ActionSourceViewModel) {
            PEIndexRange removeRange = new PEIndexRange(items.size() - 1, 1);
            items.replaceRange(removeRange, viewModels);
        } else {
            items.addAll(viewModels);
        }

        // Cleared so a second request adds nothing.
        appointments.clear();
    }

    @Override
    public void onDetailsClicked(Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentCancelled(appointment);
    }

    @Override
    public void onScheduleClicked(ItemViewModel viewModel, Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentRescheduled(appointment);
    }

    @Override
    public void onActionRequested(ActionSourceViewModel sourceViewModel) {
        rebuildItems();
    }

    /**
     * @return True if appointments can be viewed by the selected person, false otherwise
     */
    @Override
    public boolean canViewAppointments()
    {
        // Checks the APPTREVIEW security point for the currently selected person.
        return MyChartPerson.hasSecurityPoint("APPTREVIEW", WPUser.getSelectedPerson());
    }

    @Override
    public void showErrorState() {
        // Change the whole list to an error state
        items.setItems(new ArrayList<ItemViewModel>() {{
            add(new GenericMessageItemViewModel(
                    new DisplayText.ResourceText(R.string.wp_generic_data_cannot_be_loaded_message)
            ));
        }});
        appointments.clear();
    }

    /**
     * Populates the ListElement with future appointments
     * @param pastAppointments A list of past appointments for the linked user
     * @param futureAppointments A list of future appointments for the linked user
     * @param upcomingAppointments A list of upcoming appointments for the linked user
     * @param failedOrganizations A list of organizations from which appointments failed to load
     * @param survey Survey data for the linked user
     */
    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> futureAppointments, List<Appointment> upcomingAppointments, List<OrganizationInfo> failedOrganizations, List survey)
    {
        DisplayText sectionHeaderText = new DisplayText.ResourceText(sectionTitleResId);
        DisplayText failedOrganizationsPopupTitle = new DisplayText.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        SectionHeaderViewModel sectionHeaderViewModel = new SectionHeaderViewModel(sectionHeaderText, failedOrganizations, failedOrganizationsPopupTitle);
        header.setValue(sectionHeaderViewModel);

        appointments.clear();
        List<ItemViewModel> itemViewModels = new ArrayList<>();
        if (futureAppointments.size() > 0) {
            for (int i = 0; i < futureAppointments.size(); i++) {
                // Shows the first 3, but a list of exactly 4 shows all 4 instead of 3 plus an
                // action item. With 5 appointments, 3 rows are shown and 2 are held back behind
                // the action item.
                if (i < 3 || (i == 3 && futureAppointments.size() == 4)) {
                    itemViewModels.add(new FutureAppointmentCellViewModel(futureAppointments.get(i), this));
                } else {
                    appointments.add(futureAppointments.get(i));
                }
            }
            // The action item appears only when something was held back.
            if (appointments.size() > 0) {
                itemViewModels.add(new ActionSourceViewModel(this));
            }
        } else if (pastAppointments.size() == 0){
            itemViewModels.add(new GenericMessageItemViewModel(
                    new DisplayText.ResourceText(R.string.wp_appointments_list_future_list_no_appointments_message)
            ));
        }

        //Populate List Element
        items.setItems(itemViewModels);
    }

    /**
     * Replaces the list with a placeholder item.
     */
    @Override
    public void showEmptyState() {
        items.setItems(new ArrayList<ItemViewModel>() {{
            add(new PlaceholderViewModel());
        }});
        appointments.clear();
    }

    public interface FutureAppointmentsListener extends CallbackTarget {
        void onAppointmentCancelled(Appointment appointment);

        void onAppointmentRescheduled(Appointment appointment);
    }
}
