/*
 * Builds the account settings screen's groups of setting items and loads the account data those
 * items display: patient preferences, two-factor details, central link status and the device list.
 * Each item is built with a reference to this manager and reads its shared Compose state, and
 * after every load finishes refreshSettingStates asks each item and group to refresh. Every
 * request brackets itself with startLoading and stopLoading. These track running loads in a set
 * guarded by a one-permit semaphore and drive busy. They show a spinner only for loads still
 * running after 750 ms, and hide it no earlier than 1250 ms after the loads began. loadComplete
 * turns true once no load is running, and loading starts in the constructor unless deferLoad is
 * set.
 */
package epic.mychart.android.library.accountsettings.accountsettings

import android.content.Context

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext

import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.CentralLinkStatusServiceProvider
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.GetMyChartCentralLinkStatusResponse
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse
import epic.mychart.android.library.accountsettings.accountsettings.settings.AccountSettingItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.AppointmentMonitoringSettings
import epic.mychart.android.library.accountsettings.accountsettings.settings.ButtonSandboxSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.CentralDataAccessRequestItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.CentralDataAccessResultItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.CommunicationPreferencesItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.ContactInformationSettings
import epic.mychart.android.library.accountsettings.accountsettings.settings.DeactivateAccountSettings
import epic.mychart.android.library.accountsettings.accountsettings.settings.DefaultPersonItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.HealthDataSyncLogsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.LanguagePickerSettingsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.LastPasswordChangeItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.LocationSettings
import epic.mychart.android.library.accountsettings.accountsettings.settings.MyChartCentralSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.MyDevicesSettingsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PasscodeSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.PasskeySetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.PreviewFeaturesToggleItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationToggleItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.SettingGroup
import epic.mychart.android.library.accountsettings.accountsettings.settings.SmsEmailTwoFactorSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.SvgThemeLibrarySettings
import epic.mychart.android.library.accountsettings.accountsettings.settings.TestMoErrorsActionItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.TestOldMoErrorsSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.ThemeSelectorItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.TwoFactorSettingsGroup
import epic.mychart.android.library.accountsettings.accountsettings.settings.BiometricSettingsItem
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.ParsedResultList
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.ThisDevice

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Semaphore

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * When deferLoad is true, init skips loadAccountData, so nothing loads until the caller uses
 * reload, loadPatientPreferences or loadDevices. The context builds the groups and is passed on to
 * every load callback.
 */
open class AccountSettingsManager(val deferLoad: Boolean, context: Context) {

    /**
     * Represents whether all account data loads have finished.
     */
    val loadComplete by lazy { mutableStateOf(false) }

    /**
     * True from the first startLoading of a cycle until stopLoading empties the set of running
     * loads; unlike showSpinner it has no delay.
     */
    val busy by lazy { mutableStateOf(false) }

    /**
     * Holds the start of the current loading cycle plus 750 ms, the moment the spinner may appear;
     * stopLoading measures the hide delay from it, and it is cleared only when the hide timer
     * actually hides a shown spinner.
     */
    private var loadingStartMark: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Ids of requests that have started and not yet stopped. Because it is a set, starting the
     * same id twice records it once, so a single stopLoading for that id removes it.
     */
    private val activeLoads = mutableSetOf<AccountSettingsLoadingEnum>()

    /**
     * One permit, used as a mutex over activeLoads, busy, showSpinner and loadingStartMark; both
     * callers and the timer threads take it, and every path through those methods releases it.
     */
    private val lock = Semaphore(1)

    /**
     * Null until preferences arrive, and again after a failed fetch or a reload.
     */
    val patientPreferences by lazy { mutableStateOf<GetPatientPreferencesResponse?>(null) }

    /**
     * Null until the link status arrives, and also when the service fails or returns a response of
     * another type.
     */
    val centralLinkStatus by lazy { mutableStateOf<GetMyChartCentralLinkStatusResponse?>(null) }

    /**
     * Only startLoading's timer sets this to true, and only stopLoading's timer sets it back to
     * false.
     */
    val showSpinner by lazy { mutableStateOf(false) }

