/*
 * Shows a 24 dp circular loading indicator with a 2 dp stroke in the given color, announced to
 * accessibility services with a localized description.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.R

@Composable
fun CoreButtonSpinnerView(
    modifier: Modifier = Modifier,
    color: Color,
) {
    // The string is resolved here because the semantics block below is not a composable scope.
    val contentDescription = stringResource(R.string.wp_loadingdialog_general)
    // The caller's modifier is chained after the fixed size, so a size it sets cannot override the
    // 24 dp.
    CircularProgressIndicator(
        strokeWidth = 2.dp,
        color = color,
        modifier = Modifier
            .size(24.dp)
            .semantics {
                this.contentDescription = contentDescription
            }
            .then(modifier),
    )
}
