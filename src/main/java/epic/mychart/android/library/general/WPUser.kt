package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap

import com.brivitra.patientengagement.authentication.login.models.IFeatureBit
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.interfaces.IWPPatient
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener
import epic.mychart.android.library.api.interfaces.IWPUser
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLookup
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.timer.DeviceTimer
import epic.mychart.android.library.timer.SessionTimer
import epic.mychart.android.library.utilities.AuditLogger
import epic.mychart.android.library.webapp.LoginTokenRequester
import epic.mychart.android.library.webapp.WebAppSessions

import java.lang.reflect.Type

/**
 * WPUser handles holding the current authenticated user in memory.
 */
class WPUser : MyChartUser(), IWPUser, GsonUtil.IGsonTypeAdapter {

    /**
     * @see IWPUser.getPhoto
     */
    override fun getPhoto(context: Context?, loadFromServer: Boolean, listener: IWPPersonPhotoListener?): Bitmap? {
        return PersonPhotos.loadBitmapWithListener(context, this, loadFromServer, listener)
    }

    /**
     * @see [IWPUser.getPhoto]
     */
    override fun getPhoto(context: Context?, loadFromServer: Boolean, listener: IImageLoaderListener?): Bitmap? {
        return PersonPhotos.loadBitmap(context, this, loadFromServer, listener)
    }

    /**
     * gets the proxy patient info, or returns null if there is none
     *
     * @return proxy patient if in a proxy state
     */
    fun getProxyPatient(): WPPatient? {
        // With proxyIndex unset (-1), this is null.
        return getPatientAt(proxyIndex)
    }

    /**
     * @see IWPUser.asPatient
     */
    override fun asPatient(): IWPPatient? {
        return getPatient() as IWPPatient?
    }

    override fun getAccountId(): String = accountId

    /**
     * @see IWPUser.asUser
     */
    override fun asUser(): WPUser {
        return this
    }

    /**
     * @return true if the user has no patient access of their own or a patient other than the
     * first is selected.
     */
    fun hasProxyContext(): Boolean {
        // The first entry is treated as the user's own record, so only an index above 0 counts as
        // a proxy.
        return !isPatient || proxyIndex > 0
    }

    /**
     * Marks whether the user is fully authenticated or not.
     */
    fun setFullyAuthenticated(fullyAuthenticated: Boolean) {
        this.fullyAuthenticated = fullyAuthenticated
    }

    /**
     * @return whether the user is fully authenticated.
     */
    fun isFullyAuthenticated(): Boolean {
        return fullyAuthenticated
    }

    /**
     * Gets the patient at the given index, or this user if there is no patient there.
     *
     * @param index The index of the desired person in the patient data list.
     */
    fun getPersonOrSelf(index: Int): MyChartPerson {
        return this.getPatientAt(index) ?: this
    }

    /**
     * @return the patient data list typed as patients.
     */
    fun getPatientList(): MutableList<WPPatient> {
        // The cast does not check each element. getPatientAt checks each entry's type before
        // returning it.
        return patientData as MutableList<WPPatient>
    }

    /**
     * @return the color index for the user.
     */
    override fun getColor(context: Context): Int {
        val patient = getPatient()
        // When the user has a patient record, its color is used, so the user and that record show
        // the same color.
        return if (patient != null) {
            patient.getColor(context)
        } else {
            PersonPhotos.themeColorIndex(context, this)
        }
    }

    /**
     * @return the feature load status of this user's account.
     */
    override fun getFeatureLoadStatus(): IAuthenticationComponentAPI.FeatureLoadStatus {
        return getFeatureStatusForAccount(accountId)
    }

    /**
     * @return the proxy bubble text color for the user.
     */
    override fun getTextColor(context: Context): Int {
        val patient = getPatient()
        return if (patient != null) {
            patient.getTextColor(context)
        } else {
            PersonPhotos.accountColor(context, this)
        }
    }

    /**
     * Gets a specific patient given their index in the patient data list.
     *
     * @param index The index of the desired patient in the patient data list, or -1 for none.
     *
     * @return The patient in the specified spot.
     */
    fun getPatientAt(index: Int): WPPatient? {
        // Only -1 is handled as unset. Callers must pass -1 or a non-negative index. An index at
        // or past the end returns null, for example index 2 with 2 entries.
        if (index == -1 || patientData.isEmpty() || patientData.size <= index) {
            return null
        }

        val patient = patientData[index]
        // An entry that is not a WPPatient gives null instead of causing a failed cast.
        return if (patient is WPPatient) {
            patient
        } else {
            null
        }
    }

