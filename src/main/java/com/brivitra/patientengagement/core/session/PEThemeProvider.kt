/*
 * Resolves the theme in priority order: first the current context theme, then the authentication
 * component's pre-login theme, then the application component's theme, and finally PreviewTheme
 * when none of these is available.
 */
package com.brivitra.patientengagement.core.session

import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.compose.PreviewTheme

object PEThemeProvider {

    @JvmStatic
    fun getTheme(): IPETheme {
        val contextTheme = ContextProvider.getCurrentTheme()
        if (contextTheme != null) {
            return contextTheme
        }
        val authTheme = getAuthenticationAPI()?.getCurrentPreLoginTheme()
        if (authTheme != null) {
            return authTheme
        }
        return getApplicationAPI()?.getTheme() ?: PreviewTheme
    }
}
