package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.os.Build
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.IPEUser
import java.util.UUID

/**
 * Facts about this device and app-wide device states.
 */
object DeviceUtil {

    private const val PREFS = "com.brivitra.patientengagement.core.utilities.DeviceUtil"
    private const val KEY_INSTALLATION_ID = "InstallationId"

    private var launchingExternalBrowser = false
    private var privacyScreenEnabled = false

    /** True while an external browser or custom tab is being opened from the app. */
    @JvmStatic
    fun isLaunchingExternalBrowser(): Boolean = launchingExternalBrowser

    @JvmStatic
    fun setLaunchingExternalBrowser(launching: Boolean) {
        launchingExternalBrowser = launching
    }

    /** True while the app's content is to be hidden, e.g. while a custom tab covers it. */
    @JvmStatic
    fun isPrivacyScreenEnabled(): Boolean = privacyScreenEnabled

    @JvmStatic
    fun setIsPrivacyScreenEnabled(enabled: Boolean) {
        privacyScreenEnabled = enabled
    }

    /**
     * An ID of this device for [user]: stable for the app installation and the user, different
     * for another user or after reinstalling.
     */
    @JvmStatic
    fun getID(user: IPEUser?): String {
        val seed = getInstallationId() + "|" + (user?.identifier ?: "")
        return UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8)).toString()
    }

    /** The user-visible device name, e.g. "Google Pixel 8". */
    @JvmStatic
    fun getName(): String {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        return if (model.startsWith(manufacturer, ignoreCase = true)) model
        else "${manufacturer.replaceFirstChar { it.uppercase() }} $model".trim()
    }

    @JvmStatic
    fun getModel(): String = Build.MODEL ?: ""

    private fun getInstallationId(): String {
        val context = getApplicationAPI()?.appContext ?: return ""
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALLATION_ID, it).apply()
        }
    }
}
