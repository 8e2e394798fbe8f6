package com.brivitra.patientengagement.authentication.login.models

import android.content.Context

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

import java.io.Serializable

/**
 * The colors of an organization's login screens. It keeps the branded colors of the theme it is made
 * from, so that it can be handed to other screens in an intent; a color it does not hold comes from
 * the current theme.
 */
class LoginTheme() : IPETheme, Serializable {
    private val colors = HashMap<IPETheme.BrandedColor, Int>()
    private var backgroundImageUrl: String = ""

    /** Takes the colors of [theme], or of the current theme when it is null. */
    constructor(context: Context, theme: IPETheme?) : this() {
        val source = theme ?: PEThemeProvider.getTheme()
        IPETheme.BrandedColor.entries.forEach { colors[it] = source.getBrandedColor(context, it) }
        backgroundImageUrl = source.getBackgroundImageUrl()
    }

    /**
     * The theme of an organization before its own theme has been loaded: the bar, status bar, button
     * and accent colors its phonebook entry gives, the current theme's for the rest.
     */
    constructor(context: Context, phonebookEntry: IPEPhonebookEntry) : this(context, null as IPETheme?) {
        colors[IPETheme.BrandedColor.BAR_TINT_COLOR] = phonebookEntry.getBarTintColor(context)
        colors[IPETheme.BrandedColor.BAR_TEXT_COLOR] = phonebookEntry.getBarTextColor(context)
        colors[IPETheme.BrandedColor.BAR_BUTTON_COLOR] = phonebookEntry.getBarButtonColor(context)
        colors[IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR] = phonebookEntry.getStatusBarTintColor(context)
        colors[IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR] = phonebookEntry.getNeutralButtonColor(context)
        colors[IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR] = phonebookEntry.getNeutralButtonTextColor(context)
        colors[IPETheme.BrandedColor.TINT_COLOR] = phonebookEntry.getAccentColor(context)
    }

    override fun shouldTurnOffToDoTheme(context: Context?): Boolean = false

    override fun getBackgroundImageUrl(): String = backgroundImageUrl

    override fun getBrandedColor(context: Context?, color: IPETheme.BrandedColor): Int =
        colors[color] ?: PEThemeProvider.getTheme().getBrandedColor(context, color)
}
