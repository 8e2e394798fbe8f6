/*
 * Holds one stored composable that shows the EpicID login banner with a do-nothing callback.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.runtime.Composable

/* Composable lambdas used by EpicIDLoginBanner.kt */
object ComposableSingletonsEpicIDLoginBannerKt {
    internal val `lambda$-596386692`: @Composable () -> Unit = {
        EpicIDLoginBanner({ })
    }
}
