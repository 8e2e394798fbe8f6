/*
 * Accepts an FdiLinksViewModel through either section's setViewModel and sends both into bind.
 * bind rebuilds the item list whenever the results observable changes, starting at once through
 * bindAndFire. Each entry becomes a FeatureItemView that shows the feature through bindItem and
 * sends its button click to that feature's onActionClicked. The section itself is the list
 * container, so each rebuild removes all of its child views.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.ViewModels.FdiLinksViewModel;
import epic.mychart.android.library.appointments.ViewModels.FeatureItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.WhileYouWaitItemViewModel;

import java.util.List;

/**
 * The organization's custom features for the appointment, one item each; a tap on an item's
 * button opens its feature. Used in both the get-ready and the while-you-wait sections; it binds
 * only to an FdiLinksViewModel.
 */
public class CustomFeatureSectionView extends LinearLayout implements ArrivalDetailView, WhileYouWaitItemView {

    @Keep
    public CustomFeatureSectionView(Context context) {
        super(context);
        // Items are added directly to this view, so vertical orientation is what stacks them.
        setOrientation(VERTICAL);
    }

    public CustomFeatureSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        if (viewModel instanceof FdiLinksViewModel) {
            bind((FdiLinksViewModel) viewModel);
        }
    }

    /**
     * Uses the same binding as the get-ready path; any other while-you-wait view model is ignored.
     */
    @Override
    public void setViewModel(WhileYouWaitItemViewModel viewModel) {
        if (viewModel instanceof FdiLinksViewModel) {
            bind((FdiLinksViewModel) viewModel);
        }
    }

    private void bind(FdiLinksViewModel viewModel) {
        // Drops bindings from an earlier view model, so only the latest FdiLinksViewModel's
        // results drive the items.
        PEBindingManager.unbindAll(this);
        viewModel.results.bindAndFire(this, new IPEChangeEventListener<CustomFeatureSectionView, List<FeatureItemViewModel>>() {
            @Override
            public void onChangeEvent(CustomFeatureSectionView source, List<FeatureItemViewModel> oldValue, List<FeatureItemViewModel> newValue) {
                source.removeAllViews();
                // A null list leaves the section with no items.
                if (newValue == null) {
                    return;
                }
                for (FeatureItemViewModel feature : newValue) {
                    FeatureItemView itemView = new FeatureItemView(source.getContext());
                    itemView.setFeature(feature);
                    source.addView(itemView);
                }
            }
        });
    }

    /**
     * One custom feature: its title, details and the button that opens it.
     */
    private static class FeatureItemView extends FutureDetailItemView {
        private FeatureItemViewModel feature;

        FeatureItemView(Context context) {
            super(context);
        }

        /**
         * The feature is kept for the click handler before bindItem shows it.
         */
        void setFeature(FeatureItemViewModel feature) {
            this.feature = feature;
            bindItem(feature);
        }

        @Override
        protected void onItemClicked() {
            // With no feature set, a click does nothing.
            if (feature != null) {
                feature.onActionClicked();
            }
        }
    }
}
