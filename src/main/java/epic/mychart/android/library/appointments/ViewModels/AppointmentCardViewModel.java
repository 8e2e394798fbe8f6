package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

/**
 * The texts an appointment card shows, which its spoken summary is built from.
 */
public interface AppointmentCardViewModel {
    String getProviderName(Context context);

    String getStartTime(Context context);

    String getTimeZoneText(Context context);

    String getLocation(Context context);

    String getAddress(Context context);

    String getVisitName(Context context);

    String getSpecialty(Context context);
}
