/*
 * Presents one custom feature as a detail item, taking its header, body and action button from the
 * feature. On tap it hands the feature, plus search parameters built from the appointment, to a
 * listener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureContextParameter;

import java.util.List;

public class FeatureItemViewModel extends FutureDetailItemViewModel {
    private FeatureSelectionListener listener;
    private final CustomFeature feature;
    private final Appointment appointment;

    /**
     * useDisplayText goes straight to the button model. A null listener is allowed, and taps are
     * then ignored.
     */
    FeatureItemViewModel(Appointment appointment, CustomFeature feature, FeatureSelectionListener listener, boolean useDisplayText) {
        this.listener = listener;
        this.appointment = appointment;
        this.feature = feature;

        this.setHeaderText(new DisplayText.StringText(feature.getTitle()));
        this.setBodyText(new DisplayText.StringText(feature.getDetails()));
        this.setButtonModel(new ActionViewModel(new DisplayText.StringText(feature.getImageLabel()), feature.getImage(), useDisplayText));
    }

    @SuppressWarnings("unused")
    public void onActionClicked() {
        // Search parameters are built at click time from the stored appointment, even when no
        // listener is attached.
        List<FeatureContextParameter> searchParams = FdiLinksViewModel.createSearchParams(appointment);
        if (listener != null) {
            listener.onFeatureSelected(feature, searchParams);
        }
    }

    public interface FeatureSelectionListener {
       /**
        * Called when a feature is selected
        */
        void onFeatureSelected(CustomFeature feature, List<FeatureContextParameter> searchParams);
    }
}
