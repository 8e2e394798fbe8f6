package com.brivitra.patientengagement.core.compose.button.icon

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Top bar button that closes the current screen.
 */
@Composable
fun CoreCloseIconButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    CoreBarIconButton(R.drawable.wp_core_icon_close, R.string.wp_core_icon_button_close, onClick, modifier)
}

/**
 * Top bar button that opens the overflow menu.
 */
@Composable
fun CoreMenuIconButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    CoreBarIconButton(R.drawable.wp_core_icon_menu, R.string.wp_core_icon_button_menu, onClick, modifier)
}

/**
 * An icon in the theme's bar button color, read aloud by its label.
 */
@Composable
private fun CoreBarIconButton(
    @DrawableRes icon: Int,
    @StringRes label: Int,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(
            painter = painterResource(icon),
            contentDescription = stringResource(label),
            tint = LocalPETheme.current.getBrandedColor(IPETheme.BrandedColor.BAR_BUTTON_COLOR),
        )
    }
}
