/*
 * A settings row with a hardcoded title that is shown only while a stored boolean preference is
 * set. Tapping it opens a dialog listing three data sources: Bluetooth Low Energy, Health Connect
 * and Google Fit. Each choice runs the same sync-logs deep link with an "externalSource" integer
 * parameter set to that source's value, then closes the dialog. The deep link is built once per
 * launch and shared by all three click handlers.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.PreferenceStore

class HealthDataSyncLogsItem(viewModel: AccountSettingsManager, context: Context) : SettingItemBase(viewModel, context, "View Health Data Sync Logs", null) {

    override fun isAvailable(context: Context): Boolean {
    // Availability depends only on this preference; no user or server state is checked.
    return PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)
    }

    override fun launch(fragment: AccountSettingsFragment) {
        // If the fragment is no longer attached, the tap does nothing.
        val context = fragment.context ?: return
        val deepLink = DeepLink("epichttp://${DeepLinkFeatureIdentifier.DEBUG_HEALTH_DATA_SYNC_LOGS.featureString}")

        val builder = AlertDialog.Builder(context)
        val layout = fragment.layoutInflater
            .inflate(R.layout.wp_health_data_sync_source_dialog, null)
        builder.setView(layout)
        // The dialog is created before the listeners are attached so each handler can dismiss it.
        val dialog = builder.create()
        layout.findViewById<TextView>(R.id.wp_bluetooth_source).setOnClickListener { view ->
            DeepLinkManager.executeDeepLinkObject(
                context, deepLink.withIntegerParam("externalSource", FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY.value)
            )
            // Dismissing happens only after the deep link call returns, so the dialog closes after
            // each selection.
            dialog.dismiss()
        }

        layout.findViewById<TextView>(R.id.wp_health_connect_source).setOnClickListener {
            DeepLinkManager.executeDeepLinkObject(context, deepLink.withIntegerParam("externalSource", FlowsheetReadingExternalSource.HEALTH_CONNECT.value))
            dialog.dismiss()
        }

        layout.findViewById<TextView>(R.id.wp_google_fit_source).setOnClickListener {
            DeepLinkManager.executeDeepLinkObject(context, deepLink.withIntegerParam("externalSource", FlowsheetReadingExternalSource.GOOGLE_FIT.value))
            dialog.dismiss()
        }
        // Nothing is shown until all three listeners are in place.
        dialog.show()
    }
}
