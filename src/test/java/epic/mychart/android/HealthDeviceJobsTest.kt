package epic.mychart.android

import android.content.Intent
import android.health.connect.HealthPermissions
import android.health.connect.datatypes.BloodPressureRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Pressure
import com.brivitra.patientengagement.bluetooth.web.BluetoothJsInterface
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services.BluetoothDeviceService
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.utilities.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import portal.devices.HealthConnectStandIn
import portal.devices.HealthSensorStandIn
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The health-data jobs from the home page: linking Health Connect (a refused permission first) and its background sync
 * of the readings another app wrote, the sync log, pairing a Bluetooth health device and sending its readings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HealthDeviceJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val healthConnect = HealthConnectStandIn.install(app)
    private val driver = AppDriver()
    private val steps = HealthDataSteps(driver, app)

    @After
    fun stop() = driver.stop()

    @Test
    fun healthDataJobs() {
        // A scale and a blood-pressure cuff app wrote readings to Health Connect yesterday.
        val taken = Instant.now().minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES)
        healthConnect.add(WeightRecord.Builder(metadata(), taken, Mass.fromGrams(78_200.0)).build())
        healthConnect.add(BloodPressureRecord.Builder(metadata(), taken, 0, Pressure.fromMillimetersOfMercury(128.0),
            Pressure.fromMillimetersOfMercury(82.0), 0).build())

        // The health-data sync log is a debug build's tool: its switch (app preferences, "Health data debug") shows
        // only there, so it is set as that switch sets it.
        PreferenceStore.putBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs, true)
        driver.login()
        steps.openMenuItem("Connect Health Data")
        assertTrue(driver.current.toString(), driver.current is HealthLinksActivity)
        assertTrue(driver.screenText().toString(), driver.screenText().containsAll(listOf("Blood pressure", "Pulse", "Weight")))

        // Health Connect asks for the rows' read permissions; refused, the app says it can read nothing.
        driver.tap("Connect to Health Connect"); driver.settle()
        driver.answerPermissions(false); driver.settle()
        assertTrue(driver.dialogText().toString(), "No access to Health Connect" in driver.dialogText())
        driver.tap("OK"); driver.settle()
        // The phone is linked all the same, with no row to read.
        val link = AppDriver.server.requests().last { it.path().endsWith("/Flowsheets/ExternalAccount/Link") }
        assertTrue(link.body(), "\"Platform\":\"HealthConnect\"" in link.body())
        assertEquals(null, steps.syncJobRows("enabledrows"))

        // In Health Connect's settings the user then allows the rows; back in the app they are synced.
        driver.tap("Open Health Connect"); driver.settle()
        val settings = shadowOf(driver.current).nextStartedActivityForResult
        for (permission in listOf(HealthPermissions.READ_WEIGHT, HealthPermissions.READ_BLOOD_PRESSURE, HealthPermissions.READ_HEART_RATE)) {
            shadowOf(app).grantPermissions(permission)
            app.packageManager.grantRuntimePermission(app.packageName, permission, android.os.Process.myUserHandle())
        }
        shadowOf(driver.current).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null); driver.settle()
        assertEquals(listOf(32001, 32005, 32007, 32008), steps.syncJobRows("enabledrows"))

        // The scheduler runs the sync job: the first run after linking is skipped, the next one sends the readings,
        // mapped to the rows in the rows' units, and the organization keeps them.
        steps.runScheduledSync()
        assertTrue(steps.readings("HealthConnect").isEmpty())
        steps.runScheduledSync()
        assertEquals(listOf("32001=172.4", "32007=128.0", "32008=82.0"), steps.readings("HealthConnect"))

        // The health-data sync log tells of the sync (the debug item of account settings opens it by its link).
        steps.openLink("epichttp://debug/healthdatasynclog?externalSource=3")
        assertTrue(driver.screenText().toString(), driver.screenText().any { "Sync succeeded with new data (Health Connect)" in it })
        driver.back(); driver.settle()
        driver.back(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)

        // Pairing a Bluetooth health device: the scale is found, connected, confirmed and bonded; its first
        // observation links it to Jane's record.
        val scale = HealthSensorStandIn(app, "C4:7C:8D:6A:10:42", "Northwind Scale", 4111)
        steps.openMenuItem("Connect a Bluetooth Device")
        // First the permissions the phone has not given the app yet: nearby devices, then location all the time.
        driver.tap("Continue"); driver.settle()
        driver.tap("Agree"); driver.settle()
        driver.answerPermissions(true); driver.settle()
        driver.answerPermissions(true); driver.settle()
        scale.advertise(); driver.settle()
        driver.tap("Northwind Scale"); driver.settle()
        driver.tap("Continue"); driver.settle()
        var gatt = scale.acceptConnection(); driver.settle()
        assertTrue(driver.dialogText().toString(), "Connect to Northwind Scale?" in driver.dialogText())
        driver.tap("Connect"); driver.settle()
        scale.bond(); driver.settle()
        scale.sendObservation(gatt, WEIGHT_78_2_KG, 64); driver.settle()
        assertTrue(driver.screenText().toString(), "Your device is connected" in driver.screenText())
        val deviceLink = AppDriver.server.requests().last { it.path().endsWith("/Flowsheets/ExternalAccount/Link") }
        assertTrue(deviceLink.body(), "\"Specialization\":\"WEIGHING_SCALE\"" in deviceLink.body())

        // The service that keeps linked devices connected (started for the new device, as the platform starts it)
        // sends the scale's next reading, sent in segments, to the organization.
        val started = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(started.component!!.className) as Class<android.app.Service>, started).create().startCommand(0, 1)
        gatt = scale.acceptConnection(); driver.settle()
        scale.sendObservation(gatt, WEIGHT_78_2_KG, 12); driver.settle()
        assertEquals(listOf("32001=172.4"), steps.readings("BluetoothLowEnergy"))

        // The web pages' Bluetooth bridge: a page (Track My Health) asks the app about nearby Bluetooth devices.
        driver.tap("Finish"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        steps.openMenuItem("Track My Health")
        val webView = webView(driver.current!!.window.decorView)!!
        val bridge = shadowOf(webView).getJavascriptInterface("MyChartBLE") as BluetoothJsInterface
        // A client the organization does not allow is refused.
        bridge.startMyChartBLEScanDataMonitoring("unknown-client"); driver.settle()
        assertEquals("invalidClientIdCallback()", shadowOf(webView).lastEvaluatedJavascript)
        // The wayfinding client may: it asks for the permission to scan (which the user has taken back in the phone's
        // settings since the pairing; the disclosure was agreed to then), which the user grants, and gets what is around.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        bridge.requestMyChartBLEScanDataPermission("northwind-wayfinding"); driver.settle()
        driver.answerPermissions(true); driver.settle()
        assertEquals("requestMyChartBLEScanDataPermissionCallback('granted')", shadowOf(webView).lastEvaluatedJavascript)
        bridge.startMyChartBLEScanDataMonitoring("northwind-wayfinding"); driver.settle()
        scale.advertise(); driver.settle()
        // The scale's advertisement, name "Northwind Scale" among its bytes.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript, shadowOf(webView).lastEvaluatedJavascript
            .startsWith("foundMyChartBLEScanData([{\"data\":\"02010610094e6f72746877696e64205363616c65"))

        // The phone restarts, then the app is updated: services do not outlive either, and the app's receiver
        // (DeviceEventHandler), handed each event by the platform, starts the linked organization's device service again
        // (the phone allows the app its nearby devices, as a pairing on a phone asks).
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        for (event in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(event).setPackage(app.packageName)); driver.settle()
            val restarted = shadowOf(app).nextStartedService
            assertEquals(BluetoothDeviceService::class.java.name, restarted?.component?.className)
            assertEquals("NORTHWIND", restarted.getStringExtra("BluetoothDeviceService#OrgId"))
        }
    }

    private fun webView(view: android.view.View): android.webkit.WebView? = when (view) {
        is android.webkit.WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    private fun metadata() = Metadata.Builder()
        .setDataOrigin(DataOrigin.Builder().setPackageName("org.example.bodyscale").build()).build()

    companion object {
        /**
         * A weighing scale's Live Health Observation, as a Generic Health Sensor sends it (little-endian): class 0
         * (numeric), length 23, flags 0x0003 (type and time stamp present), type MDC_MASS_BODY_ACTUAL (0x0002E140),
         * time stamp (flags 0x2A: UTC, milliseconds, current timeline; 2024-05-01T08:30:00Z as milliseconds since 2000;
         * sync source 1; offset 0), unit MDC_DIM_KILO_G (0x000406C3) and the FLOAT 782 x 10^-1.
         */
        val WEIGHT_78_2_KG = bytes("00 17 00 03 00 40 E1 02 00 2A 40 AF 76 C8 B2 00 01 00 C3 06 04 00 0E 03 00 FF")

        private fun bytes(hex: String) = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
    }
}
