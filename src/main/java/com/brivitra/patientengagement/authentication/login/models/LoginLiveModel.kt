package com.brivitra.patientengagement.authentication.login.models

import android.app.Application
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginLoader
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class LoginLiveModel(application: Application): LiveModel(application), IOrganizationUpdateListener {
    /**
     * Keyed by exact orgId. Cleared references are skipped when notifying but never removed, and
     * adding the same listener twice notifies it twice.
     */
    private val orgUpdateListeners = mutableMapOf<String, MutableList<WeakReference<IOrganizationUpdateListener>>>() //Add one at a time when the user selects an organization
    /**
     * Only one main listener is held; setting another replaces it.
     */
    private var mainOrgUpdateListener = WeakReference<IOrganizationUpdateListener?>(null) //Add entire list at once

    var isEditingOrganizations = false

    var myChartCentralPhonebookOrgs : List<OrganizationLogin> = emptyList()
        private set

    var phonebookOrgs : List<OrganizationLogin> = emptyList()
        /**
         * Every assignment, including emptyList(), rebuilds favoriteOrgs, which also pauses the
         * session.
         */
        private set (list) {
            field = list
            rebuildFavoriteOrgs()
        }

    var favoriteOrgs : List<OrganizationLogin> = emptyList()

    private val fetchOrganizationsMutex = Mutex()

    /**
     * Enum for indicating the result of a call to fetchOrganizations
     */
    enum class FetchResult {
        SUCCESS,
        FAILURE,
        CANCELED
    }

    /**
     * Fetches the list of Organizations.
     * Pass in phonebookInvalidated if the previous loading status should be ignored and the fetch should proceed.
     */
    @JvmOverloads
    fun fetchOrganizations(context: Context?, lifecycleOwner: LifecycleOwner, phonebookInvalidated: Boolean = false) {
        // The launch is tied to the owner's lifecycle and its result is discarded.
        lifecycleOwner.lifecycleScope.launch { fetchOrganizations(context, phonebookInvalidated) }
    }
    /**
     * The mutex serializes fetches for both phonebooks. A caller that waited behind a successful
     * fetch sees SUCCESS and returns without reloading, unless phonebookInvalidated is set.
     */
    suspend fun fetchOrganizations(context: Context?, phonebookInvalidated: Boolean = false, fetchOnlyMyChartCentralPhonebook:Boolean = false, clearESFavorites: Boolean = false): FetchResult = fetchOrganizationsMutex.withLock {
        // With no hosting API the loading status is left unchanged.
        val authHostingApi = authHostingApi ?: return FetchResult.FAILURE
        // Current loading status for the default or MyChart Central organizations
        val currentLoadingStatus = { if (fetchOnlyMyChartCentralPhonebook) myChartCentralLoadingStatus else loadingStatus }
        val updateLoadingStatus: (LoadingStatus) -> Unit = { newStatus ->
            if (fetchOnlyMyChartCentralPhonebook) {
                myChartCentralLoadingStatus = newStatus
            } else {
                loadingStatus = newStatus
            }
        }
        // LOADING, FAILURE and CANCELED all allow a new fetch; only SUCCESS is skipped.
        if (currentLoadingStatus() != LoadingStatus.SUCCESS || phonebookInvalidated) { //ignore call to fetch Organizations if previous loading status was a success and the default phonebook was not invalidated
            if (clearESFavorites && !fetchOnlyMyChartCentralPhonebook) {
                // Favorites are cleared only when the server type is MULTI_INSTANCE. Assigning
                // phonebookOrgs also rebuilds favoriteOrgs through its setter.
                getApplicationAPI()
                    ?.takeIf { it.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.MULTI_INSTANCE) }
                    ?.let {
                        phonebookOrgs = emptyList()
                        authHostingApi.clearFavoriteOrganizations()
                    }
            }
            updateLoadingStatus(LoadingStatus.LOADING)

            // handlePhonebookResult resumes the continuation exactly once on every path. A path
            // that never resumes would leave this call suspended while holding the mutex, blocking
            // every later fetch. A second resume would throw.
            val result = suspendCoroutine<FetchResult> { continuation ->
                if(fetchOnlyMyChartCentralPhonebook) {
                    authHostingApi.loadMyChartCentralPhonebookEntries(context, object : OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> {
                        override fun onWebServiceComplete(data: LoadPhonebookEntriesResponse?) {
                            handlePhonebookResult(true, data, continuation)
                        }
                    })
                } else {
                    authHostingApi.loadPhonebookEntries(context, object : OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> {
                        override fun onWebServiceComplete(data: LoadPhonebookEntriesResponse?) {
                            handlePhonebookResult(false, data, continuation)
                        }
                    })
                }
            }
            when(result) {
                FetchResult.SUCCESS -> updateLoadingStatus(LoadingStatus.SUCCESS)
                FetchResult.FAILURE -> updateLoadingStatus(LoadingStatus.FAILURE)
                FetchResult.CANCELED -> updateLoadingStatus(LoadingStatus.CANCELED)
            }
            return result
        } else return FetchResult.SUCCESS
    }

    /**
     * Handles the result of an api call to load organization logins.
     */
    private fun handlePhonebookResult(fetchOnlyMyChartCentralPhonebook:Boolean, data: LoadPhonebookEntriesResponse?, continuation: Continuation<FetchResult>) {
        // Organizations list for the default or MyChart Central Organizations
        val currentOrgs: () -> List<OrganizationLogin> = if (fetchOnlyMyChartCentralPhonebook) {
            { myChartCentralPhonebookOrgs }
        } else {
            { phonebookOrgs }
        }
        val updateOrgs: (List<OrganizationLogin>) -> Unit = if (fetchOnlyMyChartCentralPhonebook) {
            { value -> myChartCentralPhonebookOrgs = value }
        } else {
            { value -> phonebookOrgs = value }
        }

        if (data == null) {
            updateOrgs(emptyList())
            continuation.resume(FetchResult.FAILURE)
            return
        }

        if (data.cacheSourceChanged) {
            updateOrgs(emptyList())
        }

        // A cached response is ignored when orgs are already loaded, so the existing
        // OrganizationLogin instances stay in place. The cacheSourceChanged check above must run
        // first so a stale list cannot take this early return.
        if (currentOrgs().isNotEmpty() && data.retrievedFromCache) {
            continuation.resume(FetchResult.SUCCESS)
            return
        }

        if (data.phonebookEntries.isEmpty()) {
            // In debug mode an empty MyChart Central phonebook counts as success and keeps
            // whatever list was already there.
            if(fetchOnlyMyChartCentralPhonebook && getApplicationAPI()?.isDebugMode() == true) {
                continuation.resume(FetchResult.SUCCESS)

                return
            }
            // The phonebook cache restore is launched only when the empty list came from cache.
            if (data.retrievedFromCache) {
                getMyChartRefAPI()?.launchPhonebookCacheRestore()
            }

            updateOrgs(emptyList())
            continuation.resume(FetchResult.FAILURE)
            return
        }

        val locale = LocaleUtil.getCurrentLocale().identifier

        // Each org reports back to this model, so its updates fan out through onOrgUpdated.
        val loginOrgs = data.phonebookEntries.map { phonebookEntry ->
            OrganizationLoginLoader.getOrganizationLoginInstance(
                getApplication<Application>(),
                phonebookEntry,
                locale,
                this@LoginLiveModel
            )
        }
        updateOrgs(loginOrgs)
        continuation.resume(FetchResult.SUCCESS)
    }

    /**
     * Add to this LiveModel a listener for specific Organization updates
     */
    fun addListener (organization: OrganizationLogin, listener: IOrganizationUpdateListener){
        orgUpdateListeners.computeIfAbsent(organization.orgId) { mutableListOf() }.add(WeakReference(listener))
    }

    /**
     * Fetches the authentication and branding configurations for all User Favorite Organizations
     */
    fun fetchConfigurationsForFavoriteOrgs(context: Context?) {
        val locale = LocaleUtil.getCurrentLocale().identifier
        favoriteOrgs.forEach { org ->
            org.loadRemoteResources(context,locale, this)
        }
    }

    /**
     * Get organization in the MyChart Central Phonebook Entries for Fetched list by Org ID
     */
    fun getMyChartCentralOrganization(orgId: String?): OrganizationLogin? {
        // The orgId match ignores case, unlike the listener map keys.
        return myChartCentralPhonebookOrgs.firstOrNull { it.orgId.equals(orgId, ignoreCase = true) }
    }

    /**
     * Get organization in the GeneralPhonebookEntries for Fetched list by Org ID
     */
    fun getOrganization(orgId: String?): OrganizationLogin? {
        return phonebookOrgs.firstOrNull { it.orgId.equals(orgId, ignoreCase = true) }
    }

    /**
     * Add to this LiveModel a listener for updates to any Organization in the list
     */
    fun listenForOrgUpdates (listener: IOrganizationUpdateListener) {
        mainOrgUpdateListener = WeakReference(listener)
    }

    /**
     * Part of IOrganizationUpdateListener Implementation -- call organization-specific listener when it is updated
     */
    override fun onOrgUpdated(org: OrganizationLogin) {
        orgUpdateListeners[org.orgId]?.forEach { it.get()?.onOrgUpdated(org) }
        mainOrgUpdateListener.get()?.onOrgUpdated(org)
    }

    /**
     * Update User Favorite Organizations list (based on preference and current list of phonebook entries)
     */
    fun rebuildFavoriteOrgs() {
        // A favorite order of -1 means the org is not a favorite; the rest sort ascending. For
        // example, orders 2, -1 and 0 give the org at 0, then the org at 2.
        favoriteOrgs = phonebookOrgs
            .filter { OrganizationLoginHelper.getFavoriteOrder(getApplication<Application>().applicationContext, it) != -1 }
            .sortedBy { OrganizationLoginHelper.getFavoriteOrder(getApplication<Application>().applicationContext, it) }

        getMyChartRefAPI()?.clearNotifications()
    }
}
