/*
 * Shows an app-preferences entry in a dropdown menu only when the ref API exists and reports app
 * preferences enabled for the current context. Tapping it first calls onDismiss, then asks the API
 * for a preferences intent and starts it.
 */
package com.brivitra.patientengagement.core.compose.bar.menu.item

import android.content.Context

import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.MyChartText

@Composable
fun CoreBarMenuItemAppPreferences(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // location is true when preferences are enabled and null otherwise, including when the API
    // itself is null; only non-null shows the item.
    val location = getMyChartRefAPI()?.let {
        if (it.areAppPreferencesEnabled(LocalContext.current)) {
            return@let true
        }
        null
    }
    if (location != null) {
        DropdownMenuItem(
            onClick = {
                onDismiss()
                openAppPreferences(context)
            },
        ) {
            MyChartText(stringResource(R.string.wp_core_bar_menu_app_preferences))
        }
    }
}

private fun openAppPreferences(context: Context) {
    // If either the API or its intent is null, the click only dismisses the menu.
    getMyChartRefAPI()?.createPreferencesIntent(context)?.let {
        context.startActivity(it)
    }
}
