/*
 * Turns a server authentication result into app-wide session state and keeps the signed-in user's
 * patient list in step with later server payloads. applyAuthenticateResponse converts the
 * response's user and patients into WPUser/WPPatient, installs that user as current, then pushes
 * server settings into the web server, managers, timers and caches. syncPatientAccesses and
 * updatePatientAccesses both convert patients and persist them through storePatientAccesses. Only
 * the sync path compares old and new lists, broadcasts changes and then launches ensureWebSession
 * on the process lifecycle scope.
 */
package epic.mychart.android.library.utilities

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import epic.mychart.android.library.alerts.AlertManager
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.WPPatient
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.PreLoginUtils
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.springboard.SpringboardManager
import epic.mychart.android.library.timer.DeviceTimer
import epic.mychart.android.library.timer.SessionTimer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import kotlinx.coroutines.launch

/**
 * Shared helpers for establishing a post-authentication session.
 */
internal object LoginSessionHelper {

    /**
     * Ensures a web session has been established for the current user and patient context.
     */
    private suspend fun ensureWebSession(context: Context) {
        val currentPatientContext = WPUser.getSelectedPatientContext()
        val status = currentPatientContext?.patient?.featureLoadStatus
        // A patient whose features are still loading or have failed gets no web session from this
        // call.
        if (status == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING ||
            status == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED
        ) {
            return
        }
        // Suspends until the web session manager reports readiness; a new session is started only
        // when it reports false and a user context exists.
        val ready = WebSessionManager.awaitWebSessionReady()
        if (!ready) {
            val user = WPUser.getUserContext()
            if (user == null) {
                return
            }
            WebSessionManager.startSession(context, user, WPUser.getSelectedPatientContext())
        }
    }

    /**
     * Applies the global side effects of a successful server authentication:
     * current user, server metadata, springboard reset, caches, alerts, timers, etc.
     * Sets [WPUser.setCurrent] with the [MyChartUser] parsed into [WPUser].
     */
    @JvmStatic
    fun applyAuthenticateResponse(
        context: Context,
        newAuthResponse: AuthenticateResponse,
        webServer: WebServer
    ) {
        val serverData = newAuthResponse.serverData
        val myChartUser = newAuthResponse.userData
        // Round-trips the user through Gson JSON so the same data comes back as a WPUser instance
        // that the rest of the app works with.
        val modeledUser = GsonUtil.getGson(WPUser::class.java).run {
            fromJson(toJson(myChartUser), WPUser::class.java)
        } as WPUser
        // Each patient is round-tripped separately so the stored list holds WPPatient objects
        // rather than the payload's patient type.
        val patients = modeledUser.patientData.map { patient ->
            val patientGson = GsonUtil.getGson(WPPatient::class.java)
            patientGson.fromJson(patientGson.toJson(patient), WPPatient::class.java)
        }
        modeledUser.patientData = patients.toMutableList<MyChartPatient>()
        // Writes the converted user back into the response, so callers still holding
        // newAuthResponse see the same object that becomes current.
        newAuthResponse.userData = modeledUser
        // Set before the lines below, which read the current user through WPUser (for example
        // isFeatureAvailable) and PreLoginUtils.
        WPUser.setCurrent(modeledUser)
        MyChartManager.setServerUrl(webServer.url)
        InlineEducationContextProvider.getInstance().loadEnabledTypes(serverData.educationContentSourceFlags)
        MyChartManager.setOrganization(webServer)
        CustomStrings.setCustomLoginUrl(webServer.androidCustomLoginUrl)
        // The server's primary locale is applied only when it is non-empty and the user holds the
        // MOBILESERVERLOCALESETTINGS security point; the !! relies on that null check.
        if (!StringUtils.isNullOrEmpty(serverData.serverPrimaryLocale) && modeledUser.hasSecurityPoint("MOBILESERVERLOCALESETTINGS")) {
            webServer.primaryLocale = PELocale.fromIdentifier(serverData.serverPrimaryLocale!!)
        }
        val defaultLocale = serverData.defaultLocale
        val allowedLocales = serverData.allowedLocales
        // A default and a non-empty allowed list are both needed, plus the same security point;
        // otherwise locale settings are initialised with nulls.
        if (!StringUtils.isNullOrEmpty(defaultLocale) && allowedLocales != null && allowedLocales.isNotEmpty()
            && modeledUser.hasSecurityPoint("MOBILESERVERLOCALESETTINGS")
        ) {
            webServer.initLocaleSettings(
                context,
                PELocale.fromIdentifier(defaultLocale!!),
                PELocale.fromIdentifiers(allowedLocales)
            )
        } else {
            webServer.initLocaleSettings(context, null, null)
        }
        webServer.isPasskeyEnabled = serverData.isUsingBluetoothBeacons
        webServer.setSuppressLogin(serverData.isFinlandEnv)
        webServer.setHasCustomTheme(serverData.showNonProductionWarning)
        webServer.setReviewEnabled(serverData.requiresCopyrightLink)
        webServer.setTechnology(serverData.webServerTechnology)
        MyChartManager.setRedirectToHomeUrl(modeledUser.homeUrl)
        DeviceTimer.setTimeout(serverData.deviceTimeout)
        SessionTimer.setTimeout(serverData.ticketTimeout)
        SpringboardManager.reset()
        AlertManager.getInstance().reset()
        FileUtil.clearTemporaryFiles(context)
        FileUtil.clearOrphanedFilesOnce(context)
        // orEmpty turns a missing allowedLocales into an empty list instead of failing.
        webServer.setAllowedLocales(ArrayList(serverData.allowedLocales.orEmpty()))
        PreLoginUtils.setWebServer(context, webServer)
        PreLoginUtils.switchOrganization(webServer, modeledUser)
        PreLoginUtils.configureInterconnectUrl()
        if (WPUser.isFeatureAvailable(EpicServicesAvailable2019.H2GAffiliateBranding)) {
            PreLoginUtils.setAffiliateBranding()
        }
        LinkedOrganizationStorage.checkForServerUrlChanges(
            context,
            CustomStrings.getOrgId(),
            MyChartManager.getUrlForWebServices()
        )
    }

