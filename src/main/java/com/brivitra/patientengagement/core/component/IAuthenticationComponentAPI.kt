package com.brivitra.patientengagement.core.component

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Optional
import java.util.function.Consumer

/**
 * Like every IComponentAPI, an implementation can be registered with ComponentAPIProvider and
 * looked up by this type.
 */
interface IAuthenticationComponentAPI : IComponentAPI {

    /**
     * The method for fetching a [IPETheme] object of the current pre-login org theme
     * @return A [IPETheme] value destined to be set as the UI color scheme
     */
    fun getCurrentPreLoginTheme(): IPETheme?

    /**
     * Gets the current session's organization, if it exists.
     *
     * @return The current session's organization, if it exists.
     */
    fun getCurrentRestrictedAccessOrganization(): IPEOrganization?

    /**
     * Clears the current restricted access session.
     */
    fun clearCurrentRestrictedAccessSession()

    /**
     * Executes a deeplink to select a specific organization by orgId.
     *
     * @param context The context used to start the organization select flow.
     * @param orgId The OrgID of the org to select.  It should be from the KEY_ORGID of the root organization.
     */
    fun executeOrgSelectDeeplink(context: Context, orgId: String)

    /**
     * Executes deeplink navigation to the pre-login part of the MyChart application
     * @param context Context required to launch Intent
     * @param deeplink The deeplink to start
     */
    fun handlePreLoginDeeplink(context: Context, deeplink: String)

    /**
     * Begins the workflow to select an organization before logging in.
     *
     * @param context The context used to start the login flow.
     * @param orgId The OrgID of the org to log in to.  It should be from the KEY_ORGID of the root organization.
     * @param websiteName The website name to use for the login.
     */
    fun launchLoginWorkflow(context: Context, orgId: String, websiteName: String)

    /**
     * Begins the workflow to select an organization before logging in.
     *
     * @param context The context used to start the login flow.
     * @param orgId The OrgID of the org to log in to.  It should be from the KEY_ORGID of the root organization.
     */
    fun launchLoginWorkflow(context: Context, orgId: String)

    /**
     * Begins the workflow to select an organization before logging in.
     *
     * @param context The context used to start the sign up flow.
     * @param orgId The OrgID of the org to log in to.  It should be from the KEY_ORGID of the root organization.
     */
    fun launchSignUpWorkflow(context: Context, orgId: String)

    /**
     * Gets the list of favorited organizations as chosen by the user.
     *
     * @return The list of favorited organizations as chosen by the user.
     */
    fun getFavoritedOrgs(): List<IPEPhonebookEntry>

    /**
     * Sets the list of favorited organizations as chosen by the user.
     *
     * @param favoritedOrgs The list of favorited organizations.
     */
    fun setFavoritedOrgs(favoritedOrgs: List<IPEPhonebookEntry>?)

    /**
     * Indicates whether or not the pre-login org select onboarding step should be skipped.
     *
     * @param context The context for accessing resources.
     * @return True if the org select onboarding step should be skipped (i.e., if there is a homeOrg or a favorites list), false otherwise.
     */
    fun shouldSkipOnboardingOrgSelectionStep(context: Context): Boolean

    /**
     * This method takes in a partially inflated phonebook org entry representing an org with custom theme colors and
     * fetches the full org and its information from interconnect. The full org entry will contain data which is used
     * to populate the sign-in button theme colors and the background images. After asynchronous fetching of the full
     * org entry the whole object is configured into a theme object to be given back to the callback
     * @param phonebookEntry A phonebook org entry that represents an org that has a custom theme and hides from phonebook
     * @param result A callback which passes back a configured [IPETheme] object
     */
    fun loadThemeFromInterconnect(phonebookEntry: IPEPhonebookEntry, result: (IPETheme?) -> (Unit))

    /**
     * This method returns a passkey management fragment that is used to load the proper passkey management web view
     *
     * @param userContext The current user's user context
     * @param deepLink The string representation of the deepLink if one is available.
     */
    fun getFragmentForPasskeyManagement(userContext: UserContext, deepLink: String): Fragment?

