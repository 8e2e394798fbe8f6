/*
 * Stacks up to two button composables full-width or places them side by side, picking the
 * arrangement from their natural widths. CoreButtonSet only forwards its arguments to the private
 * layout. That layout's measure policy composes the content several times under separate
 * subcompose keys: once for natural widths, once for real measurement, and once more when the two
 * buttons differ in height. Only the first two children are measured and placed.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CoreButtonSet(
    modifier: Modifier = Modifier,
    mode: CoreButtonSetMode = CoreButtonSetMode.EqualWidthMatchParent,
    direction: CoreButtonSetLayoutDirection = CoreButtonSetLayoutDirection.Auto,
    spacing: Dp = 8.dp,
    content: @Composable () -> Unit,
) {
    CoreButtonSetLayout(
        modifier = modifier,
        mode = mode,
        direction = direction,
        spacing = spacing,
        content = content,
    )
}

@Composable
private fun CoreButtonSetLayout(
    modifier: Modifier = Modifier,
    mode: CoreButtonSetMode,
    direction: CoreButtonSetLayoutDirection,
    spacing: Dp = 8.dp,
    content: @Composable () -> Unit,
) {
    // A measurable may be measured only once per pass, so each later measuring pass subcomposes
    // under a new key to get fresh measurables.
    SubcomposeLayout(modifier = modifier, measurePolicy = measurePolicy@{ constraints ->
        val spacingPx = spacing.roundToPx()
        val availableWidth = constraints.maxWidth

        // A first pass at natural widths decides between a horizontal and a vertical arrangement.
        val idealMeasurables = subcompose("ideal", content)

        // With no children the set takes no space.
        if (idealMeasurables.isEmpty()) {
            return@measurePolicy layout(0, 0) {}
        }
        if (idealMeasurables.size == 1) {
            // A lone child is stretched to exactly the available width, and the set takes its
            // height.
            val single = idealMeasurables[0].measure(constraints.copy(minWidth = availableWidth, maxWidth = availableWidth))
            return@measurePolicy layout(availableWidth, single.measuredHeight) {
                single.placeRelative(0, 0)
            }
        }

        // Natural sizes are taken with the minimums dropped; these placeables only feed the
        // decision below and are never placed.
        val firstButtonIdeal = idealMeasurables[0].measure(constraints.copy(minWidth = 0, minHeight = 0))
        val secondButtonIdeal = idealMeasurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))

        // This is the width each button gets in the equal-width arrangement, clamped to zero when
        // the spacing exceeds the width; for example, 300 px with 8 px spacing gives 146 px.
        val halfAvailable = maxOf(0, (availableWidth - spacingPx) / 2)
        val horizontalDoesNotFit = firstButtonIdeal.measuredWidth + spacingPx + secondButtonIdeal.measuredWidth > availableWidth

        val useVertical = when (direction) {
            CoreButtonSetLayoutDirection.Vertical -> true
            CoreButtonSetLayoutDirection.Horizontal -> false
            CoreButtonSetLayoutDirection.Auto -> when (mode) {
                // With 300 px available and 8 px spacing, buttons 120 and 150 px wide stack in
                // this mode because 150 exceeds 146, yet stay side by side in wrap-content mode
                // because 278 ≤ 300.
                CoreButtonSetMode.EqualWidthMatchParent -> firstButtonIdeal.measuredWidth > halfAvailable || secondButtonIdeal.measuredWidth > halfAvailable
                CoreButtonSetMode.WrapContent -> horizontalDoesNotFit
            }
        }

        val actualMeasurables = subcompose("actual", content)
        val firstActual = actualMeasurables[0]
        val secondActual = actualMeasurables[1]

        if (useVertical) {
            val firstPlaceable = firstActual.measure(constraints.copy(minWidth = availableWidth, maxWidth = availableWidth))
            val secondPlaceable = secondActual.measure(constraints.copy(minWidth = availableWidth, maxWidth = availableWidth))
            val totalHeight = firstPlaceable.measuredHeight + spacingPx + secondPlaceable.measuredHeight
            // The stack height counts the spacing once, between the two children.
            return@measurePolicy layout(availableWidth, totalHeight) {
                firstPlaceable.placeRelative(0, 0)
                secondPlaceable.placeRelative(0, firstPlaceable.measuredHeight + spacingPx)
            }
        }

        // A forced horizontal wrap-content set that does not fit falls back to equal widths.
        if (mode == CoreButtonSetMode.WrapContent && !(direction == CoreButtonSetLayoutDirection.Horizontal && horizontalDoesNotFit)) {
            // Only the minimum width is relaxed, so each button keeps its natural width within the
            // parent's maximum.
            val wrapFirstPlaceable = firstActual.measure(constraints.copy(minWidth = 0))
            val wrapSecondPlaceable = secondActual.measure(constraints.copy(minWidth = 0))

            val firstWidth = wrapFirstPlaceable.measuredWidth
            val firstHeight = wrapFirstPlaceable.measuredHeight
            val secondWidth = wrapSecondPlaceable.measuredWidth
            val secondHeight = wrapSecondPlaceable.measuredHeight
            val maxHeight = maxOf(firstHeight, secondHeight)

            // This centers the pair; for 120 and 150 px buttons in 300 px with 8 px spacing, the
            // offset is 11 and the second button starts at 139.
            val startOffset = maxOf(0, (availableWidth - (firstWidth + spacingPx + secondWidth)) / 2)
            val secondX = startOffset + firstWidth + spacingPx

            // Buttons of different heights are measured again so both share the taller height.
            val (finalFirstPlaceable, finalSecondPlaceable) = if (firstHeight != secondHeight) {
                val reMeasured = subcompose("matchedWrap", content)
                // Widths are pinned to the first measurement, so raising the minimum height cannot
                // shift the positions computed above.
                val first = reMeasured[0].measure(constraints.copy(minWidth = firstWidth, maxWidth = firstWidth, minHeight = maxHeight))
                val second = reMeasured[1].measure(constraints.copy(minWidth = secondWidth, maxWidth = secondWidth, minHeight = maxHeight))
                first to second
            } else {
                wrapFirstPlaceable to wrapSecondPlaceable
            }

            return@measurePolicy layout(availableWidth, maxHeight) {
                finalFirstPlaceable.placeRelative(startOffset, 0)
                finalSecondPlaceable.placeRelative(secondX, 0)
            }
        } else {
            // This branch is reached in equal-width mode and for a forced-horizontal wrap-content
            // pair that does not fit.
            val equalWidth = halfAvailable

            val constrainedFirst = firstActual.measure(constraints.copy(minWidth = equalWidth, maxWidth = equalWidth))
            val constrainedSecond = secondActual.measure(constraints.copy(minWidth = equalWidth, maxWidth = equalWidth))
            val maxHeight = maxOf(constrainedFirst.measuredHeight, constrainedSecond.measuredHeight)

            val (finalFirst, finalSecond) = if (constrainedFirst.measuredHeight != constrainedSecond.measuredHeight) {
                val reMeasured = subcompose("matchedEqual", content)
                val first = reMeasured[0].measure(constraints.copy(minWidth = equalWidth, maxWidth = equalWidth, minHeight = maxHeight))
                val second = reMeasured[1].measure(constraints.copy(minWidth = equalWidth, maxWidth = equalWidth, minHeight = maxHeight))
                first to second
            } else {
                constrainedFirst to constrainedSecond
            }

            return@measurePolicy layout(availableWidth, maxHeight) {
                finalFirst.placeRelative(0, 0)
                // The second half starts past the first half and the spacing, for example at 154
                // px for 146 px halves with 8 px spacing.
                finalSecond.placeRelative(equalWidth + spacingPx, 0)
            }
        }
    })
}
