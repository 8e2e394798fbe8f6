/*
 * Shows an arrival or check-in status banner driven by an arrival banner view model: a title, body
 * text, an icon, a colored background and an optional action button. setViewModel accepts only
 * that view model type and keeps it in a field. It then drops earlier bindings and binds seven
 * properties, each to one visual part. Most listeners skip null values and so leave the previous
 * color, icon or label in place, while the title and body pass null on. The action button reads
 * the stored view model at tap time rather than the one in place when it was bound.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.ArrivalBannerViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.AuditLogger;

public class UpcomingAppointmentArrivalView extends FrameLayout implements BannerBindableView {
    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView bodyView;
    private LegacyCoreButton actionButton;
    private ImageView iconView;
    private ArrivalBannerViewModel viewModel;

    @Keep
    public UpcomingAppointmentArrivalView(Context context) {
        super(context);
        initView();
    }

    public UpcomingAppointmentArrivalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UpcomingAppointmentArrivalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * All five children come from one layout inflated into this frame; rootLayout supplies the
     * background that the color binding recolors.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.wp_upcoming_appt_arrival_view, this);

        rootLayout = findViewById(R.id.wp_check_in_status_root_linearlayout);
        titleView = findViewById(R.id.wp_check_in_status_title);
        bodyView = findViewById(R.id.wp_check_in_status_body);
        actionButton = findViewById(R.id.wp_check_in_status_action_button);
        iconView = findViewById(R.id.wp_check_in_status_icon);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // Other view model types return early, leaving the stored view model and its bindings as
        // they were.
        if (!(viewModel instanceof ArrivalBannerViewModel)) {
            return;
        }

        // The field is set before binding because the action button's click handler reads it when
        // tapped.
        this.viewModel = (ArrivalBannerViewModel) viewModel;
        // Unbinding clears listeners from any previous model, so a reused banner shows only this
        // model's values.
        PEBindingManager.unbindAll(this);

        this.viewModel.bannerTitle.bindTo(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, DisplayText>() {
            @Override
            public void onChangeEvent(UpcomingAppointmentArrivalView source, DisplayText oldValue, DisplayText newValue) {
                updateTitle(source, oldValue, newValue);
            }

            private void updateTitle(UpcomingAppointmentArrivalView source, DisplayText oldValue, DisplayText newValue) {
                // Unlike the color and icon bindings, a null title is not skipped; it is passed on
                // as null text.
                AuditLogger.setText(source.titleView, newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        this.viewModel.bannerBody.bindTo(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, DisplayText>() {
            @Override
            public void onChangeEvent(UpcomingAppointmentArrivalView source, DisplayText oldValue, DisplayText newValue) {
                updateBody(source, oldValue, newValue);
            }

            private void updateBody(UpcomingAppointmentArrivalView source, DisplayText oldValue, DisplayText newValue) {
                // The body follows the same rule as the title: a null value is passed on as null
                // text.
                AuditLogger.setText(source.bodyView, newValue == null ? null : newValue.getText(source.getContext()));
            }
        });

        this.viewModel.textColor.bindTo(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>() {
            @Override
            public void onChangeEvent(UpcomingAppointmentArrivalView source, Integer oldValue, Integer newValue) {
                updateTextColor(source, oldValue, newValue);
            }

            private void updateTextColor(UpcomingAppointmentArrivalView source, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    // The text color applies to the title only; the body's color is not changed
                    // here.
                    titleView.setTextColor(newValue);
                }
            }
        });

        // Set the background color of the check-in status container.
        this.viewModel.backgroundColor.bindTo(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>() {
            @Override
            public void onChangeEvent(UpcomingAppointmentArrivalView source, Integer oldValue, Integer newValue) {
                updateBackgroundColor(source, oldValue, newValue);
            }

            private void updateBackgroundColor(UpcomingAppointmentArrivalView source, Integer oldValue, Integer newValue) {
                // Only a GradientDrawable background can be recolored here. Any other background
                // type is left untouched, and so is the color when the value is null.
                Drawable background = rootLayout.getBackground();
                if (background instanceof GradientDrawable) {
                    // mutate gives this view its own drawable state, so changing the color does
                    // not also recolor other views that load the same drawable resource.
                    GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
                    if (newValue != null) {
                        gradientDrawable.setColor(newValue);
                    }
                }
            }
        });

        // Set the check-in status icon.
        this.viewModel.iconResId.bindTo(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>() {
            @Override
            public void onChangeEvent(UpcomingAppointmentArrivalView source, Integer oldValue, Integer newValue) {
                updateIcon(source, oldValue, newValue);
            }

            private void updateIcon(UpcomingAppointmentArrivalView source, Integer oldValue, Integer newValue) {
                // A null resource id keeps the icon that is already shown.
                if (newValue != null) {
                    iconView.setImageResource(newValue);
                }
            }
        });

        // When actionable is true, the button should be clickable else hidden
        this.viewModel.isActionable.bindTo(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Boolean>() {
            @Override
            public void onChangeEvent(UpcomingAppointmentArrivalView source, Boolean oldValue, Boolean newValue) {
                updateActionable(source, oldValue, newValue);
            }

            private void updateActionable(UpcomingAppointmentArrivalView source, Boolean oldValue, Boolean newValue) {
                // A null flag counts as not actionable, so the button is hidden with GONE and
                // gives up its space.
                if (newValue != null && newValue) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The handler looks up the stored view model at tap time and does
                            // nothing if it is missing.
                            ArrivalBannerViewModel viewModel = UpcomingAppointmentArrivalView.this.viewModel;
                            if (viewModel == null) {
                                return;
                            }
                            viewModel.onActionClicked();
                        }
                    });
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            }
        });

        this.viewModel.actionLabel.bindTo(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, DisplayText>() {
            @Override
            public void onChangeEvent(UpcomingAppointmentArrivalView source, DisplayText oldValue, DisplayText newValue) {
                updateActionLabel(source, oldValue, newValue);
            }

            private void updateActionLabel(UpcomingAppointmentArrivalView source, DisplayText oldValue, DisplayText newValue) {
                // A null label keeps the previous button text. This binding does not depend on
                // visibility, so the text can be set while the button is hidden.
                if (newValue != null) {
                    actionButton.setText(newValue.getText(source.getContext()));
                }
            }
        });
    }
}
