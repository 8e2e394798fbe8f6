/*
 * Turns an appointment's surgical cases into an observable list with one SurgicalCaseViewModel2
 * per case, each using the appointment's time zone. The value is null rather than an empty list
 * when there are no cases.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;

import java.util.ArrayList;
import java.util.List;

public class SurgicalCasesViewModel implements AppointmentViewModel {
    
    /**
     * Starts as null and is set back to null on any event whose appointment has no cases.
     */
    public final PEChangeObservable surgicalCases = new PEChangeObservable<List<SurgicalCaseViewModel2>>(null);

    public SurgicalCasesViewModel() {

    }
    
    /**
     * True only for a non-null, non-empty surgical case list.
     */
    public static boolean shouldDisplay(AppointmentHolder context) {
        Appointment appointment = context.appointment;
        List<SurgicalCase> surgicalCases = appointment.getSurgicalCases();
        return surgicalCases != null && surgicalCases.size() > 0;
    }
    @Override
    public void onAppointmentEvent(AppointmentHolder context) {
        Appointment appointment = context.appointment;
        List<SurgicalCase> scList = appointment.getSurgicalCases();
        if (!shouldDisplay(context) || scList == null || scList.size() == 0) {
            surgicalCases.setValue(null);
            return;
        }
        List<SurgicalCaseViewModel2> vmList = new ArrayList<>();
        for (SurgicalCase sc : scList) {
            vmList.add(new SurgicalCaseViewModel2(sc, appointment.getTimeZone()));
        }
        surgicalCases.setValue(vmList);
    }

    @Override
    public void setListener(Object listener) { }
}
