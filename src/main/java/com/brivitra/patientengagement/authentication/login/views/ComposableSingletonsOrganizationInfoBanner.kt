/*
 * Renders OrganizationInfoBanner from fixed BannerInfoModel values, each inside its own Column,
 * once as a non-urgent banner and once as an urgent banner with showBannerIcon set.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel

// Sample info banners shown in a column.
internal object `ComposableSingletons$OrganizationInfoBannerKt` {
    /**
     * Non-urgent banner whose showBannerIcon is left at its BannerInfoModel default.
     */
    internal val `lambda$-638439281`: @Composable () -> Unit = {
        Column {
            OrganizationInfoBanner(
                bannerInfo = OrganizationCardViewModel.BannerInfoModel(
                    text = "This is a test banner",
                    isUrgent = false,
                )
            )
        }
    }

    /**
     * Urgent banner that also sets showBannerIcon to true explicitly.
     */
    internal val `lambda$-1101011549`: @Composable () -> Unit = {
        Column {
            OrganizationInfoBanner(
                bannerInfo = OrganizationCardViewModel.BannerInfoModel(
                    text = "This is a test banner",
                    showBannerIcon = true,
                    isUrgent = true,
                )
            )
        }
    }
}
