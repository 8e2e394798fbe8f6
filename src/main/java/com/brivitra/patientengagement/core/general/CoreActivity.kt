package com.brivitra.patientengagement.core.general

import android.content.Context
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * Base activity.
 */
open class CoreActivity : AppCompatActivity() {
    var originalBaseContext: Context? = null

    /**
     * Wraps the base context with any application context wrapper.
     *
     * @param newBase The base context.
     */
    override fun attachBaseContext(newBase: Context?) {
        // Kept unwrapped so the context passed in stays reachable after wrapping.
        originalBaseContext = newBase
        val applicationComponent = ComponentAPIProvider.getSharedInstance()
            .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        // Falls back to newBase when it is null, no Application component is registered, or
        // wrapContext returns null.
        var baseContext = newBase
            ?.let { applicationComponent?.wrapContext(it) }
            ?: newBase
        super.attachBaseContext(baseContext)
    }

    /**
     * Enables edge-to-edge if it should be and applies the PE theme to the status bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window setup and the status bar theme are applied before super.onCreate is called.
        if (SystemBarsUtils.shouldUseEdgeToEdge()) {
            enableEdgeToEdge()
        }
        SystemBarsUtils.applyThemeToStatusBar(this, PEThemeProvider.getTheme())
        super.onCreate(savedInstanceState)
    }
}
