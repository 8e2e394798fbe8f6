/*
 * Builds the banner shown for an appointment that was just scheduled, filling fields inherited
 * from BannerViewModel. setAppointment accepts only appointments that pass isJustScheduled. Any
 * other appointment is ignored: nothing is stored and nothing is published, so earlier state stays
 * as it was. For an accepted appointment it sets the purpose and the alert header and body. When
 * more appointments can be booked, it also adds a button label, colors and an availability line,
 * then publishes. The static shouldDisplay applies the same test to an AppointmentHolder, so the
 * section can be skipped without building this model.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.WPUser;

/**
 * View model for the just-scheduled appointment banner.
 */
public class JustScheduledBannerViewModel extends BannerViewModel implements ItemViewModel,
        AppointmentViewModel {

    /**
     * Keep required for inflation using reflection.
     */
    @Keep
    public JustScheduledBannerViewModel() {
    }

    /**
     * Goes through setAppointment so the just-scheduled gate also applies when the model is built
     * directly.
     */
    public JustScheduledBannerViewModel(Appointment appointment) {
        setAppointment(appointment);
    }

    @Override // This will override BannerViewModel's to set up this view model logics.
    public void setAppointment(Appointment appointment) {
        // updateScheduleDetails reads the inherited appointment field, and publishState runs after
        // it so observers receive the finished header, body and colors rather than a partial
        // state.
        if (JustScheduledBannerViewModel.isJustScheduled(appointment)) {
            super.setAppointment(appointment);
            updateScheduleDetails();
            publishState();
        }
    }

    /**
     * On-demand appointments always give false. Otherwise the appointment needs details whose mode
     * is not Unknown, and the stored just-scheduled flag is returned. Missing details or an
     * Unknown mode give false. A null appointment throws at the first call.
     */
    public static boolean isJustScheduled(Appointment appointment) {
        if (appointment.isOnDemand()) {
            return false;
        }

        JustScheduledDetails details = appointment.getJustScheduledDetails();
        if (details != null && details.getMode() != JustScheduledDetails.ScheduleWebViewMode.Unknown) {
            return details.getJustScheduled();
        }

        return false;
    }

    @Override
    public void refresh() {
        // Hands the appointment to the listener's secondary action. Does nothing until both the
        // listener and an accepted appointment are present.
        if (listener != null && this.appointment != null) {
            listener.onSecondaryAction(this.appointment);
        }
    }

    @Override
    public void setListener(Object listener) {
        super.setListener(listener);
    }

    public static boolean shouldDisplay(AppointmentHolder holder) {
        return JustScheduledBannerViewModel.isJustScheduled(holder.appointment);
    }

    public void updateScheduleDetails() {
        if(appointment!=null && appointment.getJustScheduledDetails() != null) {
            int numAppts = appointment.getJustScheduledDetails().getNumAppts();
            // A count of zero or below leaves purpose, header, body and visibility untouched.
            if (numAppts >= 1) {
                purpose = BannerPurpose.SUCCESS;
                if (appointment.getJustScheduledDetails() != null) {
                    // Whether the selected person holds the APPTDETAILS security point is passed
                    // to getJustScheduledAlerts, which chooses the title and message that become
                    // the header and body.
                    boolean canFollowupAppt = MyChartPerson.hasSecurityPoint("APPTDETAILS", WPUser.getSelectedPerson());
                    AppointmentDisplayManager.JustScheduledAlerts alerts = AppointmentDisplayManager.getJustScheduledAlerts(appointment.getJustScheduledDetails(), canFollowupAppt);

                    headerSource = alerts.title;
                    bodySource = alerts.message;
                }

                // For example, 3 bookable appointments pass true, so the banner is visible and
                // gains a button and an availability line. 0 passes false and hides the banner.
                boolean hasAvailableAppointments = appointment.getNumberOfAvailableAppointments() > 0;
                updateAvailableAppointments(hasAvailableAppointments);
            }
        }
    }

    private void updateAvailableAppointments(boolean hasAvailableAppointments) {
        // visibleFlag depends on availability alone. It stays true even if the guard below skips
        // the label, colors and extra text because the context, theme or body is missing.
        visibleFlag = hasAvailableAppointments;
        Context context = MyChartManager.applicationContext;

        // bodySource must already hold the alert message, because the availability line is
        // appended to it below.
        if (hasAvailableAppointments && context != null && context.getResources() != null && appointment != null && bodySource != null && theme != null) {

            detailSource = new DisplayText.ResourceText(R.string.wp_appointment_next_appointment_button_label);
            headerColorValue = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
            accentColorValue = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);
            int availableAppointments = appointment.getNumberOfAvailableAppointments();
            DisplayText availbleText;
            // With a name such as "Follow-up" and 2 available, this uses the named plural resource
            // with count 2 and arguments "2" and the name. Infinite appointments ignore the count
            // and use the infinite string.
            if(!StringUtils.isNullOrEmpty(appointment.getAppointmentName())) {
                if(appointment.isInfinite())
                    availbleText = new DisplayText.ResourceText(R.string.wp_appointment_medication_infinite_appointments_with_name_header, appointment.getAppointmentName());
                else
                    availbleText = new DisplayText.PluralText(R.plurals.wp_appointment_available_appointments_with_name_header, availableAppointments, Integer.toString(availableAppointments), appointment.getAppointmentName());
            }
            else {
                if(appointment.isInfinite())
                    availbleText = new DisplayText.ResourceText(R.string.wp_appointment_medication_infinite_appointments_header);
                else
                    availbleText = new DisplayText.PluralText(R.plurals.wp_appointment_available_appointments_header, availableAppointments, Integer.toString(availableAppointments));
            }

            // Keeps the alert message as the first line and adds the availability text after a
            // newline. The cast requires bodySource to hold a DisplayText.
            bodySource = new DisplayText.JoinedText("\n", (DisplayText) bodySource, availbleText);
        }
    }
}
