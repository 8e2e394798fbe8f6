/*
 * A list section that holds at most one just-scheduled banner item and always reports itself
 * unavailable.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

public class JustScheduledViewModel extends AppointmentListSectionViewModel {
    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * Replaces the list with a single banner when the appointment's just-scheduled details ask for
     * one. Otherwise it empties the list, so an earlier banner does not linger.
     */
    public void updateBanner(Appointment appt) {
        if (appt.getJustScheduledDetails() != null && appt.getJustScheduledDetails().shouldShowBanner()) {
            List itemViewModelsList = new ArrayList<>();
            itemViewModelsList.add(new JustScheduledBannerViewModel(appt));

            items.setItems(itemViewModelsList);
        } else {
            items.clear();
        }
    }
}
