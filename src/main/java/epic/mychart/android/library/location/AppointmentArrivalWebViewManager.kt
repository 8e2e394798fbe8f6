/*
 * Configures a web view for the appointment arrival check-in workflow, keeping the check-in data
 * passed at construction in the manager's args and reading it back in each callback. When the view
 * is created it clears the pending arrival prompt and marks the check-in workflow as shown.
 * Non-empty state changes from the page are mapped to an arrival status, reported to any
 * registered check-in listener and broadcast so that appointment screens refresh. Page loads that
 * carry the snooze, snooze-cancel or cancel query flags are intercepted and finish the hosting
 * activity, and workflow completion goes to the location manager before the base class closes.
 */
package epic.mychart.android.library.location

import android.net.Uri
import android.os.Bundle
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus
import epic.mychart.android.library.location.models.CheckInData
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * This manager class is used to configure the [MyChartWebViewFragment] specifically for Appointment Arrival workflows
 */

class AppointmentArrivalWebViewManager() : MyChartWebViewFragmentManager() {

    /**
     * Constructor used to set the checkinData in the manager's [args]
     */
    constructor(checkInData: CheckInData) : this() {
        val bundle = Bundle()
        // This key is read back in onWebViewStateChanged and shouldOverrideAllowedPageLoad, so all
        // three uses must keep the same string.
        bundle.putParcelable("AppointmentArrivalBundleCheckinData", checkInData)
        args = bundle
    }

    /**
     * Returns false, so the base manager is told that popups may not interrupt this workflow's web
     * view.
     */
    override fun allowPopupInterruption(): Boolean {
        return false
    }

    override fun onCreateView(fragment: MyChartWebViewFragment) {
        // Both flags are set before the base view is created, so the arrival prompt stops being
        // pending as soon as the check-in page is shown.
        AppointmentLocationManager.setArrivalPromptPending(false)
        AppointmentLocationManager.setCheckInWorkflowShown(true)
        super.onCreateView(fragment)
    }

    override fun onWebViewStateChanged(fragment: MyChartWebViewFragment, state: String?) {
        val bundle = args
        val checkInData: CheckInData? = bundle?.getBundleValueCompat("AppointmentArrivalBundleCheckinData",
            CheckInData::class.java)
        // Only non-empty states that do not contain SelfArrivalNotArrived are handled, and a
        // skipped state does not reach the base class either. For example, null, an empty string
        // or "SelfArrivalNotArrived" does nothing.
        if (state?.contains("SelfArrivalNotArrived") != true && !state.isNullOrEmpty()) {
            val status: WPAPIAppointmentArrivalStatus = when {
                // These are exact matches, so any other handled state, including one that merely
                // contains these words, falls to ERROR.
                state == "SelfArrivalSignedIn" -> WPAPIAppointmentArrivalStatus.SIGNED_IN
                state == "SelfArrivalCheckedIn" -> WPAPIAppointmentArrivalStatus.CHECKED_IN
                else -> {
                    // For an error state with check-in data, monitoring for this check-in stops
                    // and its id is added to the stored arrival blacklist before ERROR is
                    // reported.
                    if (checkInData != null) {
                        AppointmentArrivalMonitoringManager.stopMonitoring(fragment.context, checkInData.checkInId)
                        // The set is read, changed and written back under the same key, and adding
                        // an id that is already present leaves it unchanged.
                        val blacklist = PreferenceStore.getStringSet("wp_arrival_blacklist")
                        blacklist.add(checkInData.checkInId)
                        PreferenceStore.putStringSet("wp_arrival_blacklist", blacklist)
                    }
                    WPAPIAppointmentArrivalStatus.ERROR
                }
            }

            // The listener is optional. When none is set, the status reaches other code only
            // through the broadcasts below.
            val listener = AppointmentLocationManager.getCheckInListener()
            if (listener != null) {
                listener.didFinishCheckInWorkflow(status)
            }

            val context = fragment.context
            // Both broadcasts, one asking for future appointments to be refreshed and one
            // announcing the status change, are skipped when the fragment has no context.
            if (context != null) {
                BroadcastManager.sendBroadcastAction(
                    context,
                    "epic.mychart.android.library.broadcast.AppointmentListFragment#ACTION_REFRESH_FUTURE_APPOINTMENTS"
                )
                BroadcastManager.sendBroadcastAction(
                    context,
                    "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED"
                )
            }

            super.onWebViewStateChanged(fragment, state)
        }
    }


    /**
     * Used to finalize the web view workflow
     */
    override fun onWorkflowCompleteAndClose(fragment: MyChartWebViewFragment) {
        // The location manager is told that the workflow finished before the base class closes it.
        AppointmentLocationManager.onCheckInWorkflowComplete(fragment.context)
        super.onWorkflowCompleteAndClose(fragment)
    }

    /**
     * Checks for the snooze and workflow-cancel query params in the web view and closes the activity when one is set.
     */
    override fun shouldOverrideAllowedPageLoad(fragment: MyChartWebViewFragment, uri: Uri?, isMainFrame: Boolean): Boolean {
        // Each flag defaults to false when its parameter is absent. With a null uri all three are
        // null, no branch matches, and the base class decides.
        val isWorkflowCanceled: Boolean? = uri?.getBooleanQueryParameter(WorkflowCancelledParamName, false)
        val isSnoozed: Boolean? = uri?.getBooleanQueryParameter(SnoozedParamName, false)
        val isSnoozeCanceled: Boolean? = uri?.getBooleanQueryParameter(SnoozeCanceledParamName, false)
        val bundle = args
        val checkInData: CheckInData? = bundle?.getBundleValueCompat("AppointmentArrivalBundleCheckinData",
            CheckInData::class.java)
        // The order of the checks sets precedence: snoozed comes before snooze-cancelled, which
        // comes before workflow-cancelled. For example, snoozed=true with workflowCancelled=true
        // only snoozes, and the cancel listener is not called.
        if (isSnoozed == true) {
            checkInData?.let {
                // Snoozing uses the monitored appointment, while cancelling a snooze below uses
                // the check-in id.
                AppointmentArrivalMonitoringManager.snooze(fragment.context, it.monitoredAppointment)
            }
            fragment.activity?.finish()
            // Returning true overrides the page load, since the activity is already finishing.
            return true
        }
        if (isSnoozeCanceled == true) {
            AppointmentLocationManager.getCheckInListener()?.didCancelCheckInWorkflow()
            checkInData?.let {
                AppointmentLocationManager.cancelSnooze(fragment.context, it.checkInId)
            }
            fragment.activity?.finish()
            return true
        }
        if (isWorkflowCanceled == true) {
            AppointmentLocationManager.getCheckInListener()?.didCancelCheckInWorkflow()
            fragment.activity?.finish()
            return true
        }
        return super.shouldOverrideAllowedPageLoad(fragment, uri, isMainFrame)
    }

    companion object {
        private const val WorkflowCancelledParamName = "workflowCancelled"
        private const val SnoozedParamName = "snoozed"
        private const val SnoozeCanceledParamName = "snoozeCancelled"
    }

}
