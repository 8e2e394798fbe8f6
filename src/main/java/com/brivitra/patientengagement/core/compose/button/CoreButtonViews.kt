/*
 * Renders the app's button variants with Jetpack Compose. Each public entry point packs its
 * arguments into a CoreButtonViewModel with fixed choices for its style, gets tokens for the
 * current LocalPETheme, and passes everything to the shared CoreButton. CoreButton builds the
 * size, semantics and shape, resolves colours from the enabled, loading and pressed state, and
 * draws a Material3 Button. The Button's content is ButtonContent, which lays the icon and text
 * out in a Row or Column, hides them while loading and shows a spinner over them. The minimum
 * height of every variant is raised to LocalButtonSpacing when that value is set and larger.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.brivitra.patientengagement.core.model.MaskedCorners

/**
 * Shared renderer for all variants: the caller's modifier is appended after the fill, minimum
 * height and semantics, so anything the caller adds applies on top of those.
 */
@Composable
private fun CoreButton(
    modifier: Modifier,
    style: CoreButtonStyle,
    tokens: CoreButtonTokens,
    model: CoreButtonViewModel,
    onClick: () -> Unit,
) {
    // Fill stretches the button to the full available width, while Hug leaves it at content width;
    // the minimum height is outlineWidth raised to LocalButtonSpacing when that is larger, e.g.
    // 40dp with a 48dp spacing gives 48dp.
    val fillBehavior = model.fillBehavior
    val modifierWithFill = Modifier
        .then(if (fillBehavior == ButtonFillBehavior.Fill) Modifier.fillMaxWidth() else Modifier)
        .defaultMinSize(minHeight = enforceMinimumButtonHeight(tokens.measurements.outlineWidth))

    val finalModifierWithFill = modifierWithFill
        .semantics {
            // A null or blank description is skipped, so an empty label is never set on the node.
            val contentDescription = model.contentDescription
            if (!contentDescription.isNullOrBlank()) {
                this.contentDescription = contentDescription
            }

            // testTagsAsResourceId exposes the tag as a resource id to UI automation, and is only
            // switched on together with a non-blank tag.
            model.testTag?.let { tag ->
                if (tag.isNotBlank()) {
                    testTag = tag
                    testTagsAsResourceId = true
                }
            }
        }
        .then(modifier)

    // Image buttons without a mask become circles; the other cases are worked out in
    // getButtonShape.
    val cornerRadius = getButtonShape(
        style,
        tokens.measurements.cornerRadius,
        model.maskedCorners
    )

    // The same source is handed to the Button, so its presses can be observed here for colours,
    // border width and underline.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Loading also disables the button, so taps are ignored while the spinner is shown.
    val isCompleteEnabled = model.isEnabled && !model.isLoading
    // isPressed is a state read inside derivedStateOf, so a press recomputes the colours without a
    // new remember; the keys only cover inputs that are plain values.
    val activeColors by remember(tokens.colors, model.isEnabled, model.isLoading) {
        derivedStateOf {
            tokens.colors
                .resolve(isEnabled = model.isEnabled && !model.isLoading, isPressed = isPressed)
        }
    }

    // Keyed on the measurements and the same inputs as activeColors, so a new colour state is
    // picked up. Press changes update the border because isPressed is a state read inside
    // derivedStateOf. A null border colour means no border at all.
    val borderStroke by remember(tokens.measurements, tokens.colors, model.isEnabled, model.isLoading) {
        derivedStateOf {
            // Pressing swaps the border width only, while the colour comes from activeColors,
            // which already reflects the pressed state.
            val borderWidth = if (isPressed) {
                tokens.measurements.pressedBorderWidth
            } else {
                tokens.measurements.borderWidth
            }
            val borderColor = activeColors.border
            if (borderColor != null) {
                BorderStroke(borderWidth, borderColor)
            } else {
                null
            }
        }
    }

    val isTernaryColorSwap = model.ternaryPriority
    // Decides whether the label is underlined: ActionStrip and Link buttons underline while
    // pressed, Standard buttons only when pressed and of Tertiary priority, and Image buttons
    // never.
    val useTernaryColors by remember(style, isTernaryColorSwap) {
        derivedStateOf {
            when (style) {
                CoreButtonStyle.ActionStrip,
                CoreButtonStyle.Link -> isPressed
                CoreButtonStyle.Standard -> isPressed &&
                    model.ternaryPriority == TernaryPriority.Tertiary
                else -> false
            }
        }
    }

    // Unspecified turns off Material's minimum touch target enlargement, so the button's size
    // comes only from its modifiers and enforceMinimumButtonHeight.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
        // Text and icon colours go straight to ButtonContent instead of through ButtonDefaults
        // content colours; disabledFill is used whenever isCompleteEnabled is false, loading
        // included.
        Button(
            onClick = onClick,
            modifier = finalModifierWithFill,
            enabled = isCompleteEnabled,
            shape = cornerRadius,
            colors = ButtonDefaults.buttonColors(
                containerColor = activeColors.fill,
                disabledContainerColor = tokens.colors.disabledFill,
            ),
            border = borderStroke,
            contentPadding = PaddingValues(
                horizontal = tokens.measurements.paddingH,
                vertical = tokens.measurements.paddingV
            ),
            interactionSource = interactionSource,
        ) {
            // The content gets the same fill modifier, so with Fill the Row or Column spans the
            // button's width and its arrangement has room to apply.
            ButtonContent(
                modifier = Modifier.then(
                    if (fillBehavior == ButtonFillBehavior.Fill) Modifier.fillMaxWidth() else Modifier
                ),
                model = model,
                color = activeColors.text,
                iconColor = activeColors.icon,
                spacing = tokens.measurements.spacing,
                spinnerColor = tokens.colors.spinner,
                isTextHighlighted = useTernaryColors,
                maxLineCount = tokens.measurements.lineCount
            )
        }
    }
}

