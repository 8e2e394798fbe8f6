/*
 * Keeps a barcode block in step with a BarcodeViewModel. setViewModel ignores any other
 * AppointmentViewModel, drops the view's earlier bindings and then binds four observables. Each
 * binding uses bindAndFire, so the current value is applied at once and later changes follow. The
 * title text, the key text, the bitmap and the view's own visibility are each driven by a separate
 * observable. The view is visible only when barcodeVisible holds Boolean.TRUE, so both a null flag
 * and false hide it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.BarcodeViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * The appointment's barcode image with its title and key text. It binds only to a
 * BarcodeViewModel.
 */
public class BarcodeView extends FrameLayout implements BannerBindableView {
    private TextView titleView;
    private TextView keyView;
    private ImageView barcodeImage;

    @Keep
    public BarcodeView(Context context) {
        super(context);
        initView();
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Both constructors run this, so the three cached children exist before any binding fires and
     * writes to them.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.wp_barcode_view, this);
        titleView = findViewById(R.id.wp_barcode_title);
        keyView = findViewById(R.id.wp_barcode_key);
        barcodeImage = findViewById(R.id.wp_barcode_image);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (!(viewModel instanceof BarcodeViewModel)) {
            return;
        }
        BarcodeViewModel vm = (BarcodeViewModel) viewModel;
        // Unbinding first makes a reused view stop reacting to the previous view model's
        // observables. A mismatched view model has already returned above, so its arrival leaves
        // the existing bindings in place.
        PEBindingManager.unbindAll(this);

        vm.barcodeTitle.bindAndFire(this, new IPEChangeEventListener<BarcodeView, DisplayText>() {
            @Override
            public void onChangeEvent(BarcodeView source, DisplayText oldValue, DisplayText newValue) {
                // The listeners write through source, the view passed as the binding owner,
                // instead of capturing this. A null DisplayText clears the label.
                source.titleView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        vm.barcodeKey.bindAndFire(this, new IPEChangeEventListener<BarcodeView, DisplayText>() {
            @Override
            public void onChangeEvent(BarcodeView source, DisplayText oldValue, DisplayText newValue) {
                source.keyView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        vm.barcodeBitmap.bindAndFire(this, new IPEChangeEventListener<BarcodeView, Bitmap>() {
            @Override
            public void onChangeEvent(BarcodeView source, Bitmap oldValue, Bitmap newValue) {
                source.barcodeImage.setImageBitmap(newValue);
            }
        });

        vm.barcodeVisible.bindAndFire(this, new IPEChangeEventListener<BarcodeView, Boolean>() {
            @Override
            public void onChangeEvent(BarcodeView source, Boolean oldValue, Boolean newValue) {
                // A null Boolean falls to GONE, the same as false.
                source.setVisibility(Boolean.TRUE.equals(newValue) ? VISIBLE : GONE);
            }
        });
    }
}
