package com.brivitra.patientengagement.core.utilities.serverdebug

import android.content.Context
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI

/**
 * Provides server debug headers for requests.
 * Tracks a "deviceId", "appName", and "platformName".
 * The device name is only queried when a debug header is built.
 */
class ServerDebugProvider private constructor(
    uniqueId: String,
    appName: String,
    platformName: String,
    private var deviceName: () -> String,
) {
        // The device name is only fetched when a debug header is built.
        private val deviceId = sanitize(uniqueId).trim()
        private val appName = sanitize(appName)
        private val platformName = sanitize(platformName)
        /**
         * Runs on every getDebugHeader call, so the name is read fresh each time and is sanitized
         * like the other fields.
         */
        private fun getDeviceName(): String = sanitize(deviceName())

    companion object {
        @JvmStatic
        fun getInstance(): ServerDebugProvider = instance

        private fun defaultDeviceName(): String = ""
        // Placeholder until configure runs; its empty ID makes both header getters return null.
        private var instance = ServerDebugProvider("", "", "", Companion::defaultDeviceName)

        /**
         * Initializes the shared ServerDebugProvider from the application component API.
         * @param context The context to use for initialization.
         */
        @JvmStatic
        fun initialize(context: Context) {
            val applicationComponentAPI =
                ComponentAPIProvider.getSharedInstance().getComponentAPI(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java
                )

            val deviceId = applicationComponentAPI?.getDeviceId() ?: ""
            val appName =
                applicationComponentAPI?.getAppDisplayName(context) ?: ""


           // Device name source ------------------------------------------------
            val deviceNameFn: () -> String = when {
                // The API's device name is used only when isDebugBuild returns true; a missing API
                // or false falls back to the platform name.
                applicationComponentAPI?.isDebugBuild() == true -> ::apiDeviceName
                else -> ::getPlatformName
            }

            // Create + install provider -----------------------------------------
            configure(deviceId, appName, "Android", deviceNameFn)
        }


        fun configure(
            identifier: String,
            app: String,
            platform: String,
            device: () -> String
        ) {
            val newInstance = ServerDebugProvider(identifier, app, platform, device)
            // Replaces the shared instance; providers already returned by getInstance keep their
            // old values.
            instance = newInstance
        }

        /**
         * Cleans the input string to ensure it only includes allowed characters.
         * @param input The input string to filter.
         * @return The filtered string containing only allowed characters.
         */
        private fun sanitize(input: String): String {
            val allowedChars = "0123456789abcdefghijklmnopqrstuvwxyzA" +
                    "BCDEFGHIJKLMNOPQRSTUVWXYZ_ :;.,\\/\"'?!(){}[]@<>=-+*#\$&`~^%"
            // Characters not on the list are dropped, not replaced, so "é1" becomes "1". '|' is
            // not allowed, so no value can add fields to the debug header.
            return input.filter { it in allowedChars }
        }

        private fun apiDeviceName(): String {
            val applicationComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java
                )
            // Empty when no application API is registered.
            return applicationComponentAPI?.getDeviceName() ?: ""
        }

        /**
         * Returns the platform name for the current operating system.
         *
         */
        private fun getPlatformName(): String {
            return "Android"
        }
    }


    /**
     * Null when the sanitized, trimmed ID is empty, so no header is sent.
     */
    fun getDeviceHeader(): ServerDebugHeader? =
        if (deviceId.isNotEmpty())
            ServerDebugHeader("Epic-Debug-Device-ID", deviceId)
        else null

    fun getDebugHeader(): ServerDebugHeader? =
        if (deviceId.isNotEmpty()) {
            // A short ID is padded with '-' to 20 characters and repeated unpadded at the end, so
            // "abc" gives "abc-----------------||app|Android|dev|abc|".
            if (deviceId.length < 20) {
                val id = deviceId.padEnd(20, '-')
                val value = "$id||$appName|$platformName|${getDeviceName()}|$deviceId|"
                ServerDebugHeader("Epic-Debug-ID", value)
            } else {
                // IDs of 20 or more characters are sent as they are, without the trailing ID
                // field.
                val value = "$deviceId||$appName|$platformName|${getDeviceName()}|"
                ServerDebugHeader("Epic-Debug-ID", value)
            }
        } else {
            null
        }


}
