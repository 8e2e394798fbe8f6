package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData

/**
 * Runs the login workflow for the data received by the login workflow broadcast
 */
private suspend fun LoginFragment.runLoginWorkflowOnBroadcast(loginWorkflowData: LoginWorkflowData?) =
    executeLoginWorkflow(loginWorkflowData)
