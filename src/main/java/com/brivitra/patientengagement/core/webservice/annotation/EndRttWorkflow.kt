/*
 * Runtime-retained marker annotation that can be placed only on function parameters.
 */
package com.brivitra.patientengagement.core.webservice.annotation

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class EndRttWorkflow
