/*
 * Declares a suspending call that returns an optional BasicLearnMoreResponse for app review mode
 * config.
 */
package com.brivitra.patientengagement.authentication

interface IAuthenticationComponentHostingKtx {
    suspend fun fetchAppReviewModeConfig(): BasicLearnMoreResponse?
}
