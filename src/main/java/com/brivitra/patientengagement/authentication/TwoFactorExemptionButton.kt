/*
 * A link-style button labelled with the two-factor exemption string. When the current organization
 * has a theme, the button is recoloured with that theme's negative text colour. Callers switch the
 * loading state on with announceLoading and off again with stopLoading.
 */
package com.brivitra.patientengagement.authentication

import android.content.Context
import android.util.AttributeSet
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton

class TwoFactorExemptionButton(context: Context, attrs: AttributeSet?) : LegacyCoreButton(context, attrs) {

    init {
        this.setType(LegacyCoreButton.ButtonType.LINK)
        this.setText(context.getString(R.string.wp_two_factor_exemption_label))

        // The theme is read once, at construction. A missing organization context, organization or
        // theme passes null.
        val theme = ContextProvider.getInstance().organizationContext?.organization?.theme
        applyBrandedColor(theme)
    }

    /**
     * Shows the loading state and has accessibility services read [message].
     */
    fun announceLoading(message: String) {
        setLoading(true)
        announceForAccessibility(message)
    }

    fun stopLoading() {
        setLoading(false)
    }

    private fun applyBrandedColor(theme: IPETheme?) {
        // With a null theme the tone is left unchanged, so the button keeps the LINK type's
        // default colouring.
        theme?.let {
            this.setTone(ButtonTone.CUSTOM)
            this.setToneColorOverride(it.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR))
        }
    }
}
