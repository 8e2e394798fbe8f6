package com.brivitra.patientengagement.core.deeplink

import android.net.Uri

/**
 * Helpers for building deep link URLs.
 */
object DeepLinkUtil {
    /**
     * Adds the organization id as the "orgid" query parameter, which deep links read their
     * organization from.
     */
    @JvmStatic
    fun appendOrgId(url: String, orgId: String?): Uri {
        val uri = Uri.parse(url)
        if (orgId.isNullOrEmpty()) {
            return uri
        }
        return uri.buildUpon().appendQueryParameter("orgid", orgId).build()
    }
}
