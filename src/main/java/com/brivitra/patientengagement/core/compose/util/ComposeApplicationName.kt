/*
 * Reads the app display name for composables from the application API.
 */
package com.brivitra.patientengagement.core.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.util.getApplicationAPI

val applicationDisplayName: String
    @Composable
    get() {
        // Falls back to a fixed name when no application API is available.
        val api = getApplicationAPI() ?: return "MyChart"
        return api.getAppName(LocalContext.current)
    }