    /**
     * Filled only when the auth component reports two-factor opt-in support for the current user;
     * null otherwise, after a failed load, or after a reload.
     */
    val twoFactorInformation by lazy { mutableStateOf<IAuthenticationComponentAPI.ITwoFactorInformation?>(null) }

    /**
     * Declared before the setting groups, whose push item reads the devices while it is built.
     */
    val devices by lazy { mutableStateListOf<Device>() }

    /**
     * Built once during construction; onCentralLinkStatusLoaded is the only place that replaces
     * the list afterwards.
     */
    var settingGroups = buildSettingGroups(context)
        private set

    init {
        // Runs after every property above has been initialized, so the load callbacks can already
        // update the state and the groups.
        if (!deferLoad) {
            loadAccountData(context)
        }
    }

    private fun createTwoFactorGroup(context: Context): SettingGroup {
        return TwoFactorSettingsGroup(this, context)
    }

    /**
     * Group with no title resource; buildSettingGroups puts it first when central sync is enabled.
     */
    private fun createMyChartCentralGroup(context: Context) =
        SettingGroup(null, listOf<AccountSettingItem>(
            MyChartCentralSetting(this, context)
        ))

    /**
     * Added only on debug builds, and always as the last group.
     */
    private fun createInternalBuildGroup(context: Context) =
        SettingGroup(
            R.string.wp_account_settings_group_internal_build,
            listOf(
                AppointmentMonitoringSettings(this, context),
                ButtonSandboxSetting(this, context),
                SvgThemeLibrarySettings(this, context),
                TestMoErrorsActionItem(this, context),
                TestOldMoErrorsSetting(this, context),
                ThemeSelectorItem(this, context),
                HealthDataSyncLogsItem(this, context)
            )
        )

    /**
     * The PushNotificationToggleItem in this group is the one that onResume refreshes.
     */
    private fun createNotificationsGroup(context: Context) =
        SettingGroup(
            R.string.wp_account_settings_group_notifications,
            listOf<AccountSettingItem>(
                CommunicationPreferencesItem(this, context),
                PushNotificationToggleItem(this, context),
                PushNotificationsItem(this, context),
                LocationSettings(this, context)
            )
        )

    private fun createAccountManagementGroup(context: Context) =
        SettingGroup(
            R.string.wp_account_settings_account_management_section,
            listOf(
                CentralDataAccessRequestItem(this, context),
                CentralDataAccessResultItem(this, context),
                DeactivateAccountSettings(this, context)
            )
        )

    private fun createPreferencesGroup(context: Context) =
        SettingGroup(
            R.string.wp_account_settings_group_preferences,
            listOf(
                ContactInformationSettings(this, context),
                LanguagePickerSettingsItem(this, context)
            )
        )

    private fun createPreviewFeaturesGroup(context: Context) =
        SettingGroup(
            R.string.wp_account_settings_preview_features,
            listOf<AccountSettingItem>(
                PreviewFeaturesToggleItem(this, context)
            )
        )

    private fun createSignInGroup(context: Context) =
        SettingGroup(
            R.string.wp_account_settings_group_sign_in,
            listOf<AccountSettingItem>(
                LastPasswordChangeItem(this, context),
                PasskeySetting(this, context),
                PasscodeSetting(this, context),
                BiometricSettingsItem(this, context),
                DefaultPersonItem(this, context)
            )
        )

    private fun createDeviceManagementGroup(context: Context) =
        SettingGroup(
            R.string.wp_account_settings_group_device_management,
            listOf<AccountSettingItem>(
                MyDevicesSettingsItem(this, context)
            )
        )

    /**
     * Runs once from the property initializer, so the feature checks are read at construction
     * time. After that, the central group is neither added nor removed here; only
     * onCentralLinkStatusLoaded changes the list.
     */
    private fun buildSettingGroups(context: Context): List<SettingGroup> {
        // You need to provide a valid context to build the settings groups.
        if (context == null) {
            return emptyList()
        }

        val groups = mutableListOf<SettingGroup>()

        // Add the sync group at the top of the list if sync is enabled
        if (isCentralSyncEnabled()) {
            groups.add(createMyChartCentralGroup(context))
        }

        // The setting ordering is:
        // Sign In
        // Preferences
        // Two Factor
        // Preview Features
        // Notifications
        // Device Management
        // Account Management
        // Internal Build
        groups.add(createSignInGroup(context))
        groups.add(createPreferencesGroup(context))
        groups.add(createTwoFactorGroup(context))
        groups.add(createPreviewFeaturesGroup(context))
        groups.add(createNotificationsGroup(context))
        groups.add(createDeviceManagementGroup(context))
        groups.add(createAccountManagementGroup(context))

        // Only include the internal build group when the application API allows it.
        if (getApplicationAPI()?.isDebugBuild() == true) {
            groups.add(createInternalBuildGroup(context))
        }

        return groups
    }

