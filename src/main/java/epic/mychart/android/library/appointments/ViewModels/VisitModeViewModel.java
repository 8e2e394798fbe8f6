/*
 * Sets a label and an icon resource for video or telephone visits. Both stay unchanged for
 * appointments that shouldDisplay rejects: admissions, upcoming ED visits and any other visit
 * mode.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * View model for presenting the video visit mode and the button image
 */
public class VisitModeViewModel implements AppointmentViewModel {

    public final PEChangeObservable visitModeText = new PEChangeObservable<DisplayText>(null);
    /**
     * Holds a drawable resource id, not an image.
     */
    public final PEChangeObservable buttonIcon = new PEChangeObservable<Integer>(null);

    @Override
    public void setListener(Object listener) {
        // No-op
    }

    @Override
    public void onAppointmentEvent(AppointmentHolder data) {
        if (!VisitModeViewModel.shouldDisplay(data)) {
            return;
        }

        Appointment appt = data.appointment;
        // Zero means no resource. These defaults survive only for a visit mode other than the two
        // cases below, which shouldDisplay has already ruled out.
        int textId = 0;
        int iconId = 0;
        switch(appt.getVisitMode()) {
            case Video:
                textId = R.string.wp_video_visit_mode_text;
                iconId = R.drawable.wp_video_visit_button_prefix;
                break;

            case Telephone:
                textId = R.string.wp_telephone_visit_mode_text;
                iconId = R.drawable.wp_icon_phone;
                break;
        }

        this.visitModeText.setValue(new DisplayText.ResourceText(textId));
        this.buttonIcon.setValue(iconId);
    }

    public static boolean shouldDisplay(AppointmentHolder data) {
        Appointment appt = data.appointment;
        return !appt.isAdmissionCategory()
                && !appt.isUpcomingEd()
                && (appt.getVisitMode() == Appointment.VisitMode.Video
                || appt.getVisitMode() == Appointment.VisitMode.Telephone);
    }
}
