/*
 * A Compose sandbox that previews every core button style under settings chosen at runtime. One
 * SandboxState, held with remember, carries the settings, and each global control writes a fresh
 * copy of it. Every preview section reads that same state, so a change redraws all buttons at
 * once. ButtonPreviewFrame applies font scale, layout direction and minimum button height through
 * composition locals around each preview only, so the controls themselves keep the screen's normal
 * settings.
 */
package com.brivitra.patientengagement.core.compose.button.sandbox

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.button.ActionStripButton
import com.brivitra.patientengagement.core.compose.button.ActionStripButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.BinaryPriority
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.CornerConfiguration
import com.brivitra.patientengagement.core.compose.button.ImageButton
import com.brivitra.patientengagement.core.compose.button.ImageButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.LinkButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.LocalButtonSpacing
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.StandardButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.model.MaskedCorners

/** Font scales offered by the sandbox; [SandboxState.fontIndex] picks one (3 is 1.0). */
private val fontScales = listOf(0.7f, 0.8f, 0.9f, 1.0f, 1.15f, 1.3f, 1.5f, 2.0f)

/**
 * The core buttons sandbox screen in a Material theme.
 */
@Composable
fun coreButtonsSandbox() {
    Column {
        MaterialTheme {
            ButtonSandboxViewContent()
        }
    }
}

/**
 * Shows every core button style under the settings chosen in the global controls at the top.
 */
