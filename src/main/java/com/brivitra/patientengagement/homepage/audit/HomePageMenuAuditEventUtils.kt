package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex

/**
 *
 * Utility Class to submit API Call that sends logs to server. Filters the logs and submits the action
 */
internal object HomePageMenuAuditEventUtils {
    private const val sDeviceSource = "MyChart Android"
    /**
     * With nine events pending, the tenth one triggers a submission.
     */
    private const val sMaxAuditEventBatchSize = 10
    /**
     * Shared by every caller. It is only changed inside the synchronized logAndSubmitEvents.
     */
    private val _auditedEvents = mutableListOf<HomePageMenuAuditEvent>()

    init {
        _auditedEvents.clear()
    }

    /**
     * Adds [log] to the pending events and submits them when:
     *   - the number of events reaches the max batch size
     *   - [log] is a terminating action
     *   - [submitAllLogs] is set and there are pending events
     * Events are only sent when there is a patient context; the pending events are cleared either way.
     * @param log Event to be logged.
     */
    @Synchronized
    private fun logAndSubmitEvents(log: HomePageMenuAuditEvent?, submitAllLogs: Boolean = false) {
        // When auditing is not allowed, the new event is dropped, and events already pending are
        // kept.
        if (!shouldAuditHomePageMenuEvents()) {
            return
        }

        // Without the application API, the event is not queued at all.
        val aggregateController = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

        aggregateController?.let { controller ->
            _auditedEvents.apply {
                log?.let { add(it) }
                if (size >= sMaxAuditEventBatchSize
                        || log?.isTerminatingAction() == true
                        || (submitAllLogs && size > 0)) {

                    // With no patient context, nothing is sent, but the clear below still discards
                    // the batch.
                    controller.selectedPatientContext?.let {
                        GeneratedHomePageMenuAuditWebServiceAPI.getApi()
                            .auditMenuActions(controller.userContext, sDeviceSource, this.toTypedArray())
                            .run()
                    }
                    // toTypedArray gave the web service its own array, so clearing the list does
                    // not change what was passed.
                    clear()
                }
            }
        }
    }

    /**
     * Helper method to check if the Components API for home page is available,
     * and if so make sure the user's allowed to access it.
     * @return True if the user can access Home Page
     */
    private fun shouldAuditHomePageMenuEvents(): Boolean {
        val homePageController = ComponentAPIProvider.getSharedInstance()
            .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java) ?: return false
        val aggregateController = ComponentAPIProvider.getSharedInstance()
            .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java) ?: return false
        val homePageAccess = homePageController.checkHomePageMenuAuditAccess(aggregateController.userContext)
        return homePageAccess == ComponentAccessResult.ACCESS_ALLOWED
    }

    fun flushMenuAuditLogs() {
        // Sends whatever is pending, even fewer than ten events. With nothing pending, nothing is
        // sent.
        logAndSubmitEvents(log = null, submitAllLogs = true)
    }

    /**
     * Sets the event's patient index from the current patient (zero if there is none) and logs the event.
     */
    fun logEvent(event: HomePageMenuAuditEvent) {
        // With no application API, the event is dropped before it gets a patient index.
        val aggregateController = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java) ?: return

        val patient: IPEPatient? = aggregateController.selectedPatientContext?.patient
        // The index falls back to zero when there is no patient or the patient is not an
        // IPEPatientIndex.
        event._patientIndex = (patient as? IPEPatientIndex)?.patientIndex ?: 0

        logAndSubmitEvents(log = event, submitAllLogs = false)
    }
}
