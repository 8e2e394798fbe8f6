/*
 * Base view for get-ready items. It inflates a vertical layout with a header, body, action button
 * and progress bar, and wires the button to the abstract onItemClicked. It binds these widgets to
 * a FutureDetailItemViewModel's observables. Subclasses call super.setViewModel to get this
 * binding, then keep their own typed model to answer taps. Button visibility depends on two
 * observables, the button model and the state, so each of those listeners recomputes it from the
 * current value of the other.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;
import epic.mychart.android.library.customobjects.CustomText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

/**
 * A detail item of the future appointment screen: header, body and one action button, bound to a
 * FutureDetailItemViewModel. A tap on the button goes to onItemClicked, where each item view
 * hands it to its view model.
 */
public abstract class FutureDetailItemView extends LinearLayout {
    /**
     * Found by id in initView, which every constructor runs, so they are set before any binding.
     */
    private TextView headerView;
    private TextView bodyView;
    private Button actionButton;
    private ProgressBar loadingView;

    public FutureDetailItemView(Context context) {
        super(context);
        initView();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // Inflating into this makes the layout's views children of this LinearLayout, so the
        // findViewById calls below find them.
        View.inflate(getContext(), R.layout.wp_future_detail_item_view, this);
        headerView = findViewById(R.id.wp_future_detail_item_header);
        bodyView = findViewById(R.id.wp_future_detail_item_body);
        actionButton = findViewById(R.id.wp_future_detail_item_button);
        loadingView = findViewById(R.id.wp_future_detail_item_loading);
        // The click listener is set once here, not on each bind, so rebinding keeps it; what a tap
        // does is decided by the subclass.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked();
            }
        });
    }

    /**
     * Called when the item's button is tapped.
     */
    protected abstract void onItemClicked();

    /**
     * Binds the item when the view model is a FutureDetailItemViewModel; other view models are
     * ignored.
     */
    public void setViewModel(FutureDetailBindable viewModel) {
        if (viewModel instanceof FutureDetailItemViewModel) {
            bindItem((FutureDetailItemViewModel) viewModel);
        }
    }

    protected void bindItem(final FutureDetailItemViewModel viewModel) {
        // Drops listeners left by an earlier view model, so an old model can no longer update this
        // reused view.
        PEBindingManager.unbindAll(this);

        viewModel.getHeaderText().bindAndFire(this, new IPEChangeEventListener<FutureDetailItemView, CustomText>() {
            @Override
            public void onChangeEvent(FutureDetailItemView source, CustomText oldValue, CustomText newValue) {
                // A null header clears the text instead of leaving the previous item's header.
                source.headerView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        viewModel.getBodyText().bindAndFire(this, new IPEChangeEventListener<FutureDetailItemView, CustomText>() {
            @Override
            public void onChangeEvent(FutureDetailItemView source, CustomText oldValue, CustomText newValue) {
                source.bodyView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        viewModel.getButtonModel().bindAndFire(this, new IPEChangeEventListener<FutureDetailItemView, ActionViewModel>() {
            @Override
            public void onChangeEvent(FutureDetailItemView source, ActionViewModel oldValue, ActionViewModel newValue) {
                source.actionButton.setText(newValue == null ? null : newValue.getText(source.getContext()));
                // The icon goes on the start side (left in left-to-right layouts, right in
                // right-to-left); a null model removes it.
                source.actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(newValue == null ? null : newValue.getIcon(source.getContext()), null, null, null);
                // Reads the current state so that a button-model change alone cannot show the
                // button. For example, a new model that arrives while LOADING keeps the button
                // GONE.
                source.actionButton.setVisibility(viewModel.getState().getValue() == FutureDetailItemViewModel.State.DISPLAYING_BUTTON && newValue != null ? VISIBLE : GONE);
            }
        });

        // The button shows only in DISPLAYING_BUTTON (and with a button model); LOADING shows the
        // progress indicator instead, ACTION_COMPLETE shows neither.
        viewModel.getState().bindAndFire(this, new IPEChangeEventListener<FutureDetailItemView, FutureDetailItemViewModel.State>() {
            @Override
            public void onChangeEvent(FutureDetailItemView source, FutureDetailItemViewModel.State oldValue, FutureDetailItemViewModel.State newValue) {
                // Also checks the button model, so a switch to DISPLAYING_BUTTON with no model
                // still leaves the button hidden.
                boolean hasButton = viewModel.getButtonModel().getValue() != null;
                source.actionButton.setVisibility(newValue == FutureDetailItemViewModel.State.DISPLAYING_BUTTON && hasButton ? VISIBLE : GONE);
                // The button needs DISPLAYING_BUTTON and the bar needs LOADING, so the two are
                // never visible at the same time.
                source.loadingView.setVisibility(newValue == FutureDetailItemViewModel.State.LOADING ? VISIBLE : GONE);
            }
        });
    }
}
