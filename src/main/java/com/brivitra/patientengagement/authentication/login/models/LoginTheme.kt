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

    /** The theme of an organization before its own theme has been loaded: the current theme. */
    constructor(context: Context, phonebookEntry: IPEPhonebookEntry) : this(context, null as IPETheme?)

    override fun shouldTurnOffToDoTheme(context: Context?): Boolean = false

    override fun getBackgroundImageUrl(): String = backgroundImageUrl

    override fun getBrandedColor(context: Context?, color: IPETheme.BrandedColor): Int =
        colors[color] ?: PEThemeProvider.getTheme().getBrandedColor(context, color)
}
