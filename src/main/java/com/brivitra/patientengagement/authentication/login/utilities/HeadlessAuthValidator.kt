/*
 * Checks, in debug builds only, that the OAuth login path returns the same data as the legacy
 * path. The companion entry points check build and request settings, then start an IO coroutine
 * that fetches the legacy counterpart: either a second, legacy login or a legacy patient-access
 * call. Each run makes a fresh instance and turns the old and new objects into name-to-value maps
 * by reflection. checkForMismatches then walks those maps, and its type-specific tests record text
 * through assert_ into loggedMessages. report finally writes each recorded message to the error
 * log.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.AccessInformation
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.LoginConfigData
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.authentication.login.models.ServerConfigData
import com.brivitra.patientengagement.authentication.login.models.TwoFactorAuthenticationStatus
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.authentication.login.models.LegacyGetPatientAccessesResponse
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.model.ReportableIssue
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import java.lang.reflect.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

/**
 * An instance holds the messages of one comparison run, which is why the companion creates a new
 * one for every run instead of sharing state.
 */
class HeadlessAuthValidator {

    companion object {

        /**
         * Entry point after a new-style login. It returns at once and does nothing unless every
         * condition below holds; the comparison itself runs later on a background coroutine.
         */
        @JvmStatic
        fun validateNewLoginForInternalBuilds(newLoginAuthResponse: AuthenticateResponse, newLoginRequest: IAuthenticationComponentAPI.LoginRequest) {
            val api = getApplicationAPI()
                ?: return
            // A missing hosting API skips validation here, whereas
            // validateNewLoginForPatientAccesses treats a missing one as not disabled and
            // continues.
            val hostingApi = authHostingApi
                ?: return

            // Only debug, non-dotnet-only, password logins that used the new path with
            // OAUTH2_WITH_AES128 tickets are compared, since the legacy login below replays the
            // same password.
            if (api.isDebugMode && !api.isDotNetOnlyServer && !hostingApi.isErrorLoggingForAuthDisabled() &&
                newLoginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD &&
                !newLoginRequest.useLegacyAuthentication &&
                newLoginAuthResponse.userData.selectedEncryptionMethod == TicketEncryptionMethod.OAUTH2_WITH_AES128
            ) {
                // The Job is not kept, so the caller never waits for or cancels the check.
                newCoroutine {
                    internalBuildsValidation(newLoginRequest, newLoginAuthResponse)
                }
            }
        }

        @JvmStatic
        fun validateNewLoginForPatientAccesses(context: Context, newUser: MyChartUser, newLoginRequest: IAuthenticationComponentAPI.LoginRequest) {
            val api = getApplicationAPI()
                ?: return
            val userContext = api.userContext
                ?: return
            val organization = userContext.organization
                ?: return
            val refApi = getMyChartRefAPI()
                ?: return
            val applicationApi = getApplicationAPI()
                ?: return

            // Unlike the login entry point, this one does not check isDotNetOnlyServer.
            if (applicationApi.isDebugMode) {
                val hostingApi = authHostingApi
                if ((hostingApi == null || !hostingApi.isErrorLoggingForAuthDisabled()) &&
                    newLoginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD &&
                    !newLoginRequest.useLegacyAuthentication &&
                    newUser.selectedEncryptionMethod == TicketEncryptionMethod.OAUTH2_WITH_AES128
                ) {
                    newCoroutine {
                        patientAccessesValidation(organization, refApi, context, userContext, newUser, newLoginRequest)
                    }
                }
            }
        }

        /**
         * Logs in again with the same request on the legacy server and reports where the new
         * OAuth response differs from the legacy one. Nothing is compared when the legacy login
         * fails.
         */
        private suspend fun internalBuildsValidation(newLoginRequest: IAuthenticationComponentAPI.LoginRequest, newLoginAuthResponse: AuthenticateResponse) {
            // Copies the credentials of the new request and changes only useLegacyAuthentication,
            // so both responses come from the same user and password.
            val legacyLoginRequest = IAuthenticationComponentAPI.LoginRequest(
                newLoginRequest.phonebookEntry, newLoginRequest.username, newLoginRequest.authValue,
                newLoginRequest.authType, newLoginRequest.isAuthValueEncrypted, useLegacyAuthentication = true
            )
            // The success and failure callbacks are empty; a null or non-matching result ends the
            // run without recording anything.
            val oldLoginAuthResponse = LoginWebServiceAPI.getLoginWebService(legacyLoginRequest, null, {}, {})
                .awaitRun() as AuthenticateResponse? ?: return
            // Inside apply, the two-response call resolves to the instance overload, not this
            // companion method, and report reads the messages that comparison just recorded.
            HeadlessAuthValidator().apply {
                validateNewLoginForInternalBuilds(newLoginAuthResponse, oldLoginAuthResponse)
                report(newLoginAuthResponse.userData, newLoginRequest, "OAuth_login")
            }
        }

        /**
         * Loads the user's patient accesses from the legacy service and reports where they differ
         * from the ones the new login returned.
         */
        private suspend fun patientAccessesValidation(
            organization: IPEOrganization, refApi: IMyChartRefComponentAPI, context: Context,
            userContext: UserContext, newUser: MyChartUser, newLoginRequest: IAuthenticationComponentAPI.LoginRequest
        ) {
            // The legacy result is passed below as the old patient list; a null result ends the
            // run with nothing compared.
            val oldMyChartPatients = GeneratedLoginWebServiceAPI.getApi()
                .legacyGetPatientAccesses(userContext, true, false)
                .awaitRun() as LegacyGetPatientAccessesResponse? ?: return
            HeadlessAuthValidator().apply {
                validateNewLoginForPatientAccesses(newUser, oldMyChartPatients)
                report(newUser, newLoginRequest, "OAuth_patientAccesses")
            }
        }

        /**
         * Runs the block on Dispatchers.IO in the process-wide lifecycle scope, so the network
         * work is not tied to any screen.
         */
        private fun newCoroutine(block: suspend CoroutineScope.() -> Unit): Job = ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * insertions holds entries present only in the second list; removals holds entries present
     * only in the first.
     */
    private data class Difference(val insertions: List<String>, val removals: List<String>)

    /**
     * Filled by assert_ and read once by report; it is never cleared, so one instance should serve
     * one run.
     */
    private var loggedMessages = mutableListOf<String>()

    /**
     * Example: list1 = [a, b] and list2 = [b, c] give insertions [c] and removals [a]. Repeated
     * entries are kept, and each lookup is a linear contains call.
     */
    private fun difference(list1: List<String>, list2: List<String>): Difference {
        val newKeys = list2.filterNot { list1.contains(it) }
        val removedKeys = list1.filterNot { list2.contains(it) }

        return Difference(newKeys, removedKeys)
    }

    /**
     * Flattens the response into one map: the three nested objects themselves plus every member
     * property of loginData, userData and serverData. Private properties and the excluded names
     * are dropped. associate keeps the last value when two classes share a property name.
     */
    private fun AuthenticateResponse.propertyMap(): Map<String, Any?> {

        // Properties left out of the comparison
        val unfixedSuppressions = listOf(
            "allowTrustedDevices",
            "communityConsentStatus",
            "homeUrl",
            "isAdmitted",
            "isCareCompanionEnrolled",
            "isFinlandEnv",
            "isInED",
            "launchedForTheUserContext",
            "loginState",
            "maskedEmail",
            "maskedPhone",
            "nowContextId",
            "photoBlobResourceTicket",
            "termsConditions",
            "twoFactorAllowedDestinations",
            "pushNotificationDetails"
        )

        // These user fields are left out of the response comparison; patientData is checked
        // separately by the patient-access validation.
        val userContextCompared = listOf(
            "patientData", "ticket", "ticketTimeout",
            "selectedEncryptionMethod", "webServerTechnology",
        )

        val loginDataProperties = loginData::class.memberProperties
        val userDataProperties = userData::class.memberProperties
        val serverDataProperties = serverData::class.memberProperties

        // Combines both lists into the one set of names that the filter below removes.
        val excludedIdentifiers = unfixedSuppressions.toMutableList().apply { addAll(userContextCompared) }

        val authenticateResponseIdentifiers = listOf("loginData", "userData", "serverData")

        return (AuthenticateResponse::class.memberProperties.filter { authenticateResponseIdentifiers.contains(it.name) }
                + loginDataProperties
                + userDataProperties
                + serverDataProperties)
            .filterNot { it.visibility == KVisibility.PRIVATE || excludedIdentifiers.contains(it.name) }.associate { property ->
                val description = property.toString()
                // The receiver is chosen by the first class name found in the property's text
                // form, which lists the declaring class; properties matching none are read from
                // the response itself.
                property.name to when {
                    description.contains(".LoginConfigData") -> {
                        val loginProperty = property as KProperty1<LoginConfigData, Any?>
                        loginProperty.get(loginData)
                    }
                    description.contains(".MyChartUser") -> {
                        val userProperty = property as KProperty1<MyChartUser, Any?>
                        userProperty.get(userData)
                    }
                    description.contains(".ServerConfigData") -> {
                        val serverProperty = property as KProperty1<ServerConfigData, Any?>
                        serverProperty.get(serverData)
                    }
                    else -> {
                        val authProperty = property as KProperty1<AuthenticateResponse, Any?>
                        authProperty.get(this)
                    }
                }
            }
    }


    /**
     * Records [err] when [predicate] is false.
     */

    private fun assert_(predicate: Boolean, err: String): Boolean {
        if (!predicate) {
            loggedMessages.add(err)
        }
        // The predicate is returned so the test helpers can use assert_ directly as a when
        // condition.
        return predicate
    }

    /**
     * Returns false when either value is not AccessInformation, which lets checkForMismatches try
     * its next branch; otherwise it handles the pair and returns true.
     */
    private fun testAccessInformation(oVal: Any?, nVal: Any?) = when {
        oVal !is AccessInformation || nVal !is AccessInformation -> false
        assert_(
            oVal == nVal,
            "OAuth_error: Access Information diff: ${difference(nVal.enabledFeatures, oVal.enabledFeatures)}"
        ) -> true
        else -> {
            // Duplicates are removed before diffing. For example, old features [a, b] and new [b,
            // c, c] record a missing-point message for a and an extra-point message for c, after
            // the general inequality message.
            val newFeatures = nVal.enabledFeatures.toSet().toList()
            val diff = difference(oVal.enabledFeatures.toSet().toList(), newFeatures)

            val removed = diff.removals
            assert_(
                removed.isEmpty(),
                "New response is missing 1+ (fewer than old response) security points: \nOld:$oVal\nNew:$nVal"
            )

            val added = diff.insertions
            assert_(
                added.isEmpty(),
                "New response has 1+ (more than old response) additional security points not found in the old response: \nOld:$oVal\nNew:$nVal"
            )
            true
        }
    }

    /**
     * Only a FAILED new status against a non-FAILED old one is recorded; for example, old
     * FULLY_LOADED and new FAILED is recorded, but old FAILED and new FAILED is not.
     */
    private fun testFeatureLoadStatus(oVal: Any?, nVal: Any?) = when {
        oVal !is IAuthenticationComponentAPI.FeatureLoadStatus || nVal !is IAuthenticationComponentAPI.FeatureLoadStatus -> false
        else -> {
            assert_(
                nVal != IAuthenticationComponentAPI.FeatureLoadStatus.FAILED || oVal == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED,
                "Feature load status failed for the new service but did not for the old one ($oVal)"
            )
            true
        }
    }

    /**
     * Each old status allows only certain new statuses; NotRequired and Disabled count as
     * interchangeable with each other.
     */
    private fun testTwoFactorStatus(oVal: Any?, nVal: Any?) = when {
        oVal !is TwoFactorAuthenticationStatus || nVal !is TwoFactorAuthenticationStatus -> false
        else -> {

            when (oVal) {

                TwoFactorAuthenticationStatus.EnrollmentRequired -> assert_(
                    nVal == TwoFactorAuthenticationStatus.EnrollmentRequired,
                    "2FA formerly required enrollment but new OAuth service does not (value is ${nVal})"
                )

                TwoFactorAuthenticationStatus.NotRequired,
                TwoFactorAuthenticationStatus.Disabled -> assert_(
                    nVal == TwoFactorAuthenticationStatus.NotRequired || nVal == TwoFactorAuthenticationStatus.Disabled,
                    "2FA formerly skipped 2FA but new OAuth lists as required ${"(value is ${nVal})"}"
                )

                // Any old status not matched above is expected to become LaunchActivity.
                TwoFactorAuthenticationStatus.Unknown -> assert_(
                    nVal == TwoFactorAuthenticationStatus.Unknown,
                    "Old 2FA is listed as unknown, but new value is not (value is ${nVal})"
                )

                else -> assert_(
                    nVal == TwoFactorAuthenticationStatus.LaunchActivity,
                    "Old service indicates that standard 2FA should begin, but the new service does not (old = ${oVal}, new = ${nVal})"
                )
            }
            // Always true once both values are statuses, even when a mismatch was recorded, so no
            // later branch re-checks the pair.
            true
        }
    }

    /**
     * Compares two maps key by key, taking keys from oldProps; a key present only in newProps
     * shows up only through the count check. nickname labels the messages.
     */
    private fun checkForMismatches(oldProps: Map<String, Any?>, newProps: Map<String, Any?>, nickname: String) {
        assert_(
            oldProps.count() == newProps.count(),
            "property count does not match. Old response = ${oldProps.count()}, new response = ${newProps.count()}"
        )

        with(oldProps) {
            // mapValues is used only to visit each entry; its result is discarded.
            mapValues {
                val oVal = it.value
                // A key missing from newProps reads as null and is compared like a null value.
                val nVal =
                    newProps[it.key]

                // Pairs where both sides are null are skipped. Otherwise the first matching branch
                // below handles the pair, so type-specific tests must stay ahead of the generic
                // string, list and equality checks.
                if (oVal != null || nVal != null)
                    when {
                        it.key == "username" -> {
                            val oUser = oVal as? String?
                            val nUser = nVal as? String?

                            // case insensitive username validation
                            assert_(
                                oUser?.lowercase() == nUser?.lowercase(),
                                "auth usernames do not match despite case insensitivity. old | new = $oUser | $nUser"
                            )
                        }
                        (nVal as? LoginStatus) == LoginStatus.LoginDeleted && (oVal as? LoginStatus) != LoginStatus.Success -> {
                            // A deleted login only counts as a mismatch when the old login succeeded
                        }
                        // These helpers return false for other types, so the chain falls through
                        // to the next branch.
                        testAccessInformation(oVal, nVal) -> {}
                        testTwoFactorStatus(oVal, nVal) -> {}
                        // After this, strings are compared after both sides pass through
                        // StringUtils.nullIfEmpty.
                        testFeatureLoadStatus(oVal, nVal) -> {}
                        (oVal == null || oVal is String) && (nVal == null || nVal is String) -> assert_(
                            StringUtils.nullIfEmpty(oVal as String?) == StringUtils.nullIfEmpty(nVal as String?),
                            "$nickname: String equatable eval failed for .${it.key} -- old | new = $oVal | $nVal"
                        )
                        (oVal == null || oVal is List<*>) && (nVal == null || nVal is List<*>)
                            && ((oVal as List<*>?).isNullOrEmpty() || (nVal as List<*>?).isNullOrEmpty())
                        -> {
                            // Reached when either list is null or empty; both must then be null or
                            // empty. Two non-empty lists fall through to plain equality.
                            assert_(
                                (oVal as List<*>?).isNullOrEmpty() && (nVal as List<*>?).isNullOrEmpty(),
                                "$nickname: List equatable eval failed for .${it.key} -- old | new = $oVal | $nVal"
                            )
                        }
                        (oVal != null || nVal != null) -> assert_(
                            oVal == nVal,
                            "$nickname: Equatable eval failed for .${it.key} -- old | new = $oVal | $nVal"
                        )
                        else -> assert_(
                            false,
                            "${it.key} is not Equatable"
                        )
                    }
            }
        }
    }

    /**
     * Logs each recorded difference and files them when needed.
     */
    private fun report(user: MyChartUser, loginRequest: IAuthenticationComponentAPI.LoginRequest, messagePrefix: String) {
        // Each message is wrapped as an unknown web error so it prints through the same issue
        // description format, prefixed with the run's label.
        loggedMessages.forEach {
            printToConsole(ReportableIssue(WebServiceFailedException(WebServiceExceptionType.WebUnknownError, "$messagePrefix: $it")))
        }
        fileToSplunkIfNecessary(user, loginRequest, messagePrefix)
    }

    /**
     * Logged at error level under a fixed tag.
     */
    private fun printToConsole(issue: ReportableIssue) = Log.e("MyChart Authentication Validation", issue.customDescription)

    internal fun fileToSplunkIfNecessary(user: MyChartUser, loginRequest: IAuthenticationComponentAPI.LoginRequest, messagePrefix: String) {
    }

    /**
     * Compares a legacy login response with a new one; it is used by the companion after the
     * replayed legacy login.
     */
    fun validateNewLoginForInternalBuilds(newLoginAuthResponse: AuthenticateResponse, oldLoginAuthResponse: AuthenticateResponse) {
        val newUser = newLoginAuthResponse.userData

        // Compare against a serialized copy of the new user data
        val gson = GsonUtil.getGson(MyChartUser::class.java)
        // The new user data is round-tripped through JSON with the user model's Gson, so the
        // comparison sees the values as they come back from serialization.
        val copiedUser: MyChartUser = gson.fromJson(gson.toJson(newUser), MyChartUser::class.java)
        newLoginAuthResponse.userData = copiedUser

        var oldMap = oldLoginAuthResponse.propertyMap()
        var newMap = newLoginAuthResponse.propertyMap()

        // Nicknames are not compared for non-patient users
        if (!newLoginAuthResponse.userData.isPatient) {
            // toMutableMap lets the feature sets below be overwritten in newMap.
            oldMap = oldMap.filterKeys { it != "nickname" }.toMutableMap()
            newMap = newMap.filterKeys { it != "nickname" }.toMutableMap()

            // If no current proxy, allow un-fetched features
            if (newLoginAuthResponse.userData.patientData.isEmpty()) {
                if (oldLoginAuthResponse.userData.available2017Features.contains(EpicServicesAvailable2017.SHARE_EVERYWHERE))
                    // If the legacy user has this feature, it is added to the new set so its
                    // absence does not count as a mismatch. For example, new {A} with old {A,
                    // SHARE_EVERYWHERE} becomes {A, SHARE_EVERYWHERE}.
                    newMap["available2017Features"] = newLoginAuthResponse.userData.available2017Features union setOf(EpicServicesAvailable2017.SHARE_EVERYWHERE)

                if (oldLoginAuthResponse.userData.available2024Features.contains(EpicServicesAvailable2024.MO_TRACK_MY_HEALTH))
                    newMap["available2024Features"] = newLoginAuthResponse.userData.available2024Features union setOf(EpicServicesAvailable2024.MO_TRACK_MY_HEALTH)
            }
        }

        // The nickname labels every recorded message. A null nickname gives an empty label.
        checkForMismatches(oldMap, newMap, newLoginAuthResponse.userData.nickname ?: "")

        // Restore the original user data
        newLoginAuthResponse.userData = newUser
    }

    /**
     * Maps each compared patient property name to its value for one patient access.
     */
    private fun MyChartPatient.propertyMap(): Map<String, Any?> {
        // Properties left out of the comparison
        val unfixedSuppressions = listOf(
            "accessExpirationDate",
            "accessExpirationDateISO",
            "homeUrl",
            "isAdmitted",
            "isCareCompanionEnrolled",
            "isInED",
            "needsDataFromHomeDeployment",
            "photoBlobResourceTicket"
        )

        val definedUnusedInOauthP = listOf(
            "isContextForRedeemedOauthToken",
            "photo",
            "proxyRelationshipStatusString"
        )

        // Both lists are combined into the one set of names filtered out below.
        val excludedIdentifiers = unfixedSuppressions + definedUnusedInOauthP

        // Only properties backed by a non-private field or getter are compared
        return this::class.memberProperties.filter {
            val isExcluded = excludedIdentifiers.contains(it.name)
            // A property with no backing Java field counts as not visible through its field, and
            // the getter check decides it.
            val isFieldVisible = it.javaField?.let { field -> !Modifier.isPrivate(field.modifiers) } ?: false
            val isGetterVisible = it.javaGetter?.let { getter -> !Modifier.isPrivate(getter.modifiers) } ?: false
            !isExcluded && (isFieldVisible || isGetterVisible)
        }.associate { property ->
            property.name to (property as KProperty1<MyChartPatient, Any?>).get(this)
        }
    }

    /**
     * Compares the new user's patient accesses with the legacy list, one access at a time.
     */
    fun validateNewLoginForPatientAccesses(newUser: MyChartUser, oldMyChartPatients: List<MyChartPatient>) {
        val newMyChartPatients = newUser.patientData

        // Counts only accesses that have a non-blank relationshipID.
        val oldCount = oldMyChartPatients.filter { !it.relationshipID.isNullOrBlank() }.size
        val newCount = newMyChartPatients.filter { !it.relationshipID.isNullOrBlank() }.size

        val doesCountMismatch = oldCount != newCount

        assert_(
            oldMyChartPatients.count() == newMyChartPatients.count() || doesCountMismatch,
            "Mismatch in number of patient accesses. Old (${oldMyChartPatients.count()}) | new (${newMyChartPatients.count()})"
        )

        // Entries are compared only when the total counts match; otherwise only the count message
        // above can be recorded.
        if (oldMyChartPatients.count() == newMyChartPatients.count()) {
            // zip pairs entries by position, so both lists must be in the same order for matching
            // patients to be compared.
            val pairs = oldMyChartPatients.zip(newMyChartPatients)
            pairs.forEach {
                var oldPatientAccessesMap: Map<String, Any?> = it.first.propertyMap()

                val gson = GsonUtil.getGson(MyChartPatient::class.java)
                // Only the new patient is round-tripped through JSON before mapping, mirroring the
                // user copy in the login comparison.
                val newPatientCopy: MyChartPatient = gson.fromJson(gson.toJson(it.second), MyChartPatient::class.java)
                var newPatientAccessesMap: Map<String, Any?> = newPatientCopy.propertyMap()
                // The access whose accountId equals the logged-in user's is the user's own record;
                // its label gets a suffix, and its internalPatientID and nowContextId are not
                // compared.
                val isCurrentPatient = it.second.accountId == newUser.accountId

                val user = if (isCurrentPatient) "${it.second.nickname} (patAccess)" else it.second.nickname ?: ""

                if (isCurrentPatient) {
                    oldPatientAccessesMap = oldPatientAccessesMap.filter { it.key != "internalPatientID" && it.key != "nowContextId" }.toMutableMap()
                    newPatientAccessesMap = newPatientAccessesMap.filter { it.key != "internalPatientID" && it.key != "nowContextId" }.toMutableMap()
                }

                // featureInformation is compared only when the new access is FULLY_LOADED, since
                // other statuses mean its features were not all fetched.
                when (it.second.featureLoadStatus) {
                    IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED -> Unit
                    else -> {
                        oldPatientAccessesMap = oldPatientAccessesMap.filter { it.key != "featureInformation" }.toMutableMap()
                        newPatientAccessesMap = newPatientAccessesMap.filter { it.key != "featureInformation" }.toMutableMap()
                    }
                }

                // Each pair adds its messages to the same loggedMessages, labeled with that
                // patient's text.
                checkForMismatches(oldPatientAccessesMap, newPatientAccessesMap, user)
            }
        }
    }
}
