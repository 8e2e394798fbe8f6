package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AppointmentRequest;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link AppointmentListSectionViewModel} for the Appointment Requests section of the app. This
 * can be set up any number of times to bind an indicator-based view model, and any number of
 * the actual {@link AppointmentRequest}'s present.
 * <p>
 * This view model can present itself in a "loading" state using the {@link #showLoadingState()}
 * method, as well as pure reset state using {@link #clearContent}. This view model can be enabled
 * or disabled based on the server feature bits, see {@link #isAvailable()}.
 */
public class AppointmentRequestsViewModel extends AppointmentListSectionViewModel implements AppointmentRequestViewModel.AppointmentRequestListener {

    public interface RequestsListener extends CallbackTarget {

        /**
         * Invoked when the "Add a request" button is pressed within the view.
         */
        void onAddRequestClicked();

        /**
         * Invoked when the given request is clicked.
         *
         * @param request The request the user clicked on
         */
        void onRequestClicked(@NonNull AppointmentRequest request);
    }

    private RequestsListener listener;

    /**
     * Holds a copy of the last list passed to setRequests. It is emptied whenever the loading or
     * cleared state is shown.
     */
    private final List requests = new ArrayList();

    /**
     * Must stay declared above the initializer block. Instance initializers run in textual order,
     * so the header reads this field only after it is assigned.
     */
    private final int sectionHeader = R.string.wp_appointments_list_appointment_requests_section_header;

    { // Set up the AppointmentListSectionViewModel with a consistent header.
        super.header.setValue(new SectionHeaderViewModel(new DisplayText.ResourceText(sectionHeader)));
    }

    @Override
    public void onScheduleClicked() {
        if (this.listener == null) {
            return;
        }

        this.listener.onAddRequestClicked();
    }

    @Override
    public void setListener(@NonNull CallbackTarget o) {
        if (o instanceof RequestsListener) {
            this.listener = (RequestsListener)o;
        }
    }

    @Override
    public void showLoadingState() {
        // The single placeholder replaces any request items, and the stored requests are dropped
        // with them.
        items.setItems(new ArrayList() {{ add(new PlaceholderViewModel()); }});
        this.requests.clear();
    }


    @Override
    public void clearContent() {
        items.clear();
        this.requests.clear();
    }


    @Override
    public boolean isAvailable() {
        return WPUser.hasFeatureBit(EpicServicesAvailable2022.APPOINTMENT_REQUESTS);
    }

    /**
     * Sets the list of requests and activation indicator request count for this view model.
     *
     * @param requests               The appointment requests which can be shown
     * @param unactivatedCountToShow The count for the summary view model, or zero for
     *                               hiding the summary view model.
     */
    public void setRequests(List requests, int unactivatedCountToShow) {

        // Copies the elements, so later changes to the caller's list do not show here. A null list
        // throws.
        this.requests.clear();
        this.requests.addAll(requests);

        List newRestoreToOriginalState = new ArrayList();

        // Zero or a negative count shows no summary item. For example, a count of 3 with two
        // requests gives three items: the summary first, then each request in list order.
        if (unactivatedCountToShow > 0) {
            AppointmentRequestViewModel newHappyItemViewModel = new AppointmentRequestViewModel(unactivatedCountToShow, this);
            newRestoreToOriginalState.add(newHappyItemViewModel);
        }

        // Add appointment request items.
        for (Iterator it = requests.iterator(); it.hasNext(); ) {
            AppointmentRequest request = (AppointmentRequest)it.next();
            newRestoreToOriginalState.add(new AppointmentRequestViewModel(request, this));
        }

        items.setItems(newRestoreToOriginalState);
    }

    @Override
    public void onRequestSelected(AppointmentRequest request) {
        if (this.listener == null) {
            return;
        }

        this.listener.onRequestClicked(request);
    }
}
