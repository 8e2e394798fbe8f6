package com.brivitra.patientengagement.core.compose.button.custom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Provides a button with shape set but a transparent background that displays its content in a row
 *
 * @param onClick function to launch when the button is clicked
 * @param modifier Modifiers to apply to the button
 * @param elevation Button elevation
 * @param shape Shape
 * @param content content to add to the inside of the button
 */
@Composable
internal fun CoreViewButton(onClick: () -> Unit, modifier: Modifier = Modifier,
                           elevation: ButtonElevation? = ButtonDefaults.elevation(),
                           shape: Shape = MaterialTheme.shapes.small,
                           content: @Composable (RowScope.() -> Unit),
){
    // Only the background is made transparent, and the other colors keep the Material defaults. A
    // null elevation removes the shadow, while the default keeps the raised look. Content runs in
    // the button's row, so children line up horizontally.
    Button(
        onClick,
        modifier,
        colors = ButtonDefaults.buttonColors(Color.Transparent),
        elevation = elevation,
        shape = shape,
        content = { content() },
    )
}
