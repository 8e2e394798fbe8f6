package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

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

    private static boolean hasSecurityPoint(PatientContext patientContext, String securityPoint) {
        return patientContext != null && patientContext.getPatient() != null
                && patientContext.getPatient().hasSecurityPoint(securityPoint);
    }
}
