/*
 * Turns one appointment into observable display values for a provider, department, location and
 * phone section, and passes call and directions taps on to a listener. populate, which
 * onAppointmentEvent also reaches, reads the primary provider and department and sets or clears
 * each observable. The static hasDisplayableProviderOrDepartment test gates all of populate, and
 * shouldDisplay exposes the same test. The click handlers read back the phone text, the location
 * label and the private coordinates that populate stored, so they do nothing before populate has
 * run. The listener can be set through the typed setter or through setListener with any object.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

public class AppointmentDetailsViewModel implements AppointmentViewModel {
    // UI elements
    public final PEChangeObservable providerName = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable providerLine = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable departmentName = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable inPersonDepartment = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable locationLabel = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable departmentAddress = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable phoneText =  new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable providerImage =  new PEChangeObservable<WPProvider>(null);
    public final PEChangeObservable callButton =  new PEChangeObservable<ActionViewModel>(null);
    public final PEChangeObservable directionsButton =  new PEChangeObservable<ActionViewModel>(null);
    public final PEChangeObservable callAccessibilityText =  new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable mapButtonDescription =  new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable visible = new PEChangeObservable<Boolean>(true);

    public interface AppointmentDetailsListener {
        void onCallRequested(String phoneNumber);
        void onDirectionsRequested(@Nullable String title, @Nullable LatLng location);
    }

    /**
     * Returns early when the appointment has neither a provider name nor, outside admissions, a
     * department name, and then every observable keeps its earlier value. Otherwise each section
     * below is set or cleared on its own. A null provider leaves providerName and providerLine
     * untouched rather than cleared.
     */
    public void populate(Appointment appt) {
        WPProvider provider = appt.getPrimaryProvider();
        WPDepartment department = appt.getPrimaryDepartment();

        if (!hasDisplayableProviderOrDepartment(appt)) {
            return;
        }

        if (provider != null) {
            String providerName = provider.getName();
            this.providerName.setValue(new DisplayText.StringText(providerName));
            // The admitting-provider caption needs three things: an admission, a non-empty
            // provider name, and not an HOV preadmission. For example, an admission whose provider
            // name is empty gets a null providerLine.
            if (appt.isAdmissionCategory() && !StringUtils.isNullOrEmpty(providerName) && !appt.isHovPreadmission()) {
                this.providerLine.setValue(new DisplayText.ResourceText(R.string.wp_appointment_provider_is_admitting_provider));
            } else {
                this.providerLine.setValue(null);
            }
        }

        // Admissions show no department or location details. Every location value is cleared,
        // including the stored coordinates that onDirectionsClicked needs.
        if (appt.isAdmissionCategory()) {
            this.departmentName.setValue(null);
            this.location = null;
            this.locationLabel.setValue(null);
            this.directionsButton.setValue(null);
            this.mapButtonDescription.setValue(null);
            this.inPersonDepartment.setValue(null);
            this.departmentAddress.setValue(null);
        } else {
            if (AppointmentDisplayManager.isInPersonVisit(appt) && department != null) {
                this.departmentName.setValue(new DisplayText.StringText(department.getName()));
            } else {
                this.departmentName.setValue(null);
            }

            // Saved for onDirectionsClicked. With no department this is null, so directions taps
            // do nothing even when the button below is shown.
            this.location = department == null ? null : department.getLatLng();
            String locationName = AppointmentDisplayManager.getDepartmentOrProviderName(appt);
            // Without a label there is nothing to title a directions request, so the button and
            // its accessibility text are cleared along with it.
            if (StringUtils.isNullOrEmpty(locationName)) {
                this.locationLabel.setValue(null);
                this.directionsButton.setValue(null);
                this.mapButtonDescription.setValue(null);
            } else {
                this.locationLabel.setValue(new DisplayText.StringText(locationName));
                // The directions button is offered only when the selected patient has the
                // DRIVINGDIRECTIONS security point.
                if (WPUser.getSelectedPatientOrNew().hasSecurityPoint("DRIVINGDIRECTIONS")) {
                    this.directionsButton.setValue(new ActionViewModel(new DisplayText.ResourceText(
                            R.string.wp_future_appointment_map_button_title), R.drawable.wp_icon_directions));
                    // Upcoming ED visits get the visit wording for the accessibility description.
                    // Both strings take the location name as their format argument.
                    int mapButtonDescriptionId = appt.isUpcomingEd() ?
                            R.string.wp_visit_acc_map_button_string :
                            R.string.wp_appointment_acc_map_button_string;
                    this.mapButtonDescription.setValue(new DisplayText.ResourceText(mapButtonDescriptionId, locationName));
                } else {
                    this.directionsButton.setValue(null);
                    this.mapButtonDescription.setValue(null);
                }
            }


            // Unlike departmentName, these two values are always wrapped in text, whatever the
            // helpers return, so outside admissions they are never cleared.
            this.inPersonDepartment.setValue(new DisplayText.StringText(AppointmentDisplayManager.getInPersonDepartmentName(appt)));
            this.departmentAddress.setValue(new DisplayText.StringText(AppointmentDisplayManager.getDepartmentAddress(appt)));
        }

        // The number comes from the primary department's phone, formatted. The text, button and
        // accessibility label are set or cleared together.
        if (AppointmentDisplayManager.hasLocationText(appt)) {
            // The gate is hasLocationText, not whether a phone exists, so this branch can run with
            // a null department. onCallClicked checks the resulting text again and drops the tap
            // when it is empty.
            String phoneNumber = StringUtils.formatPhoneNumber(department == null ? null : department.getPhone());
            this.phoneText.setValue(new DisplayText.StringText(phoneNumber));
            this.callButton.setValue(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call));
            this.callAccessibilityText.setValue(new DisplayText.ResourceText(R.string.wp_appointment_acc_call_button_string, phoneNumber));
        } else {
            this.phoneText.setValue(null);
            this.callButton.setValue(null);
            this.callAccessibilityText.setValue(null);
        }

        // providerImage holds the provider object itself. It is cleared whenever
        // ProviderImageView.hasImage rejects that provider.
        if (ProviderImageView.hasImage(provider)) {
            this.providerImage.setValue(provider);
        } else {
            this.providerImage.setValue(null);
        }
    }

    /**
     * Primary department coordinates, written by populate and read only by onDirectionsClicked. It
     * is null for admissions and when there is no department.
     */
    private LatLng location;

    public static boolean shouldDisplay(AppointmentHolder data) {
        Appointment appt = data.appointment;
        return hasDisplayableProviderOrDepartment(appt);
    }

    /**
     * Checks in order. Admissions with any procedures are rejected. Then any non-empty primary
     * provider name accepts. Then non-admissions accept on a non-empty department name. For
     * example, an admission with zero procedures and no provider name returns false, because
     * department names are never checked for admissions.
     */
    public static boolean hasDisplayableProviderOrDepartment(@NonNull Appointment appt) {
        // Admissions with procedures are never displayed
        if (appt.isAdmissionCategory() && appt.getProcedureCount() > 0) {
            return false;
        }

        // 1. Does the appointment have a provider name?
        WPProvider provider = appt.getPrimaryProvider();
        if (!StringUtils.isNullOrEmpty(provider == null ? null : provider.getName())) {
            return true;
        }

        if (!appt.isAdmissionCategory()) {
            // 2. Does the appointment have a department name?
            WPDepartment department = appt.getPrimaryDepartment();
            return !StringUtils.isNullOrEmpty(department != null ? department.getName() : null);
        }

        return false;
    }

    // region Actions

    private AppointmentDetailsListener listener;
    public void setDetailsListener(AppointmentDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the number back from the displayed text with the given context, so the number passed
     * on matches what is shown. It stops when the text is unset or resolves to empty, or when no
     * listener is attached.
     */
    public void onCallClicked(Context context) {
        DisplayText callDisplay = (DisplayText) phoneText.getValue();
        if (callDisplay == null) return;

        String phone = callDisplay.getString(context);
        if (StringUtils.isNullOrEmpty(phone)) return;

        if (listener != null) {
            listener.onCallRequested(phone);
        }
    }

    /**
     * Three things must be present before the listener hears anything: a label, a non-empty
     * resolved label string, and stored coordinates. If any one is missing, the tap is dropped
     * silently.
     */
    public void onDirectionsClicked(Context context) {
        DisplayText title = (DisplayText) locationLabel.getValue();
        if (title == null) return;

        String titleText = title.getString(context);
        if (StringUtils.isNullOrEmpty(titleText)) return;

        if (location == null) return;

        if (listener != null) {
            listener.onDirectionsRequested(titleText, location);
        }
    }

    // endregion

    //region AppointmentViewModel
    @Override
    public void setListener(Object listener) {
        // Objects of any other type, null included, are ignored and the current listener stays, so
        // this cannot clear a listener.
        if (listener instanceof AppointmentDetailsListener) {
            this.listener = (AppointmentDetailsListener)listener;
        }
    }
    @Override
    public void onAppointmentEvent(AppointmentHolder data) {
        // Each event runs populate again. If the new appointment fails the display test, values
        // from the previous run remain.
        populate(data.appointment);
    }
    //endregion
}