/**
 * Icon-only button: vertical, hugging its content and with the icon at the start. A null onClick
 * becomes a no-op lambda, so the button stays enabled and takes presses even with no handler.
 */
@Composable
internal fun ImageButton(
    icon: CoreButtonImageSpec,
    contentDescription: String? = null,
    testTag: String? = null,
    modifier: Modifier = Modifier,
    priority: BinaryPriority? = BinaryPriority.Primary,
    iconSize: Dp = 24.dp,
    spacing: Dp = 0.dp,
    shouldTintIcon: Boolean = true,
    maskConfig: CornerConfiguration? = null,
    isLoading: Boolean = false,
    isEnabled: Boolean = true,
    customColors: ImageButtonCustomColors? = null,
    onClick: (() -> Unit)? = null
) {
    val model = CoreButtonViewModel(
        contentDescription = contentDescription,
        testTag = testTag,
        icon = icon,
        binaryPriority = priority,
        iconSize = iconSize,
        imageButtonIconPadding = spacing,
        iconPlacement = ButtonIconPlacement.Start,
        shouldTintIcon = shouldTintIcon,
        orientation = ButtonOrientation.Vertical,
        fillBehavior = ButtonFillBehavior.Hug,
        maskedCorners = maskConfig?.mask,
        cornerRadius = maskConfig?.radius,
        isLoading = isLoading,
        isEnabled = isEnabled,
        customFillColor = customColors?.fill,
        customIconColor = customColors?.icon,
    )
    // The button is square: the icon plus spacing on both sides, but never below the minimum height
    val adjustedModifier = modifier.size(
        enforceMinimumButtonHeight(iconSize + 2 * spacing)
    )

    // The square size is set on the caller's modifier: the default 24dp icon with 8dp spacing
    // gives 24 + 2 × 8 = 40dp, or LocalButtonSpacing if that is larger.
    CoreButton(
        adjustedModifier,
        CoreButtonStyle.Image,
        imageButtonTokens(LocalPETheme.current, model),
        model,
        onClick ?: {},
    )
}

/**
 * Text button that hugs its content and takes no fill colour. Null icon placement or orientation
 * falls back to Start and Horizontal, and the label is underlined while pressed.
 */
@Composable
internal fun LinkButton(
    text: String,
    contentDescription: String? = null,
    testTag: String? = null,
    modifier: Modifier = Modifier,
    icon: CoreButtonImageSpec? = null,
    textSize: TextUnit? = null,
    iconSize: Dp? = null,
    iconPlacement: ButtonIconPlacement? = ButtonIconPlacement.Start,
    shouldTintIcon: Boolean = true,
    orientation: ButtonOrientation? = ButtonOrientation.Horizontal,
    isLoading: Boolean = false,
    isEnabled: Boolean = true,
    customColors: LinkButtonCustomColors? = null,
    onPress: (() -> Unit)? = null
) {
    val model = CoreButtonViewModel(
        text = text,
        contentDescription = contentDescription,
        testTag = testTag,
        icon = icon,
        textSize = textSize,
        iconSize = iconSize,
        iconPlacement = iconPlacement ?: ButtonIconPlacement.Start,
        shouldTintIcon = shouldTintIcon,
        orientation = orientation ?: ButtonOrientation.Horizontal,
        fillBehavior = ButtonFillBehavior.Hug,
        isLoading = isLoading,
        isEnabled = isEnabled,
        customTextColor = customColors?.text,
        customIconColor = customColors?.icon,
    )

    CoreButton(
        modifier = modifier,
        style = CoreButtonStyle.Link,
        tokens = linkButtonTokens(LocalPETheme.current, model),
        model = model,
        onClick = onPress ?: {},
    )
}

