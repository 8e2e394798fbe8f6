/*
 * Builds a full-screen step of a captured workflow from one CapturedWorkflowDetails: a header band
 * with a curved, tiled background, and a content column with progress dots, a body slot and a
 * button slot supplied by the caller. CapturedWorkflowView measures its constraints and lays
 * HeaderView and ContentView side by side when wider than tall, or stacked otherwise, passing both
 * the same details and window insets. The back link, cancel link and title move with orientation:
 * in portrait they sit in the header row, and in landscape they sit in the content's top row.
 * HeaderBackgroundImage strokes a blurred curve and then clips the tiled image to a path from
 * createCurvedPath that uses the same curve coordinates.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import androidx.core.graphics.toColorInt
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.addEdgeToEdgePaddingBottom
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.addEdgeToEdgePaddingTop
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.ApplyColorToSystemBars
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.ApplyThemeToSystemBars
import kotlin.math.max

/**
 * A wrapper view for a captured workflow.
 * @param isBackHandlerEnabled   Whether the system back handler is enabled.
 * @param interceptSystemBack    Registers the back handler even when no back button is shown.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod", "LambdaParameterEventTrailing")
@Composable
fun CapturedWorkflowView(
    details: CapturedWorkflowDetails,
    windowInsets: WindowInsetsCompat? = null,
    interceptSystemBack: Boolean = true,
    isBackHandlerEnabled: Boolean = true
) {
    // System back is intercepted whenever interceptSystemBack is set, even with no back button
    // shown. In that case only onSystemBackButtonPressed runs, so back never falls through to the
    // default behavior.
    if (interceptSystemBack || details.showBackButton) {
        // Within one press, onSystemBackButtonPressed always runs first, then onBackButtonPressed
        // when the back button is shown, so both callbacks can fire for a single press;
        // isBackHandlerEnabled can switch the handler off without removing it.
        BackHandler(enabled = isBackHandlerEnabled) {
            details.onSystemBackButtonPressed?.invoke()
            if (details.showBackButton) {
                // If there is a "back" button on this layout, "back" should behave as if this button was pressed.
                details.onBackButtonPressed?.invoke()
            }
        }
    }

    // With edge-to-edge, the status bar area is made transparent so the header background can sit
    // behind it, and HeaderView and ContentView then take their top and bottom padding from
    // windowInsets.
    val isEdgeToEdgeEnabled = SystemBarsUtils.isEdgeToEdgeSupported()
    if (isEdgeToEdgeEnabled) {
        ApplyColorToSystemBars(colorBehindStatusBar = Color.Transparent)
    } else {
        ApplyThemeToSystemBars()
    }

    // This grey matches the background of the button box in ContentView, so the button area blends
    // with the screen.
    BoxWithConstraints(Modifier.background(colorResource(R.color.wp_ExtremelyLightGrey))) {
        // Wide is decided from the measured constraints. It is re-evaluated on every composition.
        val isWide = remember { mutableStateOf(false) }.also {
            it.value = (maxWidth > maxHeight)
        }.value
        if (isWide) {
            Row(Modifier.fillMaxSize()) {
                // The header takes half the width when there is a header image, otherwise 15%; on
                // a screen 800dp wide that is 400dp/400dp or 120dp/680dp.
                val splitFraction = if (details.headerImageContent != null) .5f else .15f
                HeaderView(
                    details,
                    isLandscape = true,
                    modifier = Modifier.weight(splitFraction),
                    windowInsets = windowInsets
                )
                ContentView(
                    details,
                    isLandscape = true,
                    modifier = Modifier.weight(1 - splitFraction),
                    windowInsets = windowInsets
                )
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val headerImage = details.headerImageContent
                // The portrait header is maxHeight / 2.5 with an image and 15% of maxHeight
                // without one; for a height of 800dp that is 320dp or 120dp.
                val headerHeight = if (headerImage != null) this@BoxWithConstraints.maxHeight.div(2.5f) else this@BoxWithConstraints.maxHeight.times(0.15f)

                // The higher zIndex makes the header draw above ContentView (zIndex 1), so the
                // curved header is layered over the content.
                HeaderView(
                    details,
                    isLandscape = false,
                    modifier = Modifier.zIndex(2f).height(headerHeight),
                    windowInsets = windowInsets
                )

                ContentView(
                    details,
                    isLandscape = false,
                    modifier = Modifier.zIndex(1f),
                    windowInsets = windowInsets
                )
            }
        }
    }
}

@Suppress("LongMethod", "CyclomaticComplexMethod", "LambdaParameterEventTrailing")
@Composable
private fun ContentView(
    details: CapturedWorkflowDetails,
    isLandscape: Boolean,
    modifier: Modifier,
    windowInsets: WindowInsetsCompat?
) {
    // The inner column below takes all the remaining height with weight 1, which pins the button
    // box to the bottom of the screen.
    Column(
        modifier.fillMaxSize().addEdgeToEdgePaddingBottom(windowInsets)
    ) {
        Column(
            Modifier.weight(1f, fill = true)
        ) {
            // Header
            Row(
                Modifier.padding(horizontal = 20.dp)
                    .padding(top = if (isLandscape) 32.dp else 8.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = if (!isLandscape) Arrangement.Start else Arrangement.spacedBy(space = 8.dp)
            ) {
                // Only in landscape does this row hold the back link, a flexible spacer, an
                // optional title, the dots, another spacer and the cancel link; in portrait the
                // header row holds those links instead.
                if (isLandscape) {
                    if (details.showBackButton) {
                        MyChartText(
                            text = LocalContext.current.getString(R.string.wp_core_onboarding_back),
                            modifier = Modifier.clickable {
                                details.onBackButtonPressed?.invoke()
                            },
                            fontRamp = FontRamp.Link,
                            textAlign = TextAlign.Start
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }
                // In landscape without a header image the title is shown here, because
                // LandscapeActivityHeaderView only shows it when a header image exists, so the
                // title appears in just one place.
                if (isLandscape && details.headerImageContent == null && details.activityTitle.isNotEmpty()) {
                    MyChartText(
                        text = details.activityTitle,
                        modifier = Modifier.semantics {
                            heading()
                            // A non-null accessibility label replaces the spoken text of the title
                            // while it stays marked as a heading.
                            details.activityTitleAccessibilityLabel?.also {
                                contentDescription = it
                            }
                        },
                        fontRamp = FontRamp.Subtle,
                        textAlign = TextAlign.Center
                    )
                }
                Box(
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                    contentAlignment = if (isLandscape) Alignment.Center else Alignment.CenterStart
                ) {
                    // Dots
                    details.progressDots?.also { progressDots ->
                        ProgressDotsView(
                            progressDots,
                            isLandscape
                        )
                    }
                }
                // Right justify controls
                if (isLandscape) {
                    Spacer(Modifier.weight(1f))
                    if (details.showCancelButton) {
                        MyChartText(
                            text = LocalContext.current.getString(R.string.wp_captured_workflow_cancel),
                            fontRamp = FontRamp.Link,
                            modifier = Modifier.clickable {
                                details.onCancelButtonPressed?.invoke()
                            },
                            textAlign = TextAlign.End
                        )
                    }
                }
            }

            // The gap below the top row is added only when dots are present.
            if (details.progressDots != null) {
                Spacer(Modifier.height(8.dp))
            }

            // applyBodyPadding lets body content choose between 20dp side margins and full width.
            Column(
                Modifier.padding(horizontal = if (details.applyBodyPadding) 20.dp else 0.dp)
            ) {
                // Main View
                details.bodyContent()
            }
        }
        // Buttons
        Box(
            Modifier.padding(horizontal = 20.dp)
                .background(colorResource(R.color.wp_ExtremelyLightGrey))
                .padding(top = 4.dp)
                .padding(bottom = if (details.applyButtonPadding) 16.dp else 0.dp)
        ) {
            // Caller-supplied buttons; applyButtonPadding decides whether they get 16dp of space
            // below them.
            details.buttonContent()
        }
    }
}

@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
private fun HeaderView(
    details: CapturedWorkflowDetails,
    isLandscape: Boolean,
    modifier: Modifier,
    windowInsets: WindowInsetsCompat?
) {
    Box(modifier) {
        Box(modifier) {
            // The background is drawn first inside this Box, so the title row and header image
            // that follow are drawn over it.
            HeaderBackgroundImage(
                Modifier.fillMaxSize(),
                isLandscape
            )
            Box(
                modifier.fillMaxSize()
                    .addEdgeToEdgePaddingTop(windowInsets)
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This is hacky but needs to happen for aligning the text closer to the top of the image.
                    if (!isLandscape) {
                        Spacer(Modifier.height(4.dp))
                    }
                    // A Spacer with only vertical padding is twice the padding tall: 32dp in
                    // landscape, and 16dp plus the 4dp above it in portrait.
                    Spacer(Modifier.padding(vertical = if (isLandscape) 16.dp else 8.dp))
                    if (isLandscape) {
                        LandscapeActivityHeaderView(details)
                    } else {
                        PortraitActivityHeaderView(details = details, isLandscape = false)
                    }
                    Box(
                        Modifier.padding(end = if (isLandscape) 20.dp else 0.dp)
                    ) {
                        // The header image slot is given isLandscape so it can size or arrange
                        // itself for the current layout.
                        details.headerImageContent?.also { headerImageContent ->
                            // Show image if it exists.
                            headerImageContent(isLandscape)
                        }
                    }
                    // In landscape this weighted Spacer is the only weighted child of the Column,
                    // so it takes all the leftover height and the title and image stay near the
                    // top.
                    if (isLandscape) {
                        // This is hacky but needs to happen for aligning the text closer to the top of the image.
                        Spacer(Modifier.weight(.08f))
                    } else {
                        // In portrait this reserves 64dp below the image, which keeps the image
                        // above the curved bottom edge of the header.
                        Spacer(Modifier.padding(vertical = 32.dp))
                    }
                }
            }
        }
    }
}

/**
 * Shows the title in the landscape header only when there is a header image; with isLandscape =
 * true PortraitActivityHeaderView draws no back or cancel link, so only the title or a spacer
 * appears.
 */
