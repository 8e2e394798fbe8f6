/*
 * Draws a rounded, bordered banner holding a decorative icon and body text in which a localized
 * "learn more" phrase is styled as a link. Tapping that link and the accessibility click action on
 * the whole text both call the same onSelected callback. The link color comes from the theme in
 * LocalPETheme, so the banner must be composed under a theme provider.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * onSelected can fire from two paths, the link annotation and the text's semantics click, so
 * callers should expect it from either.
 */
@Composable
fun EpicIDLoginBanner(onSelected: () -> Unit, modifier: Modifier = Modifier){
    // The phrase is read once and used both to build the full banner sentence and to find the part
    // of it that gets link styling.
    val learnMore = stringResource(R.string.wp_login_epic_id_learn_more)
    // This segment supplies the link style: the themed link color as an ARGB int plus a clickable
    // annotation tagged "learn_more" that runs onSelected.
    val learnMoreBannerText = MyChartTextSegment("", FontRamp.Link, overrideColor = LocalPETheme.current.getBrandedColor(IPETheme.BrandedColor.LINK_COLOR).toArgb(), link = LinkAnnotation.Clickable(tag = "learn_more",
                                                                                                                                                                                                                                     linkInteractionListener = { onSelected() },))
    // Clip comes before background so the white fill takes the rounded corners; padding before
    // border draws the grey outline 3dp inside that fill.
    Box(modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(3.dp)
            .border(1.dp, colorResource(R.color.wp_Grey69),
            RoundedCornerShape(8.dp))){
        Row(modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically){
            // A null contentDescription marks the icon as decorative, so screen readers skip it
            // and read only the text.
            Image(painter = painterResource(id = R.drawable.heartkey_with_circle),
                contentDescription = null,
                modifier = Modifier
                    .padding(8.dp)
                    .size(40.dp))
            // The same learnMore string is both the format argument of the banner text and the
            // separate argument to styleSubstring.
            MyChartText(MyChartTextSegment.styleSubstring(stringResource(R.string.wp_login_epic_id_banner_text, learnMore), learnMore,
                MyChartTextSegment("", FontRamp.Body),
                learnMoreBannerText), modifier = Modifier
                    .padding(vertical = 16.dp)
                    .padding(start = 2.dp)
                    .padding(end = 12.dp)
                    .weight(1f).semantics {
                    // Returning true reports the action as handled; the whole text then acts as
                    // one accessible button running the link's callback.
                    onClick(action = {
                        onSelected()
                        true
                    })
                }
                )
        }
    }
}

@Preview
@Composable
fun EpicIDLoginBannerPreview(){
    // Required because the banner reads LocalPETheme.current for its
    // link color.
    ProvidePreviewTheme {
        // The no-op callback means taps in the preview do nothing.
        EpicIDLoginBanner({})
    }
}