/**
 * The only variant that lets the caller pick fill behaviour and a three-level priority. Tertiary
 * priority also turns on the pressed underline, and null options fall back to Primary-free
 * defaults of Start, Horizontal and Hug.
 */
@Composable
internal fun StandardButton(
    text: String,
    contentDescription: String? = null,
    testTag: String? = null,
    modifier: Modifier = Modifier,
    icon: CoreButtonImageSpec? = null,
    priority: TernaryPriority? = TernaryPriority.Primary,
    textSize: TextUnit? = null,
    iconSize: Dp? = null,
    iconPlacement: ButtonIconPlacement? = ButtonIconPlacement.Start,
    shouldTintIcon: Boolean = true,
    orientation: ButtonOrientation? = ButtonOrientation.Horizontal,
    fillBehavior: ButtonFillBehavior? = ButtonFillBehavior.Hug,
    maskConfig: CornerConfiguration? = null,
    isLoading: Boolean = false,
    isEnabled: Boolean = true,
    customColors: StandardButtonCustomColors? = null,
    onPress: (() -> Unit)? = null
) {
    val model = CoreButtonViewModel(
        text = text,
        contentDescription = contentDescription,
        testTag = testTag,
        icon = icon,
        ternaryPriority = priority,
        textSize = textSize,
        iconSize = iconSize,
        iconPlacement = iconPlacement ?: ButtonIconPlacement.Start,
        shouldTintIcon = shouldTintIcon,
        orientation = orientation ?: ButtonOrientation.Horizontal,
        fillBehavior = fillBehavior ?: ButtonFillBehavior.Hug,
        maskedCorners = maskConfig?.mask,
        cornerRadius = maskConfig?.radius,
        isLoading = isLoading,
        isEnabled = isEnabled,
        customFillColor = customColors?.fill,
        customTextColor = customColors?.text,
        customIconColor = customColors?.icon,
    )

    CoreButton(
        modifier = modifier,
        style = CoreButtonStyle.Standard,
        tokens = standardButtonTokens(LocalPETheme.current, model),
        model = model,
        onClick = onPress ?: {},
    )
}

/**
 * Returns the larger of the given height and LocalButtonSpacing, and the height unchanged when no
 * spacing is provided; e.g. 36dp with 44dp spacing gives 44dp, while 52dp stays 52dp.
 */
@Composable
private fun enforceMinimumButtonHeight(height: Dp): Dp {
    val buttonSpacing = LocalButtonSpacing.current
    return if (buttonSpacing != null && buttonSpacing > height) {
        buttonSpacing
    } else {
        height
    }
}

/**
 * Builds the shape from the style and corner mask: an Image style with no mask is a circle, a
 * partial mask rounds only the selected corners, and a full mask or no mask rounds all corners by
 * radius.
 */
@Composable
private fun getButtonShape(
    style: CoreButtonStyle,
    radius: Dp,
    selectedCorners: MaskedCorners?
): Shape {
    val masks = if (selectedCorners != null) {
        selectedCorners.absolute
    } else {
        null
    }

    // Remembered per style, radius and mask, so the same Shape instance is reused between
    // recompositions.
    val radiusBottomLeft = remember(style, radius, selectedCorners, masks) {
        when {
            style == CoreButtonStyle.Image && selectedCorners == null -> CircleShape
            selectedCorners != null && !selectedCorners.isAllCorners -> {
                if (masks != null) {
                    val topLeftRadius = if (masks.topLeft) radius else 0.dp
                    val topRightRadius = if (masks.topRight) radius else 0.dp
                    val bottomLeftRadius = if (masks.bottomLeft) radius else 0.dp
                    // AbsoluteRoundedCornerShape takes corners as topLeft, topRight, bottomRight,
                    // bottomLeft and does not mirror them in right-to-left layouts; a top-only
                    // mask with a 12dp radius gives 12, 12, 0, 0.
                    AbsoluteRoundedCornerShape(
                        topLeftRadius,
                        topRightRadius,
                        if (masks.bottomRight) radius else 0.dp,
                        bottomLeftRadius
                    )
                } else {
                    // If the mask has no absolute form, every corner is rounded.
                    RoundedCornerShape(radius)
                }
            }
            else -> RoundedCornerShape(
                radius
            )
        }
    }

    return radiusBottomLeft
}

/**
 * Full-width row button with the icon first and content aligned to the start edge; its label is
 * underlined while pressed.
 */
