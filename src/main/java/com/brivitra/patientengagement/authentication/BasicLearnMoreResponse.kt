package com.brivitra.patientengagement.authentication

/**
 * Answer of the app-review-mode configuration request (IAuthenticationComponentHostingKtx.fetchAppReviewModeConfig).
 * Its callers only wait for it; nothing of it is read.
 */
class BasicLearnMoreResponse
