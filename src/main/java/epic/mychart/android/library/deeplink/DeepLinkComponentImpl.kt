/*
 * Implements the component deep-link API by passing work to DeepLinkManager, which holds the
 * single pending deep link and does URL building, access checks and execution. Every open and
 * handle method goes through executeDeepLink, which fills in an empty parameter map or option set
 * when none is given. Only openDeepLinkInFragment passes a container ID and fragment.
 * parseDeepLink, parseUri and createDeepLink only wrap a string in DeepLink and never execute it.
 * checkDeepLinkAccess first resolves the core person to a WPUser, then converts the manager's
 * AccessResult to a ComponentAccessResult.
 */
package epic.mychart.android.library.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.session.IPEPerson

import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.AccessResult
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.TextUtil

import java.util.EnumMap

class DeepLinkComponentImpl : IDeepLinkComponentAPI {
    override fun getPendingDeepLink(): IDeepLink? {
        return DeepLinkManager.pendingDeepLink
    }

    override fun pendDeepLink(context: Context, path: String) {
        // Replaces any earlier pending link in DeepLinkManager. getPendingDeepLink reads that same
        // slot back, and clearDeepLinks empties it.
        DeepLinkManager.pendingDeepLink = DeepLink(path)
    }

    override fun handleDeepLink(
        context: Context,
        url: String?,
        parameters: MutableMap<DeepLinkParam, String>,
        tags: MutableSet<DeepLinkOption>
    ): Boolean {
        return executeDeepLink(
            context,
            url,
            parameters,
            tags,
            null,
            null
        )
    }

    override fun parseDeepLink(deepLinkString: String): IDeepLink {
        return DeepLink(deepLinkString)
    }

    override fun createDeepLink(
        feature: DeepLinkFeatureIdentifier,
        parameters: Map<String, String>?
    ): IDeepLink {
        // skipUnAuth defaults to true here, so createDeepLink(feature, p) builds the same URL as
        // createDeepLinkWithFlag(feature, p, true).
        return createDeepLink(
            feature,
            parameters,
            true
        )
    }

    override fun createDeepLinkWithFlag(
        feature: DeepLinkFeatureIdentifier,
        parameters: Map<String, String>?,
        skipUnAuth: Boolean
    ): IDeepLink {
        return createDeepLink(
            feature,
            parameters,
            skipUnAuth
        )
    }

    override fun checkDeepLinkAccess(
        deepLink: String,
        coreUser: IPEPerson
    ): ComponentAccessResult {
        // A person that WPUser cannot find is reported as NOT_AUTHENTICATED without asking
        // DeepLinkManager.
        val user = WPUser.findPersonById(coreUser.identifier)
        val componentAccessResult = if (user != null) {
            DeepLinkManager.checkUrlAccess(
                deepLink,
                user
            ).componentValue()
        } else {
            ComponentAccessResult.NOT_AUTHENTICATED
        }
        return componentAccessResult
    }

    override fun openDeepLinkUrl(
        context: Context,
        deepLinkString: String?
    ): Boolean {
        // Like every open path, this shows the error dialog on failure.
        return executeDeepLink(
            context,
            deepLinkString,
            EnumMap<DeepLinkParam, String>(DeepLinkParam::class.java),
            HashSet<DeepLinkOption>(),
            null,
            null
        )
    }

    override fun openDeepLink(
        context: Context,
        deepLink: IDeepLink?
    ): Boolean {
        val deepLinkString = deepLink?.url
        // A null deepLink still executes, with a null URL and an empty EnumMap and HashSet. The
        // result, and any error dialog, then depend on how the manager handles a null URL.
        val parameters = deepLink?.parameters ?: EnumMap<DeepLinkParam, String>(DeepLinkParam::class.java)
        val tags = deepLink?.tags ?: HashSet<DeepLinkOption>()
        return executeDeepLink(
            context,
            deepLinkString,
            parameters,
            tags,
            null,
            null
        )
    }

