package com.brivitra.patientengagement.onboarding.ui.checkbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.dp

/**
 * Used only for the checked state; other states keep the CheckboxDefaults colors.
 */
private val checkboxColor = Color(0xFF4080FF)

/**
 * Shared checkbox row used by the onboarding consent rows.
 *
 * Renders a [Checkbox] followed by an arbitrary inline [checkboxContent]
 * trailing slot, typically clickable text segments (e.g. "I have read the
 * [link] text").
 *
 * @param checked whether the box is currently checked
 * @param onCheckedChange callback fired when the checkbox is toggled
 * @param checkboxContentDescription full AX label for the checkbox role
 * @param checkboxContent composable rendered inside the row to the right of the
 *   checkbox
 */
@Composable
internal fun OnboardingWelcomeCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    checkboxContentDescription: String,
    checkboxContent: @Composable RowScope.() -> Unit
) {
    // Remembers the checkbox's measured value so the trailing column can be
    // aligned against it.
    val rowWidth = remember { mutableIntStateOf(0) }
    // Tagged as a traversal group so the checkbox and the trailing slot are
    // traversed together by accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { isTraversalGroup = true },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // scale(1.6f) enlarges only the drawing, not the measured size, so the Row and both
        // alignBy lambdas work with the unscaled width.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier
                .scale(1.6f)
                .padding(end = 4.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = checkboxContentDescription
                    role = Role.Checkbox
                    // Below the default 0, so the checkbox is read before the trailing text within
                    // the traversal group.
                    traversalIndex = -1f
                }
                .alignBy { measured ->
                    rowWidth.intValue = measured.measuredWidth
                    // The width is stored for the column's alignBy to read, so the checkbox must
                    // stay ahead of the column in this Row. The line sits half the checkbox's
                    // width below its top.
                    measured.measuredWidth / 2
                },
            colors = CheckboxDefaults.colors(checkedColor = checkboxColor)
        )
        // E.g. checkbox 48 wide, column 300: both lines are at 24, so the tops match. Column 20
        // wide: its line is at 10, so it sits 14 below the checkbox top. While rowWidth is still
        // 0, the line is at the column's top.
        Column(
            modifier = Modifier.alignBy { measured ->
                // Align at half of the smaller of the checkbox's value and
                // this column's own.
                if (rowWidth.intValue < measured.measuredWidth) {
                    rowWidth.intValue / 2
                } else {
                    measured.measuredWidth / 2
                }
            },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Runs with the Row's scope as receiver although it sits in the Column. Its children
            // stack with 4.dp gaps.
            checkboxContent(this@Row)
        }
    }
}