    /**
     * Creates a Central passkey.
     *
     * @param activity An activity that is running in the foreground.
     * @param userContext A user context of a user authenticated through the MyChart Central workflow.
     * @return Result of the Central passkey creation operation.
     */
    suspend fun createCentralPasskey(activity: Activity, userContext: UserContext): PasskeyCreationResult

    /**
     * Represents the SAML token being held in-memory.
     *
     * @return The saved SAML token, if there is one
     */
    fun getSamlToken(): String

    /**
     * Indicates whether an interconnect login is currently using headless auth.
     *
     * @return True if the current pre-login session is using headless auth, false otherwise.
     */
    fun isCurrentSessionHeadlessAuth(): Boolean

    /**
     *
     * @return Returns true if biometric authentication is available
     */
    fun isBiometricAvailable(context: Context): Boolean

    /**
     * Serializable so an instance can be put in a Bundle or Intent and read back with
     * getSerializableCompat or getSerializableExtraCompat.
     */
    interface ITwoFactorInformation : Serializable {
        val isTwoFactorRequired: Boolean
        val isEmailDeliveryConfigured: Boolean
        val isSMSDeliveryConfigured: Boolean
        val smsEmailAccountSettingsInfo: TwoFactorAccountSettingInfo
        val totpAccountSettingsInfo: TwoFactorAccountSettingInfo
        val isOptedIn: Boolean
    }

    /**
     * As a data class, two instances are equal when all three flags match.
     */
    data class TwoFactorAccountSettingInfo(val showOption: Boolean, val userEnabled: Boolean, val allowToggle: Boolean) : Serializable

    /**
     * This method will retrieve true if the passkey login flow should be launched or false if not
     * when attempting to log in
     *
     * @return True if central passkey login is available, false otherwise
     */
    fun isCentralPasskeyLoginAvailable(): Boolean

    /**
     * This method will retrieve true if the local passkey login should be launched (app-to-app) or false if not
     * when attempting to log in
     * @return True if local passkey login should be available, false otherwise
     */
    fun isLocalPasskeyLoginAvailable(): Boolean

    /**
     * This enum will contain the status and corresponding value for the responses from the provider when
     * calling the web service.
     */

    enum class FeatureLoadStatus {
        /**
         * Gson maps the wire values "0" to "4" onto these constants by annotation, not by ordinal.
         * Reordering the constants is harmless, but changing a number breaks parsing. A value with
         * no matching annotation deserializes to null.
         */
        @SerializedName("0")
        UNKNOWN,

        @SerializedName("1")
        FULLY_LOADED,

        @SerializedName("2")
        PARTIALLY_LOADED,

        @SerializedName("3")
        LOADING,

        @SerializedName("4")
        FAILED;

        /**
         * This empty companion lets extension functions be called as FeatureLoadStatus.name(...).
         */
        companion object
    }

    /**
     * Responsible for maintaining the chosen identifier type for the login request
     */
    enum class IDType {
        /**
         * As with FeatureLoadStatus, the annotated numbers are the wire form. UNKNOWN ("0") and
         * NONE ("3") are distinct values.
         */
        @SerializedName("0")
        UNKNOWN,

        @SerializedName("1")
        INTERNAL_ID,

        @SerializedName("2")
        CID,

        @SerializedName("3")
        NONE,

        @SerializedName("4")
        REL_ID;

        /**
         * This empty companion lets extension functions be called as IDType.name(...).
         */
        companion object
    }

    /**
     * This class holds data necessary for a login request.
     */
    open class LoginRequest {

        /**
         * Every property is fixed at construction except secondaryLoginMethod, whose setter is
         * private.
         */
        val phonebookEntry: IPEPhonebookEntry
        val username: String
        val authValue: String
        val authType: AuthType
        val isAuthValueEncrypted: Boolean
        /**
         * This is private and exposed only through shouldRememberUsername(). It defaults to false
         * in the first constructor.
         */
        private val saveUsername: Boolean

        /**
         * @return The second step in an interconnect login flow should a second step be necessary
         */
        var secondaryLoginMethod: Optional<IMyChartRefComponentAPI.SecondaryLoginMethod>
            /**
             * Never null. It is Optional.empty() unless the second constructor supplied a method.
             */
            private set

