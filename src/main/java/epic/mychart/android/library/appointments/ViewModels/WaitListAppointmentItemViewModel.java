/*
 * Turns one AutoWaitListAppointment from a wait-list offer into display strings for an appointment
 * card. The constructor captures the title, visit type, provider, department name and address, and
 * date into DisplayText fields, and the text getters resolve those fields against a Context. A
 * field is left null when its part of the appointment is absent. The date and time strings are
 * instead rebuilt from the appointment on each call, using the appointment's own time zone and
 * falling back to its effective one. The AppointmentCardViewModel methods delegate to these
 * getters, and the time zone is folded into the start-time text.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.DateTimeViewModel;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * View model for Auto Wait List Appointment (one appointment of a wait list offer).
 */
public class WaitListAppointmentItemViewModel implements AppointmentCardViewModel
{
    private DisplayText visitTypeName;
    private DisplayText title;
    private DisplayText departmentName;
    private DisplayText providerName;
    /**
     * departmentName and departmentAddress are set only when the provider and its department both
     * exist, so the matching getters return null otherwise.
     */
    private DisplayText departmentAddress;
    private DateTimeViewModel dateTime;
    private AutoWaitListAppointment appointment;

    public WaitListAppointmentItemViewModel(@NonNull final AutoWaitListAppointment appointment,
                                             boolean isScheduleAppointment,
                                             boolean isStandaloneAppointment)
    {
        this.appointment = appointment;

        // The scheduled title takes precedence over the standalone one when both flags are true,
        // and the new-appointment title is used when neither is.
        int titleId = R.string.wp_wait_list_offer_new_appointment_title;
        if (isScheduleAppointment)
        {
            titleId = R.string.wp_wait_list_offer_scheduled_appointment_title;
        }
        else if (isStandaloneAppointment)
        {
            titleId = R.string.wp_wait_list_offer_standalone_appointment_title;
        }
        this.title = new DisplayText.ResourceText(titleId);


        Date date = appointment.getDateTime();
        TimeZone timeZone = appointment.getTimeZone();
        // The appointment's own zone is preferred, and the effective zone is the fallback,
        // matching the rule getDateText uses.
        if (timeZone == null)
        {
            timeZone = appointment.getEffectiveTimeZone();
        }
        // Without a date, dateTime stays null, so getDateTimeSource returns null for such
        // appointments.
        if (date != null)
        {
            this.dateTime = new DateTimeViewModel(date, timeZone);
        }
        this.visitTypeName = new DisplayText.StringText(appointment.getVisitTypeName());
        WPProvider provider = appointment.getProvider();
        if (provider != null)
        {
            providerName = new DisplayText.StringText(provider.getName());
            WPDepartment department = provider.getDepartment();
            if (department != null)
            {
                departmentName = new DisplayText.StringText(department.getName());
                departmentAddress = new DisplayText.StringText(department.getDisplayAddress());
            }
        }
    }

    public DateTimeViewModel getDateTimeSource()
    {
        return dateTime;
    }

    public String getApproximateTimeNote(Context context)
    {
        // The note is returned only together with the unformatted arrival time that getTimeText
        // shows in the approximate case.
        if (isApproximateTime())
        {
            return context.getString(R.string.wp_surgical_case_replacement_fuzzy_approximate_time_note);
        }
        return null;
    }

    public String getDateText(Context context)
    {
        Date date = appointment.getDateTime();
        if (date == null)
        {
            return null;
        }
        // The result is a LONG-format date in the appointment's zone, or in the effective zone
        // when the appointment has none.
        TimeZone timeZone = appointment.getTimeZone();
        if (timeZone != null)
        {
            timeZone = appointment.getTimeZone();
        }
        else
        {
            timeZone = appointment.getEffectiveTimeZone();
        }
        return DateUtil.formatDateInZone(context, date, DateUtil.DateFormatType.LONG, timeZone);
    }

    public boolean isApproximateTime()
    {
        // The time counts as approximate only for a surgery whose arrival time is shown and has
        // non-whitespace text, and for such a surgery getTimeText returns that arrival text.
        return appointment.isSurgery() && !appointment.isArrivalTimeHidden()
                && !StringUtils.isNullOrWhiteSpace(appointment.getArrivalTime());
    }

    public String getDepartmentAddressText(Context context)
    {
        if (departmentAddress == null)
        {
            return null;
        }
        return departmentAddress.getString(context);
    }

    public String getDepartmentNameText(Context context)
    {
        if (departmentName == null)
        {
            return null;
        }
        return departmentName.getString(context);
    }

    public String getTitle(Context context)
    {
        if (title == null)
        {
            return null;
        }
        return title.getString(context);
    }

    public String getProviderNameText(Context context)
    {
        if (providerName == null)
        {
            return null;
        }
        return providerName.getString(context);
    }

    public String getTimeText(Context context)
    {
        Date time = appointment.getDateTime();
        if (time == null)
        {
            return null;
        }
        // A surgery whose arrival time is hidden shows no time at all, and this check runs before
        // the approximate-time check.
        if (appointment.isSurgery() && appointment.isArrivalTimeHidden())
        {
            return null;
        }
        // The arrival time is returned exactly as received, without zone formatting or a zone
        // label.
        if (isApproximateTime())
        {
            return appointment.getArrivalTime();
        }
        TimeZone datetimeTimeZone = appointment.getEffectiveTimeZone();
        TimeZone timeZone = appointment.getTimeZone();
        // With no appointment zone, the time is formatted in the effective zone and carries no
        // zone name.
        if (timeZone == null)
        {
            return DateUtil.formatDateInZone(context, time, DateUtil.DateFormatType.TIME, datetimeTimeZone);
        }
        String timeText = DateUtil.formatDateInZone(context, time, DateUtil.DateFormatType.TIME, timeZone);
        // The zone name is appended only when the device's default zone differs from the effective
        // zone, while the name itself comes from the appointment's zone at the appointment's time.
        // For example, an appointment zone that is set plus an effective zone that is not the
        // device's yields the time and zone name combined through the string resource.
        if (!TimeZone.getDefault().equals(datetimeTimeZone))
        {
            String timeZoneName = AppointmentService.getTimeZoneName(timeZone, time);
            timeText = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeText, timeZoneName);
        }
        return timeText;
    }

    public String getVisitTypeText(Context context)
    {
        if (visitTypeName == null)
        {
            return null;
        }
        return visitTypeName.getString(context);
    }
    // ----- AppointmentCardViewModel (read by AppointmentDisplayManager.getVoiceOverSummary) -----

    @Override
    public String getProviderName(Context context)
    {
        return getProviderNameText(context);
    }

    @Override
    public String getStartTime(Context context)
    {
        return getTimeText(context);
    }

    /**
     * getTimeText already names the zone when one is needed.
     */
    @Override
    public String getTimeZoneText(Context context)
    {
        return null;
    }

    @Override
    public String getLocation(Context context)
    {
        return getDepartmentNameText(context);
    }

    @Override
    public String getAddress(Context context)
    {
        return getDepartmentAddressText(context);
    }

    @Override
    public String getVisitName(Context context)
    {
        return getVisitTypeText(context);
    }

    @Override
    public String getSpecialty(Context context)
    {
        WPProvider provider = appointment.getProvider();
        WPDepartment department = provider == null ? null : provider.getDepartment();
        // The result is null when any of the provider, its department or the department's
        // specialty is missing, and otherwise it is the specialty's name.
        return department == null || department.getSpecialty() == null ? null : department.getSpecialty().getName();
    }
}
