/*
 * Renders one row per component visit of a MultiAppointmentViewModel. It rebuilds all rows each
 * time the appointments observable fires, starting at once through bindAndFire. Each row's four
 * labels take a snapshot of the visit's observables, and a label whose text is null or empty is
 * hidden. Both click targets on a row hand control back to that visit's own view model rather than
 * to this view.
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
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.MultiAppointmentViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

import java.util.List;

/**
 * The component visits of a composite appointment, one row each; tapping a row opens that
 * visit, tapping its location shows the arrival location. It binds only to a
 * MultiAppointmentViewModel.
 */
public class ComponentVisitSectionView extends FrameLayout implements BannerBindableView {
    private LinearLayout visitsContainer;

    @Keep
    public ComponentVisitSectionView(Context context) {
        super(context);
        initView();
    }

    public ComponentVisitSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.wp_component_visit_section_view, this);
        visitsContainer = findViewById(R.id.wp_component_visit_container);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (!(viewModel instanceof MultiAppointmentViewModel)) {
            return;
        }
        // Clears listeners left from any earlier view model before binding this one.
        PEBindingManager.unbindAll(this);
        ((MultiAppointmentViewModel) viewModel).appointments.bindAndFire(this, new IPEChangeEventListener<ComponentVisitSectionView, List<AppointmentDetailViewModel>>() {
            @Override
            public void onChangeEvent(ComponentVisitSectionView source, List<AppointmentDetailViewModel> oldValue, List<AppointmentDetailViewModel> newValue) {
                source.showVisits(newValue);
            }
        });
    }

    private void showVisits(List<AppointmentDetailViewModel> visits) {
        // Old rows go first, so a null list or repeated events leave no stale or duplicated rows.
        visitsContainer.removeAllViews();
        if (visits == null) {
            return;
        }
        Context context = getContext();
        // final lets both click listeners capture this pass's visit, so each row acts on its own
        // visit.
        for (final AppointmentDetailViewModel visit : visits) {
            View row = View.inflate(context, R.layout.wp_component_visit_item, null);
            // getValue reads the current text once; a later change to this field alone shows only
            // after the list itself fires again.
            setText(row.findViewById(R.id.wp_component_visit_header), visit.header.getValue());
            setText(row.findViewById(R.id.wp_component_visit_title), visit.title.getValue());
            setText(row.findViewById(R.id.wp_component_visit_subtitle), visit.subtitle.getValue());
            TextView locationView = row.findViewById(R.id.wp_component_visit_location);
            setText(locationView, visit.locationInfo.getValue());
            // The location label has its own listener, so a tap on it runs showLocation with the
            // tapped view's context instead of opening the visit.
            locationView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    visit.showLocation(v.getContext());
                }
            });
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    visit.onViewAppointment();
                }
            });
            visitsContainer.addView(row);
        }
    }

    /**
     * Shows the text in its label, and hides the label while there is no text.
     */
    private static void setText(TextView label, DisplayText text) {
        // For example, a DisplayText that resolves to "" gives an empty, hidden label, the same as
        // a null DisplayText.
        String value = text == null ? null : text.getText(label.getContext());
        label.setText(value);
        label.setVisibility(value == null || value.isEmpty() ? GONE : VISIBLE);
    }
}
