/*
 * Renders a list of ButtonDetail entries as a vertical column of full-width LegacyCoreButton views
 * embedded through AndroidView, with a small spacer between consecutive buttons. Each view is
 * configured once when it is created, and only its disabled flag is reapplied on recomposition, so
 * reading buttonDisabled keeps that one property in step with state.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton

/**
 * A composable that renders a vertical stack of CoreButton views
 *
 * @param buttons List of ButtonDetail objects
 */
@Composable
fun BasicButtonView(buttons: List<ButtonDetail>) {
    Column {
        for ((index, button) in buttons.withIndex()) {
            // The spacer goes only between buttons, so one button gets none and three buttons get
            // two.
            if (index > 0) {
                Spacer(Modifier.padding(vertical = 4.dp))
            }

            // Properties set in the factory apply when the view is created; update reapplies only
            // the disabled flag, treating a null buttonDisabled as enabled.
            AndroidView(
                factory = { context ->
                    LegacyCoreButton(context)
                        .apply {
                            setType(button.buttonType)
                            setText(button.text)
                            setPriority(button.buttonPriority)
                            // Icon placement is set only when an icon is given.
                            if (button.buttonIcon != null) {
                                setIcon(button.buttonIcon)
                                setPutIconAfterText(button.buttonIconAfterText)
                            }

                            if (button.buttonControlTypeOverride != null) {
                                setControlTypeOverride(button.buttonControlTypeOverride)
                            }
                            setTone(button.buttonTone)
                            setOnClickListener {

                                button.action()
                            }
                        }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    ,
                update = { it.setDisabled(button.buttonDisabled?.value ?: false) }
            )
        }
    }
}
