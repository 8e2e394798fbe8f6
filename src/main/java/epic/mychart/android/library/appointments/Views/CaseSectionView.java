/*
 * Lists an appointment's surgical cases by rebuilding a container of inflated rows whenever the
 * surgicalCases observable of a SurgicalCasesViewModel changes. setViewModel ignores other view
 * models, unbinds earlier bindings and binds with bindAndFire. That calls showCases at once with
 * the current list and again on each change. Case titles and procedure texts are read once per
 * rebuild, so only a new list redraws them; a change inside one case is not followed.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel2;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCasesViewModel;
import epic.mychart.android.library.appointments.ViewModels.SurgicalProcedureViewModel;
import epic.mychart.android.library.customobjects.CustomText;

import java.util.List;

/**
 * The surgical cases of an appointment: for each case its title, one row per procedure and its
 * instructions, if any. It binds only to a SurgicalCasesViewModel.
 */
public class CaseSectionView extends FrameLayout implements BannerBindableView {
    private LinearLayout casesContainer;

    @Keep
    public CaseSectionView(Context context) {
        super(context);
        initView();
    }

    public CaseSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.wp_case_section_view, this);
        casesContainer = findViewById(R.id.wp_case_section_container);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (!(viewModel instanceof SurgicalCasesViewModel)) {
            return;
        }
        // Drops bindings from a previous view model, so only this one's list drives the container.
        PEBindingManager.unbindAll(this);
        ((SurgicalCasesViewModel) viewModel).surgicalCases.bindAndFire(this, new IPEChangeEventListener<CaseSectionView, List<SurgicalCaseViewModel2>>() {
            @Override
            public void onChangeEvent(CaseSectionView source, List<SurgicalCaseViewModel2> oldValue, List<SurgicalCaseViewModel2> newValue) {
                source.showCases(newValue);
            }
        });
    }

    private void showCases(List<SurgicalCaseViewModel2> cases) {
        // Clearing first makes every call a full rebuild: an empty list leaves the section empty,
        // and repeated events never duplicate rows.
        casesContainer.removeAllViews();
        // Null means the appointment has no cases.
        if (cases == null) {
            return;
        }
        Context context = getContext();
        for (SurgicalCaseViewModel2 surgicalCase : cases) {
            // Inflated with no parent; the row is attached only by the addView at the end of this
            // loop pass.
            View caseView = View.inflate(context, R.layout.wp_case_section_item, null);
            TextView titleView = caseView.findViewById(R.id.wp_case_section_item_title);
            LinearLayout proceduresContainer = caseView.findViewById(R.id.wp_case_section_item_procedures);
            // Either a missing title view model or a null title value leaves the title label
            // empty.
            CustomText title = surgicalCase.getTitle() == null ? null : surgicalCase.getTitle().getTitleObservable().getValue();
            titleView.setText(title == null ? null : title.getText(context));

            // getProcedures yields plain Objects here, so each entry is cast; an entry of any
            // other type throws ClassCastException.
            for (Object item : surgicalCase.getProcedures()) {
                SurgicalProcedureViewModel procedure = (SurgicalProcedureViewModel) item;
                View procedureView = View.inflate(context, R.layout.wp_case_section_procedure, null);
                ((TextView) procedureView.findViewById(R.id.wp_case_section_procedure_name)).setText(procedure.getProcedureName(context));
                ((TextView) procedureView.findViewById(R.id.wp_case_section_procedure_provider)).setText(procedure.getProviderName(context));
                ((TextView) procedureView.findViewById(R.id.wp_case_section_procedure_primary_surgeon)).setText(procedure.getPrimarySurgeonText(context));
                proceduresContainer.addView(procedureView);
            }
            // A case with instructions also shows them below its procedures.
            if (surgicalCase.getDetail() != null) {
                // A new instruction view is created for each case on every rebuild, so it shows
                // the detail object current at that moment.
                PatientInstructionView instructionsView = new PatientInstructionView(context);
                instructionsView.setViewModel(surgicalCase.getDetail());
                proceduresContainer.addView(instructionsView);
            }
            casesContainer.addView(caseView);
        }
    }
}
