/*
 * Adds a log-out entry to a dropdown menu. On click, it looks up the application API again, calls
 * launchApp with the composition's context when the API is present, and then always calls
 * onDismiss.
 */
package com.brivitra.patientengagement.core.compose.bar.menu.item

import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.compose.MyChartText

@Composable
fun CoreBarMenuItemLogOut(onDismiss: () -> Unit) {
    // A null API does not hide the item. Only an explicit false from shouldEnableLogoutButton does.
    if (getApplicationAPI()?.shouldEnableLogoutButton() == false) {
        return
    }
    // Captured here because LocalContext.current is a composable read and cannot be made inside
    // the onClick lambda.
    val context = LocalContext.current
    DropdownMenuItem(
        onClick = {
            val api = getApplicationAPI()
            if (api != null) {
                api.launchApp(context)
            }
            onDismiss()
        },
    ) {
        MyChartText(stringResource(R.string.wp_core_generic_log_out))
    }
}
