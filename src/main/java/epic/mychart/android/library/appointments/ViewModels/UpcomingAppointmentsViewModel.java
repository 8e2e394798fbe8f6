/*
 * Backs the upcoming-appointments section of a list. The section is available only when the
 * selected person has the APPTREVIEW security point, and each refresh rebuilds both the header and
 * the item list. Every item is an AppointmentItemViewModel with this object as its listener, so
 * item events come back here. They are passed on to an UpcomingAppointmentsListener if one is set
 * and dropped otherwise.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.ArrayList;
import java.util.List;

public class UpcomingAppointmentsViewModel extends SectionViewModel.ListViewModel implements AppointmentItemViewModel.AppointmentListener {

    private final int sectionTitle = R.string.wp_appointments_list_upcoming_section_title;

    public UpcomingAppointmentsViewModel() {
        // Shows a plain header until the first refresh replaces it with one that also carries the
        // failed organization names.
        header.setValue(new SectionHeaderViewModel(new DisplayText.ResourceText(sectionTitle)));
    }

    @Override
    public boolean isAvailable() {
        return MyChartPerson.hasSecurityPoint("APPTREVIEW", WPUser.getSelectedPerson());
    }

    @Override
    public void refreshAppointments(List appointments, List eligibleTypes,
                                    List failedOrgIds, List failedOrgNames,
                                    List accessTokenFailedOrgIds) {
        // Built fresh on each refresh, so the failed organization names and their popup title
        // reflect only the latest load.
        SectionHeaderViewModel headerModel = new SectionHeaderViewModel(new DisplayText.ResourceText(sectionTitle), failedOrgNames,
                new DisplayText.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title));
        header.setValue(headerModel);
        if (appointments.size() == 0) {
            items.clear();
        } else {
            List itemViewModels = new ArrayList<>();
            // The raw list is cast without a check, so every element must be an Appointment. Items
            // keep the input order.
            for (Appointment appointment : (List<Appointment>) appointments) {
                itemViewModels.add(new AppointmentItemViewModel(appointment, this));
            }
            items.setItems(itemViewModels);
        }
    }

    private UpcomingAppointmentsListener listener;

    @Override
    public void setListener(CallbackTarget target) {
        // Targets that are not an UpcomingAppointmentsListener are ignored, and the current
        // listener is kept.
        if (target instanceof UpcomingAppointmentsListener) {
            this.listener = (UpcomingAppointmentsListener)target;
        }
    }

    @Override
    public void onSelected(Appointment appointment) {
        // The field is read once into a local, so the null check and the call use the same
        // reference. The other forwarding methods below do the same.
        UpcomingAppointmentsListener innerListener = listener;
        if (innerListener == null) return;

        innerListener.onSelected(appointment);
    }

    @Override
    public void onDetails(Appointment appointment) {
        UpcomingAppointmentsListener innerListener = listener;
        if (innerListener == null) return;

        innerListener.onDetails(appointment);
    }

    @Override
    public void onCancel(Appointment appointment, AppointmentService.AppointmentCancellationType cancellationType) {
        UpcomingAppointmentsListener innerListener = listener;
        if (innerListener == null) return;

        innerListener.onCancel(appointment, cancellationType);
    }

    @Override
    public void onReschedule(Appointment appointment) {
        UpcomingAppointmentsListener innerListener = listener;
        if (innerListener == null) return;

        innerListener.onReschedule(appointment);
    }

    @Override
    public void onCheckIn(Appointment appointment) {
        UpcomingAppointmentsListener innerListener = listener;
        if (innerListener == null) return;

        innerListener.onCheckIn(appointment);
    }

    /**
     * Receives the item events, forwarded unchanged by the methods above.
     */
    public interface UpcomingAppointmentsListener {

        void onSelected(Appointment appointment);

        void onDetails(Appointment appointment);

        void onReschedule(Appointment appointment);

        void onCheckIn(Appointment appointment);

        void onCancel(Appointment appointment, AppointmentService.AppointmentCancellationType cancelationType);
    }
}
