package epic.mychart.android.library.prelogin.organizationSelection

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.BottomSheetScaffold
import androidx.compose.material.BottomSheetValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberBottomSheetScaffoldState
import androidx.compose.material.rememberBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.authentication.login.utilities.launchLoginWorkflow
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.search.SearchConfiguration
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.google.android.gms.common.api.ResolvableApiException
import epic.mychart.android.library.R
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.customobjects.ParsedResultList
import epic.mychart.android.library.general.OrgSelectionSettings
import epic.mychart.android.library.location.DeviceLocationProvider
import epic.mychart.android.library.location.interfaces.ArrivalLocationListener
import epic.mychart.android.library.prelogin.OrgIdStore
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.organizationSelection.models.OrgSelectionLocation
import epic.mychart.android.library.prelogin.organizationSelection.models.OrgSelectionState
import epic.mychart.android.library.prelogin.organizationSelection.views.OrgSelectionButtonView
import epic.mychart.android.library.prelogin.organizationSelection.views.OrgSelectionContentView
import epic.mychart.android.library.prelogin.organizationSelection.views.OrgSelectionHeaderView
import epic.mychart.android.library.prelogin.organizationSelection.views.OrgSelectionLocationFiltersView
import epic.mychart.android.library.prelogin.organizationSelection.views.LoadingView
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache
import epic.mychart.android.library.utilities.PermissionUtil
import epic.mychart.android.library.utilities.TextUtil
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Organization selection screen
 */
class OrgSelectionActivity : PreLoginMyChartActivity(), ArrivalLocationListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    companion object {
        /** State shared by the organization selection screen and its views */
        var orgState: OrgSelectionState = OrgSelectionState.createDefault()
            /**
             * The state is shared through the companion object, so every instance sees the same
             * value. onCreate replaces it with a fresh state for each new instance.
             */
            private set

        private val settingsStore = OrgSelectionSettings()
        /**
         * Every caller gets the same settings instance, held by the companion object.
         */
        fun getSettingsStore(): OrgSelectionSettings {
            return settingsStore
        }

        /**
         * Creates the intent for the organization selection activity
         * @param context The context to launch the activity from
         * @return The intent that will launch the activity
         */
        @JvmStatic
        fun getIntent(context: Context?): Intent {
            val intent = Intent(context, OrgSelectionActivity::class.java)
            // With SINGLE_TOP, launching this screen while it is already on top reuses that
            // instance instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        /** Starts the organization selection workflow
         * @param context The context
         * @param orgId The organization id to pass to the workflow
         */
        fun startOrgWorkflow(context: Context, orgId: String) {
            // Starts the login workflow for the given org id using the OrgSelectInternal workflow
            // type.
            launchLoginWorkflow(context, LoginWorkflowData(orgId, LoginWorkflowData.Workflow.OrgSelectInternal))
        }

        @JvmStatic
        fun openCamera(context: Context){
            // The context must be an Activity; any other context fails the cast below.
            val photoIntent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
            (context as Activity).startActivity(photoIntent)

        }
    }

    /** Helper for retrieving device location */
    var locationHelper: DeviceLocationProvider? = null
        private set
    private var lastLocation: Location? = null

    /** Determines if the UI needs to be refreshed */
    private var needsRefresh: Boolean = false

    /** Set when demo mode changes; read and reset by the next phonebook load */
    private var skipNextRefresh: Boolean = false

    /**
     * Map of two-letter country codes to the associated country display name. Contains only
     * countries included in OrgSelectionLocation.
     */
    private lateinit var countryCodeMap: Map<String, String>

    /** Receiver that listens for changes to the site list */
    private val phonebookChangedBroadcastReceiver: BroadcastReceiver by lazy {
        // Lazy creation gives a single receiver instance, so the instance registered in onCreate
        // is the same one unregistered in onDestroy.
        createPhonebookReceiver()
    }

    /** Receiver that listens for changes to demo mode */
    private val demoModeChangedBroadcastReceiver: BroadcastReceiver by lazy {
        createDemoModeReceiver()
    }

