/*
 * Builds the observable display state for one appointment in a detail list and passes the user's
 * taps on to a DetailListener. The constructor fills every observable once. The text fields hold
 * LambdaText providers, so arrival and expected times are resolved from a Context only when the
 * text is shown. When the appointment has a displayable provider or department, a child
 * AppointmentDetailsViewModel is created with this object as its listener, and its call and
 * directions callbacks come back here to be forwarded. The DetailListener is optional and can be
 * set after construction.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

/**
 * The view model logic for data displayed in detail for an appointment.
 */
public class AppointmentDetailViewModel implements AppointmentDetailsViewModel.AppointmentDetailsListener {

    private Appointment appointment;

    public final PEChangeObservable<DisplayText> header = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> subtitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> locationInfo = new PEChangeObservable<>(null);
    public final PEChangeObservable<AppointmentDetailsViewModel> navigation = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> hasEarlyArrivalReason = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> isNavigable = new PEChangeObservable<>(null);
    public final PEChangeObservable<ActionViewModel> calendarButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> compositeSubtitle = new PEChangeObservable<>(null);

    /**
     * The index is zero-based and is used only by the composite subtitle, which shows it plus one.
     */
    public AppointmentDetailViewModel(Appointment appointment, final int index) {
        this.appointment = appointment;

        header.setValue(appointment.getVisitTitle());
        // Prefers the arrival time text and falls back to the expected time text when the arrival
        // text is null or blank.
        title.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                String arrivalTime = AppointmentDisplayManager.getArrivalTimeText(context, appointment);
                if (StringUtils.isNullOrWhiteSpace(arrivalTime)) {
                    return AppointmentDisplayManager.getExpectedTimeText(context, appointment);
                }
                return arrivalTime;
            }
        }));
        // Uses the same fallback as the title, with a visit-part label numbered index + 1 in
        // front, so index 0 reads as part 1. Returns null rather than a bare label when neither
        // time text is available.
        compositeSubtitle.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                String stringTitle = AppointmentDisplayManager.getArrivalTimeText(context, appointment);
                if (StringUtils.isNullOrWhiteSpace(stringTitle)) {
                    stringTitle = AppointmentDisplayManager.getExpectedTimeText(context, appointment);
                }
                if (StringUtils.isNullOrWhiteSpace(stringTitle)) {
                    return null;
                }
                String compDesc = context.getString(R.string.wp_appointment_acc_composite_visit_part, Integer.toString(index + 1));
                return compDesc + " " + stringTitle;
            }
        }));
        // Works with the title: with arrival text A and expected text E, the title shows A and
        // this shows E. With no arrival text the title already shows E, so this returns null
        // instead of showing it twice.
        subtitle.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                if (StringUtils.isNullOrWhiteSpace(AppointmentDisplayManager.getArrivalTimeText(context, appointment))) {
                    return null;
                }
                return AppointmentDisplayManager.getExpectedTimeText(context, appointment);
            }
        }));
        locationInfo.setValue(AppointmentDisplayManager.getDurationText(appointment));

        // True exactly when getEarlyArrivalReason() is non-blank. showLocation passes that same
        // string as the first argument of onAddressTapped.
        hasEarlyArrivalReason.setValue(!StringUtils.isNullOrWhiteSpace(appointment.getEarlyArrivalReason()));
        // One value sets both the isNavigable flag and whether a navigation child exists, so the
        // two always agree.
        boolean isNavigable = AppointmentDetailsViewModel.hasDisplayableProviderOrDepartment(appointment);
        this.isNavigable.setValue(isNavigable);

        if (isNavigable) {
            // The child gets this object as its listener before it is populated.
            AppointmentDetailsViewModel viewModel = new AppointmentDetailsViewModel();
            viewModel.setListener(this);
            viewModel.populate(appointment);
            navigation.setValue(viewModel);
        } else {
            navigation.setValue(null);
        }
        // On-demand and upcoming ED appointments get no calendar button, and the observable is set
        // to null for them.
        if (!appointment.isOnDemand() && !appointment.isUpcomingEd()) {
            DisplayText buttonText = new DisplayText.ResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title);
            calendarButton.setValue(new ActionViewModel(buttonText, R.drawable.wp_icon_add_to_cal));
        }
        else {
            calendarButton.setValue(null);
        }
    }

    public void onViewAppointment() {
        if (listener != null) {
            listener.onViewAppointmentRequested(appointment);
        }
    }

    /**
     * Forwards the phone number from the navigation child through onTextAction.
     */
    @Override
    public void onCallRequested(String phoneNumber) {
        if (listener != null) {
            listener.onTextAction(phoneNumber);
        }
    }

    /**
     * Nothing happens unless a listener is set and both the early-arrival reason and the arrival text
     * are non-blank.
     */
    public void showLocation(Context context) {
        if (listener != null) {
            String earlyArrivalReason = appointment.getEarlyArrivalReason();
            String arrivalTimeText = AppointmentDisplayManager.getArrivalTimeText(context, appointment);

            if (!StringUtils.isNullOrWhiteSpace(earlyArrivalReason) && !StringUtils.isNullOrWhiteSpace(arrivalTimeText)) {
                listener.onAddressTapped(earlyArrivalReason, arrivalTimeText);
            }
        }
    }

    /**
     * Null until setListener is called. Each forwarding method checks it and drops the event while
     * it is still null.
     */
    private DetailListener listener;

    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

    /**
     * Directions from the navigation child reach the DetailListener as onLocationTapped, with the
     * same title and location.
     */
    @Override
    public void onDirectionsRequested(String title, LatLng location) {
        if (listener != null) {
            listener.onLocationTapped(title, location);
        }
    }

    /**
     * Receives the forwarded events: onTextAction from onCallRequested, onViewAppointmentRequested
     * from onViewAppointment, onLocationTapped from onDirectionsRequested and onAddressTapped from
     * showLocation.
     */
    public interface DetailListener {
        void onTextAction(String message);
        void onViewAppointmentRequested(Appointment appointment);

        void onLocationTapped(String title, LatLng latLng);
        void onAddressTapped(String earlyArrivalReason, String arrivalTimeText);
    }
}
