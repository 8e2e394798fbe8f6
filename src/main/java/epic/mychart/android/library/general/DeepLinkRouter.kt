/*
 * Turns a deep-link URL into the app's feature type, a launch intent, an analytics map, an API
 * activity or a parameter list. A link's feature string is looked up as a
 * MyChartActivityIdentifier, then mapped to a BaseFeatureType by baseFeatureOf. resolveFeature
 * then refines that type using query parameters, service flags and the selected person's security
 * points. buildIntent and parametersOf both depend on resolveFeature. Nothing is stored between
 * calls: each call reads WPUser, the selected person and WebServer.currentServer afresh, so the
 * same URL can resolve differently after login state or server settings change.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2026
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.healthsummary.HealthSummaryType
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.webapp.LoginTokenRequester
import epic.mychart.android.library.webapp.Parameter
import java.util.Locale

/**
 * Holds no instance state; every entry point is in the companion, so callers never construct it.
 */
class DeepLinkRouter {

    companion object {
        @JvmStatic
        fun featureForUrl(deepLinkUrl: String): BaseFeatureType {
            return resolveFeature(DeepLink(deepLinkUrl))
        }

        /**
         * Returns null in every failure case: invalid URL, external or feature-module link, no
         * selected person, denied access, or no intent from DeepLinkManager.
         */
        fun buildIntent(deepLink: DeepLink, context: Context): Intent? {
            if (!deepLink.isValidUrl()) return null

            // External and feature-module links never get an intent from this method; the caller
            // receives the same null as for a failure.
            if (deepLink.isExternalDeepLink() || deepLink.isFromFeatureModule()) {
                return null
            }

            val user = WPUser.getSelectedPerson()

            if (user == null) {
                return null
            }

            // The access check runs against the selected person. The feature is resolved
            // separately, so the access result and the resolved type can come from different
            // rules.
            val deepLinkAccess = DeepLinkManager.checkDeepLinkAccess(deepLink, user)
            val baseFeature = resolveFeature(deepLink)
            // GENERIC_MO_JUMP is the only feature that may still open when access returns
            // UNKNOWN_ERROR. Every other feature needs ACCESS_ALLOWED.
            if (deepLinkAccess == AccessResult.ACCESS_ALLOWED ||
                (baseFeature == BaseFeatureType.GENERIC_MO_JUMP && deepLinkAccess == AccessResult.UNKNOWN_ERROR)) {
                val internalIntent = DeepLinkManager.createIntentForFeature(context, baseFeature, deepLink)
                // The feature's intent adjustments run only when DeepLinkManager produced an
                // intent.
                internalIntent?.let {
                    baseFeature.modifyIntent(it, context)
                }
                return internalIntent
            }
            return null
        }

        fun featureForDeepLink(deepLink: IWPDeepLink): BaseFeatureType {
            return resolveFeature(DeepLink.createFromWPLink(deepLink))
        }

        /**
         * The buildParams result is copied into a new HashMap. The "url" and "feature" keys are
         * written after the copy, so they replace any entries of the same name. "url" holds the
         * DeepLink object, not the string.
         */
        fun toAnalyticsMap(deepLinkUrl: String): MutableMap<String, Any?> {
            val deepLink = DeepLink(deepLinkUrl)
            val params: MutableMap<String, Any?> = HashMap(deepLink.buildParams())
            params["url"] = deepLink
            params["feature"] = deepLink.feature
            return params
        }

        /**
         * Falls back to Undefined when no identifier matches or the identifier has no API activity
         * for this link.
         */
        fun toApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val identifier = identifierOf(deepLink)
            if (identifier != null) {
                val apiActivity = identifier.getApiActivity(deepLink)
                if (apiActivity != null) {
                    return apiActivity
                }
            }
            return WPAPIActivityIdentifier.Undefined()
        }

        fun identifierOf(deepLink: DeepLink): MyChartActivityIdentifier? {
            // For standardreport links, the identifier is looked up from the whole URL with its
            // scheme removed, not from the feature alone.
            if ("standardreport".equals(deepLink.feature, ignoreCase = true)) {
                return MyChartActivityIdentifier.findByFeature(deepLink.withoutScheme().url)
            }
            return MyChartActivityIdentifier.findByFeature(deepLink.feature)
        }

