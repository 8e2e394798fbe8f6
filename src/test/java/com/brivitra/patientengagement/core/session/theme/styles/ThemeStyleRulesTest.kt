/*
 * Builds theme settings from JSON with Gson and checks how the style provider, the font ramps and
 * the theme color provider read them. Card and text styles look up a named style and apply its
 * attributes over built-in defaults, and attribute values that cannot be read fall back. Theme
 * colors are written RRGGBBAA and come out as Android ARGB ints, so '#11223344' becomes
 * 0x44112233.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** A theme's styles and colors (hex in RRGGBBAA order) applied over the built-in defaults. */
@RunWith(RobolectricTestRunner::class)
class ThemeStyleRulesTest {

    private fun settings(json: String): ThemeSettings = Gson().fromJson(json, ThemeSettings::class.java)

    /**
     * Writes one style object for the Styles array. Values are inserted as they are, without JSON
     * escaping, so they must not contain quotes.
     */
    private fun style(name: String, vararg attributes: Pair<String, String>) =
        """{"Name":"$name","Attributes":[${attributes.joinToString(",") { """{"Name":"${it.first}","Value":"${it.second}"}""" }}]}"""

    @Test
    fun cardStyles_applyTheirViewsThemeStyle() {
        // With an empty Styles list the regular card keeps its defaults: a white fill, a black
        // shadow and an elevation of 2.
        val defaults = StyleProvider.createRegularCardStyle(settings("""{"Styles":[]}"""))
        assertEquals(0xFFFFFFFF.toInt(), defaults.getFillColor())
        assertEquals(0xFF000000.toInt(), defaults.getDropShadowColor())
        assertEquals(2f, defaults.getShadowElevation(), 0f)

        // Style names match regardless of case: 'cardview' feeds the regular card, and
        // 'InteractiveCardView' feeds only the interactive card.
        val themed = settings("""{"Styles":[${style("cardview", "FillColor" to "#11223344", "BorderRadius" to "abc",
            "BorderWidth" to "2.5", "DropShadowColor" to "#00000040")},
            ${style("InteractiveCardView", "BorderColor" to "#FF0000FF", "BorderRadius" to "4")}]}""")
        val regular = StyleProvider.createRegularCardStyle(themed)
        assertEquals(0x44112233, regular.getFillColor())
        // 'abc' is not a number, so the radius stays 8, while '2.5' is read as a float.
        assertEquals(8f, regular.getBorderRadius(), 0f)
        assertEquals(2.5f, regular.getBorderWidth(), 0f)
        // The regular style has no BorderColor, and the interactive style's border does not carry
        // over to it.
        assertNull(regular.getBorderColor())
        // the shadow's alpha is forced to opaque
        assertEquals(0xFF000000.toInt(), regular.getDropShadowColor())

        val interactive = StyleProvider.createInteractiveCardStyle(themed)
        assertEquals(0xFFFF0000.toInt(), interactive.getBorderColor())
        assertEquals(4f, interactive.getBorderRadius(), 0f)
        // A BorderColor without a BorderWidth still gives the interactive card a width of 1.
        assertEquals(1f, interactive.getBorderWidth(), 0f)
        // no DropShadowColor removes the shadow
        assertNull(interactive.getDropShadowColor())
        assertEquals(0f, interactive.getShadowElevation(), 0f)
    }

    @Test
    fun textStyles_eachRampReadsItsOwnStyle() {
        val styles = StyleProvider.createTextStyles(settings("""{"Styles":[
            ${style("fonth4", "FontWeight" to "Bold", "FontSize" to "large", "FontColor" to "#FF000080")},
            ${style("FontBody", "FontWeight" to "SemiBold", "FontSize" to "15")}]}"""), null)
        // One style comes back for each FontRamp entry, in ordinal order, which lets the lookups
        // below index by ordinal.
        assertEquals(FontRamp.entries.toList(), styles.map { it.getFontRamp() })

        val h4 = styles[FontRamp.H4.ordinal]
        assertEquals(FontWeight.Regular, h4.getFontWeight()) // an unknown weight resets to Regular
        // 'large' is not a number, so H4 keeps a size of 18. '#FF000080' read as RRGGBBAA is red
        // at alpha 0x80.
        assertEquals(18f, h4.getFontSize(), 0f)
        assertEquals(0x80FF0000.toInt(), h4.getColor(true))
        val body = styles[FontRamp.Body.ordinal]
        assertEquals(FontWeight.SemiBold, body.getFontWeight())
        assertEquals(15f, body.getFontSize(), 0f)
        // H3 has no theme style, so its size equals that of the ramp's default style with no color
        // provider.
        assertEquals(FontRamp.H3.getDefaultStyle(null).getFontSize(), styles[FontRamp.H3.ordinal].getFontSize(), 0f)
    }

    @Test
    fun linkColor_comesFromTheProviderFirst_elseTheStyle() {
        // This provider answers LINK_COLOR with the given value and every other color with 0.
        fun provider(link: Int?) = object : IBrandedColorProvider {
            override fun getColor(color: BrandedColor) = if (color == BrandedColor.LINK_COLOR) link else 0
        }
        assertEquals(0xFF00AA00.toInt(), FontRamp.Link.getDefaultStyle(provider(0xFF00AA00.toInt())).getColor(true))
        // When the provider has no link color, the Link ramp falls back to its built-in link
        // color.
        assertEquals(0xFF246FB5.toInt(), FontRamp.Link.getDefaultStyle(provider(null)).getColor(true))
    }

    @Test
    fun brandedColor_isTheFirstBrandedItemTheThemeDefines() {
        // A reflective proxy of the component API that lists three theme keys for LINK_COLOR and
        // returns null for anything else.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMyChartRefComponentAPI::class.java)) { _, method, args ->
            if (method.name == "getWebCSSColorKeys" && args[0] == BrandedColor.LINK_COLOR) listOf("PrimaryLink", "LinkColor", "Tint") else null
        } as IMyChartRefComponentAPI
        // the shared registry is write-once, so the stand-in API goes in directly and comes out afterwards
        val registry = ComponentAPIProvider::class.java.getDeclaredField("registry").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val apis = registry.get(ComponentAPIProvider.getSharedInstance()) as MutableMap<ComponentAPIKey, IComponentAPI>
        // put returns the API registered before, or null, and the finally block uses that value to
        // restore the registry.
        val previous = apis.put(ComponentAPIKey.MyChartRef, api)
        try {
            val provider = ThemeColorProvider(settings("""{"Colors":{"Colors":[{"Name":"linkcolor","Value":"#000000FF"},
                {"Name":"LinkColor","Value":"#11223344"},{"Name":"Tint","Value":"#FFFFFFFF"}]}}"""))
            // Keys are tried in order. 'PrimaryLink' is missing, and 'LinkColor' matches only the
            // exact-case entry, not 'linkcolor', which gives 0x44112233.
            assertEquals(0x44112233, provider.getColor(BrandedColor.LINK_COLOR))
            // No keys are listed for TINT_COLOR, so even the theme's 'Tint' entry does not count
            // and the result is null.
            assertNull(provider.getColor(BrandedColor.TINT_COLOR))
            // Settings with no Colors block give null rather than failing.
            assertNull(ThemeColorProvider(settings("{}")).getColor(BrandedColor.LINK_COLOR))
        } finally {
            if (previous != null) apis[ComponentAPIKey.MyChartRef] = previous else apis.remove(ComponentAPIKey.MyChartRef)
        }
    }
}
