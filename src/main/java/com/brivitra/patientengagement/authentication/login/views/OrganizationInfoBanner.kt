/*
 * Shows a full-width banner row for a BannerInfoModel, or nothing when its text is empty.
 * isBannerWarning picks the background colour, icon and accessibility wording together.
 * hasMoreInfo adds tap-for-more wording, styled as a link, and gives the row a button role.
 * Tapping the row passes the current Context to model.onSelected.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.BannerInfoModel
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * A banner used to display important information to the user. Can be informational or a warning.
 */
@Composable
fun OrganizationInfoBanner(model: BannerInfoModel) {
    // Captured here because the click lambda runs outside composition, where LocalContext.current
    // cannot be read.
    val context = LocalContext.current
    val peTheme = LocalPETheme.current
    // An empty message composes nothing, so no row, icon or click target takes up space.
    if (model.bannerText.isNotEmpty()) {
        val bannerBgColor = if (model.isBannerWarning) {
            peTheme.getBrandedColor(LocalContext.current, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR)
        } else {
            peTheme.getBrandedColor(LocalContext.current, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR)
        }
        val iconDrawableId = if (model.isBannerWarning) {
            R.drawable.warning_banner_icon
        } else {
            R.drawable.wp_informationcircle_outline
        }
        // With hasMoreInfo, the message is placed into the tap-for-more string, so "Informational
        // warning message" becomes that template filled with it; otherwise the message is shown
        // unchanged.
        val bannerText = if (model.hasMoreInfo) {
            stringResource(id = R.string.wp_login_banner_tap_for_more, model.bannerText)
        } else {
            model.bannerText
        }
        // This is built from the already extended bannerText, so the spoken text includes any
        // tap-for-more wording, wrapped in warning or informational phrasing.
        val accessibilityText = if (model.isBannerWarning) {
            stringResource(id = R.string.wp_login_warning_banner_accessibility, bannerText)
        } else {
            stringResource(id = R.string.wp_login_info_banner_accessibility, bannerText)
        }

        // The background is applied before the padding, so the colour fills the 8dp inset, while
        // the clickable area covers only the padded interior; onSelected is called whether or not
        // hasMoreInfo is set.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(bannerBgColor))
                .padding(8.dp)
                .clickable { model.onSelected(context) }
                .semantics {
                    contentDescription = accessibilityText
                    if (model.hasMoreInfo) {
                        role = Role.Button
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, and its semantics are cleared so a screen reader hears only
            // the row's description.
            Image(
                painter = painterResource(id = iconDrawableId),
                contentDescription = null,
                modifier = Modifier.size(24.dp).clearAndSetSemantics {}
            )
            Spacer(modifier = Modifier.width(8.dp))

            // Both segments hold empty text and only supply styles: body font for the message, and
            // bold link font in the branded link colour for the tap-for-more part.
            val bannerTextSegment = MyChartTextSegment("", FontRamp.Body)
            val tapForMoreTextSegment = MyChartTextSegment(
                "",
                FontRamp.Link,
                listOf(MyChartTextSegmentAttribute.BOLD),
                peTheme.getBrandedColor(
                    context,
                    IPETheme.BrandedColor.LINK_COLOR
                )
            )
            // The substring to style is the tap-for-more template formatted with an empty message,
            // which is its fixed wording without the banner text.
            val segments = MyChartTextSegment.styleSubstring(
                bannerText,
                context.getString(R.string.wp_login_banner_tap_for_more, ""),
                bannerTextSegment,
                tapForMoreTextSegment
            )
            MyChartText(
                segments = segments,
                modifier = Modifier.clearAndSetSemantics {} // described by the row's semantics
            )
        }
    }
}

@Preview
@Composable
fun PreviewInfoBanner() {
    ProvidePreviewTheme {
        OrganizationInfoBanner(
            model = BannerInfoModel(
                bannerText = "Informational warning message",
                isBannerWarning = false,
                hasMoreInfo = true,
            ),
        )
    }
}

@Preview
@Composable
fun PreviewWarningBanner() {
    ProvidePreviewTheme {
        OrganizationInfoBanner(
            model = BannerInfoModel(
                bannerText = "This is a valid organization, but 'le site' isn't available on the app",
                isBannerWarning = true,
                hasMoreInfo = true,
            ),
        )
    }
}
