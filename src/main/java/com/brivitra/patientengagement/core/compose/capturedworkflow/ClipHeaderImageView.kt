package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

/**
 * A header image view that clips the image when it is not displayed in portrait orientation.
 *
 * @param iconRes The drawable resource for the icon to be displayed within the header.
 * @param isPortrait Whether the view should be displayed in portrait orientation.
 */

@Composable
fun ClipHeaderImageView(@DrawableRes iconRes: Int, isPortrait: Boolean) {
    /**
     * State variable for representing the width of the header image container,
     * used to center the clip path horizontally
     */
    var currentWidth by remember { mutableFloatStateOf(0f) }
    // The curve depth is 32 dp converted to pixels; at density 2.0 it is 64 px.
    val curveHeight = 32 * (LocalContext.current.resources.displayMetrics.density)
    val icon = painterResource(iconRes)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                // Width is in pixels and stays 0 until the first layout pass; updating this state
                // redraws the canvas.
                currentWidth =
                    it.size.width.toFloat()
            }
    ) {
        // Sizing from the icon's intrinsic width-to-height ratio keeps it undistorted; height
        // constraints are matched first.
        Canvas(
            modifier = Modifier
                .aspectRatio(icon.intrinsicSize.width / icon.intrinsicSize.height, true)
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            val dstHeight = this.size.height
            val dstWidth = this.size.width
            // The offset centers the path within the box, e.g. a 1080 px box and 900 px canvas
            // give 90.
            val path = createCurvedPath(
                (currentWidth - dstWidth) / 2,
                dstHeight,
                dstWidth,
                curveHeight,
                isPortrait
            )

            // Only clip the image when not in portrait orientation
            if (!isPortrait) {
                // Intersect keeps only the pixels inside the path.
                clipPath(path, ClipOp.Intersect) {
                    with(icon) {
                        draw(Size(dstWidth, dstHeight))
                    }
                }
            } else {
                with(icon) {
                    draw(Size(dstWidth, dstHeight))
                }
            }
        }
    }
}
