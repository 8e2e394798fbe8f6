/*
 * Checks whether Health Connect already grants background reading and, if it does, passes the
 * whole granted set straight to the result callback; otherwise it asks for that single permission
 * through the launcher.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import com.brivitra.patientengagement.core.utilities.AuditUtil

internal class BackgroundPermissionCheckCoroutine(
	private val client: HealthConnectClient,
	private val resultCallback: ActivityResultCallback<Set<String>>,
	private val launcher: ActivityResultLauncher<Set<String>>
) {
	suspend operator fun invoke() {
		val granted = client.permissionController.getGrantedPermissions()
		if (granted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
			resultCallback.onActivityResult(granted)
			return
		}

		// The audit event is logged only on the request path, before launching, so a grant that is
		// already in place is never counted as a request.
		AuditUtil.trackFeatureUsage(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_REQUESTED)
		launcher.launch(setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"))
	}
}
