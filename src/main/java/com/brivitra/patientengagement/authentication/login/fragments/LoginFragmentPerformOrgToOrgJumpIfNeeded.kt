package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData

/**
 * Runs the OAuth code login workflow when an auth code is given, otherwise the internal org select workflow
 */
private suspend fun LoginFragment.performOrgToOrgJumpIfNeeded(
    authCode: String?,
    orgId: String
) {
    // Only a null code selects the org select path. Any non-null code goes to OAuth.
    if (authCode != null) {
        // No code verifier is passed, so the auth code alone drives this login.
        executeLoginWorkflow(
            LoginWorkflowData(
                orgId,
                LoginWorkflowData.Workflow.OAuthCodeLogin(
                    authCode = authCode,
                    codeVerifier = null
                )
            )
        )
    } else {
        executeLoginWorkflow(
            LoginWorkflowData(
                orgId,
                LoginWorkflowData.Workflow.OrgSelectInternal
            )
        )
    }
}
