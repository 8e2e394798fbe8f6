package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings

/**
 * Provides predefined styles based on theme settings for text and card elements.
 *
 * Offers methods for generating [TextStyle] and [ICardStyle] instances according to the provided theme settings.
 */
object StyleProvider {
    /**
     * Creates a list of [TextStyle] objects based on the specified [ThemeSettings].
     *
     * @param themeSettings The theme settings used to create text styles.
     * @return A list of [TextStyle] objects.
     */
    @JvmStatic
    fun createTextStyles(
        themeSettings: ThemeSettings,
        colorProvider: IBrandedColorProvider?
    ): List<TextStyle> {
        // The result holds one style per FontRamp, in enum order. The as? cast skips any default
        // style that is not a TextStyle.
        val textStyles: MutableList<TextStyle> = ArrayList()
        val fontRamps = FontRamp.entries
        for (fontRamp in fontRamps) {
            val textStyle = fontRamp.getDefaultStyle(colorProvider) as? TextStyle ?: continue
            // Each ramp looks up its own styleKey. A null style leaves that ramp's built-in
            // defaults unchanged.
            textStyle.applyThemeStyle(themeSettings.getStyle(textStyle.styleKey()))
            textStyles.add(textStyle)
        }
        return textStyles
    }

    /**
     * Creates a regular [ICardStyle] based on the specified [ThemeSettings].
     *
     * @param themeSettings The theme settings used to create the card style.
     * @return A regular [ICardStyle].
     */
    @JvmStatic
    fun createRegularCardStyle(themeSettings: ThemeSettings): ICardStyle {
        val regularCardStyle = RegularCardStyle()
        // The view name "CardView" selects the ThemeSettings entry. Without one, the card keeps
        // its defaults, including the shadow.
        regularCardStyle.applyThemeStyle(themeSettings.getStyle(regularCardStyle.getViewName()))
        return regularCardStyle
    }

    /**
     * Creates an interactive [ICardStyle] based on the specified [ThemeSettings].
     *
     * @param themeSettings The theme settings used to create the card style.
     * @return An interactive [ICardStyle].
     */
    @JvmStatic
    fun createInteractiveCardStyle(themeSettings: ThemeSettings): ICardStyle {
        val interactiveCardStyle = InteractiveCardStyle()
        interactiveCardStyle.applyThemeStyle(themeSettings.getStyle(interactiveCardStyle.getViewName()))
        return interactiveCardStyle
    }
}
