/*
 * Shows the visit's provider and department from an AppointmentDetailsViewModel. The views are
 * found once, and each text, button label and button description is bound to one model observable.
 * The portrait follows the providerImage observable, and the whole view follows the visible flag.
 * Call and directions clicks go to the model with the button's context. Each bind unbinds earlier
 * listeners first and replaces the click handlers. A model of another type is ignored, which
 * leaves the earlier one bound.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailsViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.Views.DetailViewBindings.TextBinding;
import epic.mychart.android.library.appointments.Views.DetailViewBindings.ActionBinding;
import epic.mychart.android.library.appointments.Views.DetailViewBindings.DescriptionBinding;
import epic.mychart.android.library.customviews.ProviderImageView;

/**
 * The visit's provider (photo, name, role) and department (name, location, address, phone), with
 * call and directions buttons. It binds only to an AppointmentDetailsViewModel.
 */
public class ProviderDepartmentView extends FrameLayout implements BannerBindableView {
    /**
     * Hidden when providerImage is null; otherwise it is given the provider and the name text
     * currently in providerNameView.
     */
    private ProviderImageView providerImageView;
    private TextView providerNameView;
    private TextView providerLineView;
    private TextView departmentNameView;
    private TextView inPersonDepartmentView;
    private TextView locationLabelView;
    private TextView departmentAddressView;
    private TextView phoneView;
    private Button callButton;
    /**
     * Its label comes from the directionsButton observable and its description from
     * mapButtonDescription.
     */
    private Button directionsButton;

    @Keep
    public ProviderDepartmentView(Context context) {
        super(context);
        initView();
    }

    public ProviderDepartmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.wp_provider_department_view, this);
        providerImageView = findViewById(R.id.wp_provider_department_provider_image);
        providerNameView = findViewById(R.id.wp_provider_department_provider_name);
        providerLineView = findViewById(R.id.wp_provider_department_provider_line);
        departmentNameView = findViewById(R.id.wp_provider_department_department_name);
        inPersonDepartmentView = findViewById(R.id.wp_provider_department_in_person_department);
        locationLabelView = findViewById(R.id.wp_provider_department_location_label);
        departmentAddressView = findViewById(R.id.wp_provider_department_address);
        phoneView = findViewById(R.id.wp_provider_department_phone);
        callButton = findViewById(R.id.wp_provider_department_call_button);
        directionsButton = findViewById(R.id.wp_provider_department_directions_button);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // The type check comes before unbinding, so a wrong model keeps the earlier content and
        // click handlers.
        if (!(viewModel instanceof AppointmentDetailsViewModel)) {
            return;
        }
        final AppointmentDetailsViewModel vm = (AppointmentDetailsViewModel) viewModel;
        // Removes the earlier model's listeners so they stop writing into these views and the
        // visibility.
        PEBindingManager.unbindAll(this);

        // providerName is bound before providerImage because the portrait listener reads
        // providerNameView's current text, so the name must already be set when that listener
        // runs.
        vm.providerName.bindAndFire(this, new TextBinding(providerNameView));
        vm.providerLine.bindAndFire(this, new TextBinding(providerLineView));
        vm.departmentName.bindAndFire(this, new TextBinding(departmentNameView));
        vm.inPersonDepartment.bindAndFire(this, new TextBinding(inPersonDepartmentView));
        vm.locationLabel.bindAndFire(this, new TextBinding(locationLabelView));
        vm.departmentAddress.bindAndFire(this, new TextBinding(departmentAddressView));
        vm.phoneText.bindAndFire(this, new TextBinding(phoneView));
        vm.callButton.bindAndFire(this, new ActionBinding(callButton));
        vm.directionsButton.bindAndFire(this, new ActionBinding(directionsButton));
        vm.callAccessibilityText.bindAndFire(this, new DescriptionBinding(callButton));
        vm.mapButtonDescription.bindAndFire(this, new DescriptionBinding(directionsButton));

        vm.providerImage.bindAndFire(this, new IPEChangeEventListener<ProviderDepartmentView, Object>() {
            @Override
            public void onChangeEvent(ProviderDepartmentView source, Object oldValue, Object newValue) {
                // No provider: no portrait.
                if (newValue == null) {
                    source.providerImageView.setVisibility(GONE);
                    return;
                }
                source.providerImageView.setVisibility(VISIBLE);
                // Passes the name text as it is at this moment. A later providerName change
                // updates the text view but not the name the portrait was given.
                source.providerImageView.setProvider(newValue, source.providerNameView.getText().toString());
            }
        });

        // Only Boolean.TRUE shows the view; false and null both hide the whole block, including
        // its buttons.
        vm.visible.bindAndFire(this, new IPEChangeEventListener<ProviderDepartmentView, Boolean>() {
            @Override
            public void onChangeEvent(ProviderDepartmentView source, Boolean oldValue, Boolean newValue) {
                source.setVisibility(Boolean.TRUE.equals(newValue) ? VISIBLE : GONE);
            }
        });

        // The click handlers are replaced on each bind so a tap always reaches the model bound
        // last.
        callButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vm.onCallClicked(v.getContext());
            }
        });
        directionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vm.onDirectionsClicked(v.getContext());
            }
        });
    }
}
