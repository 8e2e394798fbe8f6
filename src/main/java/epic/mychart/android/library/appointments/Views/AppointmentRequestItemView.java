/*
 * Shows one appointment request in a list, switching between an approved layout with a schedule
 * button and a pending layout with title, date, status, a linked phone number and an optional
 * extra-action button. Every constructor inflates the layout and caches the child views through
 * initViews, so setViewModel can rely on them. setViewModel accepts only an
 * AppointmentRequestViewModel, stores it and fills the views from getters that take this view's
 * Context. Button clicks call back into whatever view model is stored when the click happens.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentRequestViewModel;
import epic.mychart.android.library.appointments.ViewModels.ItemViewModel;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * A custom FrameLayout that has views displaying information specific to an Appointment Request.
 */

public class AppointmentRequestItemView extends FrameLayout implements AppointmentListItemView {

    /**
     * setViewModel toggles both layouts on every accepted bind, so exactly one of them is visible
     * afterwards.
     */
    private LinearLayout pendingLayout, approvedLayout;
    private LegacyCoreButton additionalActionsButton, scheduleButton;
    private ImageView calendarImage;
    private TextView titleText, dateText, statusText, additionalActionsInfo, phoneText, scheduleText;

    /**
     * The click listeners read this field when clicked rather than capturing a model, so binding a
     * new model redirects clicks without creating new listeners.
     */
    private AppointmentRequestViewModel viewModel;

    /**
     * Constructor for an AppointmentRequestItemView.
     */
    public @Keep AppointmentRequestItemView(Context context) {
        super(context);
        // Each constructor has to call initViews, since setViewModel dereferences the cached child
        // views without null checks.
        initViews();
    }

    /**
     * Constructor for an AppointmentRequestItemView.
     */
    public AppointmentRequestItemView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initViews();
    }

    /**
     * Constructor for an AppointmentRequestItemView
     */
    public AppointmentRequestItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        initViews();
    }

    /**
     * Initializes the AppointmentRequestItemView by inflating the XML layout and setting the colors.
     */
    private void initViews() {
        // Inflating with this as the root attaches the layout to this view, so the lookups below
        // find its children.
        View view = inflate(getContext(), R.layout.wp_apt_item_appointment_request, this);

        this.titleText = (TextView)view.findViewById(R.id.wp_appointment_request_title);
        this.dateText = (TextView)view.findViewById(R.id.wp_appointment_request_date);
        this.pendingLayout = (LinearLayout)view.findViewById(R.id.wp_appointment_request_pending_layout);
        this.statusText = (TextView)view.findViewById(R.id.wp_appointment_request_status);
        this.additionalActionsInfo = (TextView)view.findViewById(R.id.wp_appointment_request_additional_actions_info);
        this.phoneText = (TextView)view.findViewById(R.id.wp_appointment_request_phone_text);
        this.additionalActionsButton = (LegacyCoreButton)view.findViewById(R.id.wp_appointment_request_additional_actions);
        this.approvedLayout = (LinearLayout)view.findViewById(R.id.wp_appointment_request_approved_layout);
        this.calendarImage = (ImageView)view.findViewById(R.id.wp_appointment_request_calendar_image);
        this.scheduleText = (TextView)view.findViewById(R.id.wp_appointment_request_schedule_text);
        this.scheduleButton = (LegacyCoreButton)view.findViewById(R.id.wp_appointment_request_schedule_button);

        // Set the colors
        final IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme, the background and title keep the colors from the layout; the
        // title tint is only applied here, once per view.
        if (theme != null) {
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            titleText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    /**
     * Sets the view model for this AppointmentRequestItemView. Also updates the view to contain the information in the view model.
     * @param viewModel - Needs to be a view model of type AppointmentRequestViewModel. Is unused otherwise.
     */
    @Override
    public void setViewModel(ItemViewModel viewModel) {
        // Any other model type returns before unbinding, so the previous model and its displayed
        // content stay in place.
        if (!(viewModel instanceof AppointmentRequestViewModel)) {
            return;
        }

        this.viewModel = (AppointmentRequestViewModel)viewModel;
        // Removes bindings registered against this view before it is filled for the new model.
        PEBindingManager.unbindAll(this);
        Context context = getContext();

        // If the request has been approved, change its layout
        if (((AppointmentRequestViewModel) viewModel).isApproved()) {
            // The approved path only fills the schedule image, text and button; the pending views
            // keep whatever they held, hidden.
            this.pendingLayout.setVisibility(GONE);
            this.approvedLayout.setVisibility(VISIBLE);

            this.calendarImage.setImageResource(R.drawable.calendarwithcheckmark);
            String scheduleTextString = this.viewModel.getScheduleText(context);
            AuditLogger.setText(this.scheduleText, scheduleTextString);
            this.scheduleButton.setVisibility(VISIBLE);
            this.scheduleButton.setText(R.string.wp_appointments_list_appointment_requests_schedule_button_label);
            // A new listener replaces any earlier one each time an approved request is bound.
            this.scheduleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so the click goes to the model bound most
                    // recently.
                    AppointmentRequestViewModel requestViewModel = AppointmentRequestItemView.this.viewModel;
                    if (requestViewModel != null) {
                        requestViewModel.onScheduleClicked();
                    }
                }
            });
            // Returning here keeps the pending-layout code below from running for an approved
            // request.
            return;
        }

        // If we reach here, then the request has not been approved yet
        this.approvedLayout.setVisibility(GONE);
        this.pendingLayout.setVisibility(VISIBLE);
        AuditLogger.setText(this.titleText, this.viewModel.getTitleText(context));
        AuditLogger.setText(this.dateText, this.viewModel.getDateText(context));
        AuditLogger.setText(this.statusText, this.viewModel.getStatusText(context));
        AuditLogger.setText(this.phoneText, this.viewModel.getPhoneText(context));

        // Linkify works on the text already in the view, so it has to follow setting the phone
        // text; matches of the phone pattern become tel: links.
        Linkify.addLinks(this.phoneText, Patterns.PHONE,"tel:",
                Linkify.sPhoneNumberMatchFilter,
                Linkify.sPhoneNumberTransformFilter);
        // Without LinkMovementMethod the link spans would be shown but would not respond to taps.
        this.phoneText.setMovementMethod(LinkMovementMethod.getInstance());

        // getAppointmentInfo must be non-null; a null or empty name hides the extra-action text
        // and button instead of showing them.
        if (!TextUtil.isNullOrEmpty(this.viewModel.getAppointmentInfo().getName())) {
            AuditLogger.setText(this.additionalActionsInfo, this.viewModel.getAdditionalActionsInfo(context));
            this.additionalActionsInfo.setVisibility(VISIBLE);
            this.additionalActionsButton.setIcon(R.drawable.curved_arrow);
            this.additionalActionsButton.setVisibility(VISIBLE);
            this.additionalActionsButton.setText(this.viewModel.getActionButtonText(context));

            this.additionalActionsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppointmentRequestViewModel requestViewModel = AppointmentRequestItemView.this.viewModel;
                    if (requestViewModel != null) {
                        requestViewModel.onAdditionalActionsClicked();
                    }
                }
            });
        } else {
            // Both are hidden explicitly so a view previously bound to a request with a name does
            // not keep showing that request's action.
            this.additionalActionsButton.setVisibility(GONE);
            this.additionalActionsInfo.setVisibility(GONE);
        }
    }
}
