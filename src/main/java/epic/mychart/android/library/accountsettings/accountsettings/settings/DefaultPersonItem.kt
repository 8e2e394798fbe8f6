/*
 * A settings row that shows which person in the signed-in user's person list is their default
 * person, and opens a picker to change it. The title is chosen once, at construction, by the
 * companion's buildTitle. The subtitle passed to the base class is replaced right away by
 * updateSummary. Tapping the row launches the picker for a result. When the picker returns, the
 * summary is read again from the stored default person ID, so the row always reflects what was
 * saved. The row is only offered to users with proxy subjects whose organization supports the home
 * page.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.activity.result.ActivityResult
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.accountsettings.accountsettings.defaultperson.DefaultPersonPicker
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

/**
 * A state row for the user's default person.
 * @param viewModel top level [AccountSettingsManager]
 */
class DefaultPersonItem(viewModel: AccountSettingsManager, context: Context) : SettingItemBase(
    viewModel = viewModel,
    context = context,
    title = DefaultPersonLookup.buildTitle(context),
    subtitle = context.getString(R.string.wp_account_settings_default_person_description),
) {
    /**
     * Runs after the base constructor, so subtitleState already exists. The description string
     * passed as subtitle is overwritten at once, either with the current default person text or
     * with null when no default can be resolved.
     */
    init {
        // Immediate update to default summary
        updateSummary(context)
    }

    override fun launch(fragment: AccountSettingsFragment) {
        val context = fragment.requireContext()
        // The callback goes through onDefaultPersonResult, which ignores the result code. A
        // cancelled picker therefore just reloads the same summary.
        fragment.launchForResult(
            intent = DefaultPersonPicker.launch(context),
            onResult = { result ->
                onDefaultPersonResult(fragment = fragment, result = result)
            }
        )
    }

    /**
     * The checks run in order and return false at the first failure. The missing-context checks
     * come first so the later checks can use server, userContext and organization without null
     * handling.
     */
    override fun isAvailable(context: Context): Boolean {
        val server: WebServer? = WebServer.currentServer
        val userContext = WPUser.getUserContext()
        val organization = userContext?.organization

        if (server == null || userContext == null || organization == null) {
            return false
        }

        // When isSelfSubmittedApp is true, the server must also allow the home page for the row to
        // show.
        if (MyChartManager.isSelfSubmittedApp() && !server.shouldShowHomePage()) {
            return false
        }

        if (!organization.isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            return false
        }

        // This is the final gate once all other checks pass: the row shows only when the user
        // context reports proxy subjects.
        return userContext.hasProxySubjects()
    }

    /**
     * Updates the subtitle with the user's current default person.
     * @param context [Context] used to load the subtitle text
     */
    private fun updateSummary(context: Context) {
        val defaultPerson = DefaultPersonLookup.getDefaultPerson()

        if (defaultPerson == null) {
            // A null subtitle covers every failure inside getDefaultPerson, including no user, no
            // stored ID, no person list, or no matching person.
            subtitleState.value = null
        } else {
            subtitleState.value = context.getString(
                R.string.wp_account_settings_current_default_person_setting_text,
                defaultPerson.getNickname(context, true)
            )
        }
    }

    /**
     * The result is not inspected; the summary is always refreshed from current state.
     */
    private fun onDefaultPersonResult(fragment: AccountSettingsFragment, result: ActivityResult) {
        val context = fragment.requireContext()
        updateSummary(context = context)
    }

    /**
     * The companion is named DefaultPersonLookup, which is why the constructor arguments can call
     * DefaultPersonLookup.buildTitle. Its private members are still visible to the enclosing
     * class.
     */
    companion object DefaultPersonLookup {
        /**
         * Each step returns null on a missing link. The stored ID is then matched
         * case-insensitively against the person list, and the first match wins. For example, a
         * stored ID "ab12" matches a person whose identifier is "AB12".
         */
        fun getDefaultPerson(): IPEPerson? {
            val currentUserContext = WPUser.getUserContext() ?: return null
            val user = currentUserContext.user ?: return null
            val defaultPersonID =
                getMyChartRefAPI()?.getDefaultPersonId(user.identifier, false) ?: return null
            val currentPersonList = currentUserContext.personList ?: return null
            return currentPersonList.firstOrNull { person -> person.identifier.equals(other = defaultPersonID, ignoreCase = true) }
        }

        private fun buildTitle(context: Context): String {
            // The user counts as proxy-managed when the user context for the current server and
            // current user has a non-null patient. Any null along the chain makes this false.
            val usingProxyManagedUser = ContextProvider.getInstance()
                .getUserContext(WebServer.currentServer, WPUser.getCurrentUser())?.user?.patient != null

            // Proxy-managed users get the configurable CHANGE_DEFAULT_PATIENT text. Everyone else
            // gets the fixed resource title.
            return if (usingProxyManagedUser) {
                CustomStrings.getString(context, CustomStrings.StringType.CHANGE_DEFAULT_PATIENT)
            } else {
                context.getString(R.string.wp_account_settings_default_person_title)
            }
        }
    }
}
