/*
 * Renders a sandbox panel that previews a primary and an optional secondary button in a
 * CoreButtonSet twice, first in equal-width mode and then in wrap-content mode, followed by the
 * controls that edit them. Labels, variants, icon flags, spacing and layout direction live in
 * state remembered here. Icon visibility, loading, disabled and custom colours come from the
 * shared SandboxState. Both previews read the same values, so any control change recomposes both.
 * buildVariant turns each Variant choice into the matching button composable.
 */
package com.brivitra.patientengagement.core.compose.button.sandbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.button.ActionStripButton
import com.brivitra.patientengagement.core.compose.button.ActionStripButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetMode
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.LinkButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.StandardButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.TernaryPriority

/**
 * Sandbox section that shows a primary and an optional secondary button inside a [CoreButtonSet],
 * once in equal-width mode and once in wrap-content mode, followed by the controls that configure them.
 */
@Composable
internal fun ButtonSetSection(
    state: SandboxState,
    density: Density,
    fontScale: Float,
) {
    // These values are held with remember, not in SandboxState, so they belong to this section
    // only and reset to these defaults when it leaves composition or the activity is recreated.
    val firstLabel = remember { mutableStateOf("Button One") }
    val secondLabel = remember { mutableStateOf("Another") }
    // The first button starts as Standard and its selector never offers None, so the primary
    // button is always shown; only the second button can be hidden.
    val firstVariant = remember { mutableStateOf(Variant.Standard) }
    val secondVariant = remember { mutableStateOf(Variant.Standard) }
    val firstHasIcon = remember { mutableStateOf(true) }
    val secondHasIcon = remember { mutableStateOf(true) }
    // Spacing is kept as a plain float of dp. The slider below limits it to 0..24, and it is
    // turned into Dp with .dp when passed to each set.
    val spacing = remember { mutableFloatStateOf(8f) }
    val layoutDirection = remember { mutableStateOf(CoreButtonSetLayoutDirection.Auto) }

    Text(
        text = "Equal Width Match Parent",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    // The whole equal-width set sits inside one preview frame, so the buttons share that frame's
    // width.
    ButtonPreviewFrame(state, density, fontScale) {
        CoreButtonSet(
            mode = CoreButtonSetMode.EqualWidthMatchParent,
            direction = layoutDirection.value,
            spacing = spacing.value.dp,
        ) {
            buildVariant(
                variant = firstVariant.value,
                label = firstLabel.value,
                hasIcon = firstHasIcon.value,
                showIcons = state.showIcon,
                isLoading = state.isLoading,
                isDisabled = state.isDisabled,
                useCustomColors = state.useCustomColors,
                backgroundColor = state.customFill,
                textColor = state.customText,
                iconColor = state.customIcon,
                testTag = "sandboxButtonSet_primary",
            )
            // With Variant.None the set gets only the primary child. buildVariant would emit
            // nothing for None anyway, so this check just skips the call.
            if (secondVariant.value != Variant.None) {
                buildVariant(
                    variant = secondVariant.value,
                    label = secondLabel.value,
                    hasIcon = secondHasIcon.value,
                    showIcons = state.showIcon,
                    isLoading = state.isLoading,
                    isDisabled = state.isDisabled,
                    useCustomColors = state.useCustomColors,
                    backgroundColor = state.customFill,
                    textColor = state.customText,
                    iconColor = state.customIcon,
                    testTag = "sandboxButtonSet_secondary",
                )
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    Text(
        text = "Wrap Content",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    // In wrap-content mode each button gets its own preview frame.
    CoreButtonSet(
        mode = CoreButtonSetMode.WrapContent,
        direction = layoutDirection.value,
        spacing = spacing.value.dp,
    ) {
        // Here each child of the set is a preview frame holding one button, so the set arranges
        // the frames, not the buttons directly.
        ButtonPreviewFrame(state, density, fontScale) {
            buildVariant(
                variant = firstVariant.value,
                label = firstLabel.value,
                hasIcon = firstHasIcon.value,
                showIcons = state.showIcon,
                isLoading = state.isLoading,
                isDisabled = state.isDisabled,
                useCustomColors = state.useCustomColors,
                backgroundColor = state.customFill,
                textColor = state.customText,
                iconColor = state.customIcon,
                testTag = "sandboxButtonSet_primary",
            )
        }
        // Without this check, choosing None would still add an empty preview frame as a second
        // child of the set.
        if (secondVariant.value != Variant.None) {
            ButtonPreviewFrame(state, density, fontScale) {
                buildVariant(
                    variant = secondVariant.value,
                    label = secondLabel.value,
                    hasIcon = secondHasIcon.value,
                    showIcons = state.showIcon,
                    isLoading = state.isLoading,
                    isDisabled = state.isDisabled,
                    useCustomColors = state.useCustomColors,
                    backgroundColor = state.customFill,
                    textColor = state.customText,
                    iconColor = state.customIcon,
                    testTag = "sandboxButtonSet_secondary",
                )
            }
        }
    }

    Controls {
        FormRow(label = "First button title") {
            OutlinedTextField(
                value = firstLabel.value,
                onValueChange = { firstLabel.value = it },
                singleLine = true,
            )
        }
        FormRow(label = "Second button title") {
            OutlinedTextField(
                value = secondLabel.value,
                onValueChange = { secondLabel.value = it },
                singleLine = true,
            )
        }
        // The labels are built from the filtered entries and then zipped with the same filtered
        // list, so each label pairs with its own value in order, for example "Std" with Standard
        // and "Action Strip" with ActionStrip. The selected value comes back untyped and is cast
        // to Variant.
        Segmented(
            label = "First Variant",
            options = Variant.entries
                .filterNot { it == Variant.None }
                .map { v ->
                    when (v) {
                        // Never reached because None is filtered out above, but the when must
                        // still cover every entry to compile.
                        Variant.None -> "None"
                        Variant.Standard -> "Std"
                        Variant.Link -> "Link"
                        Variant.ActionStrip -> "Action Strip"
                    }
                }
                .zip(Variant.entries.filterNot { it == Variant.None }),
            selected = firstVariant.value,
            onSelected = { firstVariant.value = it as Variant },
        )
        // Unlike the first selector, this one keeps None. Picking it removes the second button
        // from both previews.
        Segmented(
            label = "Second Variant",
            options = Variant.entries.map { v ->
                when (v) {
                    Variant.None -> "None"
                    Variant.Standard -> "Std"
                    Variant.Link -> "Link"
                    Variant.ActionStrip -> "Action Strip"
                }
            }.zip(Variant.entries),
            selected = secondVariant.value,
            onSelected = { secondVariant.value = it as Variant },
        )
        // One direction value drives both the equal-width and the wrap-content sets.
        Segmented(
            label = "Layout Direction",
            options = listOf(
                "Auto" to CoreButtonSetLayoutDirection.Auto,
                "Vertical" to CoreButtonSetLayoutDirection.Vertical,
                "Horizontal" to CoreButtonSetLayoutDirection.Horizontal,
            ),
            selected = layoutDirection.value,
            onSelected = { layoutDirection.value = it as CoreButtonSetLayoutDirection },
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            LabeledSwitch(
                label = "First has icon",
                checked = firstHasIcon.value,
                onCheckedChange = { firstHasIcon.value = it },
            )
        }
        // The switch only changes whether this button asks for the star icon. The icon still
        // appears only while state.showIcon is also true.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            LabeledSwitch(
                label = "Second has icon",
                checked = secondHasIcon.value,
                onCheckedChange = { secondHasIcon.value = it },
            )
        }
        // Moving the slider updates spacing, which both CoreButtonSet calls read on the next
        // recomposition.
        FormRow(label = "Spacing") {
            SliderWithTrailingLabel(
                value = spacing.value,
                onValueChange = { spacing.value = it },
                valueRange = 0f..24f,
                steps = 24,
                trailing = {
                    MinWidthBox(width = 24.dp) {
                        // toInt truncates, so a value such as 7.68 shows as "7" while the sets
                        // still use the full 7.68 dp.
                        Text(text = spacing.value.toInt().toString())
                    }
                },
            )
        }
    }
}

/**
 * Emits exactly one button for the given variant, or nothing for None. The icon is passed only
 * when both hasIcon and showIcons are true, so 'true and false' gives no icon. isEnabled is the
 * inverse of isDisabled. A custom colour object is built only when useCustomColors is set;
 * otherwise null is passed. Every onPress is a no-op. Only the Standard variant uses
 * backgroundColor, because the Link and ActionStrip colour types take just text and icon colours.
 */
@Composable
private fun buildVariant(
    variant: Variant,
    label: String,
    hasIcon: Boolean,
    showIcons: Boolean,
    isLoading: Boolean,
    isDisabled: Boolean,
    useCustomColors: Boolean,
    backgroundColor: Color,
    textColor: Color,
    iconColor: Color,
    testTag: String? = null,
) {
    // One star vector spec is shared by every variant and is rebuilt on each call, since it is not
    // remembered.
    val iconImage = CoreButtonImageSpec.vector(Icons.Filled.Star)
    when (variant) {
        Variant.None -> { /* no-op */ }
        // Priority is fixed at Primary, so the first and second buttons look the same when both
        // are Standard.
        Variant.Standard -> StandardButton(
            text = label,
            icon = if (hasIcon && showIcons) iconImage else null,
            priority = TernaryPriority.Primary,
            isEnabled = !isDisabled,
            isLoading = isLoading,
            customColors = if (useCustomColors) {
                StandardButtonCustomColors(
                    fill = backgroundColor,
                    text = textColor,
                    icon = iconColor,
                )
            } else null,
            onPress = {},
            testTag = testTag,
        )
        // backgroundColor is not used here, so the fill colour from the sandbox has no effect on
        // link buttons.
        Variant.Link -> LinkButton(
            text = label,
            icon = if (hasIcon && showIcons) iconImage else null,
            isEnabled = !isDisabled,
            isLoading = isLoading,
            customColors = if (useCustomColors) {
                LinkButtonCustomColors(text = textColor, icon = iconColor)
            } else null,
            onPress = {},
            testTag = testTag,
        )
        // Like the link button, this takes only text and icon colours, so the custom fill is
        // ignored.
        Variant.ActionStrip -> ActionStripButton(
            text = label,
            icon = if (hasIcon && showIcons) iconImage else null,
            isEnabled = !isDisabled,
            isLoading = isLoading,
            customColors = if (useCustomColors) {
                ActionStripButtonCustomColors(text = textColor, icon = iconColor)
            } else null,
            onPress = {},
            testTag = testTag,
        )
    }
}
