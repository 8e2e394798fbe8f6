package epic.mychart.android.library.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

/**
 * LoginAvailability is a helper object that provides information to the api client about what type of authentication
 * services are/not available.
 */
object LoginAvailability {
    /**
     * Initializes login availability.
     *
     * @param context The android [Context] which to initialize login availability with.
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Account data is cleared every time this runs, so it must run only where that reset is
        // wanted.
        ThisDevice.clearAccountData(context)
    }

    /**
     * Initializes login availability for a specific organization.
     *
     * @param context The android [Context] which to initialize login availability with.
     * @param orgId The id of the organization for which to initialize login availability.
     */
    @JvmStatic
    fun initializeForOrg(context: Context, orgId: String) {
        ThisDevice.disableBiometrics(context, orgId)
    }

    /**
     * Returns if secondary login without password is enabled.
     */
    @JvmStatic
    fun isSecondaryLoginWithoutPasswordEnabled(): Boolean {
        // This reads only the feature flag; it does not check the secondary login checks below.
        return WPUser.isFeatureAvailable(EpicServicesAvailable2018.ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD)
    }

    /**
     * Clears the session.
     *
     * @param context The android [Context] which to clear session.
     */
    @JvmStatic
    fun clearSession(context: Context) {
        ThisDevice.clearSession()
    }

    /**
     * Clears the session for a specific organization.
     *
     * @param context The android [Context] which to clear session.
     * @param orgId The id of the organization for which to clear session.
     */
    @JvmStatic
    fun clearSessionForOrg(context: Context, orgId: String) {
        ThisDevice.clearCredentials(context, orgId)
    }

    /**
     * Returns whether or not secondary login is required.
     *
     * @return Returns true if secondary login is required.
     */
    @JvmStatic
    fun isSecondaryLoginRequired(): Boolean {
        // Organizations with MyChart Central never require secondary login, even when it is
        // enabled.
        return isSecondaryLoginEnabled() && !isCentralOrgAvailable()
    }

    /**
     * Clears the session and then initializes login availability.
     *
     * @param context The android [Context] which to clear and initialize login availability.
     */
    @JvmStatic
    fun clearAndInitialize(context: Context) {
        // The local data wipe runs before account data is cleared.
        clearSession(context)
        initialize(context)
    }

    /**
     * Clears the session for a specific organization and then initializes login availability for it.
     *
     * @param context The android [Context] which to clear and initialize login availability.
     * @param orgId The id of the organization for which to clear and initialize login availability.
     */
    @JvmStatic
    fun clearAndInitializeForOrg(context: Context, orgId: String) {
        clearSessionForOrg(context, orgId)
        initializeForOrg(context, orgId)
    }

    /**
     * Returns whether or not passkey login is available (secondary login is enabled and the
     * authentication component reports central passkey login as available).
     */
    @JvmStatic
    fun isPasskeyLoginAvailable(): Boolean {
        // If the authentication component is not registered, passkey login counts as unavailable.
        return isSecondaryLoginEnabled() &&
            getAuthenticationAPI()?.isCentralPasskeyLoginAvailable() == true
    }

    // Returns true if the current organization has the MyChart Central feature available
    private fun isCentralOrgAvailable(): Boolean {
        // If the application API, user context or organization is missing, Central counts as
        // unavailable.
        val organization = getApplicationAPI()?.getUserContext()?.getOrganization()

        return organization?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) ?: false
    }

    /**
     * Returns whether or not passcode login is enabled.
     *
     * @return Returns true if passcode login is enabled.
     */
    @JvmStatic
    fun isPasscodeLoginEnabled(): Boolean {
        // Must have secondary login enabled
        if (!isSecondaryLoginEnabled()) {
            return false
        }

        // Must not be central
        if (isCentralOrgAvailable()) {
            // Central organizations never get passcode login, even when secondary login is
            // enabled.
            return false
        }

        // With the off switch on, respect the security point
        return if (isSecondaryLoginSwitchOff()) {
            MyChartPerson.hasSecurityPoint("MyChartMobilePasscodeLogin", WPUser.getSelectedPersonOrNew())
        } else {
            true
        }
    }

    /**
     * Returns whether or not secondary login is enabled.
     *
     * @return Returns true if secondary login is enabled.
     */
    @JvmStatic
    fun isSecondaryLoginEnabled(): Boolean {
        // For a self-submitted app, a server that explicitly disables secondary login wins over
        // the off switch. A null server does not match here.
        if (MyChartManager.isSelfSubmittedApp() && WebServer.currentServer?.isSecondaryLoginEnabled() == false) {
            return false
        }

        // With the off switch set, the selected person's security point decides and the server
        // setting is ignored.
        return if (isSecondaryLoginSwitchOff()) {
            MyChartPerson.hasSecurityPoint("MyChartMobileSecondaryLogin", WPUser.getSelectedPersonOrNew())
        } else {
            // With no current server, secondary login defaults to enabled.
            WebServer.currentServer?.isSecondaryLoginEnabled() ?: true
        }
    }

    // Checks whether the SecondaryLoginOffSwitch feature is enabled
    private fun isSecondaryLoginSwitchOff(): Boolean =
        WPUser.isFeatureAvailable(EpicServicesAvailable2024.SECONDARY_LOGIN_OFF_SWITCH)
}
