package com.brivitra.patientengagement.core.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Model for how the children should be laid out. This handles the size measurement and positioning.
internal object EqualWidthRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // With no children, the row takes the smallest size its constraints allow.
        if (measurables.isEmpty()) {
            return layout(
                width = constraints.minWidth,
                height = constraints.minHeight
            ) {}
        }

        val width = constraints.maxWidth
        // Every child gets the width of the widest child, measured at the height limit.
        val maxChildWidth = measurables.maxOf {
            it.maxIntrinsicWidth(constraints.maxHeight)
        }
        val (childWidth, horizontalSpacingBetweenChild) =
            if (width >= maxChildWidth * measurables.size) {
                // Leftover width is split into size + 1 gaps: one before each child and one after
                // the last. For example, width 300 with three children 80 wide leaves 60, so each
                // gap is 15. Integer division drops any remainder.
                val spacing = (width - maxChildWidth * measurables.size) / (measurables.size + 1)
                maxChildWidth to spacing
            } else {
                (width / measurables.size) to 0
            }

        // If the children don't all fit at the widest child's max intrinsic width,
        // they share the available width evenly and the horizontal spacing is 0.
        val childConstraints = constraints.copy(
            minWidth = childWidth,
            maxWidth = childWidth
        )
        val placeables = measurables.map { it.measure(childConstraints) }
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight

        return layout(width, height) {
            // Starting at the spacing gives a leading gap equal to the gaps between children.
            var x = horizontalSpacingBetweenChild
            placeables.forEach { placeable ->
                placeable.placeRelative(x, 0)
                x +=
                    placeable.width + horizontalSpacingBetweenChild
            }
        }
    }
}
