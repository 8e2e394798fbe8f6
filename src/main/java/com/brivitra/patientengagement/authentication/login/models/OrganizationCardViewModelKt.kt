/*
 * Helpers that choose how an organization's login card is shown. getLoginMode checks, in order,
 * the app review flag, whether a login exists, its central status, a usable central passkey and
 * secondary or custom methods, and returns one LoginMode. The central-id helper supplies the id
 * for that passkey lookup, and a matching helper resolves the central phonebook entry by the same
 * branching. The file also provides an email pattern and a hex-to-Color parser.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * The local part has 1 to 64 allowed characters before the @. The lookahead then requires 3 to 253
 * characters after it: dot-terminated labels, then a final label with no digits or hyphens.
 */
internal val EmailRegex =
    Regex("^[A-Za-z0-9\\xC0-\\xFF\u0192\u0160\u0152\u017D\u0161\u0153\u017E\u0178._$!#&'*/=?^`{|}~%+-]{1,64}@(?=.{3,253}\$)([A-Za-z0-9\\xC0-\\xFF\u0192\u0160\u0152\u017D\u0161\u0153\u017E\u0178-]+\\.)+[A-Za-z\\xC0-\\xFF\u0192\u0160\u0152\u017D\u0161\u0153\u017E\u0178]+\$")

private const val QueryFrameworkResponseCodeFromCache = 10
private const val QueryFrameworkResponseCodeSuccess = 200

internal fun String.colorFromHexOrNull(): Color? {
    // Only blank input gives null. Non-blank text goes to parseColor, which accepts forms like
    // "#FF0000" and throws IllegalArgumentException for anything it cannot parse.
    if (isBlank()) return null
    return Color(android.graphics.Color.parseColor(this))
}

/**
 * The order matters: app review mode forces UsernamePassword even for a null login. A missing
 * application API counts as not in app review mode.
 */
internal fun OrganizationLogin?.getLoginMode(context: Context): LoginMode {
    return if (getApplicationAPI()?.isAppReviewModeEnabled() == true) {
        LoginMode.UsernamePassword
    } else if (this == null) {
        LoginMode.HideAll
    } else if (this.isMyChartCentral) {
        LoginMode.EpicID
    } else {
        // This is true only when the login is live on central login and its central info has a
        // USED passkey with a non-blank username. When it is not live, the lookup is skipped.
        val isMyChartCentralAvailableForLogin = isLiveOnMyChartCentral && this.phonebookEntry.getCentralLoginInfo(
            this.getMyChartCentralDxoId()
        )?.takeIf { it.passkeyState == MyChartCentralLoginInfo.PasskeyState.USED }?.username?.isNotBlank()
            ?: false
        if (isMyChartCentralAvailableForLogin || shouldShowSecondaryLoginMethods(context)) {
            LoginMode.Secondary
        } else if (isLiveOnMyChartCentral) {
            LoginMode.OneField
        } else if (this.phonebookEntry.isUsernamePasswordLoginEnabled()) {
            LoginMode.UsernamePassword
        } else {
            LoginMode.HideAll
        }
    }
}

/**
 * A central login reports its own entry's id. Any other login reads the id from its prelogin
 * config, and gets null when that config is absent.
 */
internal fun OrganizationLogin?.getMyChartCentralDxoId(): String? {
    return if (this != null && this.isMyChartCentral) {
        this.phonebookEntry.getDxoId()
    } else if (this != null) {
        this.phonebookEntry?.getPreloginConfig()?.myChartCentralDxoId
    } else {
        null
    }
}

/**
 * A central login is its own entry, other logins resolve one from the prelogin config, and a null
 * login yields null.
 */
internal fun OrganizationLogin?.getMyChartCentralPhonebookEntry(): IPEPhonebookEntry? {
    val centralPhonebookEntry = if (this != null && this.isMyChartCentral) {
        phonebookEntry
    }
    else if(this != null) {
        phonebookEntry?.getPreloginConfig()?.findPhonebookEntryValue()
    }
    else {
        null
    }

    return centralPhonebookEntry
}

/**
 * Secondary methods win outright. With only custom methods, SAML not marked secondary and
 * username/password enabled gives false.
 */
private fun OrganizationLogin.shouldShowSecondaryLoginMethods(context: Context): Boolean {
    return if (areSecondaryLoginMethodsAvailable(context)) {
        true
    } else if (areCustomLoginMethodsAvailable()) {
        this.phonebookEntry.isSamlLoginSecondaryMethod() || !phonebookEntry.isUsernamePasswordLoginEnabled()
    } else {
        false
    }
}