@Composable
private fun LandscapeActivityHeaderView(details: CapturedWorkflowDetails) {
    if (details.headerImageContent != null) {
        PortraitActivityHeaderView(
            Modifier.padding(end = 20.dp),
            details,
            isLandscape = true
        )
    }
}

@Suppress("LongMethod")
@Composable
private fun PortraitActivityHeaderView(
    modifier: Modifier = Modifier,
    details: CapturedWorkflowDetails,
    isLandscape: Boolean
) {
    // The row has three slots weighted 1, 2 and 1, and a spacer stands in for a missing back or
    // cancel link so the title stays centered; in a 400dp row that is 100dp, 200dp and 100dp.
    Row(
        modifier.fillMaxWidth()
    ) {
        // The back link takes the leading slot; if only cancel is shown, a spacer fills the
        // leading slot instead.
        if (details.showBackButton && !isLandscape) {
            MyChartText(
                text = LocalContext.current.getString(R.string.wp_core_onboarding_back),
                fontRamp = FontRamp.Link,
                modifier = Modifier.weight(1f).padding(start = 16.dp).clickable {
                    details.onBackButtonPressed?.invoke()
                },
                textAlign = TextAlign.Start
            )
        } else if (details.showCancelButton && !isLandscape) { // is portrait and no back show cancel, this is the leading view
            Spacer(modifier = Modifier.weight(1f))
        }
        // With an empty title a weight-1 spacer takes the middle slot, so the back and cancel
        // links still split the row.
        if (details.activityTitle.isNotEmpty()) {
            MyChartText(
                text = details.activityTitle,
                modifier = Modifier.padding(bottom = 8.dp).semantics {
                    heading()
                    details.activityTitleAccessibilityLabel?.also {
                        contentDescription = it
                    }
                }.weight(2f),
                fontRamp = FontRamp.Subtle,
                textAlign = TextAlign.Center
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
        // The cancel link takes the trailing slot; if only back is shown, a spacer balances the
        // leading back link.
        if (details.showCancelButton && !isLandscape) {
            MyChartText(
                text = LocalContext.current.getString(R.string.wp_captured_workflow_cancel),
                fontRamp = FontRamp.Link,
                modifier = Modifier.weight(1f).padding(0.dp, 0.dp, 16.dp, 0.dp).clickable {
                    details.onCancelButtonPressed?.invoke()
                },
                textAlign = TextAlign.End
            )
        } else if (details.showBackButton && !isLandscape) { // is portrait and no cancel show back, this is the trailing view
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun HeaderBackgroundImage(modifier: Modifier, isLandscape: Boolean) {
    // The background tile is decoded from resources here and drawn repeatedly by the second
    // Canvas.
    val imageBitmap = BitmapFactory.decodeResource(
        LocalContext.current.resources,
        R.drawable.captured_workflow_icon_background
    ).asImageBitmap()
    // Curve size based on the density of the device.
    val curveAmount = 32 * LocalContext.current.resources.displayMetrics.density
    Box(modifier) {
        // Blurred outline along the curved edge.
        Canvas(modifier.blur(4.dp)) {
            val path = Path()
            if (isLandscape) {
                // The landscape curve runs down the right side from (width − curve, 0) to (width −
                // curve, height), with its control point curve/2 − 6 pixels past the right edge;
                // for width 500 and curve 96 the control point is at x = 542.
                path.moveTo(size.width - curveAmount, 0f)
                path.quadraticTo(
                    size.width + curveAmount / 2 - 6,
                    size.height / 2,
                    size.width - curveAmount,
                    size.height
                )
            } else {
                // The portrait curve runs along the bottom from (0, height − curve) to (width,
                // height − curve), with its control point at mid width, curve/2 − 6 pixels below
                // the bottom edge.
                path.moveTo(0f, size.height - curveAmount)
                path.quadraticTo(
                    size.width / 2,
                    size.height + curveAmount / 2 - 6,
                    size.width,
                    size.height - curveAmount
                )
            }
            // The stroke is 2dp but never thinner than 4 pixels; at density 1.5 that gives max(3,
            // 4) = 4 pixels.
            drawPath(path, color = Color.White, style = Stroke(width = max(density * 2f, 4f)))
        }
        // Tiled background image clipped to the curved shape.
        Canvas(modifier) {
            // The clip uses the same curve as the stroke above, so the blurred white line traces
            // the edge of the tiled image.
            val path = createCurvedPath(
                len = size.height,
                wid = size.width,
                curveAmt = curveAmount,
                isLandscape = isLandscape
            )
            clipPath(path) {
                val imageWidth = imageBitmap.width.toFloat()
                val imageHeight = imageBitmap.height.toFloat()
                // Whole tiles that fit, plus one more, cover any remainder; a width of 1000 with
                // 300-pixel tiles gives 4 columns reaching 1200, and the clip trims the overflow.
                val cols = (size.width / imageWidth).toInt() + 1
                for (col in 0..<cols) {
                    val rows = (size.height / imageHeight).toInt() + 1
                    for (row in 0..<rows) {
                        drawImage(
                            imageBitmap,
                            dstOffset = IntOffset(
                                (col * imageWidth).toInt(),
                                (row * imageHeight).toInt()
                            )
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ProgressDotsView(details: ProgressDotDetails, isLandscape: Boolean) {
    // selectedIndex counts from zero, but it is announced counting from one; index 2 of 5 dots
    // becomes "3" and "5".
    val descriptionText = LocalContext.current.getString(
        R.string.wp_captured_workflow_progress_dots,
        (details.selectedIndex + 1).toString(),
        details.dotCount.toString()
    )
    // No dots are drawn when there are 0 or 1 steps, but the description text is still built
    // first.
    if (details.dotCount > 1) {
        LazyRow(
            Modifier.padding(start = if (isLandscape) 8.dp else 0.dp)
                .semantics(mergeDescendants = true) {
                    contentDescription = descriptionText
                    // As a polite live region, accessibility services announce the new description
                    // when the selected step changes, without cutting off current speech.
                    liveRegion = LiveRegionMode.Polite
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            items(details.dotCount) {
                ProgressDot(it == details.selectedIndex)
            }
        }
    }
}

@Composable
fun ProgressDot(isSelected: Boolean) {
    val dotDimension = 8.dp
    // The selected dot is a 32dp by 8dp pill and the others are 8dp circles;
    // RoundedCornerShape(50) rounds by 50 percent, which gives fully round ends.
    val width = if (isSelected) 4 * dotDimension else dotDimension
    val height = dotDimension
    // The app's branded tint is used when the application API and its theme are available; if
    // either is null, a fixed default color is parsed instead.
    val selectedDotColor = Color(
        getApplicationAPI()?.theme?.getBrandedColor(
            LocalContext.current,
            IPETheme.BrandedColor.TINT_COLOR
        ) ?: "#246fb5".toColorInt()
    )

    Box(
        modifier = Modifier.size(width, height).clip(RoundedCornerShape(50))
            .background(if (isSelected) selectedDotColor else Color.White)
    )
}

/**
 * Builds a closed fill shape whose one edge is a quadratic curve matching the stroke in
 * HeaderBackgroundImage; horizOffset extends the shape to the left, and in portrait also to the
 * right, beyond 0..wid. For portrait with len 300, wid 400 and curveAmt 96, the path goes down the
 * left side to y = 204, curves through control point (200, 342) to (400, 204), then goes up to
 * (400, 0).
 */
fun createCurvedPath(
    horizOffset: Float = 0f,
    len: Float,
    wid: Float,
    curveAmt: Float,
    isLandscape: Boolean
): Path {
    val path = Path()
    with(path) {
        moveTo(-horizOffset, 0f)
        if (isLandscape) {
            // In landscape, the path runs along the top edge to the start of the curve, curves
            // down the right side, then returns along the bottom edge to the left.
            lineTo(wid - curveAmt, 0f)
            quadraticTo(
                wid + (curveAmt / 2) - 6,
                len / 2,
                wid - curveAmt,
                len
            )
            lineTo(-horizOffset, len)
        } else {
            lineTo(-horizOffset, len - curveAmt)
            quadraticTo(
                wid / 2,
                len + (curveAmt / 2) - 6,
                wid + horizOffset,
                len - curveAmt
            )
            lineTo(wid + horizOffset, 0f)
        }
        // Closing the path joins the last point back to (−horizOffset, 0), which completes the
        // left edge in landscape and the top edge in portrait.
        close()
    }
    return path
}
