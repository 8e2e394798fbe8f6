package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AppointmentRequest;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * A view model for an appointment request
 */
public class AppointmentRequestViewModel implements ItemViewModel {

    private AppointmentRequest appointmentRequest;
    private AppointmentRequestListener listener;
    private DisplayText scheduleText;
    private DisplayText titleText;
    private DisplayText submittedDateText;
    private DisplayText statusText;
    private DisplayText responsiblePhoneText;
    private DisplayText additionalActionsInstructions;
    private DisplayText additionalActionsDetails;
    /**
     * Only the pending-count constructor, with a positive count, sets this to true. Single-request
     * view models stay not visible.
     */
    private Boolean visible = false;

    /**
     * Initialize an appointment request cell model specifically for showing the pending request.
     * @param pendingRequestCount The number of pending requests (1 or more)
     */
    public AppointmentRequestViewModel(final int pendingRequestCount, AppointmentRequestListener listener) {
        // A count of zero or less leaves the model not visible, with no listener and no text.
        if (pendingRequestCount <= 0) {
            return;
        }

        this.visible = true;

        this.listener = listener;

        // Schedule text
        this.scheduleText = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                // The plural form follows pendingRequestCount; for example, in English 1 selects
                // the singular form and 3 the plural.
                return context.getResources().getQuantityString(
                        R.plurals.wp_appointments_list_appointment_requests_schedule_text,
                        pendingRequestCount);
            }
        });
    }

    /**
     * Initializes an appointment request cell model for a single appointment requests.
     * @param appointmentRequest The appointment request to draw description data from.
     */
    public AppointmentRequestViewModel(AppointmentRequest appointmentRequest, AppointmentRequestListener listener) {
        // Only this constructor sets appointmentRequest. The title is always present; every other
        // text is set only when its source data is non-empty.
        this.appointmentRequest = appointmentRequest;

        this.listener = listener;

        // Title text
        this.titleText = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                // The name is read when the text is resolved, not at construction. An empty name
                // falls back to the pending label.
                if (!TextUtil.isNullOrEmpty(appointmentRequest.getName())) {
                    return appointmentRequest.getName();
                } else {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_pending_label);
                }
            }
        });

        // Submitted date text
        final String submittedDate = DateUtil.formatDate(
                appointmentRequest.getOrderedDate(),
                DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);

        // The date is formatted once, here. An empty result leaves submittedDateText null.
        if (!TextUtil.isNullOrEmpty(submittedDate)) {
            this.submittedDateText = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                @Override
                public String getText(Context context) {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_submitted_date_text, submittedDate);
                }
            });
        }

        // Status text
        if (!TextUtil.isNullOrEmpty(appointmentRequest.getStatus())) {
            this.statusText = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                @Override
                public String getText(Context context) {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_status_text, appointmentRequest.getStatus());
                }
            });
        }

        // Responsible phone instructions
        if (!TextUtil.isNullOrEmpty(appointmentRequest.getResponsiblePhone())) {
            this.responsiblePhoneText = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                @Override
                public String getText(Context context) {
                    return StringUtils.getFormattedString(
                            context,
                            R.string.wp_appointments_list_appointment_requests_responsible_phone_instructions,
                            appointmentRequest.getResponsiblePhone());
                }
            });
        }

        // Additional actions
        if (!TextUtil.isNullOrEmpty(appointmentRequest.getFdiID())) {
            // Both texts are set together, and only when getFdiID is non-empty. Neither text
            // includes the ID itself.
            this.additionalActionsInstructions = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                @Override
                public String getText(Context context) {
                    return context.getString(
                            R.string.wp_appointments_list_appointment_requests_additional_actions_instructions);
                }
            });

            this.additionalActionsDetails = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                @Override
                public String getText(Context context) {
                    return context.getString(
                            R.string.wp_appointments_list_appointment_requests_additional_actions_details);
                }
            });
        }
    }

    public Boolean isVisible() {
        return visible;
    }

    /**
     * @return The appointment request this view model is based on, if any. Null otherwise.
     */
    @Nullable public AppointmentRequest getAppointmentRequest() {
        return appointmentRequest;
    }

    /**
     * @return The pending title text, if any. Null otherwise.
     */
    @Nullable public String getTitle(Context context) {
        // Returns null for the pending-count variant, which never sets a title.
        if (titleText == null) {
            return null;
        }

        return titleText.getString(context);
    }

    /**
     * @return The schedule text, if any. Null otherwise.
     */
    @Nullable public String getScheduleText(Context context) {
        // Returns null for the single-request variant, which never sets schedule text.
        if (scheduleText == null) {
            return null;
        }

        return scheduleText.getString(context);
    }

    /**
     * @return The submitted date text, if any. Null otherwise.
     */
    @Nullable public String getSubmittedDateText(Context context) {
        if (submittedDateText == null) {
            return null;
        }

        return submittedDateText.getString(context);
    }

    /**
     * @return The status text, if any. Null otherwise.
     */
    @Nullable public String getStatusText(Context context) {
        if (statusText == null) {
            return null;
        }

        return statusText.getString(context);
    }

    /**
     * @return The responsible phone text, if any. Null otherwise.
     */
    @Nullable public String getResponsiblePhoneText(Context context) {
        if (responsiblePhoneText == null) {
            return null;
        }

        return responsiblePhoneText.getString(context);
    }

    /**
     * @return The additional actions instructions, if any. Null otherwise.
     */
    @Nullable public String getAdditionalActionsInstructions(Context context) {
        if (additionalActionsInstructions == null) {
            return null;
        }

        return additionalActionsInstructions.getString(context);
    }

    /**
     * @return The additional actions details, if any. Null otherwise.
     */
    @Nullable public String getAdditionalActionsDetails(Context context) {
        if (additionalActionsDetails == null) {
            return null;
        }

        return additionalActionsDetails.getString(context);
    }

    /**
     * Handles click on the entire row.
     */
    @SuppressWarnings("unused")
    public void onRequestClicked() {
        // Clicks are dropped when no listener was given. For the pending-count variant, the
        // request passed to the listener is null.
        if (listener == null) {
          return;
        }

        listener.onRequestSelected(appointmentRequest);
    }

    /**
     * Handles click on the schedule button.
     */
    @SuppressWarnings("unused")
    public void onScheduleClicked() {
        if (listener == null) {
          return;
        }

        listener.onScheduleClicked();
    }

    public interface AppointmentRequestListener {
        /**
         * Called when an appointment request row is selected
         */
        void onRequestSelected(AppointmentRequest appointmentRequest);

        /**
         * Called when the schedule button is clicked on the pending request section
         */
        void onScheduleClicked();
    }
}
