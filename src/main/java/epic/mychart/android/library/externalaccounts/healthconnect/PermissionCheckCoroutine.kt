/*
 * Reads the currently granted Health Connect permissions and reports any of them to a
 * HealthLinksFragment host as a foreground result. If every requested permission is already held,
 * it completes through the callback; otherwise it launches a request.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.health.connect.client.HealthConnectClient
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksFragment

internal class PermissionCheckCoroutine(
	private val client: HealthConnectClient,
	private val fragment: Fragment,
	private val requestedPermissions: HashSet<String>,
	private val resultCallback: ActivityResultCallback<Set<String>>,
	private val launcher: ActivityResultLauncher<Set<String>>
) {
	suspend operator fun invoke() {
		val granted = client.permissionController.getGrantedPermissions()
		if (granted.isNotEmpty() && fragment is HealthLinksFragment) {
			fragment.applyPermissionResults(granted, isBackgroundRequest = false)
		}

		if (granted.containsAll(requestedPermissions)) {
			resultCallback.onActivityResult(granted)
			return
		}

		// The request covers the full requested set, including permissions that are already
		// granted.
		launcher.launch(requestedPermissions)
	}
}
