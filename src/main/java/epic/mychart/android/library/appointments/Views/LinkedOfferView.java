/*
 * Shows a wait-list offer bound to a LinkedOfferViewModel, either as an appointment list row
 * through setViewModel(ItemViewModel) or as a details section through
 * setViewModel(AppointmentViewModel). The list overload only checks the type and hands off to the
 * details overload. The accept and keep observables each control one button's visibility, and
 * every change refreshes that button's text and description from the model's getters. The
 * expiration line is refreshed together with the accept button, and clicks go to the model's
 * onAcceptClicked and onKeepClicked.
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
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.ItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.LinkedOfferViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListAppointmentItemViewModel;

/**
 * A wait-list offer for an appointment: until when it can be accepted, a button to take the
 * offered time and a button to keep the linked appointment. Used both as an appointment list row
 * and as a detail section; it binds only to a LinkedOfferViewModel.
 */
public class LinkedOfferView extends FrameLayout implements AppointmentListItemView, BannerBindableView {
    /**
     * Updated only by the acceptItem listener, so its text is refreshed when the offered item
     * changes but not when the keep item changes.
     */
    private TextView expirationView;
    private Button acceptButton;
    private Button keepButton;

    @Keep
    public LinkedOfferView(Context context) {
        super(context);
        initView();
    }

    public LinkedOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.wp_linked_offer_view, this);
        expirationView = findViewById(R.id.wp_linked_offer_expiration);
        acceptButton = findViewById(R.id.wp_linked_offer_accept_button);
        keepButton = findViewById(R.id.wp_linked_offer_keep_button);
    }

    @Override
    public void setViewModel(ItemViewModel viewModel) {
        if (!(viewModel instanceof LinkedOfferViewModel)) {
            return;
        }
        // Sends list binding through the details overload, so both uses share one binding path.
        setViewModel((AppointmentViewModel) viewModel);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (!(viewModel instanceof LinkedOfferViewModel)) {
            return;
        }
        final LinkedOfferViewModel vm = (LinkedOfferViewModel) viewModel;
        // Unbinding first stops a reused list row from being updated by the offer it showed
        // before.
        PEBindingManager.unbindAll(this);

        vm.acceptItem.bindAndFire(this, new IPEChangeEventListener<LinkedOfferView, WaitListAppointmentItemViewModel>() {
            @Override
            public void onChangeEvent(LinkedOfferView source, WaitListAppointmentItemViewModel oldValue, WaitListAppointmentItemViewModel newValue) {
                Context context = source.getContext();
                // A null offered item hides the accept button, but its text and description and
                // the expiration line are still set from the model's getters.
                source.acceptButton.setVisibility(newValue == null ? GONE : VISIBLE);
                source.acceptButton.setText(vm.getAcceptButtonText(context));
                source.acceptButton.setContentDescription(vm.getAcceptDetails(context));
                source.expirationView.setText(vm.getAcceptTimeText(context));
            }
        });

        vm.keepItem.bindAndFire(this, new IPEChangeEventListener<LinkedOfferView, WaitListAppointmentItemViewModel>() {
            @Override
            public void onChangeEvent(LinkedOfferView source, WaitListAppointmentItemViewModel oldValue, WaitListAppointmentItemViewModel newValue) {
                Context context = source.getContext();
                source.keepButton.setVisibility(newValue == null ? GONE : VISIBLE);
                source.keepButton.setText(vm.getKeepButtonText(context));
                source.keepButton.setContentDescription(vm.getKeepDetails(context));
            }
        });

        // The listeners are replaced on each bind so they call the newest model, and they stay set
        // even while a button is hidden.
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vm.onAcceptClicked();
            }
        });
        keepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vm.onKeepClicked();
            }
        });
    }
}
