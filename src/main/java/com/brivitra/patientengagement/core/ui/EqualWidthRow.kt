package com.brivitra.patientengagement.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

/**
 * Makes a row of components which are of equal width.
 */
@Composable
fun EqualWidthRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Measuring and placing are handed to one shared policy object that holds no state.
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = EqualWidthRowMeasurePolicy
    )
}
