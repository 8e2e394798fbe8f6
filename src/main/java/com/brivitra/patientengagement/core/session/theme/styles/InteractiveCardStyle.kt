package com.brivitra.patientengagement.core.session.theme.styles

internal class InteractiveCardStyle : CardStyle() {
    /**
     * This is the ThemeSettings key that StyleProvider uses to find this card's style.
     */
    fun getViewName(): String {
        return "InteractiveCardView"
    }
}
