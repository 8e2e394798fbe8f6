/*
 * Sits between a details listener and three child view models. onAppointmentEvent rebuilds the
 * children from the holder's appointment and passes this object as their listener, so each child
 * callback comes back here and is relayed to the AppointmentDetailsListener field. That field is
 * the only state the relays share, and setListener must supply it before any callback can reach
 * the outside. Two callbacks are renamed on the way: a participants selection becomes
 * onJoinVideoVisit, and both a declined wait-list slot and refreshWaitList become onRefresh.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartError;

/**
 * Turns an appointment into three observable items (actions, wait list, video visit participants),
 * each null when it does not apply. It forwards their callbacks to an AppointmentDetailsListener;
 * without a listener they do nothing.
 */
public class TimeAndWaitListViewModel implements AppointmentViewModel, AppointmentActionsViewModel.AppointmentActionListener, WaitListItemViewModel.WaitListListener, VideoVisitViewModel.VideoVisitListener {

    /**
     * These fields use the raw PEChangeObservable type, so values read back need a cast, as
     * refreshWaitList does for waitListItem.
     */
    public final PEChangeObservable alertItem = new PEChangeObservable<AppointmentActionsViewModel>(null);
    public final PEChangeObservable waitListItem = new PEChangeObservable<WaitListItemViewModel>(null);
    public final PEChangeObservable participantsItem = new PEChangeObservable<VideoVisitViewModel>(null);

    /**
     * Null until setListener gets an AppointmentDetailsListener; every relay below checks it
     * before forwarding.
     */
    private AppointmentDetailsListener listener;

    public TimeAndWaitListViewModel() {

    }

    /**
     * Always true, so the guard in onAppointmentEvent never returns early.
     */
    public static boolean shouldDisplay(AppointmentHolder context) {
        return true;
    }

    /**
     * Forwards to the listener's onRefresh, and needs both a published wait-list item and a
     * listener set.
     */
    public void refreshWaitList() {
        // Does nothing when no wait-list item is currently published.
        WaitListItemViewModel waitListItemViewModel = (WaitListItemViewModel) waitListItem.getValue();

        if (waitListItemViewModel == null) {
            return;
        }
        if (listener != null) {
            listener.onRefresh();
        }
    }

    // ----- AppointmentViewModel -----
    @Override
    public void onAppointmentEvent(AppointmentHolder context) {
        if (!TimeAndWaitListViewModel.shouldDisplay(context)) {
            return;
        }

        // The holder must carry a non-null appointment, since it is dereferenced straight away.
        Appointment appointment = context.appointment;

        // Admission-category appointments get no actions item.
        if (!appointment.isAdmissionCategory()) {
            // Every event replaces each item with a new view model, so state held by earlier
            // instances is dropped.
            alertItem.setValue(new AppointmentActionsViewModel(appointment, this));
        }
        else {
            alertItem.setValue(null);
        }

        // The wait-list and participants items are decided independently of the admission check
        // above, so an admission appointment can still get either one.
        if (WaitListItemViewModel.canShowWaitList(appointment)) {
            waitListItem.setValue(new WaitListItemViewModel(appointment, this));
        }
        else {
            waitListItem.setValue(null);
        }

        if (VideoVisitViewModel.hasParticipants(appointment)) {
            // The new child gets this object as its listener, so its participants selection
            // arrives at onParticipantsSelected below.
            participantsItem.setValue(new VideoVisitViewModel(appointment, this));
        }
        else {
            participantsItem.setValue(null);
        }
    }

    @Override
    public void setListener(Object listener) {
        // A listener of another type is ignored, and the previous one is kept.
        if (listener instanceof AppointmentDetailsListener) {
            this.listener = (AppointmentDetailsListener) listener;
        }
    }

    // ----- AppointmentActionsViewModel.AppointmentActionListener -----

    public void onCheckIn(Appointment appointment) {
        if (listener != null) {
            listener.onCheckIn(appointment);
        }
    }

