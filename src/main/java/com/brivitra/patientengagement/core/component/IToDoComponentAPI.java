package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IToDoComponentAPI extends IComponentAPI {
    // Methods which will support retrieving data
    ComponentAccessResult getToDoAccess(final PatientContext oPatientContext);
    ComponentAccessResult getToDoStatus(final PatientContext oPatientContext);
    ComponentAccessResult getToDoListAccess(final PatientContext oPatientContext);

    Fragment createToDoFragment(final PatientContext oPatientContext, final Context oContext);
    /**
     * The task id and instant are two adjacent Strings, followed by two booleans and later another
     * String, so swapped arguments still compile.
     */
    Fragment createToDoFragmentWithSource(final PatientContext oPatientContext, final Context oContext, final String sTaskId, final String sTaskInstant, final boolean bSuggestedTasks, final boolean bHideCloseButton, final ToDoSourceActivity oSource, final String sNotifDeliveryMethod);
    Fragment createToDoListFragment(final PatientContext oPatientContext, final Context oContext);
    Fragment createToDoDetailFragment(final PatientContext oPatientContext, final Context oContext, final String sNotifDeliveryMethod);
    Fragment createToDoSummaryFragment(final PatientContext oPatientContext, final Context oContext);

    /**
     * Sends the new status and education status of one task instance to the organization. A
     * failure shows a toast.
     */
    void putTask(final PatientContext oPatientContext, final Context oContext, final String sTaskId, final String sTaskInstant, final int iStatus, final int iEducationStatus);
    ComponentAccessResult getToDoChangeDetailsAccess(final PatientContext oPatientContext);
    /**
     * Takes a task id and instant plus an int index.
     */
    MyChartWebViewFragment createToDoIndexedWebFragment(final PatientContext oPatientContext, final Context oContext, final String sLtkId, final String sLtkInstant, final int iIndex);

    void acknowledgeChange(final PatientContext oPatientContext, final Context oContext, final String sChangeId, final String sChangeDAT, final boolean bIsEncrypted);
    ComponentAccessResult getToDoProgressAccess(final PatientContext oPatientContext);

    MyChartWebViewFragment createCareCompanionSettingsFragment(final PatientContext oPatientContext, final Context oContext);
    MyChartWebViewFragment createToDoChangeDetailsWebFragment(final PatientContext oPatientContext, final Context oContext, final String sChangeId, final String sChangeDAT);
    MyChartWebViewFragment createCareCompanionTaskFragment(final PatientContext oPatientContext, final Context oContext, final String sLtkId, final String sLtkInstant);
    MyChartWebViewFragment createCareCompanionFragment(final PatientContext oPatientContext, final Context oContext, final boolean bHideCloseButton, final ToDoSourceActivity oSource, final String sDeepLinkUrl);
    /**
     * The three build methods return Bundles rather than fragments; each takes the notification
     * delivery method string last, as the two fragment factories that take it also do.
     */
    Bundle buildToDoChangeDetailsArgs(final PatientContext oPatientContext, final Context oContext, final String sChangeId, final String sChangeDAT, final boolean bIsEncrypted, final String sNotifDeliveryMethod);
    Bundle buildToDoChangesArgs(final PatientContext oPatientContext, final Context oContext, final String sNotifDeliveryMethod);
    Bundle buildToDoSourceArgs(final PatientContext oPatientContext, final Context oContext, final String sTaskId, final String sTaskInstant, final boolean bSuggestedTasks, final ToDoSourceActivity oSource, final String sNotifDeliveryMethod);

    /**
     * Each constant carries a fixed int code: 0, 10 and 20.
     */
    public enum ToDoSourceActivity {
        OTHER(0),
        CARE_PLAN(10),
        BEDSIDE_MENU(20);

        private final int _value;

        ToDoSourceActivity(int value){
            _value = value;
        }

        /**
         * An instance method, so it is called on any constant; it scans values() for a matching
         * code, so OTHER.getEnum(20) returns BEDSIDE_MENU.
         */
        public ToDoSourceActivity getEnum(int iEnumValue){
            for(ToDoSourceActivity oActivity  : ToDoSourceActivity.values()){
                if(iEnumValue == oActivity._value){
                    return oActivity;
                }
            }
            // Unmatched codes fall back to OTHER, so getEnum(15) returns OTHER rather than null.
            return OTHER;
        }

        @Override
        public String toString() {
            return String.valueOf(_value);
        }
    }
}