    override fun hasSecurityPoint(feature: String): Boolean {
        val patient = getPatient()
        // The feature check uses the user's patient record when there is one, and falls back to
        // the user's own feature information.
        return ((patient as? MyChartPatient) ?: this).featureInformation.featureEnabled(feature)
    }

    override fun isProxySubject(): Boolean {
        // The user is never a proxy subject of themselves.
        return false
    }

    override fun isTimeout(): Boolean {
        return DeviceTimer.isTimedOut()
    }

    override fun modifyBuilder(builder: GsonBuilder) {
        // Registering this deserializer makes every parsed WPUser get an initial proxyIndex.
        builder.registerTypeAdapter(WPUser::class.java, UserDeserializer())
    }

    override fun setToken(token: String, tokenType: TokenType) {
        // The token is stored before the session timer restarts.
        super.setToken(token, tokenType)

        //We are now re-authorized with the authentication credentials, start refreshing the timer
        //again.
        SessionTimer.restart()
    }

    override fun updatePhoto(photo: Bitmap?) {
        super.updatePhoto(photo)
        //Remove from cache so new photo can be loaded
        ImageLoader.evictFromCache(PersonPhotoDataSource(this, null, null))
    }

    /**
     * Switches the current proxy context.  This logs the switch, sends the
     * "ACTION_PROXY_CONTEXT_CHANGED" broadcast and refreshes web sessions.
     *
     * @param context The context.
     * @param index The index of patient requested in the patient data list.
     */
    fun switchProxyContext(context: Context?, index: Int) {
        //Don't do anything if we're already at the requested index
        if (proxyIndex == index) {
            // Selecting the same index again writes no audit entries, sends no broadcast and
            // switches no sessions.
            return
        }

        // An unset index (-1) is excluded, even though hasProxyContext is true for a user with no
        // patient record.
        val isCurrentContextProxy = (proxyIndex >= 0) && hasProxyContext()

        if (isCurrentContextProxy) {
            AuditLogger.addEntry(AuditLogEntry(AuditUtil.LogType.ProxyExit, AuditUtil.CommandActionType.Get, "Leaving proxy context"), true)
        }

        val newPatient: WPPatient? = getPatientAt(index)

        if (newPatient != null) {

            //Log the switch into the new context.

            val contextToLogString = if (newPatient.accountIdType === IAuthenticationComponentAPI.IDType.REL_ID)
                "Relationship_ID="
            else
                "WPR_ID="
            // An index with no patient behind it writes no switch entry, but proxyIndex is still
            // set to it below.
            val log = AuditLogEntry(AuditUtil.LogType.SwitchContext, AuditUtil.CommandActionType.Get, contextToLogString + newPatient.accountId, true)
            AuditLogger.addEntry(log, true)

            // The proxy check compares against the static current user, not against this instance.
            if (newPatient.isProxySubject()) {
                AuditLogger.addEntry(AuditLogEntry(AuditUtil.LogType.ProxyEnter, AuditUtil.CommandActionType.Get, "Entering proxy context"), true)
            }

        }

        //Make sure we have all audit logs written immediately when context is switched.
        AuditLogger.flush()

        //Mark the new proxy index
        proxyIndex = index

        // Force a MyChart Now refresh
        val myChartNowComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI::class.java) as IMyChartNowComponentAPI?
        myChartNowComponentAPI?.refresh()

        // Clear cached external account data.
        ExternalAccountLookup.clearCache()


        //Broadcast the context change
        if (context != null) {
            // Without a context, the broadcast and the session switch below are both skipped,
            // while proxyIndex still changes.
            BroadcastManager.sendBroadcastAction(context, "com.brivitra.patientengagement.core.broadcast.WebViewBroadcasts#ACTION_PROXY_CONTEXT_CHANGED")
        }

