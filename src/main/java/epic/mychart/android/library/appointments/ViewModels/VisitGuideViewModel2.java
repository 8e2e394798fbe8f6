package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewModel to back the Visit Guide in displays of ListViewObservables.
 */
public class VisitGuideViewModel2 extends AppointmentSectionViewModel.ListViewModel implements VisitGuideItem.ItemRefreshListener {
    private VisitGuideListener listener;

    /**
     * Checks if any of the given Appointments have a Visit Guide.
     * @return true if any of the Appointments have a Visit Guide and are neither external nor upcoming ED visits, false otherwise.
     */
    private boolean hasActiveAppointment(List appointments){
        // Elements are cast to Appointment, so every element in the list must be one. An empty
        // list yields false.
        for (Object obj : appointments){
            Appointment appt = (Appointment) obj;
            if (appt.hasPvg() && !(appt.isExternalOrganization() || appt.isUpcomingEd())){
                return true;
            }
        }
        return false;
    }

    /**
     * Interface between ViewModel and parent View to signal an event indicating that the Visit Guide's data has changed.
     */
    public interface VisitGuideListener{
        void onVisitGuideChanged();
    }

    /**
     * Notifies the parent View that the Visit Guide's data has changed.
     */
    @Override
    public void notifyListener() {
        // Changes before a listener is set are dropped.
        if (listener == null) return;

        listener.onVisitGuideChanged();
    }

    /**
     * Sets the parent View as the listener for this ViewModel if it implements VisitGuideListener interface.
     */
    @Override
    public void setListener(CallbackTarget listener) {
        // A target that does not implement VisitGuideListener is ignored, and any earlier listener
        // is kept.
        if (listener instanceof VisitGuideListener) this.listener = (VisitGuideListener) listener;
    }

    /**
     * Checks if the Visit Guide app feature is enabled.
     * @return true if the Visit Guide feature is available and the selected person has the Visit Guide security point.
     */
    @Override
    public boolean isVisitGuideEnabled() {
        // Both the feature bit and the PATIENTVISITGUIDE security point of the selected person are
        // required.
        return AppState.hasFeatureBit(EpicServicesAvailable2017.VISIT_GUIDE) &&
                MyChartPerson.hasSecurityPoint("PATIENTVISITGUIDE", AppState.getSelectedPerson());
    }

    @Override
    public boolean isOfflineCapable() {
        return false;
    }

    /**
     * Receives appointment lists and shows the Visit Guide item if any of the appointments has one.
     */
    @Override
    public void refreshVisitGuide(List mergedAppointmentList, List pendingApptList, List todayUpcomingEdVisitList, List residentInProgress, List residentCompleted){
        // Only the pending and merged lists are checked. The ED and resident lists do not affect
        // the Visit Guide.
        List<Appointment> localList = new ArrayList<>();
        localList.addAll(pendingApptList);
        localList.addAll(mergedAppointmentList);

        if (hasActiveAppointment(localList)){
            // At most one VisitGuideItem is shown, no matter how many appointments qualify. It
            // reports refreshes back to this view model.
            List<Object> visitGuide = new ArrayList<>();
            visitGuide.add(new VisitGuideItem(this));
            listObservable.setItems(visitGuide);
        } else {
            listObservable.clear();
        }
    }
}