        val deepLink: IDeepLink?
        val useLegacyAuthentication: Boolean
        val isWithCentral: Boolean
        val centralLoginRequestInfo: MyChartCentralLoginInfo?
        val codeVerifier: String?

        /**
         * Specifies whether or not the [username] should be saved when completing a login request.
         *
         * @return True if [username] should be saved; false otherwise.
         */
        fun shouldRememberUsername(): Boolean {
            return saveUsername
        }

        /**
         * Unlike the enums above, these constants have no SerializedName. Any Gson form uses the
         * constant names, so renaming one changes that form.
         */
        enum class AuthType {
            PASSWORD,
            DEVICE_TOKEN,
            TOKEN,
            OAUTH_TOKEN,
            PASSKEY,
            CENTRAL_ACCESS_TOKEN,
            BED_OAUTH_TOKEN,
            CENTRAL_CLOUD_IDP_TOKEN
        }

        /**
         * Constructor for the [LoginRequest] object without second step data.
         *
         * @param phonebookEntry The phonebook entry that represents the organization to be logged in to.
         * @param username The username to authenticate.
         * @param authValue The authentication value to authenticate.
         * @param isAuthValueEncrypted Determines whether or not the authValue is already encrypted. True if the authValue is already encrypted, false otherwise.
         * @param saveUsername Specifies whether or not the username should be saved when completing a login request.
         * @param deepLink A deep link that contains information to be used during intercation to direct workflow OR null if you have none.
         * @param useLegacyAuthentication Specifies whether or not the legacy MyChart server should be used for login
         * @param isWithCentral Specifies whether or not MyChartRef should be used over the cached interconnect service context
         * @param centralLoginRequestInfo     A Data Object that marries preloaded login "types" into MyChartRef to provide a login without gui
         */
        constructor(
            phonebookEntry: IPEPhonebookEntry, username: String, authValue: String,
            authType: AuthType, isAuthValueEncrypted: Boolean, saveUsername: Boolean = false,
            deepLink: IDeepLink? = null, useLegacyAuthentication: Boolean = false,
            isWithCentral: Boolean = false, centralLoginRequestInfo: MyChartCentralLoginInfo? = null, codeVerifier: String? = null
        ) {
            // Both constructors run this body. Without @JvmOverloads, Java callers must pass every
            // argument, defaults included.
            this.phonebookEntry = phonebookEntry
            this.username = username
            this.authValue = authValue
            this.authType = authType
            this.isAuthValueEncrypted = isAuthValueEncrypted
            this.saveUsername = saveUsername
            this.deepLink = deepLink
            this.useLegacyAuthentication = useLegacyAuthentication
            this.isWithCentral = isWithCentral
            this.centralLoginRequestInfo = centralLoginRequestInfo
            this.codeVerifier = codeVerifier
            // Starts empty. The second constructor overwrites this after delegating here.
            this.secondaryLoginMethod = Optional.empty()
        }

        /**
         * Constructor for the [LoginRequest] object with the possibility of containing second step data to follow an initial authentication.
         *
         * @param phonebookEntry The phonebook entry that represents the organization to be logged in to.
         * @param username The username to authenticate.
         * @param authValue The authentication value to authenticate.
         * @param authValueEncrypted Determines whether or not the authValue is already encrypted. True if the authValue is already encrypted, false otherwise.
         * @param saveUsername Specifies whether or not the username should be saved when completing a login request.
         * @param secondaryLoginMethod The second step in an interconnect login flow should a second step be necessary.
         * @param deepLink A deep link that contains information to be used during intercation to direct workflow OR null if you have none.
         * @param useLegacyAuthentication Specifies whether or not the legacy MyChart server should be used for login
         * @param isWithCentral Specifies whether or not MyChartRef should be used over the cached interconnect service context
         * @param centralLoginRequestInfo A Data Object that marries preloaded login "types" into MyChartRef to provide a login without gui
         */
        constructor(
            phonebookEntry: IPEPhonebookEntry, username: String, authValue: String,
            authType: AuthType, authValueEncrypted: Boolean, saveUsername: Boolean, secondaryLoginMethod: IMyChartRefComponentAPI.SecondaryLoginMethod,
            deepLink: IDeepLink? = null, useLegacyAuthentication: Boolean = false,
            isWithCentral: Boolean = false, centralLoginRequestInfo: MyChartCentralLoginInfo? = null, codeVerifier: String? = null
        ) : this(phonebookEntry, username, authValue, authType, authValueEncrypted, saveUsername, deepLink, useLegacyAuthentication, isWithCentral, centralLoginRequestInfo, codeVerifier) {
            // Runs after the delegated constructor, replacing the empty Optional set there. Here
            // saveUsername has no default, and passing a SecondaryLoginMethod seventh selects this
            // constructor.
            this.secondaryLoginMethod = Optional.of(secondaryLoginMethod)
        }
    }

