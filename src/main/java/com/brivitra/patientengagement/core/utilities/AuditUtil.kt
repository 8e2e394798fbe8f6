package com.brivitra.patientengagement.core.utilities

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI

/**
 * Audit log types and the helpers that send audit and feature-usage entries through the
 * MyChartRef component (which queues them for the server's audit log).
 */
object AuditUtil {

    /** The kind of audited action; [value] is the number sent in the log's Type element. */
    enum class LogType(val value: Int) {
        Messaging(1),
        MedicalAdviceRequest(2),
        CustomerServiceRequest(3),
        AppointmentCancel(4),
        AppointmentDirCancel(5),
        DrivingDirections(6),
        ProxyEnter(7),
        ProxyExit(8),
        SwitchContext(9),
        DeclineTermsAndConditions(10),
        PatientEnteredFlowsheet(11),
        FeatureTracking(12),
        MobileEvent(13),
    }

    /** Whether the action read (Get) or changed (Put) data; [value] is sent in the Action element. */
    enum class CommandActionType(val value: Int) {
        Get(1),
        Put(2),
    }

    /** Features whose use is counted. */
    enum class FeatureTrackingMetric {
        UNKNOWN,
        EPIC_FUN_FACTS,
        MENU_CLOSED_WITHOUT_REDIRECTION,
        MOBILE_GO_TO_LOGIN_PAGE,
        MOBILE_GO_TO_SIGNUP,
        MOBILE_JUMP_TO_ACCOUNT,
        MOBILE_PRINT,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_REQUESTED,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED,
    }

    /** Mobile events that are audited. */
    enum class E1MEntryType {
        ACTIVITY_OPENED_IN_BROWSER,
        DOCUMENT_DETAILS_DOWNLOADED,
    }

    /** One audited mobile event, with named values that go into the log comment. */
    class AuditEntry(val type: E1MEntryType) {
        private val data = LinkedHashMap<String, String?>()

        fun addData(key: String, value: String?) {
            data[key] = value
        }

        override fun toString(): String =
            if (data.isEmpty()) type.name else type.name + " " + data.entries.joinToString(" ") { "${it.key}=${it.value}" }
    }

    @JvmStatic
    fun createEntry(type: E1MEntryType): AuditEntry = AuditEntry(type)

    @JvmStatic
    fun log(entry: AuditEntry) {
        send(LogType.MobileEvent, CommandActionType.Get, entry.toString())
    }

    @JvmStatic
    fun trackFeatureUsage(metric: FeatureTrackingMetric) {
        if (metric == FeatureTrackingMetric.UNKNOWN) return
        send(LogType.FeatureTracking, CommandActionType.Get, metric.name)
    }

    private fun send(type: LogType, action: CommandActionType, comment: String) {
        ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            ?.logAuditEvent(type, action, comment, false)
    }
}
