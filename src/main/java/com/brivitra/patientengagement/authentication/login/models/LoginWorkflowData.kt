/*
 * Describes how the login views should behave based on the user's entry point: an org id, an
 * optional website name and a Workflow variant. Three computed flags read the workflow, and for
 * Standard also the website name, to decide exact org matching, whether to warn when switching
 * orgs, and whether to show a login-to-access-feature toast. Workflow variants carry the tokens or
 * codes each entry path brings, and PreLoginLoginOption names the chosen pre-login method.
 */
package com.brivitra.patientengagement.authentication.login.models

import java.io.Serializable

/**
 * Holds extra data to inform Login views how to handle certain actions differently based on the user's
 * entry point into the Login Workflow.
 */
data class LoginWorkflowData(val orgId: String, val websiteName: String?, val workflow: Workflow) {

    /**
     * Leaves websiteName null, so a Standard workflow built this way gets preferExactOrgMatch
     * false.
     */
    constructor(orgId: String, workflow: Workflow) : this(orgId, null, workflow)

    /**
     * For example, Standard with a website name gives true, while SignUp, PreLoginDeepLink,
     * AuthTokenLogin, OAuthCodeLogin, CentralAccessTokenLogin and CentralCloudIdPLogin fall to
     * else and give false.
     */
    val preferExactOrgMatch: Boolean
        get() = when (workflow) {
            Workflow.OrgSelectInternal,
            is Workflow.OrgSelect,
            is Workflow.PreLoginExtensibilityLogin -> true
            // A standard workflow only prefers an exact org match when a website name is set.
            is Workflow.Standard -> websiteName != null
            else -> false
        }

    /**
     * Every workflow not listed, such as Standard, OrgSelect, PreLoginDeepLink or
     * CentralCloudIdPLogin, warns.
     */
    val shouldWarnUponSwitching: Boolean
        get() = when (workflow) {
            // These workflows switch organizations without a warning.
            Workflow.OrgSelectInternal,
            is Workflow.AuthTokenLogin,
            is Workflow.OAuthCodeLogin,
            is Workflow.CentralAccessTokenLogin,
            Workflow.SignUp,
            is Workflow.PreLoginExtensibilityLogin -> false
            else -> true
        }

    /**
     * The safe cast gives null for any other variant, so only PreLoginDeepLink yields true.
     */
    val showLoginToAccessFeatureToast: Boolean get() = (workflow as? Workflow.PreLoginDeepLink) != null

    sealed class Workflow {
        data object SignUp: Workflow()
        data object PreLoginDeepLink: Workflow()
        data object OrgSelectInternal: Workflow()
        data class OrgSelect(val tryAllCentralPasskeys: Boolean): Workflow()
        data class AuthTokenLogin(
            val username: String?,
            val token: String,
            val codeVerifier: String?
        ): Workflow()
        data class CentralAccessTokenLogin(val token: String): Workflow()
        data class OAuthCodeLogin(
            val authCode: String,
            val codeVerifier: String?
        ): Workflow()
        /**
         * Unlike the other code-based variants, both verifiers here are non-null.
         */
        data class CentralCloudIdPLogin(
            val code: String,
            val codeVerifier: String,
            val nonceVerifier: String
        ): Workflow()
        data class PreLoginExtensibilityLogin(
            val loginOption: PreLoginLoginOption
        ): Workflow()
        data object Standard: Workflow()
    }

    sealed class PreLoginLoginOption: Serializable {
        data object UsernamePassword : PreLoginLoginOption()
        data object Passcode : PreLoginLoginOption()
        data object Biometric : PreLoginLoginOption()
        data class CustomLogin(val methodUri: String) : PreLoginLoginOption()
        data object OpenLogin : PreLoginLoginOption()
    }
}
