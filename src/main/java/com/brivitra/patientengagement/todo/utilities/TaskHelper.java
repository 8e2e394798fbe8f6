package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;
import android.os.Parcel;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TaskDetails;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import java.util.Date;
import java.util.TimeZone;

/**
 * The to-do's shared helpers: its title, its refresh, and the patient's to-do security points (the to-do's own view
 * and edit points, and the older tasks, reminders and progress points).
 */
public final class TaskHelper {
    private TaskHelper() {
    }

    public static String getToDoTitle(Context context) {
        return context.getString(R.string.wp_feature_todo);
    }

    /**
     * The to-do shows on the home page's feed: a change to a task refreshes the home page.
     */
    public static void refreshToDo(Context context) {
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageAPI != null) {
            homePageAPI.refreshHomePage(context);
        }
    }

    public static boolean hasToDoViewSecurity(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "TODOVIEW");
    }

    public static boolean hasToDoEditSecurity(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "TODOEDIT");
    }

    public static boolean hasLegacyTaskSecurity(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "TODOTASKS");
    }

    public static boolean hasLegacyReminderSecurity(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "TODOREMINDERS");
    }

    public static boolean hasLegacyProgressSecurity(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "TODOPROGRESS");
    }

    public static boolean hasToDoAccess(PatientContext patientContext) {
        return hasToDoViewSecurity(patientContext) || hasToDoEditSecurity(patientContext);
    }

    public static boolean hasProgressAccess(PatientContext patientContext) {
        return hasLegacyProgressSecurity(patientContext);
    }

    /**
     * A task's instance can be done or undone by a patient who may edit the to-do.
     */
    public static boolean canTakeAction(TaskDetails taskSource, PatientContext patientContext) {
        return taskSource != null && hasToDoEditSecurity(patientContext);
    }

    /**
     * The device's time zone, which tasks are scheduled in and shown in until told otherwise.
     */
    public static TimeZoneInfo getDefaultTimeZone() {
        return new TimeZoneInfo(TimeZone.getDefault().getID());
    }

    /**
     * The due time moved from the zone the task is scheduled in to the zone it is shown in, so that a task due at
     * 9:00 in its own zone shows at 9:00. The same zones leave it as it is.
     */
    public static Date adjustDueTime(Date dueTime, NotificationGroup bucket, TimeZoneInfo timeZone, TimeZoneInfo displayTimeZone) {
        if (dueTime == null || timeZone == null || displayTimeZone == null) {
            return dueTime;
        }
        return new Date(dueTime.getTime() + timeZone.getOffsetMillis() - displayTimeZone.getOffsetMillis());
    }

    public static Date getLocalDate(Date date, NotificationGroup bucket, TimeZoneInfo timeZone, TimeZoneInfo secondaryTimeZone) {
        return adjustDueTime(date, bucket, timeZone, secondaryTimeZone);
    }

    /**
     * A date in a parcel: its time, or -1 for none.
     */
    public static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    public static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    private static boolean hasSecurityPoint(PatientContext patientContext, String securityPoint) {
        return patientContext != null && patientContext.getPatient() != null
                && patientContext.getPatient().hasSecurityPoint(securityPoint);
    }
}