        if (context != null) {
            // The restriction is read from the static current user, which may differ from this
            // instance.
            val user = currentUser
            if (user != null && user.isRestrictedToProxySubjectAccess()) {
                // proxyIndex already holds the new index at this point.
                WebAppSessions.switchRestrictedSessions(context, proxyIndex)
            } else {
                WebAppSessions.switchSessions(context, proxyIndex)
            }
        }

    }

    /**
     * Custom deserializer for WPUser that sets the initial proxy index.
     */
    private class UserDeserializer : JsonDeserializer<WPUser> {
        override fun deserialize(jsonElement: JsonElement?, type: Type?, deserializationContext: JsonDeserializationContext?): WPUser {
            // After parsing, the first entry is selected if the user is a patient. Otherwise the
            // index is -1, meaning nothing is selected.
            val user = GsonUtil.getGson().fromJson(jsonElement, WPUser::class.java)

            user.proxyIndex = if (user.isPatient) 0 else -1
            return user
        }
    }

    companion object {

        /**
         * This is the single process-wide holder. It is null until setCurrent is given a user.
         */
        private var currentUser: WPUser? = null

        /**
         * Gets the feature load status for the patient with the given account ID in the current
         * user's patient list.
         *
         * @param accountId The account ID for which to get the feature status.
         * @return The feature load status for the account, or UNKNOWN if it is not found.
         */
        @JvmStatic
        fun getFeatureStatusForAccount(accountId: String): IAuthenticationComponentAPI.FeatureLoadStatus {
            // The first patient whose accountId matches wins. Using useCache true reads the stored
            // status and avoids calling back into this method.
            getCurrentUser()?.let { curUser ->
                val patient = curUser.getPatientList().firstOrNull { it.accountId == accountId }
                patient?.let { patient ->
                    return patient.loadFeatureStatus(useCache = true)
                }
            }

            // This is the result when there is no current user or no patient with that account ID.
            return IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN
        }

        /**
         * Returns the patient context in the current user's patient list at the index passed in as a parameter.
         *
         * @param index the index of a patient in current user's patient list.
         * @return the patient context at the index passed in as parameter
         */
        @JvmStatic
        fun getPatientContextAt(index: Int): PatientContext? {
            // The result is null for -1, for an out-of-range index or for an entry that is not a
            // WPPatient.
            return getCurrentUser()?.getPatientAt(index)?.let { createPatientContext(it) }
        }

        /**
         * Creates the patient context for the given patient of the current user.
         */
        fun createPatientContext(patient: MyChartPatient): PatientContext? {
            return ContextProvider.getInstance().getPatientContext(WebServer.currentServer, getCurrentUser(), patient)
        }

        /**
         * Gets the authentication status of the current user.
         */
        @JvmStatic
        fun getAuthenticationStatus(): WPAPIAuthenticationStatus {
            // A missing user, a missing server or a device timeout ranks above the
            // full-authentication flag.
            if (getCurrentUser() == null || WebServer.currentServer == null || DeviceTimer.isTimedOut()) {
                return WPAPIAuthenticationStatus.NOT_AUTHENTICATED
            }

            if (getCurrentUser()?.isFullyAuthenticated() == true) {
                return WPAPIAuthenticationStatus.FULLY_AUTHENTICATED
            }

            //If the user is not fully authenticated we are in a limited access case.
            return WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION
        }

        /**
         * Gets the patient context for the current user's currently selected proxy context.  This
         * will return null if the current user or the patient context are null.
         */
        @JvmStatic
        fun getSelectedPatientContext(): PatientContext? {
            return WPUser.getCurrentUser()?.getProxyPatient()?.let { createPatientContext(it) }
        }

        /**
         * Gets the selected patient from the current user.  This will return null if there is no
         * current user or no patient at the selected index.
         */
        @JvmStatic
        fun getSelectedPatient(): WPPatient? {
            return WPUser.getCurrentUser()?.getProxyPatient()
        }

        /**
         * Gets the selected patient, or a new patient if none is selected.
         */
        @JvmStatic
        fun getSelectedPatientOrNew(): WPPatient {
            // The new patient is not added to any list.
            return getSelectedPatient() ?: WPPatient()
        }

        /**
         * Retrieves the selected person relative to the current switched proxy context.
         *
         * @return The patient in context or the user, or null if there is no current user.
         */
        @JvmStatic
        fun getSelectedPerson(): MyChartPerson? {
            // When nothing is selected, the user is returned in place of a patient.
            return getCurrentUser()?.getProxyPatient() ?: getCurrentUser()
        }

        /**
         * Retrieves the selected person relative to the current switched proxy context.
         *
         * @return The patient in context or the user, or a new person if there is no current user.
         */
        @JvmStatic
        fun getSelectedPersonOrNew(): MyChartPerson {
            return getSelectedPerson() ?: MyChartPerson()
        }

        /**
         * @return the selected proxy index of the current user, or 0 if there is no current user.
         */
        @JvmStatic
        fun getProxyIndex(): Int {
            // With no user this gives 0, while an existing user with nothing selected gives -1.
            return getCurrentUser()?.proxyIndex ?: 0
        }

        /**
         * Retrieves the user context of the current user.
         *
         * @return A user context.
         */
        @JvmStatic
        fun getUserContext(): UserContext? {
            return ContextProvider.getInstance().getUserContext(WebServer.currentServer, getCurrentUser())
        }

        /**
         * Gets the security point access for given security point and proxy subject.
         *
         * @param securityPoint    String that uniquely identifies the type of access being granted.
         * @param proxySubject     The Person which needs to have access.
         * @return True if the proxy subject has access for the specified security point.
         */
        @JvmStatic
        fun hasPersonSecurityPoint(securityPoint: String?, proxySubject: IWPPerson?): Boolean {
            // A null security point is checked as "". A person that is not an IPEPerson always
            // gives false.
            return (proxySubject as? IPEPerson)?.hasSecurityPoint(securityPoint ?: "") ?: false
        }

        /**
         * Gets the security point access for given security point and proxy subject.
         *
         * @param securityPoint    String that uniquely identifies the type of access being granted.
         * @param proxySubject     The Person which needs to have access.
         * @return True if the proxy subject has access for the specified security point.
         */
        @JvmStatic
        fun hasPatientSecurityPoint(securityPoint: String?, proxySubject: WPPatient?): Boolean {
            return proxySubject?.hasSecurityPoint(securityPoint ?: "") ?: false
        }

        /**
         * Sets the current user. The external account info cached for the previous one is cleared.
         */
        @JvmStatic
        fun setCurrent(user: WPUser?) {
            currentUser = user
            ExternalAccountLookup.clearCache()
        }

        /**
         * Gets the security point access for given security point and proxy subject.
         *
         * @param securityPoint    String that uniquely identifies the type of access being granted.
         * @param proxySubject     The Person which needs to have access.
         * @return True if the proxy subject has access for the specified security point.
         */
        @JvmStatic
        fun hasUserSecurityPoint(securityPoint: String?, proxySubject: WPUser?): Boolean {
            return proxySubject?.hasSecurityPoint(securityPoint ?: "") ?: false
        }

        /**
         * Checks whether the given feature is available to the current user.
         *
         * @param featureBit Feature we want to check.
         * @return true if the feature is available for the current user.
         */
        @JvmStatic
        fun isFeatureAvailable(featureBit: IFeatureBit): Boolean {
            return MyChartPerson.featureAvailable(featureBit, getCurrentUser())
        }

        /**
         * Checks whether the given feature bit is available to the current user.
         */
        @JvmStatic
        fun hasFeatureBit(featureBit: IFeatureBit): Boolean = isFeatureAvailable(featureBit)

        /**
         * @return True if the given person has the specified security point.
         */
        @JvmStatic
        fun checkUserSecurityPoint(securityPoint: String?, person: MyChartPerson?): Boolean =
            MyChartPerson.hasSecurityPoint(securityPoint, person)

        /**
         * Determines whether the web app is enabled.
         *
         * @return true if the web app is enabled
         */
        @JvmStatic
        fun isWebAppEnabled(requireFullAuth: Boolean): Boolean {
            return LoginTokenRequester.isWebAppEnabled(requireFullAuth)
        }

        /**
         * Finds person by id
         *
         * @param id the ID or encrypted ID of the person to search for
         * @return a matched person.  null if not found
         */
        @JvmStatic
        fun findPersonById(id: String?): IPEPerson? {
            // A null or blank id returns null without building a user context.
            if (StringUtils.isNullOrWhiteSpace(id)) {
                return null
            }

            val userContext = getUserContext() ?: return null

            val peopleList = userContext.getPersonList() ?: return null

            for (person in peopleList) {
                // Both the plain and the encrypted identifier are matched, and the first person
                // that matches is returned.
                if (person.getIdentifier() == id || person.getEncryptedIdentifier() == id) {
                    return person
                }
            }

            //could not find person
            return null
        }

        @JvmStatic
        fun getCurrentUser(): WPUser? {
            return currentUser
        }

        @JvmStatic
        fun getCurrentUserOrNew(): WPUser {
            // The new user is not stored as the current user.
            return getCurrentUser() ?: WPUser()
        }
    }

    /**
     * Whether the user is fully authenticated.
     */
    private var fullyAuthenticated = false

    /**
     * Represents the index of the patient currently being viewed.
     *
     * If a value of -1 exists, this representation is unset.
     */
    private var proxyIndex: Int = -1
}
