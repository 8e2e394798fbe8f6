/*
 * Shows a branded one-line banner whose text and leading icon follow a visit-mode view model. The
 * banner row is inflated once and given the theme's tint color as its background. setViewModel
 * ignores any other view model type, drops earlier bindings, and binds the text and the icon
 * resource id. Both listeners do nothing while the view has no context.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitModeViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

public class TelehealthVisitModeBannerView extends FrameLayout implements BannerBindableView {
    private TextView titleView;

    @Keep
    public TelehealthVisitModeBannerView(Context context) {
        super(context);
        initView();
    }

    public TelehealthVisitModeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TelehealthVisitModeBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflating with no parent drops the layout params of the inflated root, so explicit ones
        // are supplied: full width, and a height that fits the content.
        View view = View.inflate(getContext(), R.layout.wp_future_appointment_video_indicator_view, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        titleView = view.findViewById(R.id.wp_video_visit_indicator_label);

        // The color is set on the inflated row rather than on this frame; with no current theme
        // the row keeps the background from its layout.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // Any other view model type returns early and leaves the existing bindings in place.
        if (!(viewModel instanceof VisitModeViewModel)) {
            return;
        }

        final VisitModeViewModel vm = (VisitModeViewModel) viewModel;
        // Unbinding before binding stops a reused banner from still reacting to a previous view
        // model.
        PEBindingManager.unbindAll(this);

        vm.visitModeText.bindTo(this, new IPEChangeEventListener<TelehealthVisitModeBannerView, DisplayText>() {
            @Override
            public void onChangeEvent(TelehealthVisitModeBannerView source, DisplayText oldValue, DisplayText newValue) {
                updateSubtitle(source, oldValue, newValue);
            }

            private void updateSubtitle(TelehealthVisitModeBannerView source, DisplayText oldValue, DisplayText newValue) {
                if (source.getContext() == null) {
                    return;
                }
                String subtitle = newValue != null ? newValue.getText(source.getContext()) : null;
                source.titleView.setText(subtitle);
            }
        });

        vm.buttonIcon.bindTo(this, new IPEChangeEventListener<TelehealthVisitModeBannerView, Integer>() {
            @Override
            public void onChangeEvent(TelehealthVisitModeBannerView source, Integer oldValue, Integer newValue) {
                updateIcon(source, oldValue, newValue);
            }

            private void updateIcon(TelehealthVisitModeBannerView source, Integer oldValue, Integer newValue) {
                if (source.getContext() == null) {
                    return;
                }
                // A resource id of 0 means no icon, so the text is shown alone.
                Drawable icon =  (newValue != 0) ? source.getContext().getResources().getDrawable(newValue) : null;
                if (icon != null) {
                    // setCompoundDrawablesRelative draws with the drawable's own bounds, so they
                    // are set here to a fixed 90 by 90 pixel square before the icon is tinted with
                    // the white resource color.
                    icon.setBounds(0, 0, 90, 90);
                    icon.setTint(getResources().getColor(R.color.wp_White));
                }
                // Relative placement puts the icon at the start edge, which is the left in
                // left-to-right layouts and the right in right-to-left ones; a null icon removes
                // any earlier one.
                source.titleView.setCompoundDrawablesRelative(icon, null, null, null);
            }
        });
    }
}
