/*
 * Fills a set of observables that summarize one appointment each time onAppointmentEvent receives
 * an AppointmentHolder: title, a date line, a gestational-age detail, an enabled flag and the
 * organization name and info. The date is a LambdaText, so the formatting branches run later, when
 * a Context asks for the text, not when the event arrives. No listener is kept, and shouldDisplay
 * accepts every holder.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Date;
import java.util.TimeZone;

public class AppointmentSummaryViewModel implements AppointmentViewModel {

    public final PEChangeObservable titleText = new PEChangeObservable(null);

    public final PEChangeObservable dateText = new PEChangeObservable(null);

    public final PEChangeObservable organizationName = new PEChangeObservable(null);

    public final PEChangeObservable detailText = new PEChangeObservable(null);

    /**
     * Starts false; each event overwrites it with the appointment's isExternalOrganization value.
     */
    public final PEChangeObservable enabled = new PEChangeObservable(Boolean.FALSE);

    public final PEChangeObservable organizationInfo = new PEChangeObservable(null);

    @Override
    public void setListener(@NonNull Object listener) {
        // No callbacks are needed for summarization.
    }

    @Override
    public void onAppointmentEvent(@NonNull AppointmentHolder context) {

        final Appointment appointment = context.appointment;
        titleText.setValue(appointment.getVisitTitle());
        // The anonymous provider captures the final appointment, so the text is rebuilt from its
        // current fields on every getText call.
        dateText.setValue(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(@Nullable Context ctx) {
                String formattedDate = null;
                boolean timeTBDVisible;
                // On-demand visits and e-visits skip every branch below and return null, because
                // formattedDate starts as null.
                if (!appointment.isOnDemand() && !appointment.isEVisit()) {
                    Date dateTimeWithTimeOfDay = appointment.getDateTime();
                    if (dateTimeWithTimeOfDay == null) {
                        return null;
                    } else {
                        TimeZone timeZone = appointment.getTimeZone();
                        // An upcoming ED visit that has not started gets the day-and-month date
                        // wrapped in the expected-date string; one already in progress gets the
                        // bare date.
                        if (appointment.isUpcomingEd() && !appointment.isInProgress()) {
                            formattedDate = ctx.getString(R.string.wp_ed_visit_expected_date, DateUtil.formatDateInZone(ctx, dateTimeWithTimeOfDay, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, timeZone));
                        } else if (appointment.isUpcomingEd() && appointment.isInProgress()) {
                            formattedDate = DateUtil.formatDateInZone(ctx, dateTimeWithTimeOfDay, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, timeZone);
                        } else {
                            // True only when the time is known and the appointment is in the
                            // admission category. Example: such an admission with no surgery time
                            // of day is formatted with FULL_DATE_AND_TIME; any other appointment
                            // here gets FULL.
                            timeTBDVisible = !appointment.isTimeTbd() && appointment.isAdmissionCategory();
                            formattedDate = DateUtil.formatDateInZone(ctx, dateTimeWithTimeOfDay, timeTBDVisible && !appointment.hasSurgeryTimeOfDay() ? DateUtil.DateFormatType.FULL_DATE_AND_TIME : DateUtil.DateFormatType.FULL, timeZone);
                            if (appointment.hasSurgeryTimeOfDay()) {
                                // A specific surgery time of day wraps the date in its fuzzy
                                // morning, afternoon, evening or overnight label; any enum value
                                // not listed blanks the date to an empty string.
                                if (appointment.getSurgeryTimeOfDay() != SurgicalCase.SurgeryTimeOfDayEnum.NONE) {
                                    switch (appointment.getSurgeryTimeOfDay()) {
                                        case EVENING:
                                            formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_evening, formattedDate);
                                            break;
                                        case AFTERNOON:
                                            formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_afternoon, formattedDate);
                                            break;
                                        case MORNING:
                                            formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_morning, formattedDate);
                                            break;
                                        case OVERNIGHT:
                                            formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_overnight, formattedDate);
                                            break;
                                        default:
                                            formattedDate = "";
                                    }
                                } else {
                                    // With time of day NONE, the raw time-of-day text is searched
                                    // case-insensitively for "am" and then "pm", and the 24-hour
                                    // or 12-hour label is picked from the device setting; if
                                    // neither substring is found, the date stays as formatted.
                                    String lowerCaseTimeOfDay = appointment.getTimeOfDayText().toLowerCase();
                                    if (DateFormat.is24HourFormat(ctx)) {
                                        if (lowerCaseTimeOfDay.contains("am")) {
                                            formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_AM, formattedDate);
                                        } else if (lowerCaseTimeOfDay.contains("pm")) {
                                            formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_PM, formattedDate);
                                        }
                                    } else if (lowerCaseTimeOfDay.contains("am")) {
                                        formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_AM, formattedDate);
                                    } else if (lowerCaseTimeOfDay.contains("pm")) {
                                        formattedDate = ctx.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_PM, formattedDate);
                                    }
                                }
                            }
                            String formattedDate2 = formattedDate;
                            // The zone name is appended only when all of these hold:
                            // timeTBDVisible, surgery time of day NONE, a zone different from the
                            // device default, and a non-empty zone name; otherwise formattedDate2
                            // keeps the plain date.
                            if (timeTBDVisible) {
                                if (appointment.getSurgeryTimeOfDay() == SurgicalCase.SurgeryTimeOfDayEnum.NONE) {
                                    TimeZone appointmentTimeZone = appointment.getTimeZone();
                                    // Append the time zone name when it differs from the device's.
                                    if (!TimeZone.getDefault().equals(appointmentTimeZone)) {
                                        String timeZoneName = AppointmentService.getTimeZoneName(appointmentTimeZone, dateTimeWithTimeOfDay);
                                        if (!TextUtil.isNullOrEmpty(timeZoneName)) {
                                            formattedDate2 = ctx.getString(R.string.wp_futureappointmenttime_timetimezone, formattedDate, timeZoneName);
                                        }
                                    }
                                }
                            }
                            formattedDate = formattedDate2;
                        }
                    }
                }
                return formattedDate;
            }
        }));

        this.detailText.setValue(new DisplayText.PlainText(appointment.getGestationalAge()));
        this.enabled.setValue(appointment.isExternalOrganization());
        final OrganizationInfo info = appointment.getOrganizationInfo();
        // Both organization observables are cleared when there is no info, so a view model rebound
        // to another appointment does not keep the previous organization.
        if (info != null) {
            this.organizationName.setValue(new DisplayText.PlainText(info.getOrganizationName()));
            this.organizationInfo.setValue(info);
        } else {
            this.organizationName.setValue(null);
            this.organizationInfo.setValue(null);
        }
    }

    /**
     * Returns true for any holder, so the summary is never filtered out.
     */
    public static boolean shouldDisplay(@NonNull AppointmentHolder context) {
        return true;
    }
}