@Composable
internal fun ActionStripButton(
    text: String,
    contentDescription: String? = null,
    testTag: String? = null,
    modifier: Modifier = Modifier,
    icon: CoreButtonImageSpec? = null,
    textSize: TextUnit? = null,
    iconSize: Dp? = null,
    shouldTintIcon: Boolean = true,
    isLoading: Boolean = false,
    isEnabled: Boolean = true,
    customColors: ActionStripButtonCustomColors? = null,
    onPress: (() -> Unit)? = null
) {
    val model = CoreButtonViewModel(
        text = text,
        contentDescription = contentDescription,
        testTag = testTag,
        icon = icon,
        textSize = textSize,
        iconSize = iconSize,
        iconPlacement = ButtonIconPlacement.Start,
        shouldTintIcon = shouldTintIcon,
        orientation = ButtonOrientation.Horizontal,
        hAlignment = Alignment.Start,
        fillBehavior = ButtonFillBehavior.Fill,
        isLoading = isLoading,
        isEnabled = isEnabled,
        customTextColor = customColors?.text,
        customIconColor = customColors?.icon,
    )

    CoreButton(
        modifier,
        CoreButtonStyle.ActionStrip,
        actionStripButtonTokens(LocalPETheme.current, model),
        model,
        onPress ?: {},
    )
}

/**
 * Draws the label and icon inside the Button; spacing separates them and maxLineCount caps the
 * lines of text.
 */
@Composable
private fun ButtonContent(
    modifier: Modifier,
    model: CoreButtonViewModel,
    color: Color,
    iconColor: Color,
    spacing: Dp,
    spinnerColor: Color,
    isTextHighlighted: Boolean,
    maxLineCount: Int
) {
    val baseTextStyle = MaterialTheme.typography.labelLarge
    // Starts from the theme's labelLarge style, defaults the size to 16sp, forces normal weight
    // and adds an underline only while highlighted.
    val textStyle = remember(baseTextStyle, model.textSize, isTextHighlighted) {
        baseTextStyle.copy(
            fontSize = model.textSize ?: 16.sp,
            fontWeight = FontWeight.Normal,
            textDecoration = if (isTextHighlighted) TextDecoration.Underline else null,
        )
    }
    // The lambda is rebuilt only when the icon, size, colour or tint flag changes; with
    // shouldTintIcon false a null tint is passed instead of iconColor.
    val iconContent: (@Composable () -> Unit)? =
        remember(model.icon, model.iconSize, iconColor, model.shouldTintIcon) {
            model.icon?.let { icon ->
                @Composable {
                    with(CoreButtonImageSpec.Companion) {
                        icon.GetImage(
                            size = model.iconSize,
                            tint = if (model.shouldTintIcon) iconColor else null
                        )
                    }
                }
            }
        }
    // The text is centred and ends with an ellipsis once it runs past maxLineCount lines; no text
    // leaves only the icon.
    val textContent: (@Composable () -> Unit)? =
        remember(model.text, textStyle, color, maxLineCount) {
            model.text?.let { text ->
                @Composable {
                    Text(
                        text = text,
                        color = color,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = maxLineCount,
                        style = textStyle,
                    )
                }
            }
        }

    Box(
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the content keeps its size but is hidden and removed from semantics
        val loadingModifierWithAlpha = if (model.isLoading) {
            modifier.then(
                Modifier
                    .alpha(0f)
                    .clearAndSetSemantics { }
            )
        } else {
            modifier
        }

        // spacedBy with model.hAlignment both spaces the items and places the group, so the
        // ActionStrip's Start alignment packs icon and text at the start edge.
        if (model.orientation == ButtonOrientation.Horizontal) {
            val horizontalArrangement = Arrangement.spacedBy(
                space = spacing,
                alignment = model.hAlignment
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = horizontalArrangement,
                modifier = loadingModifierWithAlpha,
            ) {
                // Start puts the icon before the text, to its left in a row or above it in a
                // column; any other placement puts the text first.
                if (model.iconPlacement == ButtonIconPlacement.Start) {
                    iconContent?.invoke()
                    textContent?.invoke()
                } else {
                    textContent?.invoke()
                    iconContent?.invoke()
                }
            }
        } else {
            val verticalArrangement = Arrangement.spacedBy(spacing)

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = verticalArrangement,
                modifier = loadingModifierWithAlpha,
            ) {
                if (model.iconPlacement == ButtonIconPlacement.Start) {
                    iconContent?.invoke()
                    textContent?.invoke()
                } else {
                    textContent?.invoke()
                    iconContent?.invoke()
                }
            }
        }

        // The spinner is centred in the same Box over the hidden content, so the button keeps its
        // size while loading.
        if (model.isLoading) {
            CoreButtonSpinnerView(modifier = Modifier, color = spinnerColor)
        }
    }
}
