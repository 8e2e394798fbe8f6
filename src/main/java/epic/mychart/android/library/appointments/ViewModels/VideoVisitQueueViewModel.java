package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;

public class VideoVisitQueueViewModel implements AppointmentViewModel {

    /**
     * Checks whether an Appointment is eligible to show its video visit queue time.
     * @param a The Appointment to check
     * @return True if we should show the queue time. False if not.
     */
    public static boolean isQueueEligible(Appointment a) {
        // Both conditions are required: only on-demand visits show a queue time, and the resolver
        // below formats getQueueJoinTime() directly.
        return a.isOnDemand() && a.getQueueJoinTime() != null;
    }

    public static boolean shouldDisplay(AppointmentHolder holder) {
        return isQueueEligible(holder.appointment);
    }

    public final PEChangeObservable<DisplayText> queueTime = new PEChangeObservable<>(null);

    /**
     * Updates the queue time text for the given Appointment
     * @param a Appointment that was just loaded
     */
    public void updateQueueTime(final Appointment a) {
        // An ineligible appointment leaves queueTime at its previous value, which is null until
        // first set. It is not cleared.
        if (!isQueueEligible(a)) {
            return;
        }
        // The text is resolved later against a Context, so the 12/24-hour choice and the time zone
        // name follow the device setting at display time, not at load time.
        DisplayText text = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                String queueTime = DateUtil.formatDateWithType(context, a.getQueueJoinTime(),
                        DateFormat.is24HourFormat(context) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME);
                String timeZone = AppointmentService.getTimeZoneName(a.getTimeZone(), a.getDateTime());
                // Without a time zone name, the bare formatted time goes into the label.
                if (!TextUtil.isNullOrEmpty(timeZone)) {
                    queueTime = context.getString(R.string.wp_futureappointmenttime_timetimezone, queueTime, timeZone);
                }
                return context.getString(R.string.wp_video_visit_queue_time_label, queueTime);
            }
        });
        queueTime.setValue(text);
    }

    @Override
    public void setListener(Object controller) {
        //No Op
    }

    @Override
    public void onAppointmentEvent(AppointmentHolder holder) {
        updateQueueTime(holder.appointment);
    }
}
