/*
 * Reconciles the stored Health Connect background-access status with what the platform reports
 * now, and can then notify the home page component. A status is written only when access is held
 * (GRANTED) or when it was lost after being GRANTED (PERMISSION_DECLINED), and only those two
 * cases can trigger the home page callback.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import androidx.activity.ComponentActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI

internal suspend fun checkBackgroundAccess(activity: ComponentActivity, showHomePage: Boolean) {
    var showHome = false
    // Current access wins: GRANTED is written whatever status was stored before.
    if (HealthConnectUtils.operations.hasBackgroundAccess(activity)) {
        HealthConnectUtils.operations.updateBackgroundAccessStatus(
            IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED,
            showHomePage
        )
        showHome = true
    } else if (HealthConnectUtils.operations.backgroundAccessStatus ==
        IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED
    ) {
        // Only a previously GRANTED status is downgraded; with no access and any other stored
        // status, nothing is written and the home page is not notified.
        HealthConnectUtils.operations.updateBackgroundAccessStatus(
            IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED,
            showHomePage
        )
        showHome = true
    }
    // Both conditions are needed: the caller must ask for it and a status must have been written.
    // A missing HomePage component makes this a no-op.
    if (showHomePage && showHome) {
        ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.HomePage,
            IHomePageComponentAPI::class.java
        )
            ?.onHomePageCreated(activity)
    }
}
