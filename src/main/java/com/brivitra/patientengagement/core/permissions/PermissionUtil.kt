package com.brivitra.patientengagement.core.permissions

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.whenResumed
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PermissionUtil {
    companion object {

        /**
         * For a passed in map of granted permissions, checks if all were granted.
         * An empty map will return false.
         */
        @JvmStatic
        fun allGranted(permissionMap: Map<String, Boolean>): Boolean {
            // An empty map yields false, so a result with no entries is never counted as all
            // granted.
            return permissionMap.isNotEmpty() && permissionMap.values.all { result -> result }
        }

        /**
         * Returns if all permissions in the passed in group were granted
         */
        @JvmStatic
        fun isGroupGranted(context: Context, permissions: PermissionGroup) =
                areAllPermissionsGranted(context, permissions.permissions)

        /**
         * Checks if the passed-in permission is granted.
         */
        @JvmStatic
        fun isPermissionGranted(context: Context, permission: String): Boolean {

            // If the permission is blank, we should return false
            if (permission.isBlank()) return false

            // Protected media ID is not a runtime permission, so it is treated as granted.
            if (permission == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID) {
                // Because mapWebkitToAndroidPermissions pairs this resource with itself,
                // grantOrDenyWebkitRequest always includes it in the grant.
                return true
            }

            val permissionCheck = ContextCompat.checkSelfPermission(context, permission)
            return (permissionCheck == PackageManager.PERMISSION_GRANTED)
        }

        /**
         * Returns if all permissions in the passed in array were granted
         */
        fun areAllPermissionsGranted(context: Context, permissions: Array<String>): Boolean {
            // This stops at the first permission not granted. An empty array returns true, unlike
            // allGranted with an empty map.
            val iterator = permissions.iterator()
            while (iterator.hasNext()) {
                // Return false as soon as we find one that isn't granted
                if (!isPermissionGranted(context, iterator.next())) {
                    return false
                }
            }

            return true
        }

        /**
         * Returns whether any of the permissions under the specified group is granted or not.
         */
        @JvmStatic
        fun isAnyGroupPermissionGranted(context: Context, permissions: PermissionGroup): Boolean {
            // This calls checkSelfPermission directly, so the blank and protected-media rules of
            // isPermissionGranted do not apply.
            return permissions.permissions.any {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }

        /*
          Gets the corresponding Android permissions for the passed in Webkit permissions.
          The values for applicable Webkit permissions are defined under `PermissionRequest.RESOURCE_*`
         */
        fun mapWebkitToAndroidPermissions(webkitPermissions: Array<String>): List<Pair<String, String>> {

            val androidPermissions = mutableListOf<Pair<String, String>>()

            webkitPermissions.forEach {
                // Resources not listed here are dropped silently. Output follows input order, and
                // duplicates are kept.
                webkitPermission -> when (webkitPermission) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        androidPermissions.add(
                                Pair(PermissionRequest.RESOURCE_VIDEO_CAPTURE, android.Manifest.permission.CAMERA)
                        )
                    }
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        androidPermissions.add(
                                Pair(PermissionRequest.RESOURCE_AUDIO_CAPTURE, android.Manifest.permission.RECORD_AUDIO)
                        )
                    }
                    PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> {
                        androidPermissions.add(
                                Pair(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
                        )
                    }
                    // MIDI sysex also maps to itself, but it has no shortcut in
                    // isPermissionGranted. It counts as granted only if checkSelfPermission
                    // reports that string granted.
                    PermissionRequest.RESOURCE_MIDI_SYSEX -> {
                        androidPermissions.add(
                                Pair(PermissionRequest.RESOURCE_MIDI_SYSEX, PermissionRequest.RESOURCE_MIDI_SYSEX)
                        )
                    }
                }
            }

            return androidPermissions
        }

        /*
            Gets a list of android permissions for the given WebKitPermissions
         */
        @JvmStatic
        fun toAndroidPermissionNames(webkitPermissions: Array<String>): List<String> {
            //This grabs the second elements from the Pairs above, which are the Android permission strings
            return mapWebkitToAndroidPermissions(webkitPermissions).map { it.second }
        }

        /*
            Handles the WebKit request, including mapping resources to Android permissions and ensuring the user agrees
            current supported resources:
                - Audio Capture
                - Video Capture
                - Protected Media Id
                - Midi Sysex
         */
        @JvmStatic
        fun handleWebkitPermissionRequest(activity: AppCompatActivity, permissionRequest: PermissionRequest, requestPermissionLauncher: ActivityResultLauncher<Array<String>>): WebkitPermissionRequestHandler {
            // The request is neither granted nor denied here. grantOrDenyWebkitRequest settles it
            // after the permission result comes back.
            val requestHandler = WebkitPermissionRequestHandler(activity, permissionRequest)
            // Only supported resources are passed on. If none are supported, an empty array is
            // launched.
            val webkitPermissionRequest = PermissionUtil.toAndroidPermissionNames(permissionRequest.resources).toTypedArray()

            PermissionUtil.requestPermission(
                    activity,
                    webkitPermissionRequest,
                    requestPermissionLauncher
            )

            return requestHandler
        }

        /**
         * Returns whether any of the permissions under the specified group is declared in the manifest.
         */
        @JvmStatic
        fun isGroupDeclaredInManifest(context: Context, permission: PermissionGroup): Boolean {
            // Any exception, such as a missing package, is swallowed and yields false.
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                // requestedPermissions is null when the package requests no permissions.
                val permissions = packageInfo.requestedPermissions ?: return false
                permission.permissions.forEach { if (it in permissions) return true }
            } catch (ignored: Exception) { }

            return false
        }

        /**
         * Requests the specified permissions to be granted to this application.
         * If not displaying a prominent disclosure, requestPermissions should be used instead.
         *
         * @param context Needed to check if already granted.
         * @param permission: Permission to be requested.
         * @param launcher: Launcher to track permission results.
         */
        fun requestGroupPermissions(context: Context, permission: PermissionGroup, launcher: ActivityResultLauncher<Array<String>>) {
            requestPermission(context, permission.permissions, launcher)
        }

        /**
         * Requests the specified permissions to be granted to this application.
         * If not displaying a prominent disclosure, requestPermissions should be used instead.
         *
         * @param context Needed to check if already granted.
         * @param permissions Permissions to be requested.
         * @param launcher: Launcher to track permission results.
         */
        fun requestPermission(context: Context, permissions: Array<String>, launcher: ActivityResultLauncher<Array<String>>) {
            // The disclosure is never skipped here. onAwaiting and onSkipped do nothing, so if the
            // user presses skip, the launcher is never launched.
            requestPermissionsWithDisclosure(context, permissions, false, object : IOnProminentDisclosuresCompleted {
                override fun onAwaiting() {
                }

                override fun onSkipped() {
                }

                override fun onCompleted() {
                    launcher.launch(permissions)
                }
            })
        }

        /**
         * Requests the specified permissions to be granted to this application, using android's activity.requestPermissions function
         * If not displaying a prominent disclosure, requestPermissions should be used instead.
         *
         * @param activity Needed to check if already granted and request permissions, as well as to be the callback for the result of requesting permissions.
         * @param permissions Permissions to be requested.
         * @param requestCode The requestCode to track the response of the request.
         */
        fun requestPermissionForActivity(activity: FragmentActivity, permissions: Array<String>, requestCode: Int) {
            // As in requestPermission, the system request is made only after the disclosure
            // completes, and a skip ends the flow.
            requestPermissionsWithDisclosure(activity, permissions, false, object : IOnProminentDisclosuresCompleted {
                override fun onAwaiting() {
                }

                override fun onSkipped() {
                }

                override fun onCompleted() {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode)
                }
            })
        }

        /**
         * Requests the specified permissions to be granted to this application, using android's activity.requestPermissions function
         * If not displaying a prominent disclosure, requestPermissions should be used instead.
         *
         * @param fragment Needed to check if already granted and request permissions, as well as to be the callback for the result of requesting permissions.
         * @param permissions Permissions to be requested.
         * @param requestCode The requestCode to track the response of the request.
         */
        fun requestPermissionForFragment(fragment: Fragment, permissions: Array<String>, requestCode: Int) {
            // This throws if the fragment is not attached to a context.
            val context = fragment.context!!
            requestPermissionsWithDisclosure(context, permissions, false, object : IOnProminentDisclosuresCompleted {
                override fun onAwaiting() {
                }

                override fun onSkipped() {
                }

                override fun onCompleted() {
                    fragment.requestPermissions(permissions, requestCode)
                }
            })
        }

        /**
         * Requests the specified prominent disclosure to be granted (by the user) to this application
         *
         * @param context Displays the prominentDisclosure.
         * @param prominentDisclosure The prominent disclosure to display to the end user.
         * @param callback: Called after the disclosure has been shown, and the end user has made a decision to accept or skip the disclosure.
         */
        fun showProminentDisclosure(context: Context, prominentDisclosure: PermissionProminentDisclosure, callback: IOnProminentDisclosuresCompleted) {
            showProminentDisclosures(context,
                    prominentDisclosure.permissions,
                    false,
                    listOf(prominentDisclosure),
                    listOfNotNull(prominentDisclosure.getProminentDisclosure(context)),
                    callback)
        }

        /**
         * Requests the specified permissions to be granted to this application.
         *
         * @param context Displays the prominent disclosures dialog box.
         * @param permissions Permissions to be requested.
         * @param skipProminentDisclosure If set to true, prominent disclosures will not be displayed.
         * @param callback: Called after the prominent disclosure dialog fragment has been displayed or skipped if all not applicable.
         */
        @JvmStatic
        fun requestPermissionsWithDisclosure(context: Context, permissions: Array<String>, skipProminentDisclosure: Boolean, callback: IOnProminentDisclosuresCompleted) {
            val pdStrings = mutableListOf<String>()
            val pds = mutableListOf<PermissionProminentDisclosure>()

            // Find the prominent disclosures that need to be accepted (if any) for the requested permissions
            for (permission in permissions) {
                val prominentDisclosure = PermissionProminentDisclosure.fromPermission(permission)
                // The same disclosure reached by several permissions is listed once. A disclosure
                // with null text is still kept in pds, so it is marked accepted, but it adds
                // nothing to the message.
                if (prominentDisclosure != null && !pds.contains(prominentDisclosure)) {
                    pds.add(prominentDisclosure)
                    prominentDisclosure.getProminentDisclosure(context)?.let {
                        pdStrings.add(it)
                    }
                }
            }

            showProminentDisclosures(context, permissions, skipProminentDisclosure, pds, pdStrings, callback)
        }

        private fun resumeShowAlert(context: Context, alert: AlertUtil.AlertDialogFragment, alertTag: String) {
            // The alert shows only for an AppCompatActivity context. The coroutine runs on the
            // main thread and waits in whenResumed until the activity is resumed.
            CoroutineScope(Dispatchers.Main).launch {
                if (context is AppCompatActivity) {
                    context.whenResumed {
                        alert.show(context.supportFragmentManager, alertTag)
                    }
                }
            }
        }

        /**
         * The MyChartRef component API gets the first chance, even before the skip flag. If its
         * requestPermissions returns true, this method returns and the callback runs only through
         * that API's listener. At that point every collected disclosure is marked accepted.
         */
        private fun showProminentDisclosures(context: Context, permissions: Array<String>, skipProminentDisclosure: Boolean, pds: List<PermissionProminentDisclosure>, pdStrings: List<String>, callback: IOnProminentDisclosuresCompleted) {

            // Check to see if MyChartRef implements showing the prominent disclosures and allows this app to handle the permissions
            (ComponentAPIProvider.getSharedInstance().getComponentAPI(
                    ComponentAPIKey.MyChartRef,
                    IMyChartRefComponentAPI::class.java
            ))?.let { api ->
                if (api.requestPermissions(context,
                        permissions,
                        object : IOnRequestedPermissionsCompletedListener {
                            // All disclosures in pds are marked accepted, including those whose
                            // text was null and never displayed.
                            override fun onCompleted() {
                                pds.forEach {
                                    it.markProminentDisclosureAccepted(context)
                                }
                                callback.onCompleted()
                            }
                        }
                )) {
                    return
                }
            }

            // If prominent disclosures are to be skipped, complete right away without showing them
            if (skipProminentDisclosure) {
                callback.onCompleted()
                return
            }

            if (pdStrings.isNotEmpty()) {
                // Build the prominent disclosure message string (append the share info part)
                var message: StringBuilder = StringBuilder()
                // Disclosures are separated by a blank line. For example, ["A", "B", "C"] becomes
                // "A\n\nB\n\nC", and the share info is then appended after another "\n\n".
                pdStrings.forEachIndexed{ index, string ->
                    message.append(string)
                    if (index < pdStrings.count() - 1) {
                        message.append("\n\n")
                    }
                }

                // Get the application component
                val app = ComponentAPIProvider.getSharedInstance().getComponentAPI(
                        ComponentAPIKey.Application,
                        IApplicationComponentAPI::class.java
                )

                // Add the share info, using the app id from the application component if available
                val appId = app?.getAppId()
                // appId is null when no Application component is registered.
                message.append("\n\n").append(context.resources.getString(R.string.wp_permissions_prominent_disclosures_share_info, appId))

                // Display the prominent disclosures
                val alert = AlertUtil.makeAlert(
                        context,
                        ContextProvider.getInstance().organizationContext?.organization?.theme ?: app?.theme,
                        context.resources.getQuantityString(R.plurals.wp_permissions_prominent_disclosures_title, pdStrings.size, appId),
                        message.toString(),
                        false)
                // Accepting marks every disclosure in pds, not just those whose text was shown.
                alert.setPositiveButton(context.resources.getString(R.string.wp_permissions_prominent_disclosures_agree)) { dialog, which -> onProminentDisclosureAccepted(pds, context, callback, dialog, which) }
                // Skipping only reports onSkipped. No disclosure is marked accepted.
                alert.setNegativeButton(context.resources.getString(R.string.wp_permissions_prominent_disclosures_skip)) { dialog, which -> onProminentDisclosureSkipped(callback, dialog, which)}

                // When the fragment manager's checks pass, the alert is shown now, and the
                // callback fires only when a button is pressed. Otherwise display waits until the
                // activity resumes, and onAwaiting is reported at once. A button press later still
                // calls onCompleted or onSkipped.
                if (context is AppCompatActivity && !(context.supportFragmentManager.isDestroyed || context.supportFragmentManager.isStateSaved)) {
                    alert.show(context.supportFragmentManager, "PD_POPUP")
                } else {
                    resumeShowAlert(context, alert, "PD_POPUP")
                    callback.onAwaiting()
                }
            } else {
                // If there is no prominent disclosure to display to the user, we can set the callback to done.
                callback.onCompleted()
            }
        }

        private fun onProminentDisclosureAccepted(pds: List<PermissionProminentDisclosure>, context: Context, completed: IOnProminentDisclosuresCompleted, dialog: DialogInterface?, which: Int) {
            pds.forEach {
                it.markProminentDisclosureAccepted(context)
            }
            completed.onCompleted()
        }

        private fun onProminentDisclosureSkipped(completed: IOnProminentDisclosuresCompleted, dialog: DialogInterface?, which: Int) {
            completed.onSkipped()
        }

        /**
         * This returns the WebKit resource names (first of each pair), not Android permission
         * names, because PermissionRequest.grant expects the resources it was given.
         */
        private fun getGrantedWebkitPermissions(activity: AppCompatActivity, webkitPermissions: Array<String>): Array<String> {
            val grantedPermissions = mutableListOf<String>()

            val permissionPairs = mapWebkitToAndroidPermissions(webkitPermissions)
            permissionPairs.forEach {
                if (isPermissionGranted(activity, it.second)) {
                    grantedPermissions.add(it.first)
                }
            }

            return grantedPermissions.toTypedArray()
        }

        @JvmStatic
        fun grantOrDenyWebkitRequest(activity: AppCompatActivity, request: PermissionRequest) {
            val resources = getGrantedWebkitPermissions(activity, request.resources)

            // A partial grant is allowed. For example, if video and audio capture are requested
            // and only CAMERA is granted, grant receives only RESOURCE_VIDEO_CAPTURE. Deny is used
            // only when nothing is granted.
            if (resources.isNotEmpty()) {
                request.grant(resources)
            } else {
                request.deny()
            }
        }
    }
}
