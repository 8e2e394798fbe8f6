package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.Models.JustScheduledDetails;

/**
 * Opens the appointments list after a scheduling workflow, carrying what was just scheduled.
 */
public final class AppointmentScheduleLauncher {

    private AppointmentScheduleLauncher() {
    }

    public static Intent createIntent(Context context, String csn, JustScheduledDetails justScheduledDetails) {
        Intent intent = AppointmentsActivity.getStartIntent(context, csn);
        intent.putExtra("justScheduledDetails", justScheduledDetails);
        return intent;
    }
}
