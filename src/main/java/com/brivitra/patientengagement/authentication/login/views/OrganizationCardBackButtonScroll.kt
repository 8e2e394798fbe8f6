/*
 * Suspends while animating this state's scrollState back to offset zero, the content's start.
 */
package com.brivitra.patientengagement.authentication.login.views

import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel

internal suspend fun OrganizationCardViewModel.State.scrollBackButtonStateToStart() {
    scrollState.animateScrollTo(0)
}
