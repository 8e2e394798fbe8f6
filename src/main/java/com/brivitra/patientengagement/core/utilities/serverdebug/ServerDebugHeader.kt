/*
 * Pairs a request header field name with the value sent under it.
 */
package com.brivitra.patientengagement.core.utilities.serverdebug

data class ServerDebugHeader (
    val field: String,
    val value: String
)
