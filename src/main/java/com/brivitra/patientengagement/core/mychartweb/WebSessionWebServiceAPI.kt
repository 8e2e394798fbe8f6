/*
 * Builds and runs web service requests that ask the server either for a login token or for a full
 * portal URL for a user, patient or encounter. Each builder copies the caller's parameters, adds
 * the mobile view version, a non-default theme and the language, starts an RTT workflow, then
 * picks a service factory based on which context is set. The fetch methods wrap a builder, apply a
 * timeout and await the result, returning null when the user context has no user. addMobileParams
 * adds similar markers directly onto a URL string.
 */
package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.extensions.appendQueryParam
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.rtt.RttManager
import com.brivitra.patientengagement.core.rtt.RttWorkflowStepDescriptor
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.webservice.IWebService

object WebSessionWebServiceAPI {
    /**
     * Sent as GenericMOViewVersion by both builders and by addMobileParams, so changing it alters
     * every request and URL made here.
     */
    private const val MOBILE_VERSION_IOS = "11.8.4"
    private val service = GeneratedWebSessionWebServiceAPI.getWebSessionWebServiceAPI()

    /**
     * Creates a login token web service without the bedside TV option.
     */
    @JvmStatic
    fun getWebService(
        args: MyChartWebArgs, peOrganization: PEOrganizationInfo?,
        useH2GMYChartFullSiteAccessToken: Boolean,
        usePinchToZoomTokenType: Boolean
    ): IWebService<*>? =
        createTokenWebService(args, peOrganization, useH2GMYChartFullSiteAccessToken, usePinchToZoomTokenType)

    /**
     * Create a webservice to get a login token from the server.
     *
     * @param args - initial arguments.
     * @param peOrganization - target server information
     * @param usePinchToZoomTokenType - requests the standard token type
     *
     */
    @JvmStatic
    fun createTokenWebService(
        args: MyChartWebArgs,
        peOrganization: PEOrganizationInfo? = null,
        useH2GMYChartFullSiteAccessToken: Boolean = false,
        usePinchToZoomTokenType: Boolean = false,
        bedTvJump: Boolean = false
    ): IWebService<*>? {
        // Without a user no service is built, and the ?. chains in fetchLoginToken pass this null
        // on to their callers.
        if (args.userContext.user == null) {
            return null
        }
        val webService: IWebService<*>
        // toMutableList makes a new list, so the additions below never change args.parameters; a
        // null list starts out empty.
        val parameters: MutableList<Parameter> = args.parameters?.toMutableList()
            ?: mutableListOf<Parameter>()
        parameters.add(Parameter("GenericMOViewVersion", MOBILE_VERSION_IOS))
        // The theme is sent only when it is non-empty and not "default" in any letter case, so
        // "Default" is omitted and "dark" is added.
        PEThemeProvider.getTheme()?.currentThemeName()?.let { themeName ->
            if (themeName.isNotEmpty() && !themeName.equals("default", true)) {
                parameters.add(Parameter("theme", themeName))
            }
        }
        // A SAML token is added only when the authentication API supplies one; the URL builder
        // never adds it.
        getAuthenticationAPI()?.getSamlToken()?.let {
            parameters.add(Parameter("samltoken", it))
        }
        // The user was checked above, but a null locale string still becomes an empty lang value
        // rather than a missing parameter.
        parameters.add(Parameter("lang", args.userContext.user?.commandLocaleString ?: ""))
        // The first true flag wins: with both the full-site and pinch-to-zoom flags true, the type
        // is FullSite, raw value "4". getWebService and fetchLoginToken never pass bedTvJump, so
        // only direct calls can reach BedsideTv.
        val type = when {
            useH2GMYChartFullSiteAccessToken -> LoginTokenAccessType.FullSite
            usePinchToZoomTokenType -> LoginTokenAccessType.Standard
            bedTvJump -> LoginTokenAccessType.BedsideTv
            else -> LoginTokenAccessType.MobileJump
        }.rawValue
        // Missing organization data falls back to an empty name and id and to false for the
        // external and terms flags.
        val organizationName = args.userContext.organization?.websiteName ?: ""
        val isExternal = peOrganization?.isExternal ?: false
        val organizationId = peOrganization?.organizationID ?: ""
        val showTerms = peOrganization?.selected ?: false
        // The workflow starts before the request is built, and its token, which may be null, goes
        // to the service factory.
        val rttToken: String? = RttManager.startWorkflow(RttWorkflowStepDescriptor.GET_MYCHART_LOGIN_TOKEN, null)

        // An encounter context takes priority over a patient context; the user context is used
        // only when neither is set.
        webService = when {
            args.encounterContext != null -> service.getEncounterWebServiceWithOptions(
                args.encounterContext,
                rttToken,
                true,
                args.contentUrl,
                parameters,
                type,
                organizationName,
                isExternal,
                organizationId,
                showTerms
            )
            args.patientContext != null -> service.getPatientWebServiceWithOptions(
                args.patientContext,
                rttToken,
                true,
                args.contentUrl,
                parameters,
                type,
                organizationName,
                isExternal,
                organizationId,
                showTerms
            )
            else -> service.getUserWebServiceWithOptions(
                args.userContext,
                rttToken,
                true,
                args.contentUrl,
                parameters,
                type,
                organizationName,
                isExternal,
                organizationId,
                showTerms
            )
        }
        // Only the token service is marked threaded; the URL builder returns its service without
        // setting this.
        webService.isThreaded = true
        return webService
    }

