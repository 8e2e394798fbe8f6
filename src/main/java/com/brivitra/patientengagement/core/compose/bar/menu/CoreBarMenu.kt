package com.brivitra.patientengagement.core.compose.bar.menu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemAppPreferences
import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemLogOut
import com.brivitra.patientengagement.core.compose.button.icon.CoreMenuIconButton

/**
 * Menu button with the default menu items.
 */
@Composable
fun CoreBarMenu(modifier: Modifier = Modifier) {
    // Default menu items: app preferences and log out, both dismissing the menu
    CoreBarMenu(modifier) { onDismiss ->
        CoreBarMenuItemAppPreferences(onDismiss)
        CoreBarMenuItemLogOut(onDismiss)
    }
}

/**
 * Represents a menu button that triggers an overflow / options menu with menu items
 *
 * The Menu items are forced to be a vertical arrangement of items
 *
 * This is typically used within [CoreTopBar]
 */
@Composable
fun CoreBarMenu(
    modifier: Modifier = Modifier,
    menuItems: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit
) {
    // Starts collapsed; the state survives recomposition but resets if this leaves composition.
    var menuExpanded by remember { mutableStateOf(false) }

    // Remembered so DropdownMenu and the items get the same dismiss lambda on every recomposition;
    // setting the state to false collapses the menu.
    val collapseMenu: () -> Unit = remember { { menuExpanded = false } }

    CoreMenuIconButton(
        onClick = { menuExpanded = true },
        modifier = modifier
    )

    DropdownMenu(
        expanded = menuExpanded,
        onDismissRequest = collapseMenu
    ) {
        // Items get the same collapse callback as outside dismissal, so picking an item can close
        // the menu too.
        menuItems(collapseMenu)
    }
}
