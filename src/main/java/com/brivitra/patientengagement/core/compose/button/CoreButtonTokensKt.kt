/*
 * Builds the sizing and color tokens for four button styles (action strip, image, link and
 * standard) from a theme and a button view model. Each plain builder takes a Context, resolves
 * fill, text and icon colors with the model's custom colors winning over theme or resource
 * defaults, and fills a CoreButtonTokens. Pressed and disabled fields it leaves out fall back to
 * the defaults declared in CoreButtonTokens.Colors. Each Composable wrapper reads the Context from
 * LocalContext.current and delegates, so the plain builders can also be called outside composition
 * when a Context is passed in. Model overrides such as iconSize and cornerRadius replace the fixed
 * dp values.
 */
package com.brivitra.patientengagement.core.compose.button

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.color.blendWithBlack
import com.brivitra.patientengagement.core.utilities.color.blendWithWhite

/**
 * Fill is transparent at rest and when disabled, so only a press shows a background. With no
 * custom colors, the theme's positive-button color becomes both text and icon color, and pressing
 * fills with that color passed through blendWithBlack(0.9F).
 */
internal fun actionStripTokens(
    context: Context,
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens {
    val defaultAsset = resolveFillColor(context, theme, model)
    val textColor = model.customTextColor ?: defaultAsset
    val iconColor = model.customIconColor ?: textColor

    return CoreButtonTokens(
        colors = CoreButtonTokens.Colors(
            fill = Color.Transparent,
            text = textColor,
            icon = iconColor,
            pressedFill = defaultAsset.blendWithBlack(0.9F),
            disabledFill = Color.Transparent,
            disabledText = getDisabledButtonTextColor(context)
        ),
        measurements = CoreButtonTokens.Measurements(
            paddingH = 12.dp,
            paddingV = 6.dp,
            iconSize = model.iconSize ?: defaultIconSize,
            spacing = 6.dp,
            borderWidth = 1.dp,
            pressedBorderWidth = 1.dp
        )
    )
}

@Composable
internal fun actionStripButtonTokens(
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens = actionStripTokens(
    context = LocalContext.current,
    theme = theme,
    model = model
)

/** Default icon size when the model sets none. */
private val defaultIconSize: Dp = 24.dp

/**
 * Both disabled colors come from app color resources resolved through the given context on every
 * call.
 */
private fun getDisabledButtonColor(context: Context): Color = Color(context.getColor(R.color.wp_DisabledButtonColor))

private fun getDisabledButtonTextColor(context: Context): Color = Color(context.getColor(R.color.wp_DisabledButtonTextColor))

/**
 * Used by every style except link; a model customFillColor overrides the theme's positive-button
 * branded color.
 */
private fun resolveFillColor(context: Context, theme: IPETheme, model: CoreButtonViewModel): Color {
    return model.customFillColor
        ?: Color(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR))
}

/**
 * Priority picks the look: Primary gets a solid fill with the text color as icon, while any other
 * priority leaves the fill transparent and uses the fill color as the icon color. Text is
 * Color.Unspecified, and one imageButtonIconPadding value (0.dp if unset) pads both axes.
 */
internal fun imageTokens(
    context: Context,
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens {
    // A missing priority defaults to Primary.
    val priority = model.binaryPriority ?: BinaryPriority.Primary
    val defaultAsset = resolveFillColor(context, theme, model)
    val isPrimary = priority == BinaryPriority.Primary
    val fill = if (isPrimary) defaultAsset else Color.Transparent
    val defaultIconColor = if (isPrimary) resolveTextColor(context, theme, model) else defaultAsset
    // This is true for any non-Primary priority, and also for Primary when customFillColor is
    // Color.Transparent. When true, a press changes the icon instead of the fill (icon through
    // blendWithWhite(0.2F)) and the disabled fill stays transparent; when false, the fill goes
    // through blendWithBlack(0.2F) and disabled uses the resource color.
    val fillIsTransparent = fill == Color.Transparent
    val iconColor = model.customIconColor ?: defaultIconColor

    return CoreButtonTokens(
        colors = CoreButtonTokens.Colors(
            fill = fill,
            text = Color.Unspecified,
            icon = iconColor,
            pressedFill = if (fillIsTransparent) fill else fill.blendWithBlack(0.2F),
            pressedIcon = if (fillIsTransparent) iconColor.blendWithWhite(0.2F) else iconColor,
            disabledFill = if (fillIsTransparent) Color.Transparent else getDisabledButtonColor(context),
            disabledText = getDisabledButtonTextColor(context)
        ),
        measurements = CoreButtonTokens.Measurements(
            paddingH = model.imageButtonIconPadding ?: 0.dp,
            paddingV = model.imageButtonIconPadding ?: 0.dp,
            iconSize = model.iconSize ?: defaultIconSize,
            spacing = 6.dp,
            cornerRadius = model.cornerRadius ?: 8.dp
        )
    )
}

@Composable
internal fun imageButtonTokens(
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens = imageTokens(
    context = LocalContext.current,
    theme = theme,
    model = model
)

/**
 * Draws text only, with no padding or fill, and a press goes through blendWithWhite(0.2F) for both
 * text and icon.
 */
internal fun linkTokens(
    context: Context,
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens {
    // The default color comes from the theme's Link text style, not from the branded button
    // colors.
    val defaultTextColor = Color(theme.getTextStyle(FontRamp.Link).getColor(false))
    val textColor = model.customTextColor ?: defaultTextColor
    val iconColor = model.customIconColor ?: textColor

    return CoreButtonTokens(
        colors = CoreButtonTokens.Colors(
            fill = Color.Transparent,
            text = textColor,
            icon = iconColor,
            pressedText = textColor.blendWithWhite(0.2F),
            pressedIcon = iconColor.blendWithWhite(0.2F),
            disabledFill = Color.Transparent,
            disabledText = getDisabledButtonTextColor(context)
        ),
        measurements = CoreButtonTokens.Measurements(
            paddingH = 0.dp,
            paddingV = 0.dp,
            iconSize = model.iconSize ?: defaultIconSize,
            spacing = (if (model.iconPlacement == ButtonIconPlacement.Start) 8 else 2).dp
        )
    )
}

@Composable
internal fun linkButtonTokens(
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens = linkTokens(
    context = LocalContext.current,
    theme = theme,
    model = model
)

/**
 * All three priorities share padding, icon size, spacing, corner radius (3.dp unless the model
 * sets one) and disabled colors; they differ in fill, text and border.
 */
internal fun standardTokens(
    context: Context,
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens {
    // A missing priority defaults to Primary.
    val priority = model.ternaryPriority ?: TernaryPriority.Primary
    val defaultAsset = resolveFillColor(context, theme, model)
    val defaultText = resolveTextColor(context, theme, model)
    // A custom icon color wins; otherwise Primary icons match the text color and the other
    // priorities match the fill color, which they use as text. For example, a Secondary button
    // with no custom icon color has text, icon and border all in the resolved fill color.
    val defaultIcon = model.customIconColor
        ?: when (priority) {
            TernaryPriority.Primary -> defaultText
            else -> defaultAsset
        }
    val cornerRadius = model.cornerRadius ?: 3.dp
    val measurements = CoreButtonTokens.Measurements(
        paddingH = 12.dp,
        paddingV = 8.dp,
        iconSize = model.iconSize ?: defaultIconSize,
        spacing = 8.dp,
        cornerRadius = cornerRadius
    )
    val disabledFill = getDisabledButtonColor(context)
    val disabledText = getDisabledButtonTextColor(context)

    // customTextColor only reaches the Primary branch through defaultText, because Secondary and
    // Tertiary use defaultAsset for text.
    return when (priority) {
        TernaryPriority.Primary -> CoreButtonTokens(
            colors = CoreButtonTokens.Colors(
                fill = defaultAsset,
                text = defaultText,
                icon = defaultIcon,
                pressedFill = defaultAsset.blendWithWhite(0.2F),
                disabledFill = disabledFill,
                disabledText = disabledText
            ),
            measurements = measurements
        )

        // A white fill with a 1.dp border in the fill color; the pressed border keeps that color,
        // since pressedBorder defaults to border, and grows to 3.dp.
        TernaryPriority.Secondary -> CoreButtonTokens(
            colors = CoreButtonTokens.Colors(
                fill = Color.White,
                text = defaultAsset,
                icon = defaultIcon,
                border = defaultAsset,
                pressedFill = defaultAsset.blendWithBlack(0.9F),
                disabledFill = disabledFill,
                disabledText = disabledText
            ),
            measurements = measurements.copy(
                borderWidth = 1.dp,
                pressedBorderWidth = 3.dp
            )
        )

        // There is no resting border, so borderWidth stays 0.dp, but resolve(isEnabled = true,
        // isPressed = true) returns pressedBorder = defaultAsset, drawn 3.dp wide.
        TernaryPriority.Tertiary -> CoreButtonTokens(
            colors = CoreButtonTokens.Colors(
                fill = Color.Transparent,
                text = defaultAsset,
                icon = defaultIcon,
                pressedFill = defaultAsset.blendWithBlack(0.9F),
                pressedBorder = defaultAsset,
                disabledFill = disabledFill,
                disabledText = disabledText
            ),
            measurements = measurements.copy(
                pressedBorderWidth = 3.dp
            )
        )
    }
}

@Composable
internal fun standardButtonTokens(
    theme: IPETheme,
    model: CoreButtonViewModel
): CoreButtonTokens = standardTokens(
    context = LocalContext.current,
    theme = theme,
    model = model
)

/**
 * A model customTextColor overrides the theme's positive-button text color; the image and standard
 * builders use the result for Primary buttons.
 */
private fun resolveTextColor(context: Context, theme: IPETheme, model: CoreButtonViewModel): Color {
    return model.customTextColor
        ?: Color(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR))
}
