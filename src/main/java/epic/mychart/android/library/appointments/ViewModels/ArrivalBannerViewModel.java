/*
 * Drives an arrival status banner for one appointment. Colors, icon, title, body, action label and
 * whether the action is offered all follow the appointment's arrival status: checked in, signed
 * in, or anything else. applyTheme computes all of them and runs at construction and again on
 * every appointment event. Colors come from the organization's theme through the application
 * context right away. The three texts are LambdaText providers resolved later against a display
 * context. A tap on the action goes through onActionClicked to an ArrivalBannerListener, which
 * gets details or check-in depending on the status.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * The view model for an arrival status card.
 */
public class ArrivalBannerViewModel implements AppointmentViewModel {

    /**
     * Specifies whether or not the check-in button should be available.
     *
     * @param appointment the appointment being checked.
     * @return true if check-in is enabled, false if not.
     */
    public static boolean isCheckInEnabled(Appointment appointment) {
        return AppointmentDisplayManager.isArrivalCheckInAvailable(appointment);
    }

    private Appointment appointment;

    /**
     * These keep their initial values (null texts, zero colors and icon, not actionable) until
     * applyTheme finds a theme. The no-argument constructor never calls applyTheme, so an instance
     * built that way stays empty until onAppointmentEvent runs.
     */
    public final PEChangeObservable<DisplayText> bannerTitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> bannerBody = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> isActionable = new PEChangeObservable<>(false);
    public final PEChangeObservable<DisplayText> actionLabel = new PEChangeObservable<>(null);

    public final PEChangeObservable<Integer> textColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> backgroundColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> iconResId = new PEChangeObservable<>(0);

    public ArrivalBannerViewModel() {}

    /**
     * Stores the listener directly, while setListener filters by type.
     */
    public ArrivalBannerViewModel(Appointment appointment, ArrivalBannerListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        applyTheme(appointment);
    }

    /**
     * Applies a context to this view model such that it can retrieve organization-specific branding
     * information, if applicable.
     *
     * @param appointment the appointment used to configure the view model.
     */
    private void applyTheme(Appointment appointment) {
        // The theme is looked up through the organization context and then the organization. If
        // any link is missing the method returns before changing any observable, so every field
        // keeps its previous value.
        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
            ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }
        if (theme == null) {
            return;
        }

        // Colors are resolved now with the application context, while the texts below use the
        // context passed in when they are displayed.
        Context context = MyChartManager.applicationContext;

        int textColorValue;
        int backgroundValue;
        int arrivalIconResourceId;
        // Computed once per applyTheme call and captured by the text providers, so the body and
        // action label use this value instead of recomputing it at display time.
        final boolean isECheckInActionRequired = AppointmentDisplayManager.isECheckInActionRequired(appointment);
        // Every status except checked in and signed in is actionable. Those two are actionable
        // only while an e-check-in action is still required.
        boolean isActionable = true;

