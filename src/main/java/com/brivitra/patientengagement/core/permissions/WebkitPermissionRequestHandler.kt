package com.brivitra.patientengagement.core.permissions

import android.webkit.PermissionRequest
import androidx.appcompat.app.AppCompatActivity

/**
 * Holds a web page's permission request while the matching Android permissions are requested, and
 * answers it once the user has decided.
 */
class WebkitPermissionRequestHandler(
    private val activity: AppCompatActivity,
    private val permissionRequest: PermissionRequest,
) {
    /** Grants the page the resources whose Android permissions are now granted, or denies the request. */
    fun resolve() {
        PermissionUtil.grantOrDenyWebkitRequest(activity, permissionRequest)
    }
}