    /**
     * Gets a fragment for the user to opt into two factor.
     *
     * @param userContext The context for the current user.
     * @param deepLink The optional deep link for the flow.
     * @return Fragment used for the user to opt into two factor. If null is returned, the
     *         associated component does not support two factor.
     */
    fun getFragmentForTwoFactorOptIn(userContext: UserContext, deepLink: String): Fragment?

    /**
     * Gets a fragment for the user to opt into two factor.
     *
     * @param userContext The context for the current user.
     * @param twoFactorInformation The current user's two factor opt in information.
     * @return Fragment used for the user to opt into two factor. If null is returned, the
     *         associated component does not support two factor.
     */
    fun getFragmentForTwoFactorOptIn(userContext: UserContext, twoFactorInformation: ITwoFactorInformation): Fragment?

    /**
     * Gets a fragment for the user to onboard to two factor.
     *
     * @param userContext The context for the current user.
     * @param twoFactorInformation The current user's two factor opt in information.
     * @return Fragment used for the user to onboard to two factor. If null is returned, the
     *         associated component does not support two factor.
     */
    fun getFragmentForTwoFactorOnboarding(userContext: UserContext, twoFactorInformation: ITwoFactorInformation): Fragment?

    /**
     * Creates the intent used for two factor authentication.
     *
     * @param userContext The context for the current user.
     * @return The intent used for two factor authentication.
     */
    fun getIntentForTwoFactorAuthentication(context: Context, userContext: UserContext, twoFactorInformation: ITwoFactorInformation): Intent

    /**
     * Creates the intent used for two factor enrollment.
     *
     * @param userContext The context for the current user.
     * @return The intent used for two factor enrollment.
     */
    fun getIntentForTwoFactorEnrollment(context: Context, userContext: UserContext, twoFactorInformation: ITwoFactorInformation): Intent

    /**
     * Indicates whether two factor opt in is supported.
     *
     * @return True if two factor opt in is supported, false otherwise.
     */
    fun supportsTwoFactorOptIn(userContext: UserContext): Boolean

    /**
     * Loads all two factor information for the signed-in user.
     *
     * @param userContext The context for the current user.
     * @param completionListener Callback listener for when task completes.
     * @param errorListener Callback listener for when the task fails.
     */
    fun loadTwoFactorInformation(userContext: UserContext, completionListener: OnWebServiceCompleteListener<ITwoFactorInformation>, errorListener: OnWebServiceErrorListener)

    /**
     * Method responsible for fetching the feature load status per patient for MyChart Central users.
     *
     * @param accountID for which we need to fetch the feature load status.
     * @return [FeatureLoadStatus] indicating the load status.
     */
    fun getFeatureLoadStatusForPatient(accountID: String): FeatureLoadStatus

    /**
     * This method fetches the status of full feature load for both patient and proxies asynchronously.
     * @param context The context to be used while making the call.
     * @param callback The callback to be invoked once the web call response is fetched.
     */

    fun getFullFeatureAccessInformation(context: Context, callback: Consumer<Boolean>)

    /**
     * Enum to represent the status if the passkey creation result
     *
     */
    enum class PasskeyCreationResult {
        /**
         * Success represents passkey creation was successful
         * Failure represents passkey creation has failed
         * AuthExpiration represents that the user needs to log in
         */
        SUCCESS, FAILURE, AUTH_EXPIRATION
    }

    /**
     * This empty companion lets extension functions be called as
     * IAuthenticationComponentAPI.name(...).
     */
    companion object
}
