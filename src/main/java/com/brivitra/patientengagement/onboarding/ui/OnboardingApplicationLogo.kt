package com.brivitra.patientengagement.onboarding.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.util.applicationDisplayName
import com.brivitra.patientengagement.onboarding.R.drawable
import com.brivitra.patientengagement.onboarding.R.string

/**
 * The description is set, but the semantics below hide the image from screen readers.
 */
@Composable
internal fun OnboardingApplicationLogo(
    modifier: Modifier
) {
    val imageResource = resolveLogoResId()
    Image(
        painter = painterResource(id = imageResource),
        contentDescription = stringResource(
            id = string.wp_onboarding_ax_welcome_logo,
            applicationDisplayName
        ),
        modifier = modifier.semantics {
            invisibleToUser()
        }
    )
}

// Falls back to the bundled logo unless a custom one is provided and the application API allows it
private fun resolveLogoResId(): Int {
    val myChartRefAPI = getMyChartRefAPI()
    if (myChartRefAPI != null) {
        // The onboardingLogoResId value is returned only when isBrandedApp is exactly true; a null
        // application API counts as false.
        val logoId = myChartRefAPI.onboardingLogoResId.takeIf { getApplicationAPI()?.isBrandedApp == true }
        if (logoId != null) {
            return logoId
        }
    }
    // Used when getMyChartRefAPI() is null or the app is not branded.
    return drawable.welcome_screen_logo
}