    /**
     * Starts each request whose feature check passes. The device list is always requested, so
     * DeviceInformation sits in activeLoads until its callback runs. The final updateLoadComplete
     * sets loadComplete only if every started request has already stopped; otherwise the last
     * callback to finish does it.
     */
    private fun loadAccountData(context: Context) {
        // Fetch patient preferences if preference editing, communication preferences or preview features are enabled
        val fetchPreferencesOnLoad = AccountSettingsRequests.isPreferencesEditEnabled()
                || AccountSettingsRequests.isCommunicationPreferencesEnabled()
                || WebServer.currentServer?.isFeatureAvailable(SupportedFeature.MYCHART_PREVIEW_FEATURES) == true

        if (fetchPreferencesOnLoad) {
            loadPatientPreferences(context)
        }

        // Grab 2FA details asynchronously from the auth component
        val authCompApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)

        val currentUserContext = WPUser.getUserContext()

        if (currentUserContext != null && authCompApi!!.supportsTwoFactorOptIn(currentUserContext))
        {
            loadTwoFactorInformation(context, authCompApi, currentUserContext)
        }

        if (isCentralSyncEnabled()) {
            loadMyChartCentralStatus(context)
        }

        loadDevices(context)

        updateLoadComplete()
    }

    private fun loadMyChartCentralStatus(context: Context) {
        // With no user context this returns before startLoading, so no MyChartCentralSync entry is
        // left waiting for a callback that will never come.
        WPUser.getUserContext() ?: return

        startLoading(AccountSettingsLoadingEnum.MyChartCentralSync)

        val userContext = WPUser.getUserContext()!!

        val serviceFactory = CentralLinkStatusServiceProvider.getFactory()
        val service = serviceFactory.createService(userContext)
        // A response of another type is treated like an error: it reaches
        // onCentralLinkStatusLoaded as null.
        service.setCompleteListener { centralLinkStatusServiceResponse ->
            onCentralLinkStatusLoaded(
                centralLinkStatusServiceResponse as? GetMyChartCentralLinkStatusResponse,
                context
            )
        }
        service.setErrorListener { onCentralLinkStatusLoaded(null, context) }
        service.run()
    }

    /**
     * Public so preferences can be fetched again on their own. Both callbacks store the result
     * before calling stopLoading. That way refreshSettingStates sees the new value, and
     * updateLoadComplete sees the entry already removed.
     */
    fun loadPatientPreferences(context: Context) {
        startLoading(AccountSettingsLoadingEnum.PatientPreferences)

        AccountSettingsRequests.fetchPatientPreferences(object: AccountSettingsRequests.PreferencesCallback {
            override fun onPreferencesLoaded(preferences: GetPatientPreferencesResponse) {
                patientPreferences.value = preferences
                stopLoading(AccountSettingsLoadingEnum.PatientPreferences)
                refreshSettingStates(context)
                updateLoadComplete()
            }

            override fun onError(info: MyChartError) {
                patientPreferences.value = null
                stopLoading(AccountSettingsLoadingEnum.PatientPreferences)
                refreshSettingStates(context)
                updateLoadComplete()
            }
        })
    }

    /**
     * True only when a server is current and it reports both the central-on and central-sync
     * features.
     */
    private fun isCentralSyncEnabled(): Boolean {
        val server = WebServer.currentServer

        return server != null
                && server.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_ON)
                && server.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_SYNC)
    }

    /**
     * Only ever sets the flag to true, and only while no load is running; each caller runs it
     * after its own stopLoading.
     */
    private fun updateLoadComplete() {
        if (!loadComplete.value && activeLoads.isEmpty()) {
            loadComplete.value = true
        }
    }

    /**
     * Follows the same order as the other loads: store the value, stop loading, refresh the
     * settings, then check completion. The failure callback stores null.
     */
    private fun loadTwoFactorInformation(context: Context, authenticationComponentAPI: IAuthenticationComponentAPI, currentUserContext: UserContext) {
        startLoading(AccountSettingsLoadingEnum.TwoFactorInformation)

        authenticationComponentAPI.loadTwoFactorInformation(
            currentUserContext,
            {
                twoFactorInformation.value = it
                stopLoading(AccountSettingsLoadingEnum.TwoFactorInformation)
                refreshSettingStates(context)
                updateLoadComplete()
            },
            {
                twoFactorInformation.value = null
                stopLoading(AccountSettingsLoadingEnum.TwoFactorInformation)
                refreshSettingStates(context)
                updateLoadComplete()
            }
        )
    }

    /**
     * Only an activated link changes the groups. In that case the last password change item is put
     * in its loading state, and every group holding a SmsEmailTwoFactorSetting is dropped whole,
     * before the refresh, so dropped groups are not refreshed. A null or non-activated response
     * leaves the groups as they are and only sets centralLinkStatus.
     */
    private fun onCentralLinkStatusLoaded(centralLinkStatusServiceResponse: GetMyChartCentralLinkStatusResponse?, context: Context) {
        if (centralLinkStatusServiceResponse != null && centralLinkStatusServiceResponse.isActivatedWithMyChartCentral()) {
            // Takes the first LastPasswordChangeItem from the first group that contains one; if no
            // group has one, the result is null and nothing is flagged.
            val lastPasswordChangeItem = settingGroups
                .firstOrNull { it.settings.any { it is LastPasswordChangeItem } }?.settings
                ?.filterIsInstance<LastPasswordChangeItem>()
                ?.firstOrNull()

            lastPasswordChangeItem?.loadingState?.value = true

            settingGroups = settingGroups.filter { group ->
                group.settings.none {
                    it is SmsEmailTwoFactorSetting
                }
            }
        }

        centralLinkStatus.value = centralLinkStatusServiceResponse
        stopLoading(AccountSettingsLoadingEnum.MyChartCentralSync)
        refreshSettingStates(context)
        updateLoadComplete()
    }

    /**
     * Public so the device list can be reloaded on its own. On success the whole list is rebuilt
     * and swapped into devices; on error devices is left empty.
     */
    fun loadDevices(context: Context) {
        startLoading(AccountSettingsLoadingEnum.DeviceInformation)

        AccountSettingsRequests.listDevices(object: AccountSettingsRequests.DeviceListCallback {
            override fun onDevicesLoaded(response: ParsedResultList<Device>) {
                val devicesList = mutableListOf<Device>()

                // The match uses Device's own equals. A match copies the server's fields into the
                // local device object and stores its push notification status.
                for (device in response.getItems()) {
                    // Update the local copy of this device with the server's copy.
                    if (device == ThisDevice.getDevice()) {
                        ThisDevice.getDevice().copyFrom(device)
                        ThisDevice.savePnStatus(device.getPnStatus())
                    }
                    devicesList.add(device)
                }

                // The list is filled only after every device has been checked, so devices changes
                // through one clear and one addAll.
                devices.clear()
                devices.addAll(devicesList)

                // Runs after devices holds the new list and before stopLoading, with this manager
                // passed in.
                MyDevicesSettingsItem.showSecurityWarnings(context, this@AccountSettingsManager)
                stopLoading(AccountSettingsLoadingEnum.DeviceInformation)
                refreshSettingStates(context)
                updateLoadComplete()
            }

            override fun onError(error: MyChartError) {
                devices.clear()
                stopLoading(AccountSettingsLoadingEnum.DeviceInformation)
                refreshSettingStates(context)
                updateLoadComplete()
            }
        })
    }

    /**
     * Groups are visited in list order, and each group's refreshState runs only after all of its
     * own settings have refreshed.
     */
    fun refreshSettingStates(context: Context) {
        for (group in settingGroups) {
            for (setting in group.settings) {
                setting.refresh(context)
            }
            group.refreshState(context)
        }
    }

    /**
     * Internal builds (the same check that adds the internal build group) show every group and
     * setting, available or not.
     */
    /** A restricted (proxy subject only) account can't change its push notification settings. */
    fun isLocked(): Boolean = WPUser.getCurrentUser()?.isRestrictedToProxySubjectAccess() == true

    /**
     * Returns false when no application API is available.
     */
    fun hasFullAccess(): Boolean {
        return getApplicationAPI()?.isDebugBuild() == true
    }

    /** Lets the push notification toggles re-read their state each time the screen resumes. */
    fun onResume(context: Context) {
        for (group in settingGroups) {
            group.settings.filterIsInstance<PushNotificationToggleItem>().forEach { it.onResume(context) }
        }
    }

    /**
     * Clears the data that loadAccountData fills, then starts it again. centralLinkStatus and
     * settingGroups are not reset, so groups dropped for an activated central link stay dropped.
     */
    internal fun reload(context: Context) {
        // Delete Everything
        patientPreferences.value = null
        twoFactorInformation.value = null
        devices.clear()
        loadAccountData(context)
    }

    /**
     * Only the first id of a cycle (when the set was empty before the add) raises busy, sets the
     * mark to now plus 750 ms and schedules a 750 ms timer; later ids just join the set. For
     * example, a load that starts at 0 ms and is still running at 750 ms gets the spinner, while
     * one that stops at 300 ms never does.
     */
    fun startLoading(id: AccountSettingsLoadingEnum = AccountSettingsLoadingEnum.Other) {
        lock.acquireUninterruptibly()

        val firstAdd = activeLoads.isEmpty()

        activeLoads.add(id)

        if (!firstAdd) {
            lock.release()
            return
        }

        busy.value = true

        loadingStartMark = TimeSource.Monotonic.markNow() + 750.milliseconds
        val timer = Timer()
        timer.schedule(object: TimerTask() {
            override fun run() {
                lock.acquireUninterruptibly()

                if (activeLoads.isNotEmpty()) {
                    val startMark = loadingStartMark
                    // The mark check lets a newer cycle override an older timer. For example:
                    // start at 0, stop at 200, start again at 600 moves the mark to 1350. The
                    // first timer fires at 750, finds a load running but a mark still in the
                    // future, and leaves the spinner off. The second timer shows it at 1350.
                    if (startMark != null && startMark <= TimeSource.Monotonic.markNow()) {
                        showSpinner.value = true
                    }
                }

                lock.release()
            }

        }, 750L)

        lock.release()
    }

    /**
     * Removing an absent id leaves the set unchanged, but busy is still recomputed. Only the call
     * that empties the set schedules the hide timer, and only if a cycle mark exists.
     */
    fun stopLoading(id: AccountSettingsLoadingEnum = AccountSettingsLoadingEnum.Other) {
        lock.acquireUninterruptibly()

        val lastRemove: Boolean
        activeLoads.remove(id)
        lastRemove = activeLoads.isEmpty()
        busy.value = !lastRemove

        val startMark = loadingStartMark
        if (lastRemove && startMark != null) {
            // Since startMark is the cycle start plus 750 ms, the delay works out to 1250 ms minus
            // the time since the cycle began. If loads end at 900 ms, the delay is 350 ms, so the
            // spinner hides at 1250 ms after about 500 ms on screen. If loads end at 2000 ms, the
            // delay of -750 ms is clamped to 0 and the spinner hides at once.
            var remainingTime =
                500.milliseconds - (TimeSource.Monotonic.markNow() - startMark)
            if (remainingTime < Duration.ZERO) {
                remainingTime = Duration.ZERO
            }

            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    lock.acquireUninterruptibly()
                    // A load started before this timer fires keeps the spinner up. The mark is
                    // cleared only when a spinner was actually hidden.
                    if (activeLoads.isEmpty()) {
                        if (showSpinner.value) {
                            showSpinner.value = false
                            loadingStartMark = null
                        }
                    }
                    lock.release()
                }
            }, remainingTime.inWholeMilliseconds)

            lock.release()
            return
        }

        lock.release()
    }
}
