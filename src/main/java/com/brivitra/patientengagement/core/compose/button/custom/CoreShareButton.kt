package com.brivitra.patientengagement.core.compose.button.custom

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Rounded share button showing a share icon and a share label in the link color.
 *
 * @param onClick function to launch when the button is clicked
 * @param modifier Modifiers to apply to the button
 */
@Composable
internal fun CoreShareButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val theme = PEThemeProvider.getTheme();
    // RoundedCornerShape(50) is a percentage, so both ends are fully rounded. The icon has no
    // content description because the label next to it already names the action, and both use the
    // link color.
    return CoreViewButton(onClick, modifier, shape = RoundedCornerShape(50), content = {
        Icon(Icons.Rounded.Share, null, Modifier.padding(end = 4.dp),
            theme.getBrandedColor(IPETheme.BrandedColor.LINK_COLOR))
        MyChartText(stringResource(R.string.wp_file_view_share), fontRamp = FontRamp.Link)
    } )
}
