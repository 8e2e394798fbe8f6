/*
 * Shows a horizontally swipeable set of composable pages with a row of dots overlaid at the bottom
 * that tracks and changes the current page. MyChartPagerView passes pagerState.currentPage down to
 * PageIndicator, which reports a target index through onClick instead of moving the pager itself,
 * so the caller must scroll pagerState for the selection to change. The disabled flag turns off
 * swiping in the pager and, in the indicator, turns on per-dot clicks and accessibility labels.
 */
package com.brivitra.patientengagement.homepage.header

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

@Composable
fun MyChartPagerView(
    pagerState: PagerState,
    disabled: Boolean,
    views: List<@Composable () -> Unit>,
    pageCount: Int,
    selectedColor: Color,
    unselectedColor: Color,
    indicatorPadding: Dp,
    onClick: (Int) -> Unit,
    labelForAccessibility: String,
) {
    Box(modifier = Modifier.fillMaxWidth()) {
            // The pager takes its page count from pagerState, so views needs an entry for every
            // index the pager can show, or get throws; with beyondViewportPageCount at 0, no
            // off-screen pages are composed ahead of time.
            HorizontalPager(
                state = pagerState,
                userScrollEnabled = !disabled,
                beyondViewportPageCount = 0,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
            ) { page ->
                views.get(page).invoke()
            }

        // Declared after the pager in the same Box, so it draws over the page content; the number
        // of dots comes from pageCount, not from views or pagerState.
        PageIndicator(
            pageCount = pageCount,
            currentPage = pagerState.currentPage,
            selectedColor = selectedColor,
            unselectedColor = unselectedColor,
            indicatorPadding = indicatorPadding,
            onClick = onClick,
            disabled = disabled,
            labelForAccessibility = labelForAccessibility,
        )
    }
}

@Composable
fun PageIndicator(
    pageCount: Int,
    currentPage: Int,
    selectedColor: Color,
    unselectedColor: Color,
    indicatorPadding: Dp,
    onClick: (Int) -> Unit,
    disabled: Boolean,
    labelForAccessibility: String,
) {
    val pageClickBubbles   = 28.dp
    val dotPadding         =  8.dp
    val dot                =  7.dp

    val density = LocalDensity.current
    // Matches the laid-out row width: with 3 pages, 3 × 7dp + 4 × 8dp = 53dp, which is 106px at
    // density 2, so taps at x ≥ 53px count as the right half.
    val boxWidthPx = (pageCount * dot + (pageCount + 1) * dotPadding).value * density.density

    // pointerInput(Unit) never restarts its block, so reading through updated state gives the tap
    // handler the latest page instead of the value from the first composition.
    val updatedCurrentPage by rememberUpdatedState(currentPage)
    val disabled    by rememberUpdatedState(disabled)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(indicatorPadding)
            .wrapContentHeight(align = Alignment.Bottom),
    ) {
        // The 28dp height gives the tap target more height than the 7dp dots themselves.
        Box(
            modifier = Modifier
                .height(pageClickBubbles)
                .wrapContentWidth()
                .align(Alignment.Center)
                .pointerInput(Unit) {
                    // A tap on the right half moves to the next page, on the left half to the previous one.
                    detectTapGestures { offset: Offset ->
                        val halfWidthPx = boxWidthPx / 2

                        when {
                            // On the last page a right-half tap does nothing, and on the first
                            // page a left-half tap does nothing, so onClick never receives an
                            // index outside 0 until pageCount - 1.
                            offset.x >= halfWidthPx && updatedCurrentPage < pageCount - 1 -> {
                                onClick(updatedCurrentPage + 1)
                            }
                            offset.x < halfWidthPx && updatedCurrentPage > 0 -> {
                                onClick(updatedCurrentPage - 1)
                            }
                        }
                    }
                },
        ) {
            LazyRow(
                modifier = Modifier.align(Alignment.Center),
            ) {
                // Each item is an 8dp spacer (4dp padding on each side) followed by a 7dp dot, and
                // the last item adds one more spacer, which gives the width computed in
                // boxWidthPx.
                items(
                    count = pageCount,
                ) { index ->
                    Spacer(modifier = Modifier.padding(horizontal = dotPadding / 2))

                    var dotModifier = Modifier
                        .size(dot)
                        .clip(shape = CircleShape)
                        .background(if (index == currentPage) selectedColor else unselectedColor)
                    // Only while disabled is true does each dot get its own click handler, focus
                    // and spoken label.
                    if (disabled) {
                        dotModifier = dotModifier
                            .clickable { onClick(index) }
                            .focusable()
                            .semantics {
                                // With the label "Page", the dot at index 0 on the current page
                                // reads "Current Page 1 selected.", and the dot at index 1 reads
                                // "Page 2.".
                                contentDescription = if (index == currentPage) {
                                    "Current $labelForAccessibility ${index + 1} selected."
                                } else {
                                    "$labelForAccessibility ${index + 1}."
                                }
                                // Among nodes in the same traversal group, accessibility traversal
                                // visits nodes with a lower traversalIndex before these dots.
                                traversalIndex = 2f
                            }
                    }

                    Box(modifier = dotModifier)

                    if (index == pageCount - 1) {
                        Spacer(modifier = Modifier.padding(horizontal = dotPadding / 2))
                    }
                }
            }
        }
    }
}
