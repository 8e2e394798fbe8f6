package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.brivitra.patientengagement.core.component.util.getApplicationAPI

/**
 * Builds intents that leave the app.
 */
object IntentUtil {

    /** An ACTION_VIEW intent for [url]. */
    @JvmStatic
    fun createViewIntent(url: String?): Intent = createViewIntent(Uri.parse(url?.trim() ?: ""))

    @JvmStatic
    fun createViewIntent(uri: Uri): Intent = Intent(Intent.ACTION_VIEW, uri)

    /**
     * The intent that opens another app: its launch intent when [url] is "package=<id>" and the
     * app is installed, else an ACTION_VIEW intent for the URL.
     */
    @JvmStatic
    fun createAppLaunchIntent(context: Context, url: String?): Intent {
        if (url != null && url.startsWith("package=")) {
            val packageName = url.substringAfter("package=").substringBefore('&')
            return context.packageManager.getLaunchIntentForPackage(packageName)
                ?: createViewIntent("market://details?id=$packageName")
        }
        return createViewIntent(url)
    }

    /** Whether the Google Maps app is installed. */
    @JvmStatic
    fun isGoogleMapsInstalled(): Boolean {
        val context = getApplicationAPI()?.appContext ?: return false
        return try {
            context.packageManager.getPackageInfo("com.google.android.apps.maps", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
