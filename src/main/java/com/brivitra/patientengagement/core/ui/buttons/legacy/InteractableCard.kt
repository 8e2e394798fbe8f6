/*
 * Draws a white card with 8dp rounded corners and a 3dp shadow that calls onSelected when tapped.
 * It lays out the caller's drawable, the text and a gray-tinted arrow drawable in one vertically
 * centered row, and marks the card as a button for accessibility.
 */
package com.brivitra.patientengagement.core.ui.buttons.legacy

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Clickable card showing an icon, a text and a trailing arrow.
 */
@Composable
fun InteractableCard(
    @DrawableRes iconRes: Int,
    text: String,
    onSelected: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Order matters here: the shadow comes before the clip so it is drawn outside the rounded
    // corners, and the clip comes before background and clickable so the fill and the press
    // indication follow the rounded shape; padding comes after clickable, so the 3dp inset still
    // responds to taps.
    Box(
        modifier = modifier
            .shadow(3.dp, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable {
                // Runs on each tap anywhere on the card, including its 3dp inner padding.
                onSelected()
            }
            .padding(3.dp)
            .semantics { role = Role.Button }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon takes 56dp of width (40dp plus 8dp on each side). Its null content
            // description leaves it out of accessibility, so the text alone describes the card.
            Image(
                modifier = Modifier.padding(8.dp).size(40.dp),
                painter = painterResource(id = iconRes),
                contentDescription = null
            )
            // weight(1f) gives the text all the width left after the two fixed-size images, which
            // keeps the arrow at the trailing end.
            MyChartText(
                text,
                Modifier
                    .padding(vertical = 16.dp)
                    .weight(1f),
                FontRamp.Body
            )
            // The arrow is 48dp wide in total and is tinted gray whatever the drawable's own
            // colors are.
            Image(
                modifier = Modifier.padding(8.dp).size(32.dp),
                painter = painterResource(id = R.drawable.arrow),
                contentDescription = null,
                colorFilter = ColorFilter.tint(Color.Gray)
            )
        }
    }
}
