/*
 * Draws a 48×28dp pill switch from the checked flag alone; it has no click handling, so the caller
 * owns and changes that flag. Recomposing with a new value animates the white dot's slide and the
 * track's fade to the theme's positive semantic color.
 */
package com.brivitra.patientengagement.core.compose

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme

@Composable
fun MyChartToggleSwitch(
    context: Context,
    checked: Boolean,
    theme: IPETheme,
) {
    // The dot's horizontal padding in dp is 4 when off and 24 when on. The 20dp dot then spans
    // 4–24 or 24–44 inside the 48dp track, leaving a 4dp margin at whichever end it rests.
    val xOffset by animateFloatAsState(
        targetValue = if (checked) 20f+4f else 4f,
        label = "dotOffset",
    )
    // The context is used only here, to resolve the branded color; an unchecked switch shows a
    // transparent track.
    val green = Color(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_SEMANTIC_COLOR))
    val defaultColor = Color.Transparent
    val backgroundColor by animateColorAsState(
        targetValue = if (checked) green else defaultColor,
        label = "backgroundColor",
    )

    // A 16dp corner radius is more than half the 28dp height, so both ends draw fully round.
    Box(
        modifier = Modifier
            .size(48.dp, 28.dp)
            .background(backgroundColor, shape = RoundedCornerShape(16.dp)),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = xOffset.dp)
                .size(48.dp, 28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White, CircleShape)
                    .size(20.dp),
            )
        }
        // The checkmark appears at once, without animation, at 4–24dp, the slot the dot leaves
        // when it moves right; its null content description marks it as decorative.
        if (checked) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(48.dp, 28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.wp_checkmark),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        }
    }
}
