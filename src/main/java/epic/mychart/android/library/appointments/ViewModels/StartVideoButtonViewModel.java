/*
 * Drives the start-video button for an appointment through three observables: title, style and
 * visibility. updateForAppointment chooses a path based on whether the appointment has an FDI id.
 * The FDI path asks AppointmentDisplayManager whether the visit is joinable and checks the
 * device's camera and microphone. The other path uses isJoinable and sets the style from
 * canJoinVideoVisit. Each path ends by setting visibility, and when the button is hidden the title
 * and style keep their previous values. hide and showTestVideoTitle each change a single
 * observable outside that flow.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.DeviceUtil;

public class StartVideoButtonViewModel {
    /**
     * The title and style start as null and visibility as false, so the button is hidden until an
     * update shows it.
     */
    private final PEChangeObservable<DisplayText> titleObservable =
            new PEChangeObservable<>(null);
    private final PEChangeObservable<ButtonStyle> styleObservable =
            new PEChangeObservable<>(null);
    private final PEChangeObservable<Boolean> visibilityObservable =
            new PEChangeObservable<>(false);

    public PEChangeObservable<ButtonStyle> getButtonStyle() {
        return styleObservable;
    }

    public void updateForAppointment(Context context, Appointment appointment) {
        // A visit with an FDI id (the only kind whose button shows) takes the hardware-checking path;
        // one without takes the scheduled path. getFdiId must not return null here.
        if (!appointment.getFdiId().equals("")) {
            updateVideoButton(context, appointment);
        } else {
            updateForScheduledAppointment(appointment);
        }
    }

    private void updateVideoButton(Context context, Appointment appointment) {
        if (isDisplayable(appointment)) {
            // Starts as UNAVAILABLE. Only the two joinable cases under ALL_HARDWARE_PRESENT change
            // it, so a missing camera or microphone always gives an unavailable button whose title
            // names what is missing.
            ButtonStyle buttonStyle = ButtonStyle.UNAVAILABLE;
            int titleResId = 0;
            switch (DeviceUtil.getVideoMissingHardware(context)) {
                case NO_CAMERA_OR_MICROPHONE:
                    titleResId = R.string.wp_future_appointment_video_button_title_no_mike_no_camera;
                    break;
                case NO_CAMERA:
                    titleResId = R.string.wp_future_appointment_video_button_title_no_camera;
                    break;
                case NO_MICROPHONE:
                    titleResId = R.string.wp_future_appointment_video_button_title_no_mike;
                    break;
                case ALL_HARDWARE_PRESENT:
                    // With all hardware present there are three cases. If the visit can be joined,
                    // the title is start and the style is AVAILABLE. If it cannot be joined
                    // because it is OUTSIDE_WINDOW, the title is test and the style is AVAILABLE.
                    // For any other reason, the title is start and the style stays UNAVAILABLE.
                    if (appointment.canJoinVideoVisit()) {
                        titleResId = R.string.wp_future_appointment_start_video_button_title;
                        buttonStyle = ButtonStyle.AVAILABLE;
                    } else if (appointment.getCannotJoinReason() == Appointment.TelemedicineCannotJoinReason.OUTSIDE_WINDOW) {
                        titleResId = R.string.wp_future_appointment_test_video_button_title;
                        buttonStyle = ButtonStyle.AVAILABLE;
                    } else {
                        titleResId = R.string.wp_future_appointment_start_video_button_title;
                    }
                    break;
            }
            // The title and style are set before visibility is switched on, so a view that shows
            // on the visibility change already has its text and style.
            getTitle().setValue(new DisplayText.ResourceText(titleResId));
            getButtonStyle().setValue(buttonStyle);
            visibilityObservable.setValue(true);
        } else {
            visibilityObservable.setValue(false);
        }
    }

    private boolean isJoinable(Appointment appointment) {
        // Returns true for any appointment except one that is not an e-visit and is scheduled.
        // Such an appointment also needs TelemedicineUtil to report that telemedicine is
        // available.
        return !appointment.isNotEvisitAndScheduled() || TelemedicineUtil.isTelemedicineAvailable();
    }

    private boolean isDisplayable(Appointment appointment) {
        return AppointmentDisplayManager.isVideoVisitJoinable(appointment);
    }

    public PEChangeObservable<Boolean> getVisibility() {
        return visibilityObservable;
    }

    /**
     * Returns the observable for the title of the button as a DisplayText.
     *
     * @return PEChangeObservable<DisplayText>
     */
    public PEChangeObservable<DisplayText> getTitle() {
        return titleObservable;
    }

    /**
     * Changes only the title. The style and visibility keep whatever the last update set.
     */
    void showTestVideoTitle() {
        getTitle().setValue(new DisplayText.ResourceText(R.string.wp_future_appointment_test_video_button_title));
    }

    public void hide() {
        visibilityObservable.setValue(false);
    }

    private void updateForScheduledAppointment(Appointment appointment) {
        if (isJoinable(appointment)) {
            getTitle().setValue(new DisplayText.ResourceText(R.string.wp_future_appointment_start_video_button_title));
            // For example, a joinable scheduled visit that canJoinVideoVisit rejects still shows
            // the start title, with the UNAVAILABLE style.
            getButtonStyle().setValue(appointment.canJoinVideoVisit() ? ButtonStyle.AVAILABLE : ButtonStyle.UNAVAILABLE);
            visibilityObservable.setValue(true);
        } else {
            visibilityObservable.setValue(false);
        }
    }

    public enum ButtonStyle {
        AVAILABLE,
        UNAVAILABLE
    }
}
