/*
 * Wraps one inflated core button in a layout driven by a start-video view model through two
 * bindings: one writes the title text, and one switches between an available and an unavailable
 * style. Listeners set from outside are kept in a field so that each style change can route the
 * current listener to either the inner button or the outer container. The style binding reads the
 * stored listener only when it fires. A listener set later goes straight to the inner button and
 * stays there until the style changes again.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.StartVideoButtonViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

public class StartVideoButton extends RelativeLayout {
    private LegacyCoreButton button;
    private OnClickListener clickListener;

    @Keep
    public StartVideoButton(Context context) {
        super(context);
        initView();
    }

    public StartVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StartVideoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The layout is inflated into this view itself, so the inner button can be looked up on this
     * view right away.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.wp_start_video_button, this);
        button = findViewById(R.id.wp_start_video);
    }

    /**
     * Calls the superclass setter directly, because this class's own override would store the
     * listener and hand it to the inner button instead of the container.
     */
    private void setContainerOnClickListener(final OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
    }

    /**
     * Only the inner button's enabled state changes; the container's state is left as it is, and
     * nothing happens while the button field is unset.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The latest listener is kept, so the style binding wires the current one.
        clickListener = onClickListener;

        if (button != null) {
            button.setOnClickListener(onClickListener);
        }
    }

    public void setViewModel(StartVideoButtonViewModel viewModel) {
        // Bindings this view already owns are dropped first, so a reused view is updated only by
        // the new view model.
        PEBindingManager.unbindAll(this);
        viewModel.getTitle().bindAndFire(this, new IPEChangeEventListener<StartVideoButton, DisplayText>() {
            @Override
            public void onChangeEvent(StartVideoButton source, DisplayText oldValue, DisplayText newValue) {
                updateText(source, oldValue, newValue);
            }

            private void updateText(StartVideoButton source, DisplayText oldValue, DisplayText newValue) {
                // A null title or a missing context clears the button text instead of failing.
                String text = (newValue != null && source.getContext() != null) ? newValue.getText(source.getContext()) : null;
                source.button.setText(text);
            }
        });

        viewModel.getButtonStyle().bindAndFire(this, new IPEChangeEventListener<StartVideoButton, StartVideoButtonViewModel.ButtonStyle>() {
            @Override
            public void onChangeEvent(StartVideoButton source, StartVideoButtonViewModel.ButtonStyle oldValue, StartVideoButtonViewModel.ButtonStyle newValue) {
                updateStyle(source, oldValue, newValue);
            }

            private void updateStyle(StartVideoButton source, StartVideoButtonViewModel.ButtonStyle oldValue, StartVideoButtonViewModel.ButtonStyle newValue) {
                // A null style leaves the button as it was.
                if (newValue == null) return;

                switch (newValue) {
                    // Available: the enabled button takes the stored listener and the container
                    // gets none, so only the button handles taps.
                    case AVAILABLE:
                        source.button.setDisabled(false);
                        source.button.setOnClickListener(StartVideoButton.this.clickListener);
                        source.setContainerOnClickListener(null);
                        break;
                    // Unavailable: the button is shown disabled with no listener, and the stored
                    // listener moves to the container instead.
                    case UNAVAILABLE:
                        source.button.setDisabled(true);
                        source.button.setOnClickListener(null);
                        source.setContainerOnClickListener(StartVideoButton.this.clickListener);
                        break;
                }
            }
        });
    }
}
