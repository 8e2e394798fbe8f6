/*
 * Resolves branding colors and the current user context from the organization held by
 * ContextProvider. getPersonColor looks up the theme through getTheme, which throws if the
 * organization context, the organization or its theme is missing. getCurrentUserContext returns
 * null at any missing link instead.
 */
package com.brivitra.patientengagement.homepage.auxiliary

import android.content.Context
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext

object BrandingHelper {
    /** Get the color at the given index value */
    @JvmStatic
    fun getPersonColor(index : Int, context: Context) : Int {
        // Indexes 1 to 7 map to the person color slots, and any other value uses the tint color: 0
        // or 8 both give TINT_COLOR. Each branch fetches the theme again through getTheme.
        return when (index) {
            1 -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_1)
            2 -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_2)
            3 -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_3)
            4 -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_4)
            5 -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_5)
            6 -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_6)
            7 -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_7)
            else -> getTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
        }
    }

    /** Get org theme */
    fun getTheme() = ContextProvider.getInstance().organizationContext!!.organization!!.theme!!

    /** Get the current user context */
    fun getCurrentUserContext(): UserContext? {
        val orgContextForCurrentOrganization = ContextProvider.getInstance().organizationContext ?: return null
        val organization = orgContextForCurrentOrganization.organization ?: return null
        val orgContext = ContextProvider.getInstance().organizationContext ?: return null
        // Only the first user is used, and an empty or null user list gives null.
        val user = orgContext.users?.firstOrNull() ?: return null
        return ContextProvider.getInstance().getUserContext(organization, user)
    }
}