        switch (appointment.getArrivalStatus()) {
            // The default branch covers every status other than CHECKEDIN and SIGNEDIN, including
            // DEFAULT, and uses black text on the warning background with the alert icon.
            default:
                textColorValue = context.getColor(R.color.wp_Black);
                backgroundValue = theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
                arrivalIconResourceId = R.drawable.wp_announcements_alert;
                break;
            case CHECKEDIN:
                textColorValue = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_TEXT_COLOR);
                backgroundValue = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR);
                arrivalIconResourceId = R.drawable.wp_icon_circle_check_outline;
                isActionable = isECheckInActionRequired;
                break;
            case SIGNEDIN:
                textColorValue = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
                backgroundValue = theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
                arrivalIconResourceId = R.drawable.wp_icon_blue_arrow;
                isActionable = isECheckInActionRequired;
                break;
        }

        this.isActionable.setValue(isActionable);
        this.textColor.setValue(textColorValue);
        this.backgroundColor.setValue(backgroundValue);
        this.iconResId.setValue(arrivalIconResourceId);

        bannerTitle.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                switch (appointment.getArrivalStatus()) {
                    default:
                        // For statuses other than checked in and signed in, the title names the
                        // selected patient when the user has a proxy context. With no selected
                        // patient context it falls back to the plain title.
                        if (!WPUser.getCurrentUserOrNew().hasProxyContext()) {
                            return context.getString(R.string.wp_appointment_arrival_banner_title);
                        }
                        PatientContext patientContext = WPUser.getSelectedPatientContext();
                        if (patientContext != null) {
                            return context.getString(R.string.wp_appointment_arrival_banner_title_proxy_subject,
                                    patientContext.getPatient().getNickname());
                        }
                        return context.getString(R.string.wp_appointment_arrival_banner_title);
                    case CHECKEDIN:
                        return context.getString(R.string.wp_appointment_arrival_banner_title_checked_in);
                    case SIGNEDIN:
                        return context.getString(R.string.wp_appointment_arrival_next_step_extra_steps_title);
                }
            }
        }));

        bannerBody.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                String bodyText;
                // Each status follows a fallback chain that ends in a string resource, so bodyText
                // is always assigned before the trim below.
                switch (appointment.getArrivalStatus()) {
                    default:
                        // The appointment's own next-step instructions are used when non-empty.
                        // Otherwise a proxy user with a selected patient gets a body naming that
                        // patient, and that body is returned directly without the final trim.
                        String modifiedInstructions = appointment.getPatientNextStepInstructions();
                        if (TextUtil.isNullOrEmpty(modifiedInstructions)) {
                            if (!WPUser.getCurrentUserOrNew().hasProxyContext()) {
                                modifiedInstructions = context.getString(R.string.wp_appointment_arrival_banner_body);
                            } else {
                                PatientContext patientContext = WPUser.getSelectedPatientContext();
                                if (patientContext != null) {
                                    return context.getString(R.string.wp_appointment_arrival_banner_body_proxy_subject,
                                            patientContext.getPatient().getNickname());
                                } else {
                                    return context.getString(R.string.wp_appointment_arrival_banner_body);
                                }
                            }
                        }
                        bodyText = modifiedInstructions;
                        break;
                    case CHECKEDIN:
                        // Checked in: the instructions come first, then the e-check-in body label,
                        // then the generic checked-in message when that label is blank.
                        String checkedInInstructions = appointment.getPatientNextStepInstructions();
                        if (TextUtil.isNullOrEmpty(checkedInInstructions)) {
                            checkedInInstructions = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.BODY);
                            if (checkedInInstructions.isBlank()) {
                                checkedInInstructions = context.getString(R.string.wp_appointment_arrival_nextstep_checkedin_message);
                            }
                        }
                        bodyText = checkedInInstructions;
                        break;
                    case SIGNEDIN:
                        // Signed in: the instructions come first, then the e-check-in body label.
                        // When that label is blank, the message depends on whether e-check-in is
                        // still required, and embeds the e-check-in title when it is.
                        String signedInInstructions = appointment.getPatientNextStepInstructions();
                        if (TextUtil.isNullOrEmpty(signedInInstructions)) {
                            String modInstructions = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.BODY);
                            if (modInstructions.isBlank()) {
                                if (isECheckInActionRequired) {
                                    String eCheckInTitle = AppointmentDisplayManager.getECheckInTitle(context, appointment);
                                    modInstructions = context.getString(R.string.wp_appointment_arrival_next_step_echeckin_message, eCheckInTitle);
                                } else {
                                    modInstructions = context.getString(R.string.wp_appointment_arrival_nextstep_default_message);
                                }
                            }
                            signedInInstructions = modInstructions;
                        }
                        bodyText = signedInInstructions;
                        break;
                }
                // Removes leading and trailing whitespace from whichever text was chosen,
                // server-provided instructions included.
                return bodyText.trim();
            }
        }));

        actionLabel.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                // Computed for every status but used only for checked in and signed in. A blank
                // ACTION label falls back to the e-check-in title.
                String buttonText = AppointmentDisplayManager.getECheckInLabel(context, appointment, AppointmentDisplayManager.eCheckInLabelType.ACTION);
                if (buttonText.isBlank()) {
                    buttonText = AppointmentDisplayManager.getECheckInTitle(context, appointment);
                }
                switch (appointment.getArrivalStatus()) {
                    // Other statuses use the fixed banner button text, with the proxy variant
                    // naming the selected patient.
                    default:
                        if (!WPUser.getCurrentUserOrNew().hasProxyContext()) {
                            return context.getString(R.string.wp_appointment_arrival_banner_button);
                        }
                        PatientContext patientContext = WPUser.getSelectedPatientContext();
                        if (patientContext != null) {
                            return context.getString(R.string.wp_appointment_arrival_banner_button_proxy_subject, patientContext.getPatient().getNickname());
                        }
                        return context.getString(R.string.wp_appointment_arrival_banner_button);
                    case CHECKEDIN:
                        // The empty label here and isActionable both come from the same flag, so
                        // the label is empty exactly when the banner is not actionable for these
                        // statuses.
                        if (isECheckInActionRequired) {
                            return buttonText;
                        } else {
                            return "";
                        }
                    case SIGNEDIN:
                        if (isECheckInActionRequired) {
                            return buttonText;
                        } else {
                            return "";
                        }
                }
            }
        }));
    }

    /**
     * Called when the primary action is requested from the button.
     */
    public void onActionClicked() {
        // Does nothing without a listener, an appointment and a non-empty CSN. An instance from
        // the no-argument constructor has no appointment until an event arrives.
        if (listener != null && appointment != null && !TextUtil.isNullOrEmpty(appointment.getCsn())) {
            // Only DEFAULT opens details. Any other status, checked in and signed in included,
            // requests check-in.
            if (appointment.getArrivalStatus() == Appointment.ArrivalStatus.DEFAULT) {
                listener.onDetailsRequested(appointment);
            } else {
                listener.onCheckInRequested(appointment);
            }
        }
    }

    private ArrivalBannerListener listener;

    @Override
    public void setListener(Object listener) {
        // Objects that are not an ArrivalBannerListener are ignored, and the current listener is
        // kept.
        if (listener instanceof ArrivalBannerListener) {
            this.listener = (ArrivalBannerListener)listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentHolder holder) {
        // Replaces the appointment and rebuilds every observable from it. If no theme is available
        // the old display values remain, while onActionClicked already uses the new appointment.
        appointment = holder.appointment;
        applyTheme(appointment);
    }

    /**
     * An interface defining all click based actions on the views attached to this view model.
     */
    public interface ArrivalBannerListener {
        /**
         * Called when the banner action is tapped and the arrival status is not DEFAULT.
         *
         * @param appointment the appointment being checked in.
         */
        void onCheckInRequested(Appointment appointment);

        /**
         * Called when the banner action is tapped and the arrival status is DEFAULT.
         *
         * @param appointment the appointment being viewed.
         */
        void onDetailsRequested(Appointment appointment);
    }
}
