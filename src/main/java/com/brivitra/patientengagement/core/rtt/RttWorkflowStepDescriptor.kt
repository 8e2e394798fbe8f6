/*
 * Lists the RTT workflow steps that can be tracked; rawValue is checked against active step record
 * keys and sent as the step Identifier.
 */
package com.brivitra.patientengagement.core.rtt

/**
 * RTT records correspond to workflow steps.
 */
enum class RttWorkflowStepDescriptor(val rawValue: String) {
    LOGIN("MYCHART_MOBILE_LOG_IN"),
    GET_MYCHART_LOGIN_TOKEN("MYCHART_MOBILE_GET_MO_LOGIN_TOKEN"),
    GET_MYCHART_URL("MYCHART_MOBILE_GET_MO_MYCHART_URL");

    override fun toString(): String = rawValue
}