    override fun openDeepLinkInFragment(
        context: Context,
        deepLink: IDeepLink?,
        containerId: Int?,
        fragment: Fragment?,
    ): Boolean {
        val deepLinkString = deepLink?.url
        val parameters = deepLink?.parameters ?: EnumMap<DeepLinkParam, String>(DeepLinkParam::class.java)
        val tags = deepLink?.tags ?: HashSet<DeepLinkOption>()
        return executeDeepLink(
            context,
            deepLinkString,
            parameters,
            tags,
            containerId,
            fragment,
        )
    }

    override fun handleDeepLinkWithParams(
        context: Context,
        url: String?,
        parameters: Map<DeepLinkParam, String>
    ): Boolean {
        return executeDeepLink(
            context,
            url,
            parameters,
            HashSet<DeepLinkOption>(),
            null,
            null
        )
    }

    override fun createDeepLinkIntent(
        deepLink: String,
        context: Context
    ): Intent {
        // The !! makes a null intent from createIntentForUrl throw a NullPointerException, because
        // this method must return a non-null Intent.
        return DeepLinkManager.createIntentForUrl(deepLink, context)!!
    }

    override fun parseUri(uri: Uri): IDeepLink {
        // The full URI string, scheme included, becomes the link, exactly as
        // parseDeepLink(uri.toString()) would.
        val deepLinkString = uri.toString()
        return DeepLink(deepLinkString)
    }

    override fun clearDeepLinks() {
        DeepLinkManager.pendingDeepLink = null
    }

    /**
     * Returns true only for ExecuteSuccess. Every other result returns false, whether or not a
     * dialog could be shown.
     */
    private fun executeDeepLink(
        context: Context,
        deepLinkString: String?,
        parameters: Map<DeepLinkParam, Any>,
        tags: MutableSet<DeepLinkOption>,
        containerId: Int?,
        fragment: Fragment?,
    ): Boolean {
        // Execute the deep link
        val result = DeepLinkManager.executeUrlInFragment(
            context,
            deepLinkString,
            parameters,
            tags,
            containerId,
            fragment,
        )
        // If an error is returned, show alert
        if (result != WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
            val errMsg = result.getErrorMessage(context)
            // The alert needs a non-empty message and a live Activity. An application context, or
            // an activity that has already been destroyed, gets no dialog but still gets the false
            // return.
            if (!TextUtil.isNullOrEmpty(errMsg) && context is Activity && !context.isDestroyed) {
                AlertDialogHelper.showAlert(
                    context,
                    context.getString(R.string.wp_generic_failure_title),
                    errMsg
                )
            }
        }
        return result == WPAPIDeepLinkExecuteResult.ExecuteSuccess
    }

    fun createDeepLink(
        feature: DeepLinkFeatureIdentifier,
        parameters: Map<String, String>?,
        skipUnAuth: Boolean
    ): IDeepLink {
        val deepLinkString = DeepLinkManager.buildDeepLinkUrl(
            "epichttp://",
            feature,
            parameters?.let { HashMap(it) },
            skipUnAuth
        )
        return DeepLink(deepLinkString)
    }
}

/**
 * The first four results share their names with ComponentAccessResult; the others cannot be told
 * apart there and count as UNKNOWN_ERROR.
 */
private fun AccessResult.componentValue(): ComponentAccessResult = when (this) {
    AccessResult.ACCESS_ALLOWED -> ComponentAccessResult.ACCESS_ALLOWED
    AccessResult.NOT_AUTHENTICATED -> ComponentAccessResult.NOT_AUTHENTICATED
    AccessResult.MISSING_SERVER_UPDATE -> ComponentAccessResult.MISSING_SERVER_UPDATE
    AccessResult.MISSING_SECURITY -> ComponentAccessResult.MISSING_SECURITY
    else -> ComponentAccessResult.UNKNOWN_ERROR
}
