/*
 * Renders the time part of an appointment: an arrival line with a share icon, the start time and
 * duration, and up to two action buttons. setViewModel reads everything from the actions view
 * model in one pass and styles the start time by whether arrival text exists. It also shows or
 * hides each row and button according to which values and actions are present. The click handlers
 * read the stored view model when tapped, so they act on the model most recently passed in.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionsViewModel;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.utilities.AuditLogger;

public class TimeView extends LinearLayout {
    private LinearLayout arrivalInfoContainer;
    private AppointmentActionsViewModel viewModel;
    private TextView arrivalTimeLabel;
    private ImageView earlyArrivalIcon;
    private TextView startTimeLabel;
    private TextView durationLabel;
    private LinearLayout iconButtonContainer;
    private LegacyCoreButton cancelButton;
    private LegacyCoreButton calendarButton;

    @Keep
    public TimeView(Context context) {
        super(context);
        initView();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The early-arrival image is tinted once here rather than on each bind.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.wp_apt_future_appointment_time, this);

        arrivalInfoContainer = findViewById(R.id.wp_arrival_info_container);
        arrivalTimeLabel = findViewById(R.id.wp_arrival_time_label);
        earlyArrivalIcon = findViewById(R.id.wp_early_arrival_reason_button_image_view);

        startTimeLabel = findViewById(R.id.wp_start_time_label);
        durationLabel = findViewById(R.id.wp_duration_label);

        iconButtonContainer = findViewById(R.id.wp_icon_button_container);
        cancelButton = findViewById(R.id.wp_cancel_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        Context context = this.getContext();
        UiUtil.tintDrawable(context, earlyArrivalIcon.getDrawable());
    }

    public void setViewModel(final AppointmentActionsViewModel viewModel) {
        // Stored so that the click handlers below look up the model at tap time instead of
        // capturing this argument.
        this.viewModel = viewModel;
        final Context context = getContext();

        String detailText = viewModel.getDetailText(context);

        // The arrival label is written even when the text is empty, which replaces any text left
        // from an earlier model.
        AuditLogger.setText(arrivalTimeLabel, detailText);
        // Without arrival text, the start time becomes the headline, in the larger title style and
        // primary color. With arrival text, the start time steps down to the secondary callout
        // style so that the arrival line leads.
        if (StringUtils.isNullOrEmpty(detailText)) {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Title3);
            startTimeLabel.setTextColor(UiUtil.getColorFromAttribute(context, android.R.attr.textColorPrimary));
        } else {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Callout_Secondary);
            startTimeLabel.setTextColor(UiUtil.getColorFromAttribute(context, android.R.attr.textColorSecondary));
        }

        // Whether sharing is allowed controls the icon. When sharing is not allowed, the listener
        // is removed as well, so the hidden icon keeps no handler from an earlier model.
        if (viewModel.canShare(context)) {
            earlyArrivalIcon.setVisibility(View.VISIBLE);
            earlyArrivalIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppointmentActionsViewModel currentViewModel = TimeView.this.viewModel;
                    if (currentViewModel != null) {
                        currentViewModel.shareAppointment(context);
                    }
                }
            });
        } else {
            earlyArrivalIcon.setVisibility(View.GONE);
            earlyArrivalIcon.setOnClickListener(null);

        }

        // The arrival row is hidden only when both of its parts would be empty. For example, empty
        // detail text with sharing allowed still shows the row with just the icon. Detail text
        // without sharing shows the row with text only.
        if (StringUtils.isNullOrEmpty(detailText) && !viewModel.canShare(context)) {
            arrivalInfoContainer.setVisibility(View.GONE);
        } else {
            arrivalInfoContainer.setVisibility(View.VISIBLE);
        }

        AuditLogger.setText(startTimeLabel, viewModel.getTitleText(context));
        AuditLogger.setText(durationLabel, viewModel.getSubtitleText(context));

        // The primary action fills the button held in cancelButton and triggers the cancellation
        // action; its text and icon come from the action itself.
        ActionViewModel primaryAction = viewModel.getPrimaryAction();
        if (primaryAction == null) {
            cancelButton.setOnClickListener(null);
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(primaryAction.getText(context));
            cancelButton.setIcon(primaryAction.getIcon(context));
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppointmentActionsViewModel currentViewModel = TimeView.this.viewModel;
                    if (currentViewModel != null) {
                        currentViewModel.performCancellationAction();
                    }
                }
            });
        }
        // The content description comes from the actions view model and is set whether or not the
        // button is visible.
        cancelButton.setContentDescription(viewModel.getAccessibilityText(context));

        // The secondary action fills calendarButton, and tapping it calls onDetailsClicked on the
        // current model.
        ActionViewModel secondaryAction = viewModel.getSecondaryAction();
        if (secondaryAction == null) {
            calendarButton.setOnClickListener(null);
            calendarButton.setVisibility(View.GONE);
        } else {
            calendarButton.setVisibility(View.VISIBLE);
            calendarButton.setText(secondaryAction.getText(context));
            calendarButton.setIcon(secondaryAction.getIcon(context));
            calendarButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppointmentActionsViewModel currentViewModel = TimeView.this.viewModel;
                    if (currentViewModel != null) {
                        currentViewModel.onDetailsClicked();
                    }
                }
            });
        }

        // The button row collapses only when neither action exists; a single action keeps the row
        // visible.
        if (secondaryAction == null && primaryAction == null) {
            iconButtonContainer.setVisibility(View.GONE);
        } else {
            iconButtonContainer.setVisibility(View.VISIBLE);
        }
    }
}