    /** Launcher for resolving the location settings */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        handlePermissionResult(result)
    }

    /** Callback for overriding the "Back" button */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Block the back button while the phonebook list is empty
            if (orgState.phonebookList.isEmpty()) {
                return
            }

            finish()
        }
    }

    //region Base Activity Implementation

    override fun usesCustomActionBar(): Boolean {
        return true
    }

    override fun setUpContent(savedInstanceState: Bundle?) {}

    override fun loadContent() {}

    override fun hasCachedContent(): Boolean {
        return true
    }

    override fun getRetainedState(): Any? {
        return null
    }

    override fun isDataAvailable(): Boolean {
        return true
    }

    override fun onSaveState(savedInstanceState: Bundle?) {}

    override fun handleSession(userData: Any?): Boolean {
        return true
    }

    override fun getPreferencesRequestCode(): Int {
        return -1
    }

    override fun onContentReady() {}

    override fun onContentFailed() {}

    //endregion

    //region Activity Events
    @OptIn(ExperimentalMaterialApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // hide the action bar
        supportActionBar?.hide()

        // create the location helper
        locationHelper = DeviceLocationProvider.getInstance(this)

        // register the system back press callback
        onBackPressedDispatcher.addCallback(backPressCallback)
        backPressCallback.isEnabled = true

        // initialize the state
        orgState = OrgSelectionState()

        // Create the map of country names
        countryCodeMap = mapOf(
            "US" to getString(R.string.wp_org_selection_location_us),
            "AE" to getString(R.string.wp_org_selection_location_ae),
            "AU" to getString(R.string.wp_org_selection_location_au),
            "BE" to getString(R.string.wp_org_selection_location_be),
            "CA" to getString(R.string.wp_org_selection_location_ca),
            "CH" to getString(R.string.wp_org_selection_location_ch),
            "DK" to getString(R.string.wp_org_selection_location_dk),
            "FI" to getString(R.string.wp_org_selection_location_fi),
            "GB" to getString(R.string.wp_org_selection_location_gb),
            "IE" to getString(R.string.wp_org_selection_location_ie),
            "LB" to getString(R.string.wp_org_selection_location_lb),
            "NL" to getString(R.string.wp_org_selection_location_nl),
            "NO" to getString(R.string.wp_org_selection_location_no),
            "SA" to getString(R.string.wp_org_selection_location_sa),
            "SG" to getString(R.string.wp_org_selection_location_sg)
        )

        // register receivers
        BroadcastManager.registerReceiver(
            this,
            phonebookChangedBroadcastReceiver,
            IntentFilter("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED")
        )
        BroadcastManager.registerReceiver(
            this,
            demoModeChangedBroadcastReceiver,
            IntentFilter("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_DEMO_MODE_CHANGED")
        )

        // load the content
        launchPhonebookLoad()

        setContent {
            val coroutineScope = rememberCoroutineScope()
            val onSettingsClick: () -> Unit = { openPreferences() }
            val onUseLocationClick: () -> Unit = { requestLocationPermission(true) }
            // Both values are captured once. orgState is replaced earlier in onCreate, so they
            // refer to this instance's state.
            val focusRequester = remember { orgState.focusRequester }
            val isSheetExpanded = remember { orgState.isSheetExpanded }
            val scaffoldState = rememberBottomSheetScaffoldState(
                bottomSheetState = rememberBottomSheetState(BottomSheetValue.Collapsed)
            )

            if (SystemBarsUtils.isEdgeToEdgeSupported()) {
                SystemBarsUtils.ApplyColorToSystemBars(Color.White)
            } else {
                SystemBarsUtils.ApplyThemeToSystemBars()
            }

            // keep the shared sheet state in sync with the bottom sheet
            LaunchedEffect(Unit) {
                snapshotFlow { scaffoldState.bottomSheetState.isCollapsed }.collect { isCollapsed ->
                    val expanded = !isCollapsed
                    // Writing only on a real change keeps the effect keyed on this value from
                    // restarting for nothing.
                    if (orgState.isSheetExpanded.value != expanded) {
                        orgState.isSheetExpanded.value = expanded
                    }
                }
            }

            // give focus back to the screen once the sheet is closed
            LaunchedEffect(isSheetExpanded.value) {
                if (!isSheetExpanded.value) {
                    // The effect restarts whenever the expanded value changes, so reopening the
                    // sheet within 200 ms cancels this pending focus request.
                    delay(200)
                    focusRequester.requestFocus()
                }
            }

            // open or close the bottom sheet when the shared state changes
            LaunchedEffect(orgState.isSheetExpanded.value) {
                // The expand or collapse runs in the composition's scope rather than the effect's.
                // A later key change restarts the effect but does not cancel an animation already
                // started.
                coroutineScope.launch {
                    if (orgState.isSheetExpanded.value) {
                        scaffoldState.bottomSheetState.expand()
                    } else {
                        scaffoldState.bottomSheetState.collapse()
                    }
                }
            }

            BottomSheetScaffold(
                sheetContent = { OrgSelectionLocationFiltersView(onUseLocationClick) },
                scaffoldState = scaffoldState,
                sheetPeekHeight = 0.dp
            ) {
                val keyboardController = LocalSoftwareKeyboardController.current
                // The overlay covers the screen while the sheet is open or before any location has
                // loaded.
                val showOverlay = orgState.isSheetExpanded.value || orgState.locations.isEmpty()
                Box {
                    var scaffoldModifier: Modifier = Modifier
                    if (showOverlay) {
                        // hide the covered screen from accessibility services
                        scaffoldModifier = scaffoldModifier.clearAndSetSemantics { }
                    }
                    Scaffold(
                        modifier = scaffoldModifier
                            .focusRequester(focusRequester)
                            .focusable()
                            .pointerInput(Unit) {
                                // dismiss the keyboard when the user drags or taps the screen
                                detectDragGestures(
                                    onDragStart = { keyboardController?.hide() },
                                    onDrag = { _, _ -> keyboardController?.hide() }
                                )
                                detectTapGestures(onTap = { keyboardController?.hide() })
                            },
                        topBar = { OrgSelectionHeaderView(onSettingsClick) },
                        bottomBar = {
                            Box {
                                OrgSelectionButtonView { finish() }
                            }
                        }
                    ) { innerPadding ->
                        var contentPadding by remember { mutableStateOf(PaddingValues(0.dp)) }
                        val view = LocalView.current
                        val density = LocalDensity.current
                        Box(
                            modifier = with(SystemBarsUtils) {
                                Modifier.background(colorResource(R.color.wp_ExtremelyLightGrey))
                                    .padding(innerPadding)
                                    .addCustomWindowInsetPadding(view, density, applyTop = true) { newPadding ->
                                        contentPadding = newPadding
                                    }
                            }.padding(contentPadding)
                        ) {
                            OrgSelectionContentView(onUseLocationClick)
                        }
                    }
                    if (showOverlay) {
                        LoadingView()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both receivers are unregistered here, matching their registration in onCreate.
        BroadcastManager.unregisterReceiver(this, phonebookChangedBroadcastReceiver)
        BroadcastManager.unregisterReceiver(this, demoModeChangedBroadcastReceiver)
        backPressCallback.remove()
    }

    override fun onResume() {
        super.onResume()

        // reset the UI state
        if (needsRefresh) {
            // Broadcasts only set a flag; the reload happens here when the screen resumes. The
            // flag is cleared first, so a broadcast arriving during the reload schedules one more.
            needsRefresh = false
            orgState.locations.clear()
            orgState.searchResults.clear()
            orgState.searchText.value = ""
            orgState.countries.items.clear()
            orgState.selectedCountry.value = null

            // refresh the list
            launchPhonebookLoad()
        }
    }
    //endregion

    //region Dialog Handling
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // open the system location settings
                val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                    // NEW_TASK opens the system settings in their own task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                try {
                    startActivity(locationIntent)
                } catch (e: ActivityNotFoundException) {
                    showMessageResId(R.string.wp_webserver_nosettings)
                }
                dialog.dismiss()
            }
            // Declining the settings dialog, like cancelling it, ends the attempt with the failure
            // message.
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE -> {
                showLocationFailure()
            }
        }
    }

    override fun onCancel(dialog: DialogInterface?) {
        showLocationFailure()
    }

    //endregion

    //region Location Events
    override fun onLocationChanged(location: Location?) {
        lastLocation = location

        if (location != null) {
            resolveLocationCountry()
        } else {
            showLocationFailure()
        }
    }

    override fun onConnected() {}

    override fun onConnectionSuspended() {
        showLocationFailure()
    }

    /**
     * A null exception is ignored with no message. Otherwise the resolution's result arrives in
     * handlePermissionResult.
     */
    override fun onConnectionFailed(resolvableApiException: ResolvableApiException?) {
        resolvableApiException?.let {
            // resolve it
            val intentSenderRequest =
                IntentSenderRequest.Builder(it.resolution.intentSender).build()
            locationPermissionLauncher.launch(intentSenderRequest)
        }
    }

    /** Shows the message to the user when location can't be found */
    private fun showLocationFailure() {
        Toast.makeText(
            this,
            R.string.wp_org_selection_location_failure_message,
            Toast.LENGTH_LONG
        ).show()

        // device location no longer valid
        lastLocation = null
        // This also closes the progress dialog shown when the location request started.
        dismissProgressIfShowing()
    }
    //endregion

    //region Event Receivers
    /** Creates the receiver that handles when the phonebook changes */
    private fun createPhonebookReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the phonebook-changed action sets the flag. The demo mode receiver reacts
                // to any intent it receives.
                if ("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED" == intent?.action) {
                    // mark needing org refresh
                    needsRefresh = true
                }
            }
        }
    }

    /** Creates the receiver that handles when demo mode changes */
    private fun createDemoModeReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // reset the UI
                needsRefresh = true
                // Consumed by the next onPhonebookLoaded, which then adds the demo organizations
                // to the org id list.
                skipNextRefresh = true
            }
        }
    }
    //endregion

    //region UI Helpers
    /** Loads the phonebook from the lifecycle scope */
    private fun launchPhonebookLoad() {
        // The load runs from the lifecycle scope; results are delivered through the phonebook
        // callback.
        lifecycleScope.launch {
            loadPhonebook()
        }
    }

    /** Loads the phonebook */
    private fun loadPhonebook() {
        PhonebookCache.getPhonebook(this, object : PhonebookCache.GetPhonebookCallback {
            override fun onError(error: MyChartError) {
                showPhonebookInfo(error)
            }

            override fun onSuccess(phonebook: ParsedResultList<WebServer>, isUsingDevData: Boolean, isEmpty: Boolean) {
                val locations = phonebook.getResults().filterIsInstance<WebServer>()
                val phonebookOrgIds = OrgIdStore.getOrgIds()

                // after a demo mode change, add the demo organizations to the org id list
                if (skipNextRefresh) {
                    // reset flag
                    skipNextRefresh = false

                    val implicitInApi = getApplicationAPI()
                    if (implicitInApi != null && implicitInApi.isDemoModeEnabled()) {
                        // Demo org ids are added to the same list that filters phonebookList
                        // below, so demo servers pass that filter. Ids already present are not
                        // added twice.
                        locations!!.filter { loc -> loc.isReviewFlagSet() }
                            .forEach { loc ->
                                if (!phonebookOrgIds.contains(loc.getOrganizationId())) {
                                    phonebookOrgIds.add(loc.getOrganizationId())
                                }
                            }
                    }
                }

                // clear previous items
                orgState.locations.clear()
                orgState.phonebookList.clear()

                // add to the items
                val searchResultList = orgState.phonebookList
                // Only locations whose org id is in phonebookOrgIds are kept, in the order of that
                // list. For example, ids [B, A] give B then A, whatever order the phonebook
                // returned.
                searchResultList.addAll(
                    locations!!.filter { phonebookOrgIds.contains(it.getOrganizationId()) }
                        .sortedBy { phonebookOrgIds.indexOf(it.getOrganizationId()) }
                )

                // in single instance apps, the branded organization is replaced by its configured server
                val forcedLocation = if (MyChartManager.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.SINGLE_INSTANCE)) {
                    WebServer.getBrandedServer(this@OrgSelectionActivity)
                } else {
                    null
                }
                // Only the entry whose org id equals the branded organization id is swapped for
                // the configured server; every other location is kept. If no location has that id,
                // the configured server is not added.
                if (forcedLocation != null) {
                    for (location in locations) {
                        if (location.getOrganizationId() == getString(R.string.Branding_OrganizationID)) {
                            orgState.locations.add(forcedLocation)
                        } else {
                            orgState.locations.add(location)
                        }
                    }
                } else {
                    orgState.locations.addAll(locations)
                }

                // sort the organizations
                val allLocations = orgState.locations
                // The full location list is sorted by org id, separately from phonebookList, which
                // keeps the org id list order.
                allLocations.sortBy { loc -> loc.getOrganizationId() }

                // refresh the data for the search configuration and country list
                buildSearchConfiguration()
                buildCountryList()
            }
        })
    }

    /** Constructs the country list based on the current list of locations */
    private fun buildCountryList() {
        // check for US states
        val usStates = HashSet<String>()
        val countries = HashSet<String>()
        // A US location with no states is skipped entirely, so it adds neither states nor the "US"
        // country code. Other locations add their country code as is.
        orgState.locations.forEach { location ->
            // check for US states
            if (location.getCountry() == "US") {
                val states = location.getLocations()
                if (states.isEmpty()) {
                    return@forEach
                }
                usStates.addAll(states)
            }

            // add the country
            countries.add(location.getCountry())
        }

        // build the UI list
        val stateList = usStates.sorted().toMutableList()
        var usObject: OrgSelectionLocation? = null
        val allCountries = mutableListOf<OrgSelectionLocation>()
        countries.forEach { code ->
            val country = countryCodeMap[code] ?: return@forEach
            if (code == "US") {
                usObject = OrgSelectionLocation(country, code, stateList)
            } else {
                allCountries.add(OrgSelectionLocation(country, code))
            }
        }

        // sort grouping
        val countriesSorted = allCountries.sortedBy { loc -> loc.countryName }.toMutableList()
        // The US entry always goes first, followed by the other countries sorted by display name.
        // For example, {"GB", "US", "AU"} becomes US, then the display names for AU and GB in name
        // order.
        usObject?.let { countriesSorted.add(0, it) }

        // set state
        orgState.countries.setCountries(countriesSorted)
    }

    /** Builds the search configuration based on the current list of locations */
    private fun buildSearchConfiguration() {
        // The search configuration is built from every location, not only those in the org id
        // list.
        val searchConfig = SearchConfiguration()
        orgState.locations.forEach { loc ->
            searchConfig.add(loc)
        }

        // reset the search config
        orgState.search.setConfiguration(searchConfig)
    }

    /**
     * Selects the country of the default locale, if it is present in the country list
     */
    private fun selectCountryFromLocale() {
        // The default locale's country is the fallback when the geocoded country is missing or not
        // in the list.
        val country = Locale.getDefault().country
        val countries = orgState.countries
        if (!countries.hasCountry(country)) {
            // alert for no location
            showLocationFailure()
            return
        }

        // select the locale's country
        selectCountry(country)
    }

    /** Selects the specified country in the UI */
    private fun selectCountry(countryCode: String) {
        val selectedCountry = orgState.countries.getCountry(countryCode)
        orgState.setSelected(selectedCountry)
    }

    /** Resolves the country based on the device location */
    private fun resolveLocationCountry() {
        // Without a stored location only the progress dialog is closed; no message is shown.
        if (lastLocation == null) {
            dismissProgressIfShowing()
            return
        }

        // try to use the device location to resolve the country
        try {
            // Only the first geocoder result is read. A null or empty result throws here, and so
            // does any geocoder error. All of these land in the catch below, which reports a
            // location failure.
            val codeObj: Address? = Geocoder(this, Locale.getDefault()).getFromLocation(lastLocation!!.latitude, lastLocation!!.longitude, 1)!![0]
            if (codeObj != null) {
                val location = orgState.countries.getCountry(codeObj.countryCode)
                if (codeObj.countryCode == "US") {
                    // select state
                    var stateName: String? = codeObj.adminArea
                    if (!TextUtil.isNullOrEmpty(stateName)) {
                        if (stateName == "District of Columbia") { // Treat DC as Maryland and select that instead
                            stateName = "Maryland"
                        }
                        // The state is matched by exact name against the country's state list. If
                        // no name matches, selectedState becomes null but the US entry is still
                        // selected.
                        location.stateCode = location.stateNameList?.find { it == stateName }
                        orgState.setSelected(location)
                    } else {
                        // alert no location
                        showLocationFailure()
                    }
                } else {
                    // just select country
                    if (orgState.countries.hasCountry(codeObj.countryCode)) {
                        orgState.setSelected(location)
                    } else {
                        selectCountryFromLocale()
                    }
                }
            } else {
                selectCountryFromLocale()
            }

            dismissProgressIfShowing()
        } catch (ex: Exception) {
            // report the failure on the UI thread
            runOnUiThread {
                showLocationFailure()
            }
        }
    }
    //endregion

    //region Permissions
    /** Requests that location permission be granted
     * @param showNeverAskAgainError When true, the "never ask again" error will be shown
     */
    private fun requestLocationPermission(showNeverAskAgainError: Boolean) {
        // request location permission
        PermissionUtil.requestPermissionGroupWithBehavior(this, PermissionGroup.APPROXIMATE_LOCATION,
            if (showNeverAskAgainError) {
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN
            } else {
                PermissionUtil.DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR
            }, R.string.wp_permissions_location_error_title, R.string.wp_permissions_location_error_message, object : PermissionUtil.PermissionResultCallback {
                // Denial, never-ask-again and cancellation take no further action here.
                override fun onCancel() {
                }

                override fun onSkip() {
                }

                override fun onDismiss() {
                }

                // The progress dialog stays up until resolveLocationCountry or showLocationFailure
                // closes it.
                override fun onGranted() {
                    // start retrieving the location
                    val progressMsg = getString(R.string.wp_webserver_findinglocation)
                    showProgress(progressMsg, this@OrgSelectionActivity, true, this@OrgSelectionActivity)
                    this@OrgSelectionActivity.locationHelper?.connectWithListener(this@OrgSelectionActivity, this@OrgSelectionActivity)
                }
            })
    }

    /** Handles the result of the location settings resolution
     * @param result The result of the completed action
     */
    private fun handlePermissionResult(result: ActivityResult) {
        // Any result other than OK ends the attempt with a failure message. On OK, permission is
        // requested again without the never-ask-again error.
        if (result.resultCode != Activity.RESULT_OK) {
            // failed to resolve location
            showLocationFailure()
            return
        }

        // request the permission again without the "never ask again" error
        requestLocationPermission(false)
    }
    //endregion

    /** Shows errors for the phonebook */
    protected fun showPhonebookInfo(myChartError: MyChartError?) {
        // For a custom phonebook the user may open settings (yes) or leave the screen (no, or
        // cancel). Other server types get the generic error display.
        if (WebServer.getCustomServerType() === WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog
                .setMessage(R.string.wp_splash_customphonebook)
                .setTitle(R.string.wp_alert_customphonebook_error_load_title)
                .setPositiveButton(R.string.wp_generic_yes) { _, _ -> openPreferences() }
                .setNegativeButton(R.string.wp_generic_no) { _, _ -> finish() }
                .setOnCancelListener { finish() }
            val alert = alertDialog.create()
            alert.show()
        } else {
            showError(myChartError, true)
        }
    }
}