        /**
         * UNSUPPORTED identifiers fall back to GENERIC_MO_JUMP only when both the GENERIC_MO_JUMP
         * service flag and login tokens are enabled. Otherwise the feature stays UNSUPPORTED.
         */
        private fun baseFeatureOf(identifier: MyChartActivityIdentifier): BaseFeatureType {
            return if (identifier != MyChartActivityIdentifier.UNSUPPORTED) {
                identifier.baseFeature
            } else if (WPUser.isFeatureAvailable(EpicServicesAvailable2019.GENERIC_MO_JUMP) && LoginTokenRequester.isLoginTokenEnabled()) {
                BaseFeatureType.GENERIC_MO_JUMP
            } else {
                BaseFeatureType.UNSUPPORTED
            }
        }

        /**
         * Copies the query parameters first, then adds feature-specific ones. addParameter
         * replaces by name, so a generated "tab" overwrites a "tab" that came in the query.
         */
        fun parametersOf(deepLink: DeepLink): ArrayList<Parameter> {
            val parsedURI = Uri.parse(deepLink.url)
            val parameters = ArrayList<Parameter>()
            // Resolves the feature again from the URL with current user flags. For example, an
            // allergies link becomes HEALTH_SUMMARY only when the split health-summary screen is
            // not available, and only then does it get a tab parameter below.
            val baseFeature = featureForUrl(deepLink.url)
            val feature = TextUtil.extractPath(deepLink.url)

            // Each distinct key is visited once; for a repeated key, getQueryParameter returns the
            // first value.
            for (parameterKey in parsedURI.queryParameterNames.orEmpty()) {
                addParameter(parameters,
                    Parameter(
                        parameterKey,
                        parsedURI.getQueryParameter(parameterKey))
                )
            }

            when (baseFeature) {
                // The path is matched by substring in a fixed order: immunizations, then
                // allergies, then health issues. The first match wins, and a path matching none
                // gets no tab.
                BaseFeatureType.HEALTH_SUMMARY -> {
                    if (feature!!.contains(MyChartActivityIdentifier.IMMUNIZATIONS.featureString!!)) {
                        addParameter(parameters, Parameter("tab", HealthSummaryType.Immunizations.urlQueryParameter))
                    } else if (feature.contains(MyChartActivityIdentifier.ALLERGIES.featureString!!)) {
                        addParameter(parameters, Parameter("tab", HealthSummaryType.Allergies.urlQueryParameter))
                    } else if (feature.contains(MyChartActivityIdentifier.HEALTH_ISSUES.featureString!!)) {
                        addParameter(parameters, Parameter("tab", HealthSummaryType.HealthIssues.urlQueryParameter))
                    }
                }
                BaseFeatureType.PAST_APPOINTMENT -> {
                    // The notes submode requires an exact, case-insensitive match of the feature
                    // with one of the two notes identifiers.
                    if (matchesAnyFeature(deepLink, arrayOf(
                            DeepLinkFeatureIdentifier.PAST_APPOINTMENT_NOTES.featureString,
                            DeepLinkFeatureIdentifier.PAST_ADMISSION_NOTES.featureString))) {
                        addParameter(parameters, Parameter(
                            "submode",
                            "notes"
                        ))
                    }
                }
                BaseFeatureType.FUTURE_APPOINTMENT -> {
                    for (parameterKey in parsedURI.queryParameterNames) {
                        // The key name is matched ignoring case. For example, csn=12345 adds
                        // nothing, while CSN=abcXYZ adds ecsn=abcXYZ; the original csn parameter
                        // stays in the list either way.
                        if ("csn".equals(parameterKey, ignoreCase = true)) {
                            val csnString = parsedURI.getQueryParameter(parameterKey)
                            // Non-numeric csn values are passed on as ecsn
                            if (csnString?.toLongOrNull() == null) {
                                addParameter(parameters, Parameter(
                                    "ecsn",
                                    parsedURI.getQueryParameter(parameterKey)
                                ))
                            }
                        }
                    }
                    // The flag is added only when the feature equals the start-video-visit
                    // identifier, ignoring case.
                    if (matchesFeature(deepLink, DeepLinkFeatureIdentifier.START_VIDEO_VISIT.featureString)) {
                        addParameter(parameters, Parameter(
                            "startVideoVisit",
                            "true"
                        ))
                    }
                }
                else -> {}
            }

            return parameters
        }

        /**
         * If a parameter with the same name exists (ignoring case), its value is replaced in place
         * and it keeps its position. For example, adding tab=allergies to [Tab=x] gives
         * [Tab=allergies]. Otherwise the parameter is appended.
         */
        private fun addParameter(list: ArrayList<Parameter>, parameter: Parameter) {
            for (param in list) {
                if (param.name.equals(parameter.name, ignoreCase = true)) {
                    param.value = parameter.value
                    return
                }
            }
            list.add(parameter)
        }

