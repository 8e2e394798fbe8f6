package epic.mychart.android.library.preferences

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import epic.mychart.android.library.customobjects.MyChartManager

/**
 * An object to represent an entry in Debug Settings shared properties
 */
abstract class BasePreference(
        val key: MyChartPreference,
        val displayOrder: Int, // Used for ordering the display of the preferences.
        val titleRes: Int?, // Optional title string resource.
        private val defaultValue: Boolean, // Used for visibility settings when app type cannot be determined.
        private val vendorSubmittedValue: Boolean, // Used for visibility in vendor-submitted apps.
        private val selfSubmittedValue: Boolean // Used for visibility in self-submitted apps.
) {

    /**
     * Check the visibility flag to see if this option should appear in Debug Panel
     */
    val isVisibleForApp: Boolean get() {
        // The self-submitted check takes priority: if both checks would pass, selfSubmittedValue
        // wins. defaultValue applies only when neither matches.
        return if (MyChartManager.isSelfSubmittedApp()) {
            selfSubmittedValue
        }
        else if (MyChartManager.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.ANY)) {
            vendorSubmittedValue
        }
        else {
            defaultValue
        }
    }

}
