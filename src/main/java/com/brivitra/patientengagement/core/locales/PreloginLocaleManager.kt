package com.brivitra.patientengagement.core.locales

/**
 * The locale used before an organization's locale settings are known: the device locale.
 */
object PreloginLocaleManager {

    @JvmStatic
    var currentLocale: PELocale = PELocale.getDeviceLocale()
        private set

    @JvmStatic
    val defaultLocale: PELocale
        get() = PELocale.getDefault()

    /**
     * Reads the device locale again, after the device's locale settings changed.
     */
    @JvmStatic
    fun refresh() {
        currentLocale = PELocale.getDeviceLocale()
    }
}
