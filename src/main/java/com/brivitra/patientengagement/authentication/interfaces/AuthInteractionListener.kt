package com.brivitra.patientengagement.authentication.interfaces

/**
 * Implemented by the activities hosting the two-factor screens; the screens report the end of
 * the workflow through it.
 */
interface AuthInteractionListener {
    fun finishWithResult(isWorkflowComplete: Boolean, userCanceled: Boolean)
}