@Composable
internal fun ButtonSandboxViewContent() {
    // Settings are one immutable value that callbacks replace through copy, which triggers
    // recomposition. remember keeps it across recompositions but not across a configuration
    // change.
    var state by remember { mutableStateOf(SandboxState()) }
    // Corners are kept outside SandboxState, and null means no mask is chosen.
    var corners by remember { mutableStateOf<MaskedCorners?>(null) }
    // Read here, outside any preview frame, so ButtonPreviewFrame builds its Density from the
    // screen's real pixel density rather than an already scaled one.
    val density = LocalDensity.current
    // The slider stores fontIndex as a Float. toInt truncates it and coerceIn keeps it in 0..7, so
    // 4.0 gives 1.15 and any out-of-range value lands on the first or last scale.
    val fontScale = fontScales[state.fontIndex.toInt().coerceIn(fontScales.indices)]
    // Without Show icon, null is passed so the text buttons render with no icon.
    val icon = if (state.showIcon) {
        CoreButtonImageSpec.vector(Icons.Filled.Star, state.iconPadding.dp, state.iconRotation)
    } else {
        null
    }
    // Built even when corners is null. The Standard buttons always receive it, but the Image
    // buttons receive it only when a mask is chosen.
    val cornerConfiguration = CornerConfiguration(mask = corners)

    // Scrolls vertically because the controls and all preview sections together are taller than a
    // screen.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SectionCard(title = "Global") {
            Controls {
                FormRow(label = "Title") {
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = { state = state.copy(title = it) },
                        singleLine = true,
                    )
                }
                LabeledSwitch(label = "Show icon", checked = state.showIcon) { state = state.copy(showIcon = it) }
                LabeledSwitch(label = "Loading", checked = state.isLoading) { state = state.copy(isLoading = it) }
                LabeledSwitch(label = "Disabled", checked = state.isDisabled) { state = state.copy(isDisabled = it) }
                LabeledSwitch(label = "Right to left", checked = state.rtl) { state = state.copy(rtl = it) }
                FormRow(label = "Font scale") {
                    // The range 0..7 with steps = size - 2 = 6 interior stops gives 8 stops, one
                    // per entry in fontScales, so every stop is a whole index.
                    SliderWithTrailingLabel(
                        value = state.fontIndex,
                        onValueChange = { state = state.copy(fontIndex = it) },
                        valueRange = 0f..(fontScales.size - 1).toFloat(),
                        steps = fontScales.size - 2,
                    ) {
                        MinWidthBox(width = 40.dp) { Text(text = "${fontScale}x") }
                    }
                }
                FormRow(label = "Min height") {
                    // 0..80 with 79 interior stops gives 81 stops, one per whole dp. At 0, no
                    // height override is provided (see ButtonPreviewFrame).
                    SliderWithTrailingLabel(
                        value = state.minBtnHeight,
                        onValueChange = { state = state.copy(minBtnHeight = it) },
                        valueRange = 0f..80f,
                        steps = 79,
                    ) {
                        MinWidthBox(width = 40.dp) { Text(text = state.minBtnHeight.toInt().toString()) }
                    }
                }
                FormRow(label = "Icon padding") {
                    // 0..16 with 15 interior stops gives 17 stops, one per whole dp.
                    SliderWithTrailingLabel(
                        value = state.iconPadding,
                        onValueChange = { state = state.copy(iconPadding = it) },
                        valueRange = 0f..16f,
                        steps = 15,
                    ) {
                        MinWidthBox(width = 40.dp) { Text(text = state.iconPadding.toInt().toString()) }
                    }
                }
                FormRow(label = "Icon rotation") {
                    // 7 interior stops over 0..360 give 9 stops, 45 degrees apart: 0, 45, 90, and
                    // so on up to 360.
                    SliderWithTrailingLabel(
                        value = state.iconRotation,
                        onValueChange = { state = state.copy(iconRotation = it) },
                        valueRange = 0f..360f,
                        steps = 7,
                    ) {
                        MinWidthBox(width = 40.dp) { Text(text = state.iconRotation.toInt().toString()) }
                    }
                }
                FormRow(label = "Corners") {
                    MaskedCornerPicker(corners = corners, onMask = { corners = it })
                }
                // The chosen colors are stored even while the toggle is off; each preview reads
                // them only when useCustomColors is true.
                CustomColorControls(
                    showCustom = state.useCustomColors,
                    onUseCustomChange = { state = state.copy(useCustomColors = it) },
                    customBackground = state.customFill,
                    onCustomFill = { state = state.copy(customFill = it) },
                    customText = state.customText,
                    onCustomText = { state = state.copy(customText = it) },
                    customIcon = state.customIcon,
                    onCustomIcon = { state = state.copy(customIcon = it) },
                )
            }
        }

        SectionCard(title = "Standard") {
            // One preview per TernaryPriority entry. The priority goes into the testTag so each
            // preview has a distinct tag.
            TernaryPriority.entries.forEach { priority ->
                ButtonPreviewFrame(state, density, fontScale) {
                    StandardButton(
                        text = state.title,
                        testTag = "sandboxStandard_$priority",
                        icon = icon,
                        priority = priority,
                        maskConfig = cornerConfiguration,
                        isLoading = state.isLoading,
                        isEnabled = !state.isDisabled,
                        customColors = if (state.useCustomColors) {
                            // Custom colors are passed only while the toggle is on; otherwise
                            // customColors is null.
                            StandardButtonCustomColors(fill = state.customFill, text = state.customText, icon = state.customIcon)
                        } else null,
                        onPress = {},
                    )
                }
            }
        }

        SectionCard(title = "Link") {
            ButtonPreviewFrame(state, density, fontScale) {
                // The link button takes no priority or corner mask, so those controls don't affect
                // it.
                LinkButton(
                    text = state.title,
                    testTag = "sandboxLink",
                    icon = icon,
                    isLoading = state.isLoading,
                    isEnabled = !state.isDisabled,
                    customColors = if (state.useCustomColors) {
                        // Only text and icon colors apply here; the custom fill is not passed.
                        LinkButtonCustomColors(text = state.customText, icon = state.customIcon)
                    } else null,
                    onPress = {},
                )
            }
        }

        SectionCard(title = "Action Strip") {
            ButtonPreviewFrame(state, density, fontScale) {
                ActionStripButton(
                    text = state.title,
                    testTag = "sandboxActionStrip",
                    icon = icon,
                    isLoading = state.isLoading,
                    isEnabled = !state.isDisabled,
                    customColors = if (state.useCustomColors) {
                        // As with the link button, only text and icon colors are passed.
                        ActionStripButtonCustomColors(text = state.customText, icon = state.customIcon)
                    } else null,
                    onPress = {},
                )
            }
        }

        SectionCard(title = "Image") {
            BinaryPriority.entries.forEach { priority ->
                ButtonPreviewFrame(state, density, fontScale) {
                    // Always shows the star, whatever Show icon says. Its spec has 0dp padding,
                    // and the Icon padding slider drives spacing instead.
                    ImageButton(
                        icon = CoreButtonImageSpec.vector(Icons.Filled.Star, 0.dp, state.iconRotation),
                        contentDescription = state.title,
                        testTag = "sandboxImage_$priority",
                        priority = priority,
                        spacing = state.iconPadding.dp,
                        maskConfig = if (corners != null) cornerConfiguration else null,
                        isLoading = state.isLoading,
                        isEnabled = !state.isDisabled,
                        customColors = if (state.useCustomColors) {
                            ImageButtonCustomColors(fill = state.customFill, icon = state.customIcon)
                        } else null,
                        onClick = {},
                    )
                }
            }
        }

        // ButtonSetSection gets the shared state, density and font scale, but not the corners or
        // the icon spec built above.
        SectionCard(title = "Button Set") {
            ButtonSetSection(state, density, fontScale)
        }
    }
}

/**
 * Frames a preview and applies the sandbox's font scale, layout direction and minimum button
 * height to the buttons inside it.
 */
@Composable
internal fun ButtonPreviewFrame(
    state: SandboxState,
    density: Density,
    fontScale: Float,
    content: @Composable () -> Unit,
) {
    // The new Density keeps the pixel density but swaps in the chosen font scale, so only sp text
    // grows, for example twice as large at 2.0. A minimum height of 0 provides null for
    // LocalButtonSpacing, and 48 provides 48.dp.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, fontScale),
        LocalLayoutDirection provides if (state.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        LocalButtonSpacing provides if (state.minBtnHeight > 0f) state.minBtnHeight.dp else null,
    ) {
        // The full-width light gray border with 8dp padding shows each preview's bounds, which
        // makes right-to-left layout and height changes visible.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color.LightGray)
                .padding(8.dp),
        ) {
            content()
        }
    }
}
