/*
 * Fills the appointment details header from an AppointmentSummaryViewModel. Four text views are
 * inflated once, and each is tied to one text observable through a TextBinding. A view model of
 * any other type is ignored and leaves the current bindings and text in place. Each call with a
 * matching model first unbinds everything bound to this view, so only the newest model drives it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentSummaryViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.Views.DetailViewBindings.TextBinding;

/**
 * Header of the appointment details: visit title, date, organization and detail line. It binds
 * only to an AppointmentSummaryViewModel.
 */
public class FutureDetailsHeaderView extends FrameLayout implements BannerBindableView {
    /**
     * Found in initView, which both constructors run before setViewModel can be called.
     */
    private TextView titleView;
    private TextView dateView;
    private TextView organizationView;
    private TextView detailView;

    @Keep
    public FutureDetailsHeaderView(Context context) {
        super(context);
        initView();
    }

    public FutureDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.wp_future_details_header_view, this);
        titleView = findViewById(R.id.wp_future_details_header_title);
        dateView = findViewById(R.id.wp_future_details_header_date);
        organizationView = findViewById(R.id.wp_future_details_header_organization);
        detailView = findViewById(R.id.wp_future_details_header_detail);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // Returns before unbinding, so a model of the wrong type keeps the previous model bound.
        if (!(viewModel instanceof AppointmentSummaryViewModel)) {
            return;
        }
        AppointmentSummaryViewModel vm = (AppointmentSummaryViewModel) viewModel;
        // Unbinding before the new bindings stops an earlier model from writing into the same text
        // views.
        PEBindingManager.unbindAll(this);
        vm.titleText.bindAndFire(this, new TextBinding(titleView));
        vm.dateText.bindAndFire(this, new TextBinding(dateView));
        vm.organizationName.bindAndFire(this, new TextBinding(organizationView));
        vm.detailText.bindAndFire(this, new TextBinding(detailView));
    }
}
