/*
 * Builds the video visit participants card: a header, a body listing the invited guests, and a
 * button whose label depends on whether more guests can be invited. The constructor fills these
 * before calling finishLoading and showButton. A participants click passes the appointment to the
 * listener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

import java.util.List;

public class VideoVisitViewModel extends FutureDetailItemViewModel {
    private final VideoVisitListener listener;
    private final Appointment appointment;

    VideoVisitViewModel(Appointment appointment, final VideoVisitListener listener) {
        this.listener = listener;
        this.appointment = appointment;
        configureItems(appointment);
        finishLoading();
        showButton();
    }

    private static DisplayText describeParticipants(Appointment appointment) {
        // With no guests, a fixed no-guests message is shown instead of an empty joined list.
        if (appointment.getVideoVisitInvitedGuests().isEmpty()) {
            return new DisplayText.ResourceText(R.string.wp_future_appointment_vv_participants_detail_message_no_guests);
        }
        StringBuilder stringBuilder = new StringBuilder();

        List<String> guests = appointment.getVideoVisitInvitedGuests();
        // One separator is chosen for the whole list. Example: ["Smith, Ann", "Bo"] joins as
        // "Smith, Ann; Bo", while ["Ann", "Bo"] joins as "Ann, Bo".
        boolean guestsContainComma = false;
        for (String guestName : guests) {
            if (guestName.contains(",")) {
                guestsContainComma = true;
                break;
            }
        }
        boolean firstGuest = true;
        for (String guestName : guests) {
            if (firstGuest) {
                firstGuest = false;
            } else if (guestsContainComma) {
                // Use a semicolon if any of the guests have commas in them
                stringBuilder.append("; ");
            } else {
                stringBuilder.append(", ");
            }
            stringBuilder.append(guestName);
        }

        return new DisplayText.ResourceText(R.string.wp_future_appointment_vv_participants_detail_message_has_guests, stringBuilder.toString());
    }

    /**
     * Applies the same rule as hasVisibleParticipants, but can be called before any instance
     * exists.
     */
    static boolean hasParticipants(Appointment appointment) {
        // If we CAN still invite guests, show the action regardless of whether there currently is anyone added.
        // If we cannot invite guests, only show the action if there are guests already added.
        return appointment.canInviteVideoVisitGuests() || !appointment.getVideoVisitInvitedGuests().isEmpty();
    }

    private void configureItems(Appointment appointment) {
        setHeaderText(new DisplayText.ResourceText(R.string.wp_video_visit_participants_title));
        setBodyText(describeParticipants(appointment));
        DisplayText actionText;
        // If guests can be invited, the button gets the invite label; otherwise it gets the
        // view-only label, with the same icon either way.
        if (appointment.canInviteVideoVisitGuests()) {
            actionText = new DisplayText.ResourceText(R.string.wp_future_appointment_show_invite_participants_message);
        } else {
            actionText = new DisplayText.ResourceText(R.string.wp_future_appointment_show_participants_message);
        }
        setButtonModel(new ActionViewModel(actionText, R.drawable.wp_icon_vv_participants));
    }

    public boolean hasVisibleParticipants() {
        return appointment.canInviteVideoVisitGuests() || !appointment.getVideoVisitInvitedGuests().isEmpty();
    }

    public void onParticipantsClick() {
        // Clicks are dropped when the constructor was given no listener.
        if (listener != null) {
            listener.onParticipantsSelected(appointment);
        }
    }

    public interface VideoVisitListener {
        void onParticipantsSelected(Appointment appointment);
    }
}
