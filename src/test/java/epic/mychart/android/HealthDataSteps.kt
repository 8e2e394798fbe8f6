package epic.mychart.android

import android.app.Activity
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.view.View
import android.view.ViewGroup
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.google.gson.JsonParser
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitScope
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncService
import epic.mychart.android.library.general.WPUser
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import portal.devices.GoogleFitStandIn
import java.io.File

/** Steps the health-data job tests share: the home menu, opening a link as the app routes it, linking Google Fit, the sync job, the organization's record. */
internal class HealthDataSteps(private val driver: AppDriver, private val app: Application) {

    /** Opens an epichttp:// link through the app's deep-link route, for the selected person, as its menu item does. */
    fun openLink(url: String) {
        val api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)!!
        api.handleDeepLink(driver.current!!, url, mutableMapOf(DeepLinkParam.WprId to WPUser.getSelectedPerson()!!.identifier),
            mutableSetOf(DeepLinkOption.SwitchPersonContext, DeepLinkOption.AwaitSecurity))
        driver.settle()
    }

    /** Opens the home menu (its button, an icon known by its description) and taps its item [title]. */
    fun openMenuItem(title: String) {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // The menu is open already when a feature it opened has closed.
        if (driver.screenText().none { it.endsWith("'s Menu") }) views(driver.current!!.window.decorView).first {
            it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true }.performClick()
        driver.settle()
        driver.tap(title); driver.settle()
    }

    /** Links Google Fit on the health data screen: Google's sign-in screen, where Jane grants body and heart-rate data, not blood pressure. */
    fun linkGoogleFit(googleFit: GoogleFitStandIn) {
        driver.tap("Sign in with Google")
        val signIn = shadowOf(app).nextStartedActivity
        shadowOf(driver.current).receiveResult(signIn, Activity.RESULT_OK,
            googleFit.signIn("jane.smith@example.com", GoogleFitScope.BODY_READ.scope.scopeUri, GoogleFitScope.HEART_RATE_READ.scope.scopeUri))
        driver.settle()
    }

    fun syncJob() = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()

    /** An extra of the sync job, keyed as the app keys them. */
    fun syncJobRows(key: String): List<Int>? =
        syncJob().extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#$key")?.sorted()

    /** Runs the pending health-data sync job as JobScheduler hands it (its id and extras), and lets it finish. */
    fun runScheduledSync() {
        val job = syncJob()
        val params = JobParameters::class.java.declaredConstructors.single { it.parameterCount == 13 }.newInstance(
            null, null, job.id, job.extras, android.os.Bundle(), null, 0, false, false, false, null, null, null) as JobParameters
        Robolectric.buildService(HealthDataSyncService::class.java).create().get().onStartJob(params)
        driver.settle(3000)
    }

    /** Jane's readings the organization kept from [source], as "row type=value" (one decimal), sorted. */
    fun readings(source: String): List<String> =
        JsonParser.parseString(File(AppDriver.server.orgDir("NORTHWIND"), "health-devices.json").readText())
            .asJsonObject.getAsJsonObject("Accounts").getAsJsonObject("NW1001").getAsJsonArray("Readings")
            .map { it.asJsonObject }.filter { it.get("ExternalSource").asString == source }
            .map { it.get("DataType").asString + "=" + Math.round(it.get("Value").asDouble * 10) / 10.0 }.sorted()
}