    /**
     * Persists [patients] via [storePatientAccesses], then compares them against the previous patient accesses,
     * notifies broadcast receivers if they have changed and, in that case, ensures a web session.
     */
    @JvmStatic
    fun syncPatientAccesses(patients: List<MyChartPatient>, context: Context, accessVersion: String?) {
        // Any failed guard here returns before anything is stored, unlike updatePatientAccesses,
        // which always stores.
        if (!WPUser.isFeatureAvailable(EpicServicesAvailable2024.PATIENT_ACCESS_UPDATES)) {
            return
        }
        val mychartRefAPI = getMyChartRefAPI()
        if (mychartRefAPI?.isDynamicPatientAccessListEnabled(context) != true) {
            return
        }
        val user = WPUser.getCurrentUser()
        if (user == null) {
            return
        }
        val newPatients = ArrayList<WPPatient>()
        (user.patient as? WPPatient)?.let(newPatients::add)
        val converted = patients.map { patient ->
            val patientGson = GsonUtil.getGson(WPPatient::class.java)
            patientGson.fromJson(patientGson.toJson(patient), WPPatient::class.java)
        }
        newPatients.addAll(converted)
        // Read before storePatientAccesses replaces the user's patientData, so the comparison
        // below has the earlier state to work from.
        val oldPatients = user.getPatientList()
        storePatientAccesses(newPatients, accessVersion)
        if (notifyPatientAccessChanges(context, oldPatients, newPatients)) {
            // ensureWebSession is a suspend function, so it is launched on the process-wide
            // lifecycle scope instead of blocking this non-suspending caller.
            ProcessLifecycleOwner.get().lifecycleScope.launch {
                ensureWebSession(context)
            }
        }
    }