    @JvmStatic
    suspend fun fetchLoginToken(
        args: MyChartWebArgs,
        peOrganization: PEOrganizationInfo? = null,
        useH2GMYChartFullSiteAccessToken: Boolean = false,
        usePinchToZoomTokenType: Boolean = false
    ): GetLoginTokenResponse? {
        // The service gets a timeout value of 3000 before being awaited; the result is cast to the
        // login token response type.
        return createTokenWebService(
            args,
            peOrganization,
            useH2GMYChartFullSiteAccessToken,
            usePinchToZoomTokenType
        )?.setTimeout(3000)?.awaitRun() as GetLoginTokenResponse?
    }

    @JvmStatic
    fun createMyChartUrlWebService(args: MyChartWebArgs): IWebService<*>? {
        // The same null guard as the token builder; fetchMyChartUrl turns it into a null response.
        if (args.userContext.user == null) {
            return null
        }
        val webService: IWebService<*>
        val parameters: MutableList<Parameter> = args.parameters?.toMutableList()
            ?: mutableListOf<Parameter>()
        parameters.add(Parameter("GenericMOViewVersion", MOBILE_VERSION_IOS))
        PEThemeProvider.getTheme()?.currentThemeName()?.let { themeName ->
            if (themeName.isNotEmpty() && !themeName.equals("default", true)) {
                parameters.add(Parameter("theme", themeName))
            }
        }
        // Unlike the token builder, this one adds no SAML token, and it always uses the MobileJump
        // access type.
        parameters.add(Parameter("lang", args.userContext.user?.commandLocaleString ?: ""))

        val organizationName = args.userContext.organization?.websiteName ?: ""
        val rttToken: String? = RttManager.startWorkflow(RttWorkflowStepDescriptor.GET_MYCHART_URL, null)

        // The headless-auth flag chooses between two sets of factories; within each set the
        // context order is encounter, then patient, then user.
        webService =
            if (WebSessionManager.isHeadlessAuthSession()){
                when {
                    args.encounterContext != null -> service.getEncounterWebServiceForUrl(
                        args.encounterContext,
                        rttToken,
                        true,
                        args.contentUrl,
                        organizationName,
                        LoginTokenAccessType.MobileJump.rawValue,
                        parameters
                    )
                    args.patientContext != null -> service.getPatientWebServiceForUrl(
                        args.patientContext,
                        rttToken,
                        true,
                        args.contentUrl,
                        organizationName,
                        LoginTokenAccessType.MobileJump.rawValue,
                        parameters
                    )
                    else -> service.getUserWebService(
                        args.userContext,
                        rttToken,
                        true,
                        args.contentUrl,
                        organizationName,
                        LoginTokenAccessType.MobileJump.rawValue,
                        parameters
                    )
                }
            } else {
                when {
                    args.encounterContext != null -> service.getEncounterWebService(
                        args.encounterContext,
                        rttToken,
                        true,
                        args.contentUrl,
                        organizationName,
                        LoginTokenAccessType.MobileJump.rawValue,
                        parameters
                    )
                    args.patientContext != null -> service.getPatientWebService(
                        args.patientContext,
                        rttToken,
                        true,
                        args.contentUrl,
                        organizationName,
                        LoginTokenAccessType.MobileJump.rawValue,
                        parameters
                    )
                    else -> service.getUserWebServiceForUrl(
                        args.userContext,
                        rttToken,
                        true,
                        args.contentUrl,
                        organizationName,
                        LoginTokenAccessType.MobileJump.rawValue,
                        parameters
                    )
                }
            }
        return webService
    }

    /**
     * return full urls with tokens and such from the server.
     */
    @JvmStatic
    suspend fun fetchMyChartUrl(
        args: MyChartWebArgs
    ): GetMyChartUrlResponse? {
        // Follows the same timeout-and-await pattern as fetchLoginToken, casting to the URL
        // response type.
        return createMyChartUrlWebService(args)?.setTimeout(3000)?.awaitRun() as GetMyChartUrlResponse?
    }

    /**
     * The language comes from LocaleUtil's command locale rather than the user's own locale
     * string, and mobile=1 is always added.
     */
    fun addMobileParams(baseUrl: String): String {
        return baseUrl.appendQueryParam(
            "GenericMOViewVersion",
            MOBILE_VERSION_IOS
        ).appendQueryParam("lang", LocaleUtil.getCommandLocale().identifier).appendQueryParam(
            "mobile", "1"
        )
    }

    /**
     * rawValue is the string passed to the service factories; the enum is private, so callers
     * choose a type only through the boolean flags.
     */
    private enum class LoginTokenAccessType(val rawValue: String) {
        Standard("7"),
        FullSite("4"),
        MobileJump("2"),
        BedsideTv("10")
    }
}
