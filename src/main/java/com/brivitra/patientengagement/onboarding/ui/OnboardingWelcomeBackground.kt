/*
 * Paints the onboarding welcome screen's full-screen background, either as a bitmap that scrolls
 * sideways without end or as a still splash image, depending on the mode passed in. In animated
 * mode a saved play flag drives a coroutine loop that keeps increasing a saved progress value.
 * Each Canvas redraw turns that value into a pixel shift and draws two slices of the bitmap side
 * by side, so the seam wraps around. A toggle button flips the flag, which restarts or ends the
 * loop.
 */
package com.brivitra.patientengagement.onboarding.ui

import android.graphics.drawable.BitmapDrawable

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.ImageButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.ImageButton
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel.BackgroundDisplayMode

import kotlin.math.ceil
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun OnboardingWelcomeBackground(backgroundDisplayMode: BackgroundDisplayMode) {
    // Clipping keeps the scaled bitmap, which extends past the canvas edges, from drawing outside
    // the background area.
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        when (backgroundDisplayMode) {
            BackgroundDisplayMode.Animated -> {
                val context = LocalContext.current
                // Starts paused when the system reports animations disabled; because it is
                // saveable, the user's play or pause choice survives recreation such as rotation.
                val isPlaying = rememberSaveable {
                    mutableStateOf(!AccessibilityUtil.isAnimationDisabled(context))
                }
                // Grows without bound while playing and is saved too, so the scroll position
                // resumes instead of jumping back to the start after recreation.
                val progressRatio = rememberSaveable { mutableDoubleStateOf(0.0) }

                // Keyed on the play flag, so toggling cancels the running loop and starts a new
                // one; when the new value is false the loop body never runs.
                LaunchedEffect(isPlaying.value) {
                    // Advance the scroll position while the animation is playing
                    while (isPlaying.value && isActive) {
                        delay(33.milliseconds)
                        // Each tick of at least 33 ms adds 0.25, which the Canvas multiplies by
                        // density, so the scroll moves a quarter dp per tick, at most about 7.6 dp
                        // per second.
                        progressRatio.doubleValue += 0.25
                    }
                }

                val backgroundSurfaceImage = ImageBitmap.imageResource(id = R.drawable.onboarding_welcome_background)
                SystemBarsUtils.ApplyImageBackgroundToStatusBar(statusBarBackgroundImage = backgroundSurfaceImage)
                val backgroundSurfaceImageSize = IntSize(
                    backgroundSurfaceImage.width,
                    backgroundSurfaceImage.height
                )

                Canvas(
                    modifier = Modifier.fillMaxSize().clipToBounds()
                ) {
                    val canvasSize = this.size
                    // Two dp in pixels; the slices are stretched this far above and below the
                    // canvas so no blank line shows at the top or bottom edge.
                    val overlap = (density * 2).toInt()
                    // Converts progress to pixels: after 40 ticks progress is 10.0, and on density
                    // 3 this gives 30. The modulo below wraps it into the bitmap's source width,
                    // so for a 1000 px wide bitmap a shift of 1030 becomes 30.
                    val screenPixelLoopOffset = (progressRatio.doubleValue * density).toInt()
                    val startImageOffsetX = screenPixelLoopOffset % backgroundSurfaceImageSize.width

                    // Scale the image s.t. it fits vertically
                    var dualBackgroundImageScale = canvasSize.height.toDouble() / backgroundSurfaceImageSize.height
                    // Fitting the height is tried first, but if the resulting width would not
                    // cover the canvas, the scale switches to fitting the width. For example, a
                    // 1000x500 bitmap on a 3000x1000 canvas gets scale 2, width 2000 falls short,
                    // so the scale becomes 3 and the image is 1500 tall.
                    val needsToScaleWidthToFitScreen = dualBackgroundImageScale * backgroundSurfaceImageSize.width < canvasSize.width
                    var startImageScaledOffset = 0
                    if (needsToScaleWidthToFitScreen) {
                        dualBackgroundImageScale = canvasSize.width / backgroundSurfaceImageSize.width.toDouble()
                        startImageScaledOffset = -1 // Marks that the image was scaled to fill the width
                    }

                    // Source regions: the part after the loop offset and the wrapped-around part before it
                    val actualSrcOffset = IntOffset(
                        x = startImageOffsetX,
                        y = 0
                    )
                    val actualSrcSize = IntSize(
                        width = backgroundSurfaceImageSize.width - startImageOffsetX,
                        height = backgroundSurfaceImageSize.height
                    )
                    val wrappedSrcSize = IntSize(
                        width = startImageOffsetX,
                        height = backgroundSurfaceImageSize.height
                    )

                    // Scale the offsets and dimensions
                    val scaledImageHeight = ceil(backgroundSurfaceImageSize.height * dualBackgroundImageScale).toInt()
                    // After fitting the width the image is taller than the canvas, so it moves up
                    // by the excess (500 px in the 1500-tall example) and its bottom lines up with
                    // the canvas bottom; otherwise its top sits at zero. In both cases the overlap
                    // is subtracted as well.
                    val firstImageMatrixCorner = -(if (startImageScaledOffset == -1) {
                        ceil(scaledImageHeight.toDouble() - canvasSize.height).toInt()
                    } else {
                        startImageScaledOffset
                    }) - overlap

                    val offset1 = IntOffset(
                        x = 0,
                        y = firstImageMatrixCorner
                    )
                    val size1 = IntSize(
                        width = ceil(actualSrcSize.width * dualBackgroundImageScale).toInt(),
                        height = scaledImageHeight + overlap * 2,
                    )
                    // Starting one pixel before the first slice ends makes the slices overlap by a
                    // pixel, which covers any gap left by rounding each width up separately.
                    val offset2 = IntOffset(
                        x = size1.width - 1,
                        y = offset1.y
                    )
                    // Covers the bitmap columns to the left of the loop offset; when the offset is
                    // 0 this width is 0, and the first slice alone shows the whole image.
                    val size2 = IntSize(
                        width = ceil(wrappedSrcSize.width * dualBackgroundImageScale).toInt(),
                        height = size1.height
                    )

                    // Draw the image twice so that the screen's entire width is filled--this creates a seamless, never-ending scrolling background
                    this.drawImage(
                        image = backgroundSurfaceImage,
                        dstOffset = offset1,
                        dstSize = size1,
                        srcOffset = actualSrcOffset,
                        srcSize = actualSrcSize
                    )
                    if (startImageOffsetX >= 0) {
                        this.drawImage(
                            image = backgroundSurfaceImage,
                            dstOffset = offset2,
                            dstSize = size2,
                            srcOffset = IntOffset.Zero,
                            srcSize = wrappedSrcSize
                        )
                    }
                }

                // Sits in the bottom-end corner inside the edge-to-edge padding plus 8 dp;
                // flipping the flag restarts the LaunchedEffect above.
                OnboardingWelcomeBackgroundAnimationToggleButton(
                    isPlaying = isPlaying.value,
                    toggleAnimation = {
                        isPlaying.value = !isPlaying.value
                    },
                    modifier = with(SystemBarsUtils) {
                        Modifier
                            .align(Alignment.BottomEnd)
                            .addEdgeToEdgePadding()
                    }.padding(8.dp)
                )
            }

            BackgroundDisplayMode.Static -> {
                val backgroundImage: ImageBitmap
                // Static mode requires the splash background to be a BitmapDrawable; with a null API
                // or another drawable type no background is drawn.
                val splashBackgroundDrawable = getMyChartRefAPI()?.splashBackground as? BitmapDrawable ?: return@BoxWithConstraints
                backgroundImage = splashBackgroundDrawable.bitmap.asImageBitmap()
                // Unlike animated mode, the status bar backdrop is applied only when edge-to-edge
                // layout is supported.
                if(SystemBarsUtils.isEdgeToEdgeSupported()) {
                    SystemBarsUtils.ApplyImageBackgroundToStatusBar(statusBarBackgroundImage = backgroundImage)
                }

                Image(
                    bitmap = backgroundImage,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillWidth
                )
            }
        }
    }
}

/**
 * Holds no state of its own: it shows the state passed in and reports taps, and the caller owns
 * the flag.
 */
@Composable
private fun OnboardingWelcomeBackgroundAnimationToggleButton(
    isPlaying: Boolean,
    toggleAnimation: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Shows the pause icon while playing and the play icon while paused, so the icon names the
    // action a tap will take; the description follows the same rule.
    val imageResId = remember(isPlaying) { if(isPlaying) R.drawable.pause_in_circle else R.drawable.play_in_circle }
    val descriptionResId = remember(isPlaying) { if(isPlaying) R.string.wp_onboarding_pause_button else R.string.wp_onboarding_play_button }
    ImageButton(
        icon = CoreButtonImageSpec.drawable(resourceId = imageResId),
        onClick = toggleAnimation,
        contentDescription = stringResource(
            id = descriptionResId,
        ),
        testTag = "welcomeBackground_toggleAnimation",
        modifier = modifier,
        iconSize = 48.dp,
        customColors = ImageButtonCustomColors(Color.Transparent)
    )
}
