/*
 * Builds the in-progress section of the appointment list. refresh rebuilds the section header,
 * including any failed organizations, and turns the upcoming list into AppointmentItemViewModel
 * rows that use this object as their listener. Row events are then relayed to an
 * UpcomingAppointmentsListener under its own callback names. Each relay is a no-op until
 * setListener has received a listener of that type.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.ArrayList;
import java.util.List;

public class AppointmentListViewModel extends AppointmentListSectionViewModel.ListViewModel implements AppointmentItemViewModel.AppointmentListener {
    private UpcomingAppointmentsViewModel.UpcomingAppointmentsListener listener;

    private final int sectionTitle = R.string.wp_appointments_list_in_progress_section_title;

    /**
     * The header set here has no failed organizations; refresh replaces it.
     */
    public AppointmentListViewModel() {
        header.setHeader(new SectionHeaderViewModel(new DisplayText.ResourceText(this.sectionTitle)));
    }

    /**
     * The section is available only when the selected person holds the APPTREVIEW security point.
     */
    @Override
    public boolean isAvailable() {
        return MyChartPerson.hasSecurityPoint("APPTREVIEW", WPUser.getSelectedPerson());
    }

    @Override
    public void setListener(CallbackTarget listener) {
        // Listeners of any other type are ignored, leaving the previous one in place.
        if (listener instanceof UpcomingAppointmentsViewModel.UpcomingAppointmentsListener) {
            this.listener = (UpcomingAppointmentsViewModel.UpcomingAppointmentsListener) listener;
        }
    }

    @Override
    public void onAppointmentCancelRequested(@NonNull Appointment appointment, @NonNull AppointmentService.AppointmentCancellationType cancellationType) {
        if (listener == null) return;
        listener.onCancel(appointment, cancellationType);
    }

    @Override
    public void onAppointmentChanged(@NonNull Appointment appointment) {
        if (listener == null) return;
        listener.onReschedule(appointment);
    }

    @Override
    public void onDetailsRequested(@NonNull Appointment appointment) {
        if (listener == null) return;
        listener.onDetails(appointment);
    }

    /**
     * Removal events reach the listener as onCheckIn, and dismissals below as onSelected.
     */
    @Override
    public void onAppointmentRemoved(@NonNull Appointment appointment) {
        if (listener == null) return;
        listener.onCheckIn(appointment);
    }

    @Override
    public void onAppointmentDismissed(@NonNull Appointment appointment) {
        if (listener == null) return;
        listener.onSelected(appointment);
    }


    /**
     * Only upcoming and failedOrganizations are read; the other lists are ignored. The header is
     * set before the empty check, so an empty upcoming list still updates the header and then
     * clears the rows.
     */
    @Override
    public void refresh(List happyTogether, List upcomingPe, List suggested, List failedOrganizations, List upcoming) {


        DisplayText sectionTitleText = new DisplayText.ResourceText(sectionTitle);
        DisplayText failedSectionTitle = new DisplayText.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        SectionHeaderViewModel header = new SectionHeaderViewModel(sectionTitleText, failedOrganizations, failedSectionTitle);

        this.header.setHeader(header);

        if (upcoming.size() == 0) {
            items.clear();
            return;
        }

        // This local list shadows the inherited items field and is handed to it in a single
        // setItems call.
        List items = new ArrayList<>();
        for (Appointment appt : (List<Appointment>) upcoming) {
            AppointmentItemViewModel vm = new AppointmentItemViewModel(appt, this);
            items.add(vm);
        }

        this.items.setItems(items);
    }
}
