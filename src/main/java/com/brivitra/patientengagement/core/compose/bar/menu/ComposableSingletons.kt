package com.brivitra.patientengagement.core.compose.bar.menu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.brivitra.patientengagement.core.compose.bar.menu.item.appPreferencesMenuItem
import com.brivitra.patientengagement.core.compose.bar.menu.item.logOutMenuItem

/**
 * One shared lambda, so the no-argument CoreBarMenu overload passes the same instance on every
 * call.
 */
object ComposableSingletons {
    // Default menu items: app preferences and log out, both dismissing the menu
    val menuItems: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit = { onDismiss ->
        appPreferencesMenuItem(onDismiss)
        logOutMenuItem(onDismiss)
    }
}
