/*
 * Displays a visit's patient instructions from a SurgicalCaseViewModel, using a header and an
 * instructions text view that are each bound to one observable. The instructions observable
 * carries both the text and whether it is HTML, so one listener chooses between plain text and
 * parsed HTML. Each bind unbinds the earlier model first. Any other model type is ignored and the
 * current content stays.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * The patient instructions for the visit: a header and the instructions, shown as HTML when they
 * come as HTML. It binds only to a SurgicalCaseViewModel.
 */
public class PatientInstructionView extends LinearLayout implements ArrivalDetailView {
    private TextView headerView;
    private TextView instructionsView;

    @Keep
    public PatientInstructionView(Context context) {
        super(context);
        initView();
    }

    public PatientInstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // With vertical orientation, the inflated header sits above the instructions as children
        // of this view.
        setOrientation(VERTICAL);
        View.inflate(getContext(), R.layout.wp_patient_instruction_view, this);
        headerView = findViewById(R.id.wp_patient_instruction_header);
        instructionsView = findViewById(R.id.wp_patient_instruction_text);
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        // Returns without unbinding, so a wrong type keeps the earlier content and bindings.
        if (!(viewModel instanceof SurgicalCaseViewModel)) {
            return;
        }
        SurgicalCaseViewModel vm = (SurgicalCaseViewModel) viewModel;
        // Clears earlier listeners so an old model cannot overwrite the new header or
        // instructions.
        PEBindingManager.unbindAll(this);

        vm.instructionsHeader.bindAndFire(this, new IPEChangeEventListener<PatientInstructionView, DisplayText>() {
            @Override
            public void onChangeEvent(PatientInstructionView source, DisplayText oldValue, DisplayText newValue) {
                source.headerView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        vm.patientInstructions.bindAndFire(this, new IPEChangeEventListener<PatientInstructionView, SurgicalCaseViewModel.InstructionsItem>() {
            @Override
            public void onChangeEvent(PatientInstructionView source, SurgicalCaseViewModel.InstructionsItem oldValue, SurgicalCaseViewModel.InstructionsItem newValue) {
                // A null item clears the instructions instead of keeping the previous text.
                if (newValue == null) {
                    source.instructionsView.setText(null);
                    return;
                }
                String text = newValue.text.getText(source.getContext());
                // FROM_HTML_MODE_COMPACT separates block elements with single line breaks, and
                // this overload needs API level 24. Plain text is shown as it is, so any markup in
                // it appears literally.
                source.instructionsView.setText(newValue.isHtml ? Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT) : text);
            }
        });
    }
}
