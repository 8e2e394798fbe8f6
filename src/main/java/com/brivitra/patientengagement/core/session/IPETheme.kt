/*
 * Defines the theme contract for the app's screens, where every member except three has a default
 * body. Only shouldTurnOffToDoTheme, getBackgroundImageUrl and the Context-based getBrandedColor
 * must be implemented. The Compose getBrandedColor overload and the text-style lookup both route
 * back to that Context-based method. The Compose overload takes its context from the current
 * composition. Text styles instead use a private provider, which looks up the application context
 * through the shared component registry and passes it on.
 */
package com.brivitra.patientengagement.core.session

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle
import com.brivitra.patientengagement.core.session.theme.styles.InteractiveCardStyle
import com.brivitra.patientengagement.core.session.theme.styles.RegularCardStyle

interface IPETheme {
    /**
     * @return Returns a List<String> of the theme names supported by this IPETheme.
     */
    fun getAvailableThemeNames(): List<String> {
        // An empty list means no named themes are offered unless an implementation overrides this.
        return listOf()
    }

    /**
     * @return Returns a String of the current theme name, if selected.  Null if setting is absent and theme has not been set.
     */
    fun currentThemeName(): String? {
        // Null here stands for both "not set" and "unsupported", since the default never stores a
        // name.
        return null
    }

    /**
     * Updates the CurrentTheme setting with the chosen theme name.
     */
    fun updateCurrentThemeName(themeName: String) {}

    fun shouldTurnOffToDoTheme(context: Context?): Boolean

    fun getBackgroundImageUrl(): String

    /**
     * The default reports failure to the listener synchronously, before this call returns, so
     * callers must not assume the callback arrives later.
     */
    fun getImageForKey(key: String?, listener: ImageLoader.ILoadingListener) {
        listener.onFailure()
    }

    /**
     * Null means no cached bitmap; the default never reads local storage.
     */
    fun getImageForKeyFromLocal(key: String?): Bitmap? {
        return null
    }

    /**
     * UNKNOWN is the first constant, ordinal 0.
     */
    enum class BrandedColor {
        UNKNOWN,
        PERSON_COLOR_1,
        PERSON_COLOR_2,
        PERSON_COLOR_3,
        PERSON_COLOR_4,
        PERSON_COLOR_5,
        PERSON_COLOR_6,
        PERSON_COLOR_7,
        PERSON_TEXT_COLOR_1,
        PERSON_TEXT_COLOR_2,
        PERSON_TEXT_COLOR_3,
        PERSON_TEXT_COLOR_4,
        PERSON_TEXT_COLOR_5,
        PERSON_TEXT_COLOR_6,
        PERSON_TEXT_COLOR_7,
        BACKGROUND_COLOR,
        BAR_BUTTON_COLOR,
        BAR_TINT_COLOR,
        BAR_TEXT_COLOR,
        HEADER_BACKGROUND_COLOR,
        LEGACY_HEADER_BACKGROUND_COLOR,
        HEADER_TEXT_COLOR,
        INCONCLUSIVE_BUTTON_COLOR,
        INFORMATIONAL_BACKGROUND_COLOR,
        LINK_COLOR,
        LOGIN_BUTTON_COLOR,
        LOGIN_BUTTON_TEXT_COLOR,
        NEGATIVE_BACKGROUND_COLOR,
        NEGATIVE_BUTTON_COLOR,
        NEGATIVE_BUTTON_TEXT_COLOR,
        NEGATIVE_TEXT_COLOR,
        NEUTRAL_BUTTON_COLOR,
        NEUTRAL_BUTTON_TEXT_COLOR,
        POSITIVE_BACKGROUND_COLOR,
        POSITIVE_BUTTON_COLOR,
        POSITIVE_BUTTON_TEXT_COLOR,
        POSITIVE_TEXT_COLOR,
        SIGNUP_BUTTON_COLOR,
        SIGNUP_BUTTON_TEXT_COLOR,
        STATUS_BAR_TINT_COLOR,
        TAB_BAR_SELECTED_ITEM_COLOR,
        TINT_COLOR,
        UNREAD_INDICATOR_COLOR,
        UNREAD_INDICATOR_DOT_COLOR,
        WARNING_BACKGROUND_COLOR,
        POSITIVE_SEMANTIC_COLOR,
        NEGATIVE_SEMANTIC_COLOR
    }

    /**
     * The Context parameter is nullable, so implementations must handle a null context, which the
     * provider below can pass.
     */
    fun getBrandedColor(context: Context?, color: BrandedColor): Int

    /**
     * Creates a Compose [Color] from the current PE theme
     *
     * @param color A [BrandedColor] that refers to a section of the PE theme API to pull color from
     */
    @Composable
    fun getBrandedColor(color: BrandedColor): Color {
        // The Int is read as a packed ARGB value, and LocalContext requires a composition, so this
        // overload only works inside composable code.
        return Color(getBrandedColor(LocalContext.current, color))
    }

    fun getTextStyle(fontRamp: FontRamp): ITextStyle {
        // Each call builds a new provider, so color lookups in the returned style go through
        // getBrandedColor at the moment they are made.
        return fontRamp.getDefaultStyle(brandedColorProvider)
    }

    fun getCardStyle() : ICardStyle {
        // Each call returns a new instance rather than a shared one.
        return RegularCardStyle();
    }

    fun getInteractiveCardStyle() : ICardStyle {
        return InteractiveCardStyle();
    }

    /**
     * Private helper that gets an object representing the current [IPETheme] that implements [IBrandedColorProvider]
     */
    private val brandedColorProvider: IBrandedColorProvider
        get() = object : IBrandedColorProvider {
                // The context is null when no Application component API is registered, and that
                // null is passed straight to getBrandedColor.
                override fun getColor(color: BrandedColor): Int?
                    = this@IPETheme.getBrandedColor(
                        ComponentAPIProvider.getSharedInstance()
                            .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
                            ?.getAppContext(),
                        color
                    )
            }
}