    /**
     * Persists patient accesses and access version from [MyChartPatient] payloads.
     */
    @JvmStatic
    fun updatePatientAccesses(patients: List<MyChartPatient>, accessVersion: String?) {
        // Stores whatever the payload holds, with no feature checks, no prepended self patient and
        // no change broadcast.
        val newPatients = patients.map { patient ->
            val patientGson = GsonUtil.getGson(WPPatient::class.java)
            patientGson.fromJson(patientGson.toJson(patient), WPPatient::class.java)
        }
        storePatientAccesses(newPatients, accessVersion)
    }

    /**
     * Broadcasts updates if patient accesses have changed and returns whether they changed.
     */
    private fun notifyPatientAccessChanges(context: Context, oldList: List<WPPatient>, newList: List<WPPatient>): Boolean {
        val shouldNotify: Boolean
        var featureStatusOrLoginChanged = false
        var nameOrLabelChanged = false
        // Two empty lists count as unchanged. One empty and one non-empty list falls to the size
        // check.
        if (oldList.isEmpty() && newList.isEmpty()) {
            shouldNotify = false
        } else if (oldList.size != newList.size) {
            // A size difference, such as 2 old entries against 3 new, sets both flags, so both
            // broadcasts are sent.
            shouldNotify = true
            featureStatusOrLoginChanged = true
            nameOrLabelChanged = true
        } else {
            // Lists of equal size are compared position by position, so the same patients in a new
            // order count as identifier changes.
            oldList.forEachIndexed { index, oldPatient ->
                val newPatient = newList[index]
                if (oldPatient.getIdentifier() != newPatient.getIdentifier()) {
                    nameOrLabelChanged = true
                    featureStatusOrLoginChanged = true
                    // Leaves only this index's checks, like continue. Later positions are still
                    // compared, but both flags are already set.
                    return@forEachIndexed
                }
                // Feature status is compared through loadFeatureStatus(true) on each patient, not
                // through a stored field.
                if (oldPatient.loadFeatureStatus(true) != newPatient.loadFeatureStatus(true)) {
                    featureStatusOrLoginChanged = true
                }
                if (oldPatient.getNickname() != newPatient.getNickname()) {
                    nameOrLabelChanged = true
                }
                if (oldPatient.getFullname() != newPatient.getFullname()) {
                    nameOrLabelChanged = true
                }
            }

            // Any single change, such as a nickname alone, is enough to notify.
            shouldNotify = featureStatusOrLoginChanged || nameOrLabelChanged
        }
        if (shouldNotify) {
            val updatedIntent = Intent("patientAccessesUpdated")
            BroadcastManager.sendBroadcast(context, updatedIntent)
            if (nameOrLabelChanged) {
                // The personal-preferences broadcast goes out only when names, labels or identity
                // changed; a feature-status-only change sends just the first one.
                val preferencesIntent = Intent("com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED")
                BroadcastManager.sendBroadcast(context, preferencesIntent)
            }
        }
        return shouldNotify
    }

    /**
     * Updates persisted patient data and kicks off downstream provider updates.
     */
    private fun storePatientAccesses(newPatientList: List<WPPatient>, accessVersion: String?) {
        val current = WPUser.getCurrentUser()
        // Without a current user nothing is persisted, but the Bluetooth refresh below still runs.
        if (current != null) {
            // Replaces the user's list outright instead of merging it. The same list then goes to
            // ContextProvider together with the current server.
            current.patientData = newPatientList.toMutableList<MyChartPatient>()
            val server = WebServer.currentServer
            ContextProvider.getInstance().setPatientsForUser(server, WPUser.getCurrentUser(), newPatientList)
            current.accessVersion = accessVersion
        }
        // The linked account is refreshed only when the Bluetooth device feature is on and a link
        // exists for the current organization and patient.
        if (BaseFeatureType.BLUETOOTH_DEVICE_CONNECTION.isFeatureEnabled()) {
            LinkedOrganizationStorage.mapForCurrentOrgAndPatient?.let { pair ->
                ExternalAccountLinker.refreshAccountInfo(pair.linkId, FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)
            }
        }
    }
}