    @Override
    public void onReschedule(Appointment appointment) {
        if (listener != null) {
            listener.onReschedule(appointment);
        }
    }

    @Override
    public void onViewDetails(Appointment appointment) {
        if (listener != null) {
            listener.onViewDetails(appointment);
        }
    }

    public void onCancelAppointment(Appointment appointment) {
        if (listener != null) {
            listener.onCancelAppointment(appointment);
        }
    }

    public void onDirections(Appointment appointment) {
        if (listener != null) {
            listener.onDirections(appointment);
        }
    }

    @Override
    public void onParticipantsSelected(Appointment appointment) {
        if (listener != null) {
            // A participants selection is reported to the listener as onJoinVideoVisit.
            listener.onJoinVideoVisit(appointment);
        }
    }

    public void onEditAppointment(Appointment appointment) {
        if (listener != null) {
            listener.onEditAppointment(appointment);
        }
    }

    /**
     * Wait-list errors arrive through two separate relays, one for adding to the list and one
     * general, and they stay separate at the listener.
     */
    @Override
    public void onWaitListAddError(MyChartError error) {
        if (listener != null) {
            listener.onWaitListAddError(error);
        }
    }
    public void onLinkSelected(String text, String path) {
        if (listener != null) {
            listener.onLinkSelected(text, path);
        }
    }
    @Override
    public void onWaitListError(MyChartError error){
        if(listener !=null) {
            listener.onWaitListError(error);
        }
    }
    public void onDetailsDismissed(Appointment appointment) {
        if (listener != null) {
            listener.onDetailsDismissed(appointment);
        }
    }
    /**
     * cancelViaCall, the four cancellation relays after it and onShareRequested are not declared
     * in AppointmentDetailsListener itself. The listener receives them through the
     * AppointmentActionListener it extends.
     */
    @Override
    public void cancelViaCall(Appointment appointment) {
        if (listener != null) {
            listener.cancelViaCall(appointment);
        }
    }

    @Override
    public void cancelAndReschedule(Appointment appointment) {
        if (listener != null) {
            listener.cancelAndReschedule(appointment);
        }
    }

    @Override
    public void cancelDirectly(Appointment appointment) {
        if (listener != null) {
            listener.cancelDirectly(appointment);
        }
    }

    @Override
    public void contactToCancel(Appointment appointment) {
        if (listener != null) {
            listener.contactToCancel(appointment);
        }
    }

    @Override
    public void requestCancellation(Appointment appointment) {
        if (listener != null) {
            listener.requestCancellation(appointment);
        }
    }

    @Override
    public void onShareRequested(String location, String message) {
        if (listener != null) {
            listener.onShareRequested(location, message);
        }
    }

    // ----- WaitListItemViewModel.WaitListListener -----

    @Override
    public void onWaitListDeclined() {
        if (listener != null) {
            // A declined wait-list slot is reported as a refresh request.
            listener.onRefresh();
        }
    }

    /**
     * Redeclares several AppointmentActionListener methods and adds the targets of the renamed
     * callbacks, onJoinVideoVisit and onRefresh, along with the wait-list error and link
     * callbacks.
     */
    public interface AppointmentDetailsListener extends AppointmentActionsViewModel.AppointmentActionListener {
        void onCheckIn(Appointment appointment);
        void onReschedule(Appointment appointment);
        void onCancelAppointment(Appointment appointment);
        void onDirections(Appointment appointment);
        void onJoinVideoVisit(Appointment appointment);
        void onWaitListAddError(MyChartError error);
        void onViewDetails(Appointment appointment);
        void onDetailsDismissed(Appointment appointment);
        /**
         * Fired both by refreshWaitList and by onWaitListDeclined, so an implementation cannot
         * tell the two apart.
         */
        void onRefresh();
        void onWaitListError(MyChartError error);
        void onEditAppointment(Appointment appointment);
        void onLinkSelected(String text, String path);
    }

}
