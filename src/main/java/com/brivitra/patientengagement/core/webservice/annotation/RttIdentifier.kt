package com.brivitra.patientengagement.core.webservice.annotation

/**
 * Marks which parameter in the endpoint method signature is the RTT identifier.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class RttIdentifier
