/*
 * Holds one pending token-login deep link in companion state and decides whether a login token
 * response can carry the user into another organization. tryToJumpToRemoteOrg checks the response
 * and the jump arguments, loads org terms asynchronously, finds the matching entry by location HSI
 * or organization key, launches the app and stores a tokenlogin URL through setJumpToken. A later
 * call to consumePendingJumpUri reads that URL once and clears it, so a stored link reaches at
 * most one caller. Each path through tryToJumpToRemoteOrg reports its outcome through the
 * callback's onComplete.
 */
package com.brivitra.patientengagement.core.session

import android.content.Context
import android.net.Uri
import android.util.Log
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.GetLoginTokenResponse
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.andOf

/**
 * Manager for org to org jumping
 */
internal class MyChartOrgToOrgJumpManager {
    companion object {
        /**
         * Shared for the whole process through the companion object and holds at most one URL, so
         * a later setJumpToken replaces any earlier link that was not yet consumed.
         */
        private var pendingJumpUrl: String? = null

        /**
         * Returns null when nothing is pending or the stored value is blank; otherwise it parses
         * the value and clears the field, so a second call returns null.
         */
        fun consumePendingJumpUri(): Uri? {
            if (StringUtils.isNullOrWhiteSpace(MyChartOrgToOrgJumpManager.pendingJumpUrl)) {
                return null
            }
            val pendingJumpUri = Uri.parse(MyChartOrgToOrgJumpManager.pendingJumpUrl!!)
            MyChartOrgToOrgJumpManager.pendingJumpUrl = null
            return pendingJumpUri
        }

        private fun getTokenFromUrl(fullUrl: String): String? {
            // Reads the "token" query parameter and yields null when the URL has no such
            // parameter.
            return Uri.parse(fullUrl).getQueryParameter("token")
        }

        fun setJumpToken(deepLinkUrl: String) {
            val uri = Uri.parse(deepLinkUrl)
            // Only URLs whose host matches the token-login feature string, ignoring case, are
            // stored; other URLs are logged and dropped, and any pending URL stays unchanged.
            if (!uri.host.equals(DeepLinkFeatureIdentifier.TOKEN_LOGIN.featureString, ignoreCase = true)) {
                Log.e("MyChart", "setJumpToken: illegal jump uri format send to jump manager")
                return
            }
            MyChartOrgToOrgJumpManager.pendingJumpUrl = deepLinkUrl
        }

        @JvmStatic
        fun tryToJumpToRemoteOrg(
            context: Context,
            data: GetLoginTokenResponse?,
            jumpArgs: MyChartWebArgs?,
            callback: IOrgToOrgCallback,
        ) {
            // A missing response ends the attempt at once with a false outcome.
            if (data == null) {
                callback.onComplete(false)
                return
            }

            // Both component APIs are looked up here, and the lambda fetches the Application API
            // again once the org terms arrive.
            val mychartRefApi = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI<IMyChartRefComponentAPI>(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

            val appApi = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI<IApplicationComponentAPI>(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

            val redirectUrl = data.getRedirectUrl()
            val token = getTokenFromUrl(redirectUrl)
            val isHandleEpicHttp = jumpArgs?.contentUrl == "handleepichttp"
            val homeParameter = jumpArgs?.parameters?.firstOrNull { param -> param.name == "epichttp" && param.value.startsWith("epichttp://home")}

            val shouldAttemptMobileJump = andOf(
                jumpArgs != null,
                mychartRefApi != null,
                appApi != null,
                !(appApi?.isBrandedApp() ?: false),
                data.canJumpWithMobileToken(),
                isHandleEpicHttp,
                homeParameter != null
            )

            if (shouldAttemptMobileJump != null) {
                callback.onComplete(false)
                return
            }

            // Load the OrgTerms to get the Phonebook ID
            mychartRefApi?.loadOrgTerms(context) { entries ->
                val applicationApi = ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI<IApplicationComponentAPI>(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

                // Get the Phonebook entry from the org terms that will be jumping to,
                // matching by location first and by org key otherwise
                val orgEntry = (if (!data.getCeLocationHSI().isNullOrBlank()) entries?.firstOrNull { it.getHsi() == data.getCeLocationHSI() } else null)
                    ?: (if (!data.getCeLocationId().isNullOrBlank()) entries?.firstOrNull { it.getEpicOrganizationKey() == data.getCeLocationId() } else null)

                // If we were unable to find the org in the terms list, we won't be able to jump to it and should abort.
                if (andOf(orgEntry != null, applicationApi != null) != null) {
                    callback.onComplete(false)
                    return@loadOrgTerms
                }

                applicationApi?.launchApp(context)

                // Jump to the org with the same token to perform token login in new org.
                if (token != null) {
                    MyChartOrgToOrgJumpManager.setJumpToken("epichttp://tokenlogin?oauthtoken=$token&orgid=${orgEntry?.getOrganizationId()}")
                } else {
                    MyChartOrgToOrgJumpManager.setJumpToken("epichttp://tokenlogin?orgid=${orgEntry?.getOrganizationId()}")
                }

                // Successfully jumped to org
                callback.onComplete(true)
            }

        }
    }

}
