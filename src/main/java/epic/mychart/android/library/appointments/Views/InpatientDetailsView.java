/*
 * Shows where an admission takes place, from a FutureAppointmentDetailViewModel. Five text views
 * and three buttons are inflated once. Each text and button label is bound to one observable of
 * the model, and the button clicks call the model's directions, calendar and call actions. Every
 * bind first unbinds what was bound to this view, and the click listeners are replaced with ones
 * that capture the new model. A model of another type is ignored, which leaves the earlier model
 * bound and its click handlers active.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentDetailViewModel;
import epic.mychart.android.library.appointments.Views.DetailViewBindings.TextBinding;
import epic.mychart.android.library.appointments.Views.DetailViewBindings.ActionBinding;
import epic.mychart.android.library.appointments.Views.DetailViewBindings.DescriptionBinding;

/**
 * Where an admission takes place: location, department, address, time and phone, with
 * directions, calendar and call buttons. It binds only to a FutureAppointmentDetailViewModel.
 */
public class InpatientDetailsView extends FrameLayout implements BannerBindableView {
    private TextView locationNameView;
    private TextView subtitleView;
    private TextView addressView;
    private TextView timeView;
    private TextView phoneView;
    /**
     * Each button gets its label from an ActionBinding and its click handler from setViewModel.
     * Only the directions and call buttons also get an accessibility description.
     */
    private Button directionsButton;
    private Button calendarButton;
    private Button callButton;

    @Keep
    public InpatientDetailsView(Context context) {
        super(context);
        initView();
    }

    public InpatientDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.wp_inpatient_details_view, this);
        locationNameView = findViewById(R.id.wp_inpatient_location_name);
        subtitleView = findViewById(R.id.wp_inpatient_subtitle);
        addressView = findViewById(R.id.wp_inpatient_address);
        timeView = findViewById(R.id.wp_inpatient_time);
        phoneView = findViewById(R.id.wp_inpatient_phone);
        directionsButton = findViewById(R.id.wp_inpatient_directions_button);
        calendarButton = findViewById(R.id.wp_inpatient_calendar_button);
        callButton = findViewById(R.id.wp_inpatient_call_button);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // Checked before unbinding, so a wrong type does not clear the current content.
        if (!(viewModel instanceof FutureAppointmentDetailViewModel)) {
            return;
        }
        final FutureAppointmentDetailViewModel vm = (FutureAppointmentDetailViewModel) viewModel;
        // Removes the earlier model's listeners so they can no longer update these views.
        PEBindingManager.unbindAll(this);

        vm.locationName.bindAndFire(this, new TextBinding(locationNameView));
        vm.subtitle.bindAndFire(this, new TextBinding(subtitleView));
        vm.address.bindAndFire(this, new TextBinding(addressView));
        vm.timeText.bindAndFire(this, new TextBinding(timeView));
        vm.phoneNumber.bindAndFire(this, new TextBinding(phoneView));
        vm.directionsButton.bindAndFire(this, new ActionBinding(directionsButton));
        vm.calendarButton.bindAndFire(this, new ActionBinding(calendarButton));
        vm.callButton.bindAndFire(this, new ActionBinding(callButton));
        // The calendar button has no description binding; only directions and call get one.
        vm.directionsAccessibilityText.bindAndFire(this, new DescriptionBinding(directionsButton));
        vm.callAccessibilityText.bindAndFire(this, new DescriptionBinding(callButton));

        // The listeners are set here, not in initView, because they must capture the model bound
        // now. setOnClickListener replaces the old listener, so a rebind never leaves two handlers
        // on one button.
        directionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Directions and call receive the clicked button's context; the calendar action
                // takes none.
                vm.openDirections(v.getContext());
            }
        });
        calendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vm.addToCalendar();
            }
        });
        callButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vm.callPhone(v.getContext());
            }
        });
    }
}