        private fun matchesFeature(deepLink: DeepLink, feature: String): Boolean {
            return matchesAnyFeature(deepLink, arrayOf(feature))
        }

        /**
         * Uses whole-string, case-insensitive equality, unlike the substring test used for health
         * summary tabs.
         */
        private fun matchesAnyFeature(deepLink: DeepLink, features: Array<String>): Boolean {
            for (feature in features) {
                if (deepLink.feature.equals(feature, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        /**
         * Invalid URLs return UNSUPPORTED without any lookup. Valid ones get a base type, which
         * the when block may replace. Types without a branch are returned unchanged.
         */
        fun resolveFeature(deepLink: DeepLink): BaseFeatureType {
            if (!deepLink.isValidUrl()) return BaseFeatureType.UNSUPPORTED

            var baseFeature = baseFeatureOf(identifierOf(deepLink) ?: MyChartActivityIdentifier.UNSUPPORTED)

            when (baseFeature) {
                BaseFeatureType.UPCOMING_ORDERS -> {
                    // A missing current server is treated as unlicensed, so the feature stays
                    // UPCOMING_ORDERS.
                    baseFeature = if (WebServer.currentServer?.isLicensedFeatureEnabled("PreventiveCare") == true) {
                        BaseFeatureType.PREVENTIVE_CARE
                    } else {
                        BaseFeatureType.UPCOMING_ORDERS
                    }
                }
                BaseFeatureType.GET_CUSTOMER_SERVICE -> {
                    var hasAccountUrlParam = false
                    var hasMessageInfoUrlParam = false
                    var hasFromBillingUrlParam = false
                    val uri = Uri.parse(deepLink.url)
                    // Names are compared in lowercase with Locale.ROOT, so "Account" also counts.
                    // account and messageinfo need a non-empty value, and from needs the value
                    // billing, ignoring case.
                    for (parameter in uri.queryParameterNames.orEmpty()) {
                        val value = uri.getQueryParameter(parameter)
                        if (parameter.lowercase(Locale.ROOT) == "account" && !StringUtils.isNullOrEmpty(value)) {
                            hasAccountUrlParam = true
                        } else if (parameter.lowercase(Locale.ROOT) == "messageinfo" && !StringUtils.isNullOrEmpty(value)) {
                            hasMessageInfoUrlParam = true
                        } else if (parameter.lowercase(Locale.ROOT) == "from" && "billing".equals(value, ignoreCase = true)) {
                            hasFromBillingUrlParam = true
                        }
                    }
                    // The billing variant is chosen when an account is given, or when messageinfo
                    // and from=billing are both present. For example, ?messageinfo=5&from=Billing
                    // picks billing, while ?messageinfo=5 alone stays GET_CUSTOMER_SERVICE.
                    baseFeature = if (!hasAccountUrlParam && (!hasMessageInfoUrlParam || !hasFromBillingUrlParam)) {
                        BaseFeatureType.GET_CUSTOMER_SERVICE
                    } else {
                        BaseFeatureType.GET_BILLING_CUSTOMER_SERVICE
                    }
                }
                BaseFeatureType.WEB_SCHEDULE_APPOINTMENT -> {
                    var hasScheduleTicketUrlParam = false
                    var hasRescheduleUrlParam = false
                    var hasAppointmentTicketUrlParam = false
                    val uri = Uri.parse(deepLink.url)
                    // Unlike the customer-service branch, names and the workflow value are
                    // compared case-sensitively here.
                    for (parameter in uri.queryParameterNames.orEmpty()) {
                        val value = uri.getQueryParameter(parameter)
                        if (parameter == "workflow" && value == "ticket") {
                            hasScheduleTicketUrlParam = true
                        } else if (parameter == "tktId") {
                            hasAppointmentTicketUrlParam = true
                        } else if (parameter == "csn") {
                            hasRescheduleUrlParam = true
                        }
                    }
                    // Priority is tktId, then workflow=ticket, then csn. For example,
                    // ?csn=1&tktId=2 resolves to APPOINTMENT_TICKET_SCHEDULING.
                    baseFeature = if (hasAppointmentTicketUrlParam) {
                        BaseFeatureType.APPOINTMENT_TICKET_SCHEDULING
                    } else if (hasScheduleTicketUrlParam) {
                        BaseFeatureType.SCHEDULING_TICKETS
                    } else if (hasRescheduleUrlParam) {
                        BaseFeatureType.RESCHEDULING
                    } else {
                        BaseFeatureType.WEB_SCHEDULE_APPOINTMENT
                    }
                }
                BaseFeatureType.ALLERGIES -> {
                    // Each of the three health-summary branches keeps its own screen only when the
                    // MO_HEALTH_SUMMARY flag is on and the selected person has the HEALTHSUMMARY
                    // security point. Otherwise it falls back to HEALTH_SUMMARY, and parametersOf
                    // then adds the matching tab.
                    baseFeature = if (WPUser.isFeatureAvailable(EpicServicesAvailable2024.MO_HEALTH_SUMMARY) &&
                        MyChartPerson.hasSecurityPoint("HEALTHSUMMARY", WPUser.getSelectedPerson())) {
                        BaseFeatureType.ALLERGIES
                    } else {
                        BaseFeatureType.HEALTH_SUMMARY
                    }
                }
                BaseFeatureType.IMMUNIZATIONS -> {
                    baseFeature = if (WPUser.isFeatureAvailable(EpicServicesAvailable2024.MO_HEALTH_SUMMARY) &&
                        MyChartPerson.hasSecurityPoint("HEALTHSUMMARY", WPUser.getSelectedPerson())) {
                        BaseFeatureType.IMMUNIZATIONS
                    } else {
                        BaseFeatureType.HEALTH_SUMMARY
                    }
                }
                BaseFeatureType.HEALTH_ISSUES -> {
                    baseFeature = if (WPUser.isFeatureAvailable(EpicServicesAvailable2024.MO_HEALTH_SUMMARY) &&
                        MyChartPerson.hasSecurityPoint("HEALTHSUMMARY", WPUser.getSelectedPerson())) {
                        BaseFeatureType.HEALTH_ISSUES
                    } else {
                        BaseFeatureType.HEALTH_SUMMARY
                    }
                }
                // Document features are redirected to GENERIC_MO_JUMP when MYCHART_CENTRAL is
                // available; otherwise they are left as resolved.
                BaseFeatureType.DOCUMENT_HUB, BaseFeatureType.MY_DOCUMENTS, BaseFeatureType.DOCUMENT_COLLECTOR -> {
                    if (WPUser.isFeatureAvailable(EpicServicesAvailable2024.MYCHART_CENTRAL)) {
                        baseFeature = BaseFeatureType.GENERIC_MO_JUMP
                    }
                }
                BaseFeatureType.TRACK_MY_HEALTH -> {
                    val tmhUri = Uri.parse(deepLink.url)
                    // Requires a non-empty query and a workflow value of exactly
                    // "connection-list".
                    if (!StringUtils.isNullOrEmpty(tmhUri.query) &&
                        "connection-list" == tmhUri.getQueryParameter("workflow")) {
                        baseFeature = BaseFeatureType.HEALTH_CONNECTIONS
                    }
                }
                // With CARE_COMPANION available, the four to-do screens all collapse to
                // CARE_COMPANION, while the link-task and reminder screens below map to their own
                // care-companion screens. Without the flag, each keeps its to-do type.
                BaseFeatureType.TODO, BaseFeatureType.TODO_PROGRESS, BaseFeatureType.TODO_CHANGE, BaseFeatureType.TODO_CHANGE_DETAIL -> {
                    baseFeature = if (WPUser.isFeatureAvailable(EpicServicesAvailable2026.CARE_COMPANION)) {
                        BaseFeatureType.CARE_COMPANION
                    } else {
                        baseFeature
                    }
                }
                BaseFeatureType.TODO_LINK_TASK -> {
                    baseFeature = if (WPUser.isFeatureAvailable(EpicServicesAvailable2026.CARE_COMPANION)) {
                        BaseFeatureType.CARE_COMPANION_LINK_TASK
                    } else {
                        baseFeature
                    }
                }
                BaseFeatureType.TODO_MANAGE_REMINDERS -> {
                    baseFeature = if (WPUser.isFeatureAvailable(EpicServicesAvailable2026.CARE_COMPANION)) {
                        BaseFeatureType.CARE_COMPANION_SETTINGS
                    } else {
                        baseFeature
                    }
                }
                else -> {}
            }
            // Returns a single type, so only the branch for the initial base type can change it; a
            // replaced type is not checked again.
            return baseFeature
        }
    }
}
