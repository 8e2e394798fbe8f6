package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.State
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyControlType
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyPriority

/** Stores information about buttons to be displayed in a compose button container.
 *
 * @param text The text to be displayed on the button.
 * @param action The action to be executed when the button is clicked.
 * @param buttonType The type of button to be displayed
 * @param buttonPriority The priority of the button
 * @param buttonIcon An optional button icon
 * @param buttonIconAfterText Whether the icon should be displayed before the text or after
 * @param buttonControlTypeOverride An optional override of the button's control type
 * @param buttonTone The color tone for the button
 * @param buttonDisabled Optional state of whether the button is disabled*/
data class ButtonDetail (
    val text: String,
    val action: () -> Unit,
    val buttonType: LegacyCoreButton.ButtonType = LegacyCoreButton.ButtonType.STANDARD,
    val buttonPriority: LegacyPriority = LegacyPriority.PRIMARY,
    val buttonIcon: Int? = null,
    val buttonIconAfterText: Boolean = false,
    val buttonControlTypeOverride: LegacyControlType? = null,
    val buttonTone: ButtonTone = ButtonTone.POSITIVE,
    val buttonDisabled: State<Boolean>?
)
