/*
 * Turns appointment, wait-list and offer models into the strings, accessibility text, alert string
 * bundles and show/hide or permission flags that appointment screens display. The class holds no
 * state of its own and only has static methods; they read the global WebServer.currentServer and
 * the current or selected WPUser to check licensed features, feature bits and security points.
 * Most methods build on each other. The accessibility description pulls in the expected time, the
 * arrival time and the duration, and each of those runs its own gating check first. The E-Check-In
 * label and title methods rest on canStartECheckIn and isECheckInAvailable, which descend into
 * component appointments when an appointment is a bundle.
 */
package epic.mychart.android.library.appointments.DisplayManagers;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.ECheckInStep;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.RespondingMyChartUser;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.ViewModels.AppointmentCardViewModel;
import epic.mychart.android.library.customobjects.AlertStrings;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.LoginTokenRequester;

import java.util.Date;
import java.util.TimeZone;

/**
 * A utility class for managing appointment display strings.
 */
public final class AppointmentDisplayManager {

    // Private constructor for all static methods
    private AppointmentDisplayManager() {
        // Hides the implicit public constructor.
    }

    /**
     * Gets the time and time zone name to display for an appointment to show to the user. Time zone name will be empty if the appointment is ev, on demand,
     * or has the same time zone as the device.
     */
    public static Pair<String,String> getAppointmentTimeAndZone(Context context, Appointment appointment) {
        // Both values start empty, and only the final scheduled-time branch can fill in a zone
        // name. Callers such as getAppointmentTimeDisplay call isEmpty on the second value
        // directly, so it must never be left null.
        String time = "";
        String timeZone = "";
        // The branch order sets priority. An appointment flagged both on-demand and e-visit gets
        // the on-demand text, and only an appointment matching none of the four special kinds has
        // its clock time formatted.
        if (appointment.isOnDemand()) {
            //Don't show a time for ondemand.
            time = context.getString(R.string.wp_futureappointment_time_ondemand);
        } else if (appointment.isEVisit()) {
            //Don't show a time for ev.
            time = context.getString(R.string.wp_futureappointment_time_evisit, CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE));
        } else if (appointment.isTimeTbd()) {
            // A TBD appointment gets a fixed placeholder string and no zone name, whatever its
            // stored date says.
            time = context.getString(R.string.wp_futureappointment_time_tbd);
        } else if (appointment.isSurgeryVisit()) {
            // Surgery might have the real time or the time of day, whereas normal APPT will have the time in text, so just do the rest of the logic here
            SurgicalCase.SurgeryTimeOfDayEnum timeOfDay = appointment.getSurgeryTimeOfDay();
            // The server's time-of-day text is read up front but only used when the surgical
            // time-of-day enum is NONE.
            String timeText = appointment.getTimeOfDayText();
            // When the enum is not NONE, the switch maps it to a part-of-day string. The switch
            // has no default, so any other enum value leaves time empty.
            if (timeOfDay != SurgicalCase.SurgeryTimeOfDayEnum.NONE) {
                switch (appointment.getSurgeryTimeOfDay()) {
                    case MORNING:
                        time = context.getString(R.string.wp_futureappointment_surgery_morningappointment);
                        break;
                    case AFTERNOON:
                        time = context.getString(R.string.wp_futureappointment_surgery_afternoonappointment);
                        break;
                    case EVENING:
                        time = context.getString(R.string.wp_futureappointment_surgery_eveningappointment);
                        break;
                    case OVERNIGHT:
                        time = context.getString(R.string.wp_futureappointment_surgery_overnightappointment);
                        break;
                }
            } else if (!TextUtil.isNullOrEmpty(timeText)) {
                // This match ignores case: "am" or "pm" in any case selects a string. Text
                // containing both picks the AM string, and text with neither leaves time empty.
                if (timeText.toLowerCase().contains("am")) {
                    time = context.getString(R.string.wp_futureappointment_surgery_amappointment);
                } else if (timeText.toLowerCase().contains("pm")) {
                    time = context.getString(R.string.wp_futureappointment_surgery_pmappointment);
                }
            }
        } else {
            // A scheduled appointment uses the device's 24-hour setting to choose between the
            // TIME_24 and TIME formats, so a 14:30 start reads "14:30" or "2:30 PM" depending on
            // that setting.
            Date dateWithTime = appointment.getDateTime();
            TimeZone deptTimeZone = appointment.resolveTimeZone();
            DateUtil.DateFormatType formatType = DateFormat.is24HourFormat(context) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME;
            // Two different zone getters are used here. resolveTimeZone decides whether zone-aware
            // formatting happens at all and is compared with the device zone, while getTimeZone
            // supplies the zone the time is shown in and named in. The zone name is computed for
            // the appointment's own date, so it reflects daylight saving time on that day.
            if (deptTimeZone != null) {
                TimeZone timeZoneToDisplay = appointment.getTimeZone();
                time = DateUtil.formatDateInZone(context, dateWithTime, formatType, timeZoneToDisplay);
                // The zone name is added only when the device default differs from the resolved
                // department zone. For example, a device in Chicago viewing a New York appointment
                // gets a second value, while a device in New York does not.
                if (!TimeZone.getDefault().equals(deptTimeZone)) {
                   timeZone = AppointmentService.getTimeZoneName(timeZoneToDisplay, dateWithTime);
                }
            } else {
                // With no resolved zone, the time is formatted in the device's default zone and
                // the zone name stays empty.
                time = DateUtil.formatDateWithType(context, dateWithTime, formatType);
            }
        }
        // The first value is the time text and the second is the zone name, which may be empty.
        return new Pair<>(time, timeZone);
    }

    /**
     * Gets the time and time zone name to display for an appointment to show to the user as a single string containing both values (that gets formatted).
     */
    public static CharSequence getAppointmentTimeDisplay(Context context, Appointment appointment) {
        // The pair comes from getAppointmentTimeAndZone. An empty zone name means the bare time is
        // returned unchanged. Otherwise both parts go through the combined time-and-zone template.
        Pair<String, String> timeAndTimeZone = getAppointmentTimeAndZone(context, appointment);
        String timeDisplay = timeAndTimeZone.first;
        String timeZoneName = timeAndTimeZone.second;
        
        if (timeZoneName.isEmpty()) {
            return timeDisplay;
        }
        
        return context.getString(R.string.wp_futureappointmenttime_timetimezone, timeAndTimeZone.first, timeAndTimeZone.second);
    }

    /**
     * Gets the expected start time to display for an appointment to show to the user.
     */
    public static String getExpectedTimeText(Context context, Appointment appointment) {
        // The display time is computed before any branch runs, even for paths that throw it away.
        // It is then used as-is, wrapped in an expected-time or start-time template, or ignored in
        // favor of a fixed string.
        CharSequence timeText = AppointmentDisplayManager.getAppointmentTimeDisplay(context, appointment);
        String expectedTimeText = "";
        // Hiding the visit time wins over every other rule, so such appointments always get an
        // empty string here.
        if (appointment.shouldHideVisitTime()) {
            expectedTimeText = "";
        } else if (TextUtil.isNullOrEmpty(timeText) && !appointment.isAdmissionCategory()) {
            //No time was found, just show nothing.
            expectedTimeText = "";
        } else if (appointment.isSurgeryVisit() || appointment.isTimeTbd()
                || appointment.isOnDemand() || appointment.isEVisit()) {
            //Show the time text as is for surgery, time TBD, ondemand, or ev visits.
            expectedTimeText = timeText.toString();
        } else if (appointment.isAdmissionCategory() && !hasLocationText(appointment)) {
            //If the appointment has surgery info with a ToD instead of exact time, show sentence about when in that ToD it will start.
            if (appointment.hasSurgeryTimeOfDay()) {
                // This path is reached only for an admission with no location text and a surgical
                // time of day. A part-of-day enum value produces a fuzzy sentence for that part of
                // the day. NONE falls through to parsing the server's AM/PM text.
                SurgicalCase.SurgeryTimeOfDayEnum timeOfDay = appointment.getSurgeryTimeOfDay();
                if (timeOfDay != SurgicalCase.SurgeryTimeOfDayEnum.NONE) {
                    switch (appointment.getSurgeryTimeOfDay()) {
                        case MORNING:
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_morning);
                            break;
                        case AFTERNOON:
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_afternoon);
                            break;
                        case EVENING:
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_evening);
                            break;
                        case OVERNIGHT:
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_overnight);
                            break;
                        default:
                            expectedTimeText = "";
                            break;
                    }
                } else {
                    // The server text is upper-cased so "am", "Am" and "AM" all match. AM is
                    // tested before PM, and text containing neither leaves expectedTimeText empty.
                    // The device's 24-hour setting chooses between the two sentence variants.
                    String serverTimeText = appointment.getTimeOfDayText().toUpperCase();
                    if (DateFormat.is24HourFormat(context)) {
                        if (serverTimeText.contains("AM")) {
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_AM);
                        } else if (serverTimeText.contains("PM")) {
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_PM);
                        }
                    } else {
                        if (serverTimeText.contains("AM")) {
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_AM);
                        } else if (serverTimeText.contains("PM")) {
                            expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_PM);
                        }
                    }
                    // A zone name is added only when the appointment zone differs from the device
                    // zone and the looked-up name is non-empty. It is computed for the
                    // appointment's date, and the result is placed into the time-and-zone template
                    // around the sentence built above.
                    TimeZone appointmentTimeZone = appointment.getTimeZone();
                    boolean diff = !TimeZone.getDefault().equals(appointmentTimeZone);
                    if (diff) {
                        String timeZone = AppointmentService.getTimeZoneName(appointmentTimeZone, appointment.getDateTime());
                        if (!TextUtil.isNullOrEmpty(timeZone)) {
                            expectedTimeText = context.getString(R.string.wp_futureappointmenttime_timetimezone, expectedTimeText, timeZone);
                        }
                    }
                }
            } else {
                // An admission without a surgical time of day wraps the already formatted time,
                // including any zone name, in the expected-time template.
                expectedTimeText = context.getString(R.string.wp_futureappointment_expected_time, timeText);
            }
        } else if (appointment.isUpcomingEd()) {
            // An upcoming ED visit gets a fixed expected-time string that ignores the computed
            // time text.
            expectedTimeText = context.getString(R.string.wp_ed_visit_expected_time);
        } else if (appointment.isArrivalWindowOpen()) {
            // With the arrival window open, no expected time is shown. hasChangedStartTime returns
            // true in that case, so getArrivalTimeText can supply the arrival or join text
            // instead.
            expectedTimeText = "";
        } else {
            // Every remaining case puts the formatted time into the start-time template.
            expectedTimeText = context.getString(R.string.wp_futureappointmenttime_start_time, timeText);
        }
        return expectedTimeText;
    }

    /**
     * Gets a boolean indicating whether or not the duration of the appointment is considered to exist and be valid.
     */
    public static boolean shouldShowDuration(Appointment appointment) {
        // All the fancy checks to see if we display duration or not
        boolean shouldDisplayDuration = false;
        // Every branch before the last one forces false, so only an appointment that passes all
        // the exclusions and has a positive duration shows one. A zero or negative duration also
        // yields false.
        if (appointment.isAdmissionCategory()) {
            shouldDisplayDuration = false;
        } else if (appointment.isUpcomingEd()) {
            // ED visits don't display durations.
            shouldDisplayDuration = false;
        } else if (!appointment.canDisplayDuration()) {
            shouldDisplayDuration = false;
        } else if (appointment.isOnDemand()) {
            shouldDisplayDuration = false;
        } else if (appointment.isEVisit()) {
            shouldDisplayDuration = false;
        } else if (appointment.isSurgeryVisit()) {
            shouldDisplayDuration = false;
        } else if (appointment.isArrivalWindowOpen()) {
            shouldDisplayDuration = false;
        } else if (appointment.shouldHideVisitTime()) {
            shouldDisplayDuration = false;
        } else if (appointment.getDurationMinutes() > 0) {
            shouldDisplayDuration = true;
        }
        return shouldDisplayDuration;
    }

    /**
     * Gets the DisplayText object for the text to display on a view that shows appointment duration.
     * @return null if no duration will show
     */
    public static DisplayText getDurationText(Appointment appointment) {
        if (!shouldShowDuration(appointment)) {
            return null;
        }

        // The duration is split into whole hours and leftover minutes by integer division and
        // remainder. For example, 90 becomes 1 hour and 30 minutes, 120 becomes 2 hours and 0
        // minutes, and 45 becomes 0 hours and 45 minutes.
        int durationMinutes = appointment.getDurationMinutes();
        int durationHours = durationMinutes / 60;
        int durationMinutesRemainder = durationMinutes % 60;

        DisplayText text;
        // 90 minutes takes the hours-and-minutes form, 120 takes the hours-only form, and 45 falls
        // to the minutes-only resource. The lambdas defer string lookup until a Context is
        // supplied, so the returned DisplayText carries no Context.
        if (durationHours > 0 && durationMinutesRemainder > 0) {
            text = new DisplayText.LambdaText(context -> getHoursAndMinutesText(durationHours, durationMinutesRemainder, context));
        } else if (durationHours > 0) {
            text = new DisplayText.LambdaText(context -> getHoursText(durationHours, context));
        } else {
            text = new DisplayText.ResourceText(R.string.wp_appointment_duration_minutes, Integer.toString(durationMinutesRemainder));
        }
        return text;
    }

    /**
     * Gets the text that defines when to arrive or join based on the appointment type.
     * @return The arrival time text, null if no arrival time text will show
     */
    public static String getArrivalTimeText(Context context, Appointment appointment) {
        // Arrival text exists only when hasChangedStartTime is true. Otherwise null is returned,
        // and callers test for null or empty before using it.
        if (!AppointmentDisplayManager.hasChangedStartTime(appointment)) {
            return null;
        }

        Date arrivalTime = appointment.getArrivalDateTime();
        // The time is formatted in getTimeZone, but whether a zone name is shown is decided by
        // comparing the device zone with getDeptTimeZone. The name is computed for the arrival
        // time itself.
        TimeZone deptTimeZone = appointment.getTimeZone();
        DateUtil.DateFormatType formatType = DateFormat.is24HourFormat(context) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME;
        String arrivalTimeText = DateUtil.formatDateInZone(context, arrivalTime, formatType, deptTimeZone);

        boolean showTimeZone = !TimeZone.getDefault().equals(appointment.getDeptTimeZone());
        if (showTimeZone) {
            String timeZone = AppointmentService.getTimeZoneName(deptTimeZone, arrivalTime);
            if (!TextUtil.isNullOrEmpty(timeZone)) {
                arrivalTimeText = context.getString(R.string.wp_futureappointmenttime_timetimezone, arrivalTimeText, timeZone);
            }
        }

        // Virtual appointments use the join-time template and all others use the arrival-time
        // template. Both wrap the time, with the zone name if one was added.
        arrivalTimeText = context.getString(appointment.isVirtual() ? R.string.wp_futureappointment_jointime : R.string.wp_futureappointment_arrivaltime, arrivalTimeText);


        return arrivalTimeText;
    }

    private static String getHoursText(int hours, Context context) {
        // The plural form is chosen by the hour count, and the same count is passed as a string
        // argument. For example, 1 selects the singular form and 2 the plural form.
        return context.getResources().getQuantityString(R.plurals.wp_appointment_duration_hours, hours, Integer.toString(hours));
    }

    private static String getHoursAndMinutesText(int hours, int minutes, Context context) {
        // The plural form follows the hour count only. So 1 hour 30 minutes picks the
        // singular-hour form whatever the minute value is.
        return context.getResources().getQuantityString(R.plurals.wp_appointment_duration_minutes_hours, hours, Integer.toString(hours), Integer.toString(minutes));
    }

    /**
     * Gets whether the appointment, or any of its component appointments, has a barcode.
     * @return true if there are barcodes, else false
     */
    public static boolean hasBarcode(@NonNull Appointment appointment) {
        // Telemedicine and e-visits never have barcodes. A bundle is true as soon as any component
        // has arrival instructions, and the bundle's own barcode key is not consulted. A single
        // appointment checks itself.
        boolean hasBarcodes = false;
        if (appointment.isTelemedicine() || appointment.isEVisit()) {
            hasBarcodes = false;
        } else if (appointment.hasComponentAppointments()) {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (AppointmentDisplayManager.hasArrivalInstructions(component)) {
                    hasBarcodes = true;
                    break;
                }
            }
        } else {
            hasBarcodes = AppointmentDisplayManager.hasArrivalInstructions(appointment);
        }
        return hasBarcodes;
    }

    /**
     * Arrival instructions mean a non-empty barcode key on an in-person, non-e-visit appointment
     * that is not yet checked in. Once the status is CHECKEDIN, this returns false.
     */
    public static boolean hasArrivalInstructions(@NonNull Appointment appointment) {
        if (appointment.isTelemedicine() || appointment.isEVisit()) {
            return false;
        }
        if (appointment.getArrivalStatus() == Appointment.ArrivalStatus.CHECKEDIN) {
            return false;
        }
        return !StringUtils.isNullOrEmpty(appointment.getBarcodeKey());
    }

    /**
     * Gets whether an appointment has a location text.
     * @return true if location text exists, else false
     */
    public static boolean hasLocationText(@Nullable Appointment appointment) {
        // The check is null-safe. A null appointment, a virtual kind or a blank display location
        // all give false.
        return appointment != null &&
                !appointment.isTelemedicine() &&
                !appointment.isEVisit() &&
                !StringUtils.isNullOrEmpty(appointment.getDisplayLocation());
    }

    /**
     * Gets the E-Check-In label text of the given type for the appointment.
     * @return The label text, an empty string if no label text will show
     */
    public static String getECheckInLabel(Context context, Appointment appointment, eCheckInLabelType labelType) {
        // These early exits run in order. E-visits have no label, and a non-null server must
        // license multi-phase E-Check-In and must not license branding. When
        // WebServer.currentServer is null, both license checks are skipped and text is still
        // produced.
        if (appointment.isEVisit()) {
            return "";
        }
        if (WebServer.currentServer != null && !WebServer.currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
            return "";
        }
        if (WebServer.currentServer != null && WebServer.currentServer.isLicensedFeatureEnabled("ECheckInBranding")) {
            // Branding is being used, so do not set this text on the appointment
            return "";
        }
        // An in-progress ED visit gets no E-Check-In label, matching getECheckInTitle, which uses
        // the self-registration title for that case.
        if (appointment.isUpcomingEd() && appointment.isInProgress()) {
            return "";
        }

        String eCheckInLabelText;
        // The label type picks one of three builders, and any unlisted type yields an empty
        // string.
        switch (labelType) {
            case HEADER:
                eCheckInLabelText = getECheckInHeaderText(context, appointment);
                break;
            case BODY:
                eCheckInLabelText = getECheckInBodyText(context, appointment);
                break;
            case ACTION:
                eCheckInLabelText = getECheckInActionText(context, appointment);
                break;
            default:
                eCheckInLabelText = "";
        }

        return eCheckInLabelText;
    }

    private static String getECheckInHeaderText(Context context, @NonNull Appointment appointment) {
        // Whether action is required is computed before the admission check even though admissions
        // ignore it. Admissions always get the pre-arrival header whatever their arrival status.
        boolean isECheckInActionRequired = isECheckInActionRequired(appointment);
        String astrahearHeaderText = "";
        Appointment.ArrivalStatus arrivalStatus = appointment.getArrivalStatus();
        if (appointment.isAdmissionCategory()) {
            astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_header);
            return astrahearHeaderText;
        }

        // The switch dereferences arrivalStatus, so a non-null status is a precondition here.
        // Checked-in and signed-in telemedicine visits share the video-visit arrival header.
        // Checked-in in-person visits show the post-arrival or complete header depending on
        // whether action remains.
        switch (arrivalStatus) {
            case CHECKEDIN:
                if (appointment.isTelemedicine()) {
                    astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_video_visit_arrival_header);
                } else {
                    if(isECheckInActionRequired) {
                        astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_postarrival_header);
                    }
                    else {
                        astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_complete_header);
                    }
                }
                break;
            case SIGNEDIN:
                if (appointment.isTelemedicine()) {
                    astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_video_visit_arrival_header);
                } else {
                    astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_signedin_header);
                }
                break;
            case DEFAULT:
            default:
                // Any status other than CHECKEDIN or SIGNEDIN uses the pre-arrival header while
                // action remains, with a video variant for telemedicine, and the complete header
                // once it does not.
                if(isECheckInActionRequired) {
                    if (appointment.isTelemedicine()) {
                        astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_video_visit_prearrival_header);
                    } else {
                        astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_header);
                    }
                }
                else {
                    astrahearHeaderText = context.getString(R.string.wp_appointments_multiphase_echeckin_complete_header);
                }
                break;
        }

        return astrahearHeaderText;
    }

    private static String getECheckInActionText(Context context, Appointment appointment) {
        // The action text is chosen by priority. Checked-in always gets the post-arrival action.
        // Signed-in gets its own action only when action is required. An incomplete E-Check-In
        // that blocks joining a video visit gets the video action, and everything else gets the
        // pre-arrival action.
        boolean isECheckInActionRequired = isECheckInActionRequired(appointment);
        String astrahearActionText;
        Appointment.ArrivalStatus arrivalStatus = appointment.getArrivalStatus();

        if (arrivalStatus == Appointment.ArrivalStatus.CHECKEDIN) {
            astrahearActionText = context.getString(R.string.wp_appointments_multiphase_echeckin_postarrival_action);
        } else if (isECheckInActionRequired && arrivalStatus == Appointment.ArrivalStatus.SIGNEDIN) {
            astrahearActionText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_signedin_action);
        } else if (appointment.getCannotJoinReason() == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE) {
            astrahearActionText = context.getString(R.string.wp_appointments_multiphase_echeckin_video_visit_action);
        } else {
            astrahearActionText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_action);
        }

        return astrahearActionText;
    }

    private static String getECheckInBodyText(Context context, Appointment appointment) {
        boolean isECheckInActionRequired = isECheckInActionRequired(appointment);
        String astrahearBodyText = "";

        Appointment.ArrivalStatus arrivalStatus = appointment.getArrivalStatus();

        // Admissions and then telemedicine return fixed bodies before arrival status is looked at.
        // Only in-person, non-admission appointments reach the status switch.
        if (appointment.isAdmissionCategory()) {
            astrahearBodyText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_body);
            return astrahearBodyText;
        }

        if (appointment.isTelemedicine()) {
            astrahearBodyText = context.getString(R.string.wp_appointments_multiphase_echeckin_video_visit_body);
            return astrahearBodyText;
        }

        switch (arrivalStatus) {
            case CHECKEDIN:
                // A checked-in appointment with nothing left to do gets an empty body rather than
                // a completion message.
                if (isECheckInActionRequired) {
                    astrahearBodyText = context.getString(R.string.wp_appointments_multiphase_echeckin_postarrival_body);
                }
                else {
                    astrahearBodyText = "";
                }

                break;
            case SIGNEDIN:
                if(isECheckInActionRequired) {
                    astrahearBodyText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_signedin_body);
                } else {
                    // A signed-in appointment with no remaining action shows the default next-step
                    // message.
                    astrahearBodyText = context.getString(R.string.wp_appointment_arrival_nextstep_default_message);
                }

                break;
            case DEFAULT:
            default:
                if (isECheckInActionRequired) {
                    astrahearBodyText = context.getString(R.string.wp_appointments_multiphase_echeckin_prearrival_body);
                }
                else {
                    astrahearBodyText = context.getString(R.string.wp_appointments_multiphase_echeckin_complete_body);
                }
                break;
        }

        return astrahearBodyText;
    }

    /**
     * Gets whether E-Check-In still requires action for an appointment; when appointments are bundled, checks all the children appointments.
     * @return true if E-Check-In still requires action, else false
     */
    public static boolean isECheckInActionRequired(@NonNull Appointment appointment) {
        // For a bundle, only the children are checked, through canStartECheckIn, and the parent's
        // own E-Check-In state is ignored. A single appointment is checked directly.
        if (appointment.hasComponentAppointments()) {
            return hasChildAppointmentRequiringAction(appointment);
        } else {
            return canStartECheckIn(appointment);
        }
    }

    public static boolean isECheckInStepSevenAbsent(@NonNull Appointment appointment ) {
        boolean result = false;
        // A null or empty step list gives false. Otherwise the result is true only when no step's
        // id equals "7", ignoring case. Each step's id must be non-null for the comparison.
        if (appointment.getECheckInSteps() != null && !appointment.getECheckInSteps().isEmpty()) {
            boolean foundMatch = false;
            for (ECheckInStep step : appointment.getECheckInSteps()) {
                if (step.getId().equalsIgnoreCase("7")) {
                    foundMatch = true;
                    break;
                }
            }
            result = !foundMatch;
        }

        return result;
    }

    /**
     * Gets a boolean indicating whether or not the appointment is a standard appointment.
     */
    public static boolean isStandardAppointment(Appointment appointment) {
        // A null appointment is not standard. On-demand visits, bundles, upcoming ED visits and
        // e-visits are excluded as well.
        return appointment != null &&
                !appointment.isOnDemand() &&
                !appointment.hasComponentAppointments() &&
                !appointment.isUpcomingEd() &&
                !appointment.isEVisit();
    }

    /**
     * Gets whether or not the user can view appointment details.
     *
     * @param appointment The appointment
     * @return True if they can view appointment details; false otherwise
     */
    public static boolean canViewAppointmentDetails(Appointment appointment) {
        boolean isNotesOnly = appointment.isNotesOnly();
        // The security source depends on usesVisitsListSecurity: either the appointment's own
        // external flags or the selected person's security points. The details permission computed
        // here is not used for admissions.
        boolean usesExternalSecurity = usesVisitsListSecurity(appointment);
        boolean canViewAppointmentDetails;
        if (usesExternalSecurity) {
            canViewAppointmentDetails = appointment.hasExternalApptDetailsSecurity();
        } else {
            canViewAppointmentDetails = MyChartPerson.hasSecurityPoint(
                    "APPTDETAILS",
                    WPUser.getSelectedPerson()
            );
        }
        if (!appointment.isAdmissionCategory()) { // Admissions ignore the notes-only attribute
            // A non-admission appointment is viewable if its visit summary is viewable, or if it
            // is not notes-only and details security allows it. So a notes-only visit can still
            // open when its summary is allowed.
            return canViewVisitSummary(appointment) || (!isNotesOnly && canViewAppointmentDetails); // Make sure notes-only isn't set on this
        } else {
            // Admissions depend only on admissions security from the same source choice, and
            // notes-only and details security play no part.
            if (usesExternalSecurity) {
                return appointment.hasExternalAdmissionsSecurity();
            } else {
                return MyChartPerson.hasSecurityPoint(
                        "ADMISSIONS",
                        WPUser.getSelectedPerson());
            }
        }
    }

    /**
     * Gets whether or not the user can view a visit summary.
     */
    public static boolean canViewVisitSummary(Appointment appointment) {
        boolean usesExternalSecurity = usesVisitsListSecurity(appointment);
        // Admissions use only admissions security. Other appointments need clinical info to be
        // available, must not be notes-only, and need visit-summary security, all together.
        if (appointment.isAdmissionCategory()) {
            if (usesExternalSecurity) {
                return appointment.hasExternalAdmissionsSecurity();
            }
            return MyChartPerson.hasSecurityPoint(
                    "ADMISSIONS",
                    WPUser.getSelectedPerson());
        }
        boolean hasVisitSummarySecurity;
        if (usesExternalSecurity) {
            hasVisitSummarySecurity = appointment.hasExternalVisitSummarySecurity();
        } else {
            hasVisitSummarySecurity = MyChartPerson.hasSecurityPoint(
                    "VISITSUMMARY",
                    WPUser.getSelectedPerson()
            );
        }
        return (!appointment.isNotesOnly() && appointment.isClinicalInfoAvailable()) &&
                hasVisitSummarySecurity;
    }

    /**
     * Gets whether or not the appointment details and/or summary should be displayed
     * for the appointment.
     *
     * @param appointment The appointment
     * @return True if they can view details or summary; false otherwise.
     * @see AppointmentDisplayManager#canViewAppointmentDetails(Appointment)
     * @see AppointmentDisplayManager#canViewVisitSummary(Appointment)
     */
    public static boolean canViewDetailsOrSummary(Appointment appointment) {
        // This gate runs before any security check. With no clinical note, or with the web app
        // disabled, the result is false even when the user holds every security point.
        if (!appointment.isClinicalNoteAvailable() || !WPUser.isWebAppEnabled(false)) {
            return false;
        }

        boolean usesExternalSecurity = usesVisitsListSecurity(appointment);
        if (appointment.isAdmissionCategory()) {
            if (usesExternalSecurity) {
                return appointment.hasExternalAdmissionsSecurity();
            } else {
                return MyChartPerson.hasSecurityPoint("ADMISSIONS",
                        WPUser.getSelectedPerson());
            }
        }

        if (usesExternalSecurity) {
            // Unlike canViewAppointmentDetails, this path ignores notes-only and clinical-info
            // availability. Either details or visit-summary permission is enough.
            return appointment.hasExternalApptDetailsSecurity()
                    || appointment.hasExternalVisitSummarySecurity();
        } else {
            return MyChartPerson.hasSecurityPoint(
                    "APPTDETAILS",
                    WPUser.getSelectedPerson()
            ) || MyChartPerson.hasSecurityPoint(
                    "VISITSUMMARY",
                    WPUser.getSelectedPerson());
        }
    }

    /**
     * Used to determine whether external organization appointments use the "Visits List Security" that defines
     * appointment details, visit summary, and admissions security points.
     */
    private static boolean usesVisitsListSecurity(Appointment appointment) {
        // External security flags are used only for external-organization appointments that are
        // not unverified on-demand video visits, and only when the user has the visits-list
        // security feature bit. Everything else falls back to the selected person's security
        // points.
        return appointment.isExternalOrganization() && !appointment.isUnverifiedOnDemandVideoVisit() &&
                WPUser.hasFeatureBit(EpicServicesAvailable2024.VISITS_LIST_SECURITY);
    }

    /**
     * Gets a boolean indicating whether or not the arrival time has changed from the scheduled appointment time.
     */
    public static boolean hasChangedStartTime(Appointment appointment) {
        // A missing appointment or arrival time gives false. So do the kinds without a fixed clock
        // time, in-progress visits and visits whose time is hidden.
        if (appointment == null || appointment.getArrivalDateTime() == null) {
            return false;
        } else if (appointment.isSurgeryVisit() || appointment.isTimeTbd() ||
                appointment.isOnDemand() || appointment.isEVisit() ||
                appointment.isAdmissionCategory() || appointment.isUpcomingEd()) {
            return false;
        } else if (appointment.isInProgress() || appointment.shouldHideVisitTime() ) {
            return false;
        }

        Date scheduledTime = appointment.getDateTime();
        Date arrivalTime = appointment.getArrivalDateTime();

        // Once past the exclusions, an open arrival window counts as a change even when the
        // arrival time equals the scheduled time. Otherwise any difference between the two Date
        // values counts, down to the millisecond.
        return appointment.isArrivalWindowOpen() || !arrivalTime.equals(scheduledTime);
    }

    /**
     * Gets whether or not arrival check in is available.
     */
    public static boolean isArrivalCheckInAvailable(Appointment appointment) {
        // Bundles, external-organization appointments, e-visits and ED visits already marked
        // arrived are excluded before the arrival mechanisms are looked at.
        if (appointment.hasComponentAppointments()) {
            return false; // we do not allow arrival time check in for combo appointments
        } else if (appointment.isExternalOrganization()) {
            return false; // we do not allow arrival time check in for external appointments
        }
        if (appointment.isEVisit()) {
            return false; // we do not allow arrival for ev appointments
        }
        if (appointment.isUpcomingEd() && appointment.getArrivalStatus() == Appointment.ArrivalStatus.EDARRIVED) {
            return false;
        }
        // Check-in is available when the appointment allows user-initiated arrival. It is also
        // available when a non-zero self-arrival mechanism is set and the arrival status has moved
        // past DEFAULT.
        return appointment.allowsUserInitiatedArrival() ||
                (appointment.getSelfArrivalMechanism() != 0 &&
                        appointment.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT);
    }

    /**
     * Gets whether or not an appointment has a scheduled time (i.e. exists, is not an ondemand or ev appointment).
     */
    public static boolean hasScheduledTime(Appointment appointment) {
        // Only a non-null appointment with a date, and not on-demand or an e-visit, has a
        // scheduled time.
        return appointment != null &&
                !appointment.isOnDemand() &&
                !appointment.isEVisit() &&
                appointment.getDateTime() != null;
    }

    /**
     * Returns a boolean indicating whether or not the video visit is joinable and ready to join.
     */
    public static boolean isVideoVisitReady(Appointment appointment) {
        // Readiness needs joinability first and then the appointment's own canJoinVideoVisit flag.
        if (!isVideoVisitJoinable(appointment)) {
            return false;
        } else {
            return appointment.canJoinVideoVisit();
        }
    }

    /**
     * Returns if the appointment is an inperson visit or not.
     */
    public static boolean isInPersonVisit(Appointment appointment) {
        // Any of the virtual, telemedicine or e-visit flags disqualifies the appointment, and a
        // null appointment is not in-person.
        return appointment != null &&
                !appointment.isVirtual() &&
                !appointment.isTelemedicine() &&
                !appointment.isEVisit();
    }

    /**
     * Returns a boolean indicating whether or not the video visit is able to be joined.
     */
    public static boolean isVideoVisitJoinable(Appointment appointment) {
        // Non-telemedicine appointments are never joinable. External-organization ones are also
        // not joinable unless external video visits are supported. Past those checks, an FDI id
        // must be present.
        if (!appointment.isTelemedicine() || (appointment.isExternalOrganization() && !TelemedicineUtil.isExternalVideoVisitSupported())) {
            return false;
        } else {
            return appointment.hasFdiId();
        }
    }

    /**
     * Returns a boolean for if an appointment is not an evisit and is scheduled (not on demand).
     */
    public static boolean isNotEvisitAndScheduled(Appointment appointment) {
        if (appointment == null) {
            return false;
        }
        // The non-short-circuit & evaluates both flags, with the same result as &&.
        return !appointment.isOnDemand() & !appointment.isEVisit();
    }

    /**
     * A class for defining the appointment change alert strings.
     */
    public static class AppointmentChangeAlert {
        /**
         * The fields are public and are filled in only by getChangeAppointmentTypeAlert.
         */
        public String title;
        public String rescheduleActionTitle;
        public String cancelActionTitle;
        public String goBackButtonTitle;
    }

    /**
     * Creates and returns an AppointmentChangeAlert object for change appointment type alert properties.
     */
    public static AppointmentChangeAlert getChangeAppointmentTypeAlert(Context context) {
        // A new object is built on each call, and every field is resolved from a string resource
        // with the given Context.
        AppointmentChangeAlert changeAppointmentTypeAlert = new AppointmentChangeAlert();
        changeAppointmentTypeAlert.title = context.getString(R.string.wp_appointments_change_appointment_type_alert_title);
        changeAppointmentTypeAlert.rescheduleActionTitle = context.getString(R.string.wp_appointment_change_appointment_reschedule_alert_action_title);
        changeAppointmentTypeAlert.cancelActionTitle = context.getString(R.string.wp_appointment_change_appointment_cancel_alert_action_title);
        changeAppointmentTypeAlert.goBackButtonTitle = context.getString(R.string.wp_generic_go_back);
        return changeAppointmentTypeAlert;
    }

    /**
     * A class for defining the remove from wait list alert strings.
     */
    public static class WaitListRemovalAlert {
        /**
         * The fields are public and are filled in by getWaitListRemovalAlert.
         */
        public String title;
        public String message;
        public String confirmButtonTitle;
        public String cancelButtonTitle;
    }

    /**
     * Creates and returns the WaitListRemovalAlert object with remove from wait list alert strings.
     */
    public static WaitListRemovalAlert getWaitListRemovalAlert(Context context) {
        // A new object is built on each call. The confirm button reuses the remove-from-wait-list
        // button title, and cancel uses the generic cancel string.
        WaitListRemovalAlert waitListRemovalAlert = new WaitListRemovalAlert();
        waitListRemovalAlert.title =  context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_title);
        waitListRemovalAlert.message = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_message);
        waitListRemovalAlert.confirmButtonTitle = context.getString(R.string.wp_future_appointment_remove_from_wait_list_button_title);
        waitListRemovalAlert.cancelButtonTitle = context.getString(R.string.wp_generic_cancel);
        return waitListRemovalAlert;
    }

    /**
     * A class for defining the appointment justScheduled alert strings.
     */
    public static class JustScheduledAlerts {
        /**
         * Both fields are DisplayText, so they are resolved against a Context only when shown.
         * Both are null for an unhandled scheduling mode.
         */
        public DisplayText title;
        public DisplayText message;
    }

    /**
     * Gets the alerts to show to the user when appointments were just scheduled.
     */
    public static JustScheduledAlerts getJustScheduledAlerts(JustScheduledDetails justScheduledDetails, boolean inlineMessage) {
        DisplayText title;
        DisplayText message;
        // The appointment count selects plural forms throughout. For example, 1 gives the singular
        // title and 3 the plural.
        int numAppts = justScheduledDetails.getNumAppts();
        // Unknown mode is treated as Schedule. inlineMessage switches between the inline and alert
        // messages for Schedule and Reschedule, but ApptRequest always uses its own message.
        switch (justScheduledDetails.getMode()) {
            case Unknown:
            case Schedule:
                title   = new DisplayText.PluralsText(R.plurals.wp_appointment_direct_scheduled_success_title, numAppts);
                message = inlineMessage ? new DisplayText.PluralsText(R.plurals.wp_appointment_direct_scheduled_success_message, numAppts) :
                        new DisplayText.PluralsText(R.plurals.wp_appointment_direct_scheduled_success_alert_message, numAppts);
                break;
            case ApptRequest:
                title   = new DisplayText.PluralsText(R.plurals.wp_appointment_request_scheduled_success_title, numAppts);
                message = new DisplayText.PluralsText(R.plurals.wp_appointment_request_scheduled_success_message, numAppts);
                break;
            case Reschedule:
                title   = new DisplayText.PluralsText(R.plurals.wp_appointment_direct_scheduled_success_title, numAppts);
                DisplayText scheduleSuccessText = inlineMessage ? new DisplayText.PluralsText(R.plurals.wp_appointment_direct_scheduled_success_message, numAppts) :
                        new DisplayText.PluralsText(R.plurals.wp_appointment_direct_scheduled_success_alert_message, numAppts);

                DisplayText rescheduleInstructionsText = getRescheduleInstructionsText();
                // Reschedule reuses the direct-scheduled title and success message. It then joins
                // them with a newline to the custom reschedule instructions.
                message = new DisplayText.JoinedText("\n", scheduleSuccessText, rescheduleInstructionsText);
                break;
            default:
                title   = null;
                message = null;
                break;
        }
        JustScheduledAlerts justScheduledAlerts = new JustScheduledAlerts();
        justScheduledAlerts.title = title;
        justScheduledAlerts.message = message;
        return justScheduledAlerts;
    }

    private static DisplayText getRescheduleInstructionsText() {
        // The instructions are a custom-string type resolved later, not a fixed resource.
        return new DisplayText.StringTypeText(CustomStrings.StringType.RESCHEDULE_INSTRUCTIONS);
    }

    /**
     * Gets a description of an appointment view's accessibility label.
     */
    public static String getAccessibilityDescription(Context context, Appointment appointment,
                                                     FutureAppointmentSection futureAppointmentsSection) {

        // The spoken label is built by appending, in order: title, provider and date (or the ED
        // title and date), video and barcode lines, then location or department details, then
        // time, arrival, duration and procedure count. Each part is added only when non-empty.
        String voiceOverString = "";
        String location;
        String expectedTimeText = "";

        DisplayText visitTitle = appointment.getVisitTitle();
        String providerName = "";
        if (appointment.getPrimaryProvider() != null) {
            providerName = appointment.getPrimaryProvider().getName();
        }

        String date = "";
        // The date is formatted in full in the appointment's zone and stays empty when the
        // appointment has no date.
        if (appointment.getDateTime() != null) {
            date = DateUtil.formatDateInZone(context, appointment.getDateTime(), DateUtil.DateFormatType.FULL, appointment.getTimeZone());
        }
        if (appointment.getLocation() != null) {
            location = appointment.getLocation().getName();
        } else {
            location = "";
        }
        // The E-Check-In title is computed for every appointment but used only in the barcode
        // line.
        String eCheckInTitle = getECheckInTitle(context, appointment);

        // ED visits skip provider and readiness text. In-progress ones speak the relative date
        // alone, and upcoming ones wrap it in the expected-date template.
        if (appointment.isUpcomingEd()) {
            voiceOverString = visitTitle.getText(context) + " ";
            if (appointment.isInProgress()) {
                voiceOverString += DateUtil.formatRelativeOrDate(context, appointment.getDateTime(), DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, appointment.getTimeZone());
            } else {
                voiceOverString += context.getResources().getString(R.string.wp_ed_visit_expected_date,
                        DateUtil.formatRelativeOrDate(context, appointment.getDateTime(), DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, appointment.getTimeZone()));
            }
        } else {
            // A missing provider selects the title template without a provider slot.
            if (TextUtil.isNullOrEmpty(providerName)) {
                voiceOverString = context.getResources().getString(R.string.wp_appointment_voiceover_card_title, visitTitle.getText(context), date);
            } else {
                voiceOverString = context.getResources().getString(R.string.wp_appointment_voiceover_card_title_with_provider, visitTitle.getText(context), providerName, date);
            }
            // Telemedicine visits add a second line saying either that the video visit is ready or
            // that it is a video visit.
            if (appointment.isTelemedicine()) {
                // Must check readiness, not just whether or not it is telemedicine.
                if (isVideoVisitReady(appointment)) {
                    voiceOverString += "\n" + context.getResources().getString(R.string.wp_video_visit_banner_ready_title);
                } else {
                    voiceOverString += "\n" + context.getResources().getString(R.string.wp_video_visit_mode_text);
                }

            }
            // The barcode line names the E-Check-In title chosen by getECheckInTitle.
            if (hasBarcode(appointment)) {
                voiceOverString += "\n" + context.getResources().getString(R.string.wp_appointment_accessibility_card_title_barcode, eCheckInTitle);
            }
        }
        if (appointment.isAdmissionCategory()) {
            // Admissions speak the location name, then the admission note and department name, but
            // the last two only in the upcoming section. Each is followed by a period.
            if (!TextUtil.isNullOrEmpty(location)) {
                voiceOverString += " " + location + ".";
            }
            if (futureAppointmentsSection == FutureAppointmentSection.UpcomingAppointmentsSection) {
                String inpatientAdmissionNote = getInpatientAdmissionNote(appointment);
                if (!TextUtil.isNullOrEmpty(inpatientAdmissionNote)) {
                    voiceOverString += " " + inpatientAdmissionNote + ".";
                }
                String inPersonDepartmentName = getInPersonDepartmentName(appointment);
                if (!TextUtil.isNullOrEmpty(inPersonDepartmentName)) {
                    voiceOverString += " " + inPersonDepartmentName + ".";
                }
            }
        } else if (!appointment.isTelemedicine()) {
            // In-person non-admission visits add the department's specialty name. The upcoming
            // section also adds the in-person department name and then the department-or-provider
            // name, so a department name can be spoken twice.
            if (appointment.getPrimaryDepartment() != null && !TextUtil.isNullOrEmpty(appointment.getPrimaryDepartment().getSpecialty().getName())) {
                voiceOverString += " " + appointment.getPrimaryDepartment().getSpecialty().getName() + ".";
            }
            if (futureAppointmentsSection == FutureAppointmentSection.UpcomingAppointmentsSection) {
                String inPersonDepartmentName = getInPersonDepartmentName(appointment);
                if (!TextUtil.isNullOrEmpty(inPersonDepartmentName)) {
                    voiceOverString += " " + inPersonDepartmentName + ".";
                }
                String departmentOrProviderName = getDepartmentOrProviderName(appointment);
                if (!TextUtil.isNullOrEmpty(departmentOrProviderName)) {
                    voiceOverString += " " + departmentOrProviderName + ".";
                }
            }
        }
        if (!appointment.isUpcomingEd()) {
            if (!appointment.isAdmissionCategory()) {
                // The expected time is skipped for TBD visits even when non-empty. Arrival text
                // needs hasChangedStartTime, and duration is spoken only in the upcoming section.
                expectedTimeText = getExpectedTimeText(context, appointment);
                if (!appointment.isTimeTbd() && !TextUtil.isNullOrEmpty(expectedTimeText)) {
                    voiceOverString += " " + expectedTimeText + ".";
                }
                String arrivalTimeText = AppointmentDisplayManager.getArrivalTimeText(context, appointment);
                if (AppointmentDisplayManager.hasChangedStartTime(appointment) && !TextUtil.isNullOrEmpty(arrivalTimeText)) {
                    voiceOverString += " " + arrivalTimeText + ".";
                }
                DisplayText durationText = AppointmentDisplayManager.getDurationText(appointment);
                String durationTextStr = "";
                if (durationText != null) {
                    durationTextStr = durationText.getText(context);
                }
                if (futureAppointmentsSection == FutureAppointmentSection.UpcomingAppointmentsSection && !TextUtil.isNullOrEmpty(durationTextStr)) {
                    voiceOverString += " " + durationTextStr + ".";
                }
            } else if (!appointment.isTimeTbd()) { // only display this string if time is not tbd
                // Admissions speak the expected time only when the time is not TBD, and never the
                // arrival or duration.
                expectedTimeText = getExpectedTimeText(context, appointment);
                if (!TextUtil.isNullOrEmpty(expectedTimeText)) {
                    voiceOverString += " " + expectedTimeText + ".";
                }
            }
        }
        // The procedure count chooses the plural form and is also the format argument. For
        // example, 2 gives the plural sentence with "2".
        if (appointment.isAdmissionCategory() && appointment.getProcedureCount() > 0) {
            voiceOverString += " " + context.getResources().getQuantityString(R.plurals.wp_appointment_number_upcoming_procedures,
                appointment.getProcedureCount(), appointment.getProcedureCount());
        }
        return voiceOverString;
    }

    /**
     * A bundle is available when any child is, and its own status is not checked. A single
     * appointment is checked directly.
     */
    public static boolean isECheckInAvailableForAny(Appointment appointment) {
        if (appointment.hasComponentAppointments()) {
            return hasAnyChildECheckInAvailable(appointment);
        }

        return isECheckInAvailable(appointment);
    }

    /**
     * Determines if a user can start or view pre-arrival check-in for an appointment.
     * @param appointment The appointment to check.
     * @return True if pre-arrival check-in can start/has started; false otherwise.
     */
    public static boolean canStartECheckIn(@NonNull Appointment appointment) {
        boolean canStartECheckIn = false;

        // With multi-phase licensed on the current user, signed-in appointments can start until
        // completed and other statuses need pending tasks. Without it, or with no current user,
        // any status other than Completed can start. For a bundle, availability comes from the
        // children but the status checks use the parent.
        if (isECheckInAvailableForAny(appointment)) {
            if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
                switch (appointment.getArrivalStatus()) {
                    case SIGNEDIN:
                        canStartECheckIn = appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                        break;
                    default:
                        canStartECheckIn = appointment.hasECheckInTasks();
                        break;
                }
            } else if (appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                canStartECheckIn = true;
            }
        }

        return canStartECheckIn;
    }

    /**
     * The checks run in order. External appointments need a feature bit, the login token must be
     * enabled, and non-external ones need the selected person's ECHECKIN security. Only after that
     * is the status checked.
     */
    public static boolean isECheckInAvailable(Appointment appointment) {
        // External organization appointments need the feature bit for eCheckIn.
        if (appointment.isExternalOrganization() &&
                !WPUser.hasFeatureBit(EpicServicesAvailable2018.MO_HAPPYTOGETHER)) {
            return false;
        }

        if (!LoginTokenRequester.isLoginTokenEnabled()) {
            return false;
        }

        // The user must have ECheckIn security if this is not an external appointment.
        if (!appointment.isExternalOrganization() &&
               !MyChartPerson.hasSecurityPoint("ECHECKIN",
                       WPUser.getSelectedPerson())) {
            return false;
        }

        // ECheckIn is available if its one of these values
        Appointment.ECheckInStatus eCheckInStatus = appointment.getECheckInStatus();
        // The NotStarted, InProgress and Completed statuses count as available, and any other
        // status does not. So a completed appointment is still available even though
        // canStartECheckIn may reject it.
        switch (eCheckInStatus) {
            case NotStarted:
            case InProgress:
            case Completed:
                return true;
            default:
                return false;
        }
    }

    public static boolean hasAnyChildECheckInAvailable(Appointment appointment) {
        // This returns on the first available child. A bundle with no children gives false.
        for (Appointment childAppt : appointment.getComponentAppointments()) {
            if (isECheckInAvailable(childAppt)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasChildAppointmentRequiringAction(Appointment appointment) {
        // A non-bundle always gives false. Otherwise the first child for which canStartECheckIn is
        // true returns true.
        if (!appointment.hasComponentAppointments()) {
            return false;
        }
        for(Appointment childAppointment : appointment.getComponentAppointments()){
            if(canStartECheckIn(childAppointment)){
                return true;
            }
        }
        return false;
    }

    public static boolean hasChildECheckInPending(Appointment appointment) {
        boolean hasChildPending = false;
        for(Appointment childAppointment : appointment.getComponentAppointments()){
            // A child is pending when it is available and not completed. Unlike
            // hasChildAppointmentRequiringAction, this ignores the multi-phase license and task
            // checks.
            if( AppointmentDisplayManager.isECheckInAvailable(childAppointment) &&
                    childAppointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed){
                hasChildPending = true;
                break;
            }
        }
        return hasChildPending;
    }

    public static boolean isRescheduleEligible(Appointment appointment) {
        // Each condition must hold in this order: the server allows rescheduling, clinical info is
        // available, the visit is not canceled, no-show or left without being seen, and details
        // are viewable.
        if (!appointment.canReschedule()) {
            return false;
        }

        if (!appointment.isClinicalInfoAvailable()) {
            return false;
        }

        if (appointment.isCanceled() || appointment.isNoShow() || appointment.isLeftWithoutSeen()) {
            return false;
        }

        if (!canViewAppointmentDetails(appointment)) {
            return false;
        }
        return true;
    }

    /**
     * Enum corresponding to one of the areas within E-Check-in where text may be displayed.
     */
    public enum eCheckInLabelType {
        /**
         * Selects which E-Check-In label getECheckInLabel builds.
         */
        HEADER,
        BODY,
        ACTION
    }

    public static boolean hasAttachedInstructions(@NonNull Appointment appointment) {
        // External-organization appointments never show attached instructions. Others need a
        // non-null, non-empty feedback questionnaire link list.
        return !appointment.isExternalOrganization() &&
                appointment.getFeedbackQuestionnaireLinks() != null &&
                !appointment.getFeedbackQuestionnaireLinks().isEmpty();
    }

    /**
     * Gets the recommendation text to use for a wait list offer.
     */
    public static String getWaitListOfferText(Context context, WaitListEntry waitListEntry) {
        // A null entry, a missing active offer or a null offer status all return null. Every other
        // path ends with some text.
        if (waitListEntry == null) {
            return null;
        }
        String recommendationText = null;
        Offer activeOffer = waitListEntry.getActiveOffer();
        if (activeOffer == null) {
            return null;
        }
        Offer.OfferStatus status = activeOffer.getStatus();
        if (status == null) {
            return null;
        }
        RespondingMyChartUser respondingUser = activeOffer.getRespondingUser();
        String responderName = respondingUser == null ? null : respondingUser.getName();
        switch (status) {
            case Accepted:
                // An accepted offer with no current appointment breaks out with no text, so the
                // unavailable text is used.
                AutoWaitListAppointment appointment = waitListEntry.getCurrentAppointment();
                if (appointment == null) {
                    // Without an appointment, fall through to unavailable text
                    break;
                }
                String dateText = DateUtil.formatDateInZone(context, appointment.getDateTime(),
                        DateUtil.DateFormatType.FULL, appointment.getEffectiveTimeZone());
                String timeText = DateUtil.formatDateInZone(context, appointment.getDateTime(),
                        DateUtil.DateFormatType.TIME, appointment.getEffectiveTimeZone());
                // The fuzzy time is used only for surgery whose arrival time is shown and
                // non-blank. The date and time are formatted in the appointment's effective zone.
                boolean shouldPrintFuzzyTime = appointment.isSurgery() && !appointment.isArrivalTimeHidden() &&
                        !StringUtils.isNullOrWhiteSpace(appointment.getArrivalTime());

                // When a responder name is present, the responder-named templates are used: hidden
                // surgical time gives date only, fuzzy time gives date plus arrival text, and
                // anything else gives date plus clock time.
                if (!StringUtils.isNullOrEmpty(responderName)) {
                    if (appointment.isSurgery() && appointment.isArrivalTimeHidden()) {
                        recommendationText = context.getString(R.string.wp_appointment_offer_cell_accepted_no_time, responderName, dateText);
                    }else if (shouldPrintFuzzyTime) {
                        recommendationText = context.getString(R.string.wp_appointment_offer_cell_accepted_fuzzy_time, responderName, dateText, appointment.getArrivalTime());
                    } else {
                        recommendationText = context.getString(R.string.wp_appointment_offer_cell_accepted, responderName, dateText, timeText);
                    }
                } else {
                    // Without a responder name, the same three cases use the no-user templates.
                    if (appointment.isSurgery() && appointment.isArrivalTimeHidden()) {
                        recommendationText = context.getString(R.string.wp_appointment_offer_cell_accepted_no_user_no_time, dateText);
                    } else if (shouldPrintFuzzyTime) {
                        recommendationText = context.getString(R.string.wp_appointment_offer_cell_accepted_no_user_fuzzy_time, dateText, appointment.getArrivalTime());
                    } else {
                        recommendationText = context.getString(R.string.wp_appointment_offer_cell_accepted_no_user, dateText, timeText);
                    }
                }
                break;
            case Declined:
                // A declined offer names the responder when known.
                if (!StringUtils.isNullOrEmpty(responderName)) {
                    recommendationText = context.getString(R.string.wp_appointment_offer_cell_declined, responderName);
                } else {
                    recommendationText = context.getString(R.string.wp_appointment_offer_cell_declined_no_user);
                }
                break;
            case Expired:
                recommendationText = context.getString(R.string.wp_appointment_offer_cell_expired);
                break;
            case Active:
            case Unavailable:
                // These cases fall through to the unavailable text
            default:
                break;
        }
        // Any path that left the text null or empty, including Active, Unavailable and unlisted
        // statuses, ends with the unavailable message.
        if (StringUtils.isNullOrEmpty(recommendationText)) {
            // Unavailable is the fall through in any case where no text has been set (i.e. an invalid state)
            recommendationText = context.getString(R.string.wp_appointment_offer_cell_unavailable);
        }
        return recommendationText;
    }

    public static String getVoiceOverSummary(Context context, AppointmentCardViewModel model) {
        StringBuilder voiceoverString = new StringBuilder();

        // All values come from the card view model. Visit name and specialty are fetched twice,
        // and blank ones become empty strings.
        String provider = model.getProviderName(context);
        String start_time = model.getStartTime(context);
        String timeZone = model.getTimeZoneText(context);
        String location = model.getLocation(context);
        String address = model.getAddress(context);

        String visitName = "";
        if(!StringUtils.isNullOrWhiteSpace(model.getVisitName(context))){
            visitName = model.getVisitName(context);
        }

        String specialty = "";
        if(!StringUtils.isNullOrWhiteSpace(model.getSpecialty(context))){
            specialty = model.getSpecialty(context);
        }

        // With no provider, the short title template is filled with visit name and specialty.
        // Otherwise the provider is placed between them.
        if(StringUtils.isNullOrWhiteSpace(provider)) {
            voiceoverString.append(context.getResources().getString(R.string.wp_appointment_voiceover_card_title, visitName, specialty));
        } else {
            voiceoverString.append(context.getResources().getString(R.string.wp_appointment_voiceover_card_title_with_provider, visitName, provider, specialty));
        }

        // Without a zone name, the start time is wrapped in the start-time template. With one, the
        // raw start time and zone name go on separate lines.
        if (!StringUtils.isNullOrWhiteSpace(start_time)){
            if (StringUtils.isNullOrWhiteSpace(timeZone)) {
                voiceoverString.append( "\n" );
                voiceoverString.append(context.getResources().getString(R.string.wp_futureappointment_show_start_time, start_time));
            } else {
                    voiceoverString.append("\n");
                    voiceoverString.append(start_time);
                    voiceoverString.append("\n");
                    voiceoverString.append(timeZone);
            }
        }

        // Location and address go on their own lines, and the address is wrapped in its
        // accessibility template.
        if (!StringUtils.isNullOrWhiteSpace(location)){
            voiceoverString.append( "\n" );
            voiceoverString.append(location);
        }
        if (!StringUtils.isNullOrWhiteSpace(address)) {
            voiceoverString.append("\n");
            voiceoverString.append(context.getResources().getString(R.string.wp_appointment_ax_address, address));
        }
        return voiceoverString.toString();
    }

    public static String getOfferExpirationText(Context context, @NonNull Date offerExpirationDate, boolean isLinkedFastPass, boolean isSurgicalCase) {
        // The expiration time is formatted with the 12-hour TIME type in the device's default
        // zone, regardless of the 24-hour setting.
        String timeText = DateUtil.formatDateWithType(context, offerExpirationDate, DateUtil.DateFormatType.TIME);
        String expirationText;

        // Expiry today or tomorrow, in the default zone, gets a short relative sentence. Surgical
        // cases use their own today and tomorrow wording. Later dates use the full date plus time
        // template, which is shared by both kinds.
        if (isSurgicalCase) {
            if (DateUtil.isTodayDefaultZone(offerExpirationDate)) {
                expirationText = context.getString(R.string.wp_appointment_offer_surgical_case_expire_today, timeText);
            } else if (DateUtil.isTomorrowDefaultZone(offerExpirationDate)) {
                expirationText = context.getString(R.string.wp_appointment_offer_surgical_case_expire_tomorrow, timeText);
            } else {
                expirationText = context.getString(R.string.wp_appointment_offer_expire, DateUtil.formatDateWithType(context, offerExpirationDate, DateUtil.DateFormatType.FULL), timeText);
            }
        } else {
            if (DateUtil.isTodayDefaultZone(offerExpirationDate)) {
                expirationText = context.getString(R.string.wp_appointment_offer_expire_today, timeText);
            } else if (DateUtil.isTomorrowDefaultZone(offerExpirationDate)) {
                expirationText = context.getString(R.string.wp_appointment_offer_expire_tomorrow, timeText);
            } else {
                expirationText = context.getString(R.string.wp_appointment_offer_expire, DateUtil.formatDateWithType(context, offerExpirationDate, DateUtil.DateFormatType.FULL), timeText);
            }
        }

        // Text to prompt the user about the kind of offer
        String prompt = isLinkedFastPass ? context.getString(R.string.wp_appointment_linked_fast_pass_offer_prompt) :
                context.getString(R.string.wp_appointment_standalone_fast_pass_offer_prompt);

        // The prompt is joined directly in front of the expiration text, with no separator added
        // here.
        return prompt + expirationText;
    }

    public static boolean isOfferDisplayable(Offer offer) {
        // Every listed non-accepted status is displayable. Accepted needs a wait-list entry with a
        // current appointment, matching getWaitListOfferText, which falls back to unavailable text
        // without one.
        switch(offer.getStatus()){
            case Active:
            case Declined:
            case Deleted:
            case Expired:
            case Unavailable:
                return true;
            case Accepted:
                WaitListEntry entry = offer.getWaitListEntry();
                return entry != null && entry.getCurrentAppointment() != null;
            default:
                return false;
        }
    }

    /**
     * Gets the title to show for E-Check-In on the appointment.
     */
    public static String getECheckInTitle(Context context, Appointment appointment) {
        // The title is chosen in priority order: e-visit, admission, in-progress ED
        // self-registration, post-arrival when multi-phase is licensed and the patient is checked
        // in, then the plain E-Check-In title.
        String eCheckInTitle = "";

        if (appointment.isEVisit()) {
            eCheckInTitle = CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE);
        } else if (appointment.isAdmissionCategory()) {
            eCheckInTitle = CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN_FOR_INPATIENT);
        } else if (appointment.isUpcomingEd() && appointment.isInProgress()) {
            eCheckInTitle = CustomStrings.getString(context, CustomStrings.StringType.ED_SELF_REGISTRATION);
        } else if (WebServer.currentServer != null && WebServer.currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")
                && appointment.getArrivalStatus() == Appointment.ArrivalStatus.CHECKEDIN) {
            eCheckInTitle = CustomStrings.getString(context, CustomStrings.StringType.POSTARRIVAL_ECHECKIN);
        } else {
            eCheckInTitle = CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN);
        }
        return eCheckInTitle;
    }

    /**
     * Gets the header to use for the E-Check In complete view.
     */
    public static String getECheckInCompleteHeader(Context context, Appointment appointment) {
        String eCheckInCompleteText;

        // The custom complete string is the starting value. Each branch below replaces it, and the
        // last branch applies only when it is empty.
        eCheckInCompleteText = CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN_COMPLETE);

        // E-visits use the e-visit status title. The multi-phase license uses a fixed header.
        // In-progress ED visits wrap the self-registration label, and an empty custom string wraps
        // the E-Check-In label.
        if (appointment.isEVisit()) {
            eCheckInCompleteText = AppointmentDisplayManager.getEVisitStatusTitle(context, appointment);
        } else if (WebServer.currentServer != null &&
                WebServer.currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
            eCheckInCompleteText = context.getString(R.string.wp_appointments_multiphase_echeckin_complete_header);
        } else if (appointment.isUpcomingEd() && appointment.isInProgress()) {
            String edSelfRegistrationLabel = CustomStrings.getString(context, CustomStrings.StringType.ED_SELF_REGISTRATION);
            eCheckInCompleteText = context.getString(R.string.wp_future_appointment_echeckin_complete_detail_header, edSelfRegistrationLabel);
        } else if (StringUtils.isNullOrEmpty(eCheckInCompleteText)) {
            String label = CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN);
            eCheckInCompleteText = context.getString(R.string.wp_future_appointment_echeckin_complete_detail_header, label);
        }

        return eCheckInCompleteText;
    }

    /**
     * Gets the details to use for the E-Check In complete view.
     */
    public static String getECheckInCompleteDetails(Context context, Appointment appointment) {
        String eCheckInCompleteDetails;
        // The custom details string is kept unless multi-phase is licensed, which uses a fixed
        // body. It is also replaced when it is empty, when the appointment is external, or when
        // the ED visit is in progress, which wraps the E-Check-In title in a template.
        eCheckInCompleteDetails = CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN_COMPLETE_DETAILS);
        if (WebServer.currentServer != null && WebServer.currentServer.isLicensedFeatureEnabled("MultiPhaseECheckIn")) {
            eCheckInCompleteDetails = context.getString(R.string.wp_appointments_multiphase_echeckin_complete_body);
        } else if (StringUtils.isNullOrEmpty(eCheckInCompleteDetails) || appointment.isExternalOrganization() || (appointment.isUpcomingEd() && appointment.isInProgress())) {
            eCheckInCompleteDetails = context.getString(R.string.wp_future_appointment_echeckin_complete_details_message, AppointmentDisplayManager.getECheckInTitle(context, appointment));
        }

        return eCheckInCompleteDetails;
    }

    /**
     * Gets the department address for an appointment.
     */
    public static String getDepartmentAddress(Appointment appointment) {
        // If this is a video visit appointment or whichever kind doesn't have a department then there is no department address
        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            // Virtual and telemedicine appointments have no address. A missing department also
            // gives null.
            return null;
        }
        // Get the department and return its address if we have it
        WPDepartment primaryDepartment = appointment.getPrimaryDepartment();
        return primaryDepartment == null ? null : primaryDepartment.getDisplayAddress();
    }

    /**
     * Gets department or provider name for an appointment.
     */
    public static String getDepartmentOrProviderName(Appointment appointment) {
        // If this is a video visit appointment or whichever kind doesn't have a department
        // or provider then there is no department or provider name
        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            return null;
        }

        // Get the department name and use it if we have it
        WPDepartment primaryDepartment = appointment.getPrimaryDepartment();
        // The department name is preferred. The provider name is the fallback, and null is
        // returned when both are null or empty.
        String departmentName = primaryDepartment == null ? null : primaryDepartment.getName();
        if (!StringUtils.isNullOrEmpty(departmentName)) {
            return departmentName;
        }

        // Otherwise, get the provider name and use that if we have it
        WPProvider primaryProvider = appointment.getPrimaryProvider();
        String providerName = primaryProvider == null ? null : primaryProvider.getName();
        if (!StringUtils.isNullOrEmpty(providerName)) {
            return providerName;
        }

        // No department or provider name to show
        return null;
    }

    /**
     * Gets the department location name for an in-person appointment.
     */
    public static String getInPersonDepartmentName(Appointment appointment) {
        // If this is a video visit appointment or whichever kind doesn't have a department
        // then there is no department name
        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            // Virtual and telemedicine appointments, or appointments with no department, give
            // null. Otherwise the department's display name is returned.
            return null;
        }

        WPDepartment primaryDepartment = appointment.getPrimaryDepartment();
        return primaryDepartment == null ? null : primaryDepartment.getDisplayName();
    }

    /**
     * Gets admission note for appointment.
     */
    public static String getInpatientAdmissionNote(Appointment appointment) {
        // The admission note should only be shown for an in-person admission category appointment
        if (!appointment.isAdmissionCategory()) {
            // Only in-person admissions have a note, and it is read from the appointment's
            // location.
            return null;
        }

        // If this is a video visit appointment or whichever kind doesn't have an admission note
        // then null will be returned
        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            return null;
        }

        return appointment.getLocation().getAdmissionNote();
    }

    /**
     * @return the VisitStatus for EVisit for display.
     */
    public static String getEVisitStatusTitle(Context context, Appointment appointment){
        // They have an unread E-Visit message.
        if (appointment.getEVisit().hasUnreadResponse()) {
            // The first matching state wins: an unread response, then any response, then a
            // responsible provider reviewing it, and otherwise just submitted.
            return context.getString(R.string.wp_appointment_new_evisit_message_section_title);

            // They have a response, so we say that there is a "reviewed" response.
        } else if (appointment.getEVisit().hasAnyResponse()) {
            return context.getString(R.string.wp_appointment_evisit_has_read_response);

            // They have a responsible provider so the current submitted E-Visit is under review.
        } else if (appointment.getEVisit().hasResponsibleProvider()) {
            return context.getString(R.string.wp_appointment_evisit_under_review_section_title);

            // Last thing is that they've just submitted the E-Visit.
        } else {
            return context.getString(R.string.wp_appointment_evisit_submitted_section_title);
        }
    }

    /**
     * Creates and returns the cannot join video visit alert's strings.
     */
    public static AlertStrings getCannotJoinVideoVisitAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        // The message is a custom string rather than a fixed resource, paired with the generic
        // failure title.
        String message = CustomStrings.getString(context, CustomStrings.StringType.CANNOT_JOIN_VIDEO_VISIT_MESSAGE);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the not allowed to join video visit alert's strings.
     */
    public static AlertStrings getVideoVisitNotAllowedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = CustomStrings.getString(context, CustomStrings.StringType.NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE);
        return new AlertStrings(title, message);
    }

    /**
     * Returns the alert strings for the video too early warning message.
     * The message includes the number of minutes early they are.
     */
    public static AlertStrings getVideoTooEarlyAlert(Context context, int minutesEarly) {
        String title = context.getString(R.string.wp_generic_failure_title);
        // The minute count is passed as a string argument, so 12 minutes early fills the template
        // with "12".
        String message = context.getString(R.string.wp_appointment_video_too_early, Integer.toString(minutesEarly));
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the VideoInitializationFailedAlert alert's strings.
     */
    public static AlertStrings getVideoInitializationFailedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_initialization_failed_generic_message);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the VideoTestSucceededAlert alert's strings.
     */
    public static AlertStrings getVideoTestSucceededAlert(Context context) {
        String title = context.getString(R.string.wp_appointment_video_test_succeeded_title);
        String message = context.getString(R.string.wp_appointment_video_test_succeeded_message);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns a VideoConferenceFullAlert alert's strings.
     */
    public static AlertStrings getVideoConferenceFullAlert(Context context) {
        String title = context.getString(R.string.wp_appointment_video_conference_full_title);
        String message = context.getString(R.string.wp_appointment_video_conference_full_message);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the WaitListAddFailedAlert alert's strings.
     */
    public static AlertStrings getWaitListAddFailedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_adding_wait_list_alert_message);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the ConfirmingFailedAlert strings.
     */
    public static AlertStrings getConfirmingFailedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_error_confirming_message);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the WaitListRemoveFailedAlert alert's strings.
     */
    public static AlertStrings getWaitListRemoveFailedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_removing_wait_list_alert_message);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the alert strings for an appointment that is no longer available.
     */
    public static AlertStrings getUnavailableAlert(Context context) {
        // This shares the generic failure title with the other failure alerts and differs only in
        // its message.
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_unavailable_message);
        return new AlertStrings(title, message);
    }

    /**
     * Creates and returns the WaitListUpdateFailedAlert alert's strings.
     */
    public static AlertStrings getWaitListUpdateFailedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_updating_wait_list_alert_message);
        return new AlertStrings(title, message);
    }

    /**
     * The different sections that may make up the future appointments screen.
     */
    public enum FutureAppointmentSection {
        /**
         * Only UpcomingAppointmentsSection is compared in this class. It adds department,
         * admission-note and duration details to the accessibility text.
         */
        UpcomingAppointmentsSection,
        FutureAppointmentsSection
    }
}
