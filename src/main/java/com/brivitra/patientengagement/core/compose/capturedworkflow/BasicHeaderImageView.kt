/*
 * Shows a drawable resource as a square image with fixed space above and below it. With a null
 * content description, accessibility services treat the image as decorative.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun BasicHeaderImageView(
    @DrawableRes imageId: Int
) {
    // aspectRatio(1f, true) tries the height constraints first. Padding comes after it, so the
    // 20.dp and 30.dp are taken from inside the square box.
    Image(
        painter = painterResource(imageId),
        contentDescription = null,
        modifier = Modifier.aspectRatio(1f, true).padding(top = 20.dp, bottom = 30.dp)
    )
}
