package com.brivitra.patientengagement.core.session.theme

import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Provides the colors of an organization's branding.
 */
interface IBrandedColorProvider {
    /**
     * @return the color for the branded color, or null if the branding does not define it
     */
    fun getColor(color: IPETheme.BrandedColor): Int?
}
