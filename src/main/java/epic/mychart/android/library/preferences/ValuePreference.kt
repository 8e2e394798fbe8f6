package epic.mychart.android.library.preferences

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils
import epic.mychart.android.library.utilities.PreferenceStore
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Preference with a single value that can be specified
 *
 * @param key The key that represents the preference
 * @param titleRes The title string ID
 * @param displayOrder The display order, or null if it falls right after all prefs defined in the manifest
 * @param isVisibleForApp True if the preference is visible for this app's configuration
 * @param isEditable True if a tester can edit the preference. If a preference is not editable, then they are just shown the value without having any UI.
 * @param isSecured True if the preference should be protected against jailbreak detection
 *
 */
class ValuePreference(
    key: MyChartPreference,
    titleRes: Int,
    displayOrder: Int? = null,
    isVisibleForApp: Boolean = true,
    isEditable: Boolean = true,
    isSecured: Boolean = true
) : BasePreference(key, titleRes, displayOrder, isVisibleForApp, isEditable, isSecured) {

    /**
     * Updates the stored value to the given value
     *
     * @param context The context used to apply the value
     * @param newValue The new value to store
     * @return The resulting value of the preference
     */
    fun applyValue(context: Context, newValue: Boolean): Boolean {
        // Keys not listed here store nothing and report false. Each branch returns the value the
        // preference ends up with.
        return when (key) {
            MyChartPreference.EnableScreenShots -> {
                // Screenshot state can only be changed from an Activity. With any other context
                // the call is skipped and the current value is reported unchanged.
                if (context is Activity) {
                    MyChartManager.getMyChartManager().setScreenshotEnabledInternal(context, newValue)
                }
                // Read back from the manager rather than echoing newValue, so a skipped or refused
                // change shows the real state.
                MyChartManager.getMyChartManager().isScreenshotEnabledInternal
            }
            MyChartPreference.EnableCustomServer -> {
                MyChartManager.getMyChartManager().setCustomServerEnabled(context, newValue)
                MyChartManager.getMyChartManager().isCustomServerEnabled
            }
            MyChartPreference.SaveUsernameDisabled -> {
                PreferenceStore.putBoolean(MyChartManager.sPrefKeySaveUsernameDisabledSwitch, newValue)
                newValue
            }
            MyChartPreference.AllowAllLocales -> {
                val key: String = MyChartManager.sPrefKeyAllowAllLocales
                PreferenceStore.putBoolean(key, newValue)
                newValue
            }
            MyChartPreference.EnableHealthDataDebugSwitch -> {
                val key: String = MyChartManager.sPrefKeyHealthDataSyncingLogs
                PreferenceStore.putBoolean(key, newValue)
                newValue
            }
            MyChartPreference.EnableHealthConnectSwitch -> {
                // Cleanup runs only when the switch is turned off. Turning it on just stores the
                // flag.
                if (!newValue) {
                    // Disabling, clear out the onboarding and snooze values
                    ThisDevice.removeValue("epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE")
                    ThisDevice.removeValue("epic.mychart.android.library.healthlinks#SNOOZE_DATE")

                    val healthDataChecker = HealthDataChecker(context)
                    // Sync is stopped and its linked user cleared only when Health Connect is the
                    // active source. Other sources keep syncing.
                    if (healthDataChecker.source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                        // Clear out the linked Health Connect account
                        healthDataChecker.stopSync()
                        PreferenceStore.remove(
                            FlowsheetUtils.getLinkedUserKey(FlowsheetReadingExternalSource.HEALTH_CONNECT)
                        )
                        Toast.makeText(
                            context,
                            R.string.wp_health_data_syncing_stopped_message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // Stored after any cleanup, for both on and off.
                PreferenceStore.putBoolean(MyChartManager.sPrefKeyHealthConnect, newValue)
                newValue
            }
            MyChartPreference.EnableWebViewCache -> {
                PreferenceStore.putBoolean(MyChartManager.sPrefKeyEnableWebViewCacheKey, newValue)
                // Also applied to the live cache, not only persisted.
                WebViewDeepCache.applyEnabled(newValue)
                newValue
            }
            MyChartPreference.AppReviewMode -> {
                PreferenceStore.putBoolean(MyChartManager.sPrefKeyAppReviewMode, newValue)
                // Saved before broadcasting, so receivers reading the store see the new value.
                MyChartManager.broadcastAppReviewModeChanged(context)
                newValue
            }
            MyChartPreference.DemoMode -> {
                PreferenceStore.putBoolean(MyChartManager.sPrefKeyDemoMode, newValue)
                // Same order as app review mode: store first, then broadcast.
                MyChartManager.broadcastDemoModeChanged(context)
                newValue
            }
            MyChartPreference.UseLegacyAuthentication -> {
                PreferenceStore.putBoolean(MyChartManager.sPrefKeyUseLegacyAuthentication, newValue)
                newValue
            }
            MyChartPreference.DisableLoggingOfMismatchedResponses -> {
                PreferenceStore.putBoolean(MyChartManager.sPrefKeyDisableLoggingOfMismatchedResponses, newValue)
                newValue
            }
            else -> false
        }
    }

    /**
     * @return The stored value
     */
    val storedValue: Boolean get() {
        // Must read from the same place applyValue writes for each key. Otherwise the shown value
        // drifts from the applied one.
        return when (key) {
            MyChartPreference.EnableScreenShots -> MyChartManager.getMyChartManager().isScreenshotEnabledInternal
            MyChartPreference.EnableCustomServer -> MyChartManager.getMyChartManager().isCustomServerEnabled
            MyChartPreference.SaveUsernameDisabled -> MyChartManager.isSaveUsernameDisabled()
            MyChartPreference.AllowAllLocales -> PreferenceStore.getBoolean(MyChartManager.sPrefKeyAllowAllLocales)
            MyChartPreference.EnableHealthDataDebugSwitch -> PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)
            // Health Connect counts as on until explicitly turned off, while the WebView cache and
            // legacy authentication count as off.
            MyChartPreference.EnableHealthConnectSwitch -> PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthConnect, true)
            MyChartPreference.EnableWebViewCache -> PreferenceStore.getBoolean(MyChartManager.sPrefKeyEnableWebViewCacheKey, false)
            MyChartPreference.AppReviewMode -> MyChartManager.isAppReviewModeEnabled()
            MyChartPreference.DemoMode -> MyChartManager.isDemoModeEnabled()
            MyChartPreference.UseLegacyAuthentication -> PreferenceStore.getBoolean(MyChartManager.sPrefKeyUseLegacyAuthentication, false)
            // Counts as off until a value is stored, as MyChartRefComponentAPI reads it.
            MyChartPreference.DisableLoggingOfMismatchedResponses -> PreferenceStore.getBoolean(MyChartManager.sPrefKeyDisableLoggingOfMismatchedResponses, false)
            else -> false
        }
    }

    /**
     * Checks if the given key can be used to test. Sometimes a pre-requires need to be satisfied (such as being logged out).
     * This method checks this case before the user tries to edit a preference
     */
    val isAvailable: Boolean get() {
        return when (key) {
            // Can be toggled in any state except fully authenticated.
            MyChartPreference.EnableHealthConnectSwitch -> WPUser.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED
            // Stricter than the Health Connect switch: only when not authenticated at all.
            MyChartPreference.AppReviewMode -> WPUser.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED
            // A null application API counts as unavailable, the same as having no network.
            MyChartPreference.UseLegacyAuthentication -> getApplicationAPI()?.isDebugBuild == true
            // Never editable here, so its stored value is only ever displayed.
            MyChartPreference.DisableLoggingOfMismatchedResponses -> false
            else -> true
        }
    }
}
