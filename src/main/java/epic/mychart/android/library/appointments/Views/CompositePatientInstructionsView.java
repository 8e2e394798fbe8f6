/*
 * Binds a title label and a list of instruction blocks to two observables of a
 * PatientInstructionsViewModel; other view models are ignored and the existing bindings stay. Both
 * bindings use bindAndFire, so the current title and list show at once. Each later list change
 * rebuilds the container from scratch, with one new PatientInstructionView per entry.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.PatientInstructionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

import java.util.List;

/**
 * The patient instructions of a composite appointment: a title and one PatientInstructionView per
 * component visit with instructions. It binds only to a PatientInstructionsViewModel.
 */
public class CompositePatientInstructionsView extends LinearLayout implements ArrivalDetailView {
    private TextView titleView;
    private LinearLayout instructionsContainer;

    @Keep
    public CompositePatientInstructionsView(Context context) {
        super(context);
        initView();
    }

    public CompositePatientInstructionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Vertical orientation makes the inflated title and container stack one above the other.
        setOrientation(VERTICAL);
        View.inflate(getContext(), R.layout.wp_composite_patient_instructions_view, this);
        titleView = findViewById(R.id.wp_composite_patient_instructions_title);
        instructionsContainer = findViewById(R.id.wp_composite_patient_instructions_container);
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        if (!(viewModel instanceof PatientInstructionsViewModel)) {
            return;
        }
        PatientInstructionsViewModel vm = (PatientInstructionsViewModel) viewModel;
        // Unbinding before binding drops listeners from any earlier view model, so only this one
        // updates the view.
        PEBindingManager.unbindAll(this);

        vm.title.bindAndFire(this, new IPEChangeEventListener<CompositePatientInstructionsView, DisplayText>() {
            @Override
            public void onChangeEvent(CompositePatientInstructionsView source, DisplayText oldValue, DisplayText newValue) {
                // A null title clears the text, but the label stays visible.
                source.titleView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        vm.instructions.bindAndFire(this, new IPEChangeEventListener<CompositePatientInstructionsView, List<SurgicalCaseViewModel>>() {
            @Override
            public void onChangeEvent(CompositePatientInstructionsView source, List<SurgicalCaseViewModel> oldValue, List<SurgicalCaseViewModel> newValue) {
                // Removing the old blocks first keeps repeated events from duplicating them. A
                // null list leaves only the title.
                source.instructionsContainer.removeAllViews();
                if (newValue == null) {
                    return;
                }
                for (SurgicalCaseViewModel instructions : newValue) {
                    // Each entry gets a new view holding that entry's view model, so the container
                    // shows one block per list entry, in list order.
                    PatientInstructionView instructionView = new PatientInstructionView(source.getContext());
                    instructionView.setViewModel(instructions);
                    source.instructionsContainer.addView(instructionView);
                }
            }
        });
    }
}
