package com.brivitra.patientengagement.core.session

/**
 * Reports the end of an attempt to jump to another organization.
 */
fun interface IOrgToOrgCallback {
    fun onComplete(success: Boolean)
}
