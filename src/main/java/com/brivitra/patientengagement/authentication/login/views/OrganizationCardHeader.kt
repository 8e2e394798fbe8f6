/*
 * Builds the organization card's top section, with an optional banner stacked above the
 * organization header image. Three previews cover the info banner, the warning banner and the
 * no-banner case.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.BannerInfoModel
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.images.IImageDataSource

@Composable
internal fun OrganizationCardHeader(
    model: BannerInfoModel?,
    source: IImageDataSource?,
    myChartBrandName: String,
    hideBanner: Boolean,
    modifier: Modifier
) {
    // Children stack from the top and align to the start edge by default. The image overrides this
    // with its own centred alignment.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The banner shows only when a model exists and the caller has not asked to hide it. With
        // a null model, only the image remains.
        if (model != null && !hideBanner) {
            OrganizationInfoBanner(model)
        }
        // The image is always drawn, even when source is null. It fills the column width, is
        // centred horizontally and has 16dp of padding on every side.
        OrganizationLoginHeaderImage(
            headerImageDataSource = source,
            myChartBrandName = myChartBrandName,
            modifier = Modifier
                .fillMaxWidth(1f)
                .align(Alignment.CenterHorizontally)
                .padding(16.dp)
        )
    }
}

@Composable
@Preview
fun PreviewInfoHeader() {
    ProvidePreviewTheme {
        OrganizationCardHeader(
            model = BannerInfoModel(
                bannerText = "This is an informational message"
            ),
            source = null,
            myChartBrandName = "Organization",
            hideBanner = false,
            modifier = Modifier.padding(0.dp),
        )
    }
}

/**
 * This matches the info preview except that isBannerWarning is set, so the banner model carries
 * the warning flag.
 */
@Composable
@Preview
fun PreviewWarningHeader() {
    ProvidePreviewTheme {
        OrganizationCardHeader(
            model = BannerInfoModel(
                bannerText = "This is an warning message",
                isBannerWarning = true
            ),
            source = null,
            myChartBrandName = "Organization",
            hideBanner = false,
            modifier = Modifier.padding(0.dp),
        )
    }
}

/**
 * A null model exercises the branch with no banner, leaving only the header image with a null
 * source.
 */
@Composable
@Preview
fun PreviewNoImageHeader() {
    ProvidePreviewTheme {
        OrganizationCardHeader(
            model = null,
            source = null,
            myChartBrandName = "Organization",
            hideBanner = false,
            modifier = Modifier.padding(0.dp),
        )
    }
}
