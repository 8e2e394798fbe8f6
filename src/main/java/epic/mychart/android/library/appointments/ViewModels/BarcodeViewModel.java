/*
 * Exposes an appointment's barcode title, key, bitmap and visibility as observables for a bound
 * view, refreshed whenever onAppointmentEvent receives an AppointmentHolder. The title is kept as
 * a lazy DisplayText, so getBarcodeTitle runs only when the view resolves it with a Context. For
 * an appointment with components, the key and bitmap come from the first component with arrival
 * instructions. Visibility is read from a MonitoredForArrivalAppointment wrapper around the same
 * appointment.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;

public class BarcodeViewModel implements AppointmentViewModel
{
    public final PEChangeObservable<DisplayText> barcodeTitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> barcodeKey = new PEChangeObservable<>(null);
    public final PEChangeObservable<Bitmap> barcodeBitmap = new PEChangeObservable<>(null);
    /**
     * Starts visible; onAppointmentEvent overwrites it only for appointments that pass
     * shouldDisplay.
     */
    public final PEChangeObservable<Boolean> barcodeVisible = new PEChangeObservable<>(true);

    public static boolean shouldDisplay(@NonNull AppointmentHolder holder)
    {
        return AppointmentDisplayManager.hasBarcode(holder.appointment);
    }

    @Override
    public void setListener(@Nullable Object listener)
    {
        //do nothing
    }

    @Override
    public void onAppointmentEvent(@NonNull AppointmentHolder holder)
    {

        // Returning here leaves every observable with its previous value, so a view that showed an
        // earlier barcode keeps it.
        if(!shouldDisplay(holder))
        {
            return;
        }

        Appointment appointment = holder.appointment;

        // Captures the appointment rather than a string, so the title is rebuilt against whatever
        // Context resolves it, and against the licensed-feature flags in force at that moment.
        barcodeTitle.setValue(new DisplayText.LambdaText(context -> getBarcodeTitle(appointment, context)));

        if (appointment.hasComponentAppointments())
        {
            boolean barcodeFound = false;
            // Only the first matching component is used; the break stops later components from
            // overwriting the key and bitmap.
            for (Appointment subAppt : appointment.getComponentAppointments())
            {
                if (AppointmentDisplayManager.hasArrivalInstructions(subAppt))
                {
                    barcodeKey.setValue(new DisplayText.StringText(subAppt.getBarcodeKey()));
                    barcodeBitmap.setValue(subAppt.getBarcodeBitmap());
                    barcodeFound = true;
                    break;
                }
            }
            // Without this reset, a composite appointment with no qualifying component would keep
            // the key and bitmap left by an earlier event.
            if (!barcodeFound)
            {
                barcodeKey.setValue(null);
                barcodeBitmap.setValue(null);
            }
        }
        else
        {
            barcodeKey.setValue(new DisplayText.StringText(appointment.getBarcodeKey()));
            barcodeBitmap.setValue(appointment.getBarcodeBitmap());
        }

        MonitoredForArrivalAppointment monitoredAppointment = new MonitoredForArrivalAppointment(appointment, 0);
        barcodeVisible.setValue(!monitoredAppointment.isBarcodeHidden());
    }

    /**
     * Returns the barcode section title. With the MultiPhaseECheckIn licensed feature and without ECheckInBranding,
     * only the help text is shown; otherwise information about the echeckin status is added.
     *
     * @param a The appointment
     * @return The header associated with the appointment
     */
    private static String getBarcodeTitle(Appointment a, Context context)
    {
        String title = context.getString(R.string.wp_appointment_barcode_section_title_help_text);

        String echeckInTitle = AppointmentDisplayManager.getECheckInTitle(context, a);
        // Both flags are false when no server is current, which sends the title down the
        // status-based path below.
        boolean multiPhaseECheckInEnabled =
                WebServer.currentServer != null && WebServer.currentServer
                        .isLicensedFeatureEnabled(
                                "MultiPhaseECheckIn");
        boolean uiBrandingEnabled =
                WebServer.currentServer != null && WebServer.currentServer
                        .isLicensedFeatureEnabled(
                                "ECheckInBranding");
        // With MultiPhaseECheckIn on and ECheckInBranding off, only the help text is returned,
        // whatever the e-check-in status.
        if (multiPhaseECheckInEnabled && !uiBrandingEnabled)
        {
            return title;
        }

        // if the above checks do not pass then the default path flows to below if check
        if (AppointmentDisplayManager.isECheckInActionRequired(a ))
        {
            // Action required: the uncompleted line goes after the help text, giving
            // "help\nuncompleted".
            title += "\n" + context.getString(R.string.wp_appointment_barcode_section_title_echeckin_uncompleted,
                                                echeckInTitle);
        }
        else if (AppointmentDisplayManager.isECheckInAvailableForAny(a))
        {
            // Otherwise, if e-check-in is available for any part, the completed line goes before
            // the help text, giving "completed\nhelp"; if neither holds, the help text stands
            // alone.
            title = context.getString(R.string.wp_appointment_barcode_section_title_echeckin_completed, echeckInTitle) +
                    "\n" + title;
        }


        return title;
    }


}
