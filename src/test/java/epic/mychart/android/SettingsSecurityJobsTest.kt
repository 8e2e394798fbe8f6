package epic.mychart.android

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.onboarding.DetailedPushNotificationsOnboardingActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.gson.JsonParser
import epic.mychart.android.library.R
import epic.mychart.android.library.pushnotifications.RegistrationIntentService
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.utilities.LocationUtil
import epic.mychart.android.library.utilities.ThisDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import java.net.URL
import kotlin.concurrent.thread

/**
 * The account-settings hub's security and device settings, as Jane Smith uses them after logging in: two-step
 * verification on and off, appointment arrival on and off, push notifications on, detailed push and push off; then,
 * as Kai Wong of an organization on the central portal, the central link status and data access.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SettingsSecurityJobsTest.PlayServices::class])
class SettingsSecurityJobsTest {
    /** A device with Google Play services (Robolectric's has none), which push registration and arrival need. */
    @Implements(GoogleApiAvailability::class)
    class PlayServices {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun securityAndDeviceSettings() {
        // The organization offers Jane push notifications (2016 service bit PUSH_NOTIFICATIONS) and two-step
        // verification to opt in to (2019 bit TwoFactorOptIn); kept to this test so that other parts' logins as Jane
        // stay as they are.
        val accounts = JsonParser.parseString(AppDriver.server.read("NORTHWIND/accounts.json")).asJsonArray
        accounts.map { it.asJsonObject.getAsJsonObject("User") }.first { it.get("AccountID").asString == "NW1001" }.let {
            it.addProperty("Available2016Features", it.get("Available2016Features").asLong or 32L)
            it.addProperty("Available2019Features", it.get("Available2019Features").asLong or (1L shl 18))
        }
        AppDriver.server.writeJson("NORTHWIND/accounts.json", accounts)
        driver.login()
        driver.openMenu(); driver.tap("Account Settings"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.hubShown())

        // Two-step verification: turned on with a code sent to Jane's e-mail address (login-steps.json TwoFactorOptIn
        // keeps the code sent and, once it is entered, that she opted in or out); the hub shows it on. And turned off
        // again, with a new code (the opt-out workflow).
        twoStep("Turn on two-step verification", "Continue", "Two-step verification is on", optedIn = true)
        twoStep("Turn off two-step verification", "Turn off", "Two-step verification is off", optedIn = false)

        // Appointment arrival, on a device with Play services that lets the app set exact alarms: turned on in its
        // set-up (the introduction, which closes as the set-up opens; location all the time, after the disclosure and
        // the system's prompt; Enable saves this device and turns arrival on). The hub re-reads the row as the
        // introduction closes, so it shows arrival on when it is opened again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        driver.tap("Appointment arrival"); driver.settle(3000)
        driver.tap("Get started"); driver.settle(3000)
        // Alarms allowed and no Bluetooth asked for: the Enable button tells that location is still off.
        assertEquals("Enable. Location is still off.",
            driver.current!!.findViewById<View>(R.id.wp_enable_button).contentDescription)
        driver.tap("Turn on location"); driver.settle()
        if ("Agree" in driver.dialogText()) { driver.tap("Agree"); driver.settle() }
        val prompt = shadowOf(driver.current!!).lastRequestedPermission
        assertTrue(prompt.requestedPermissions.toList().toString(), Manifest.permission.ACCESS_BACKGROUND_LOCATION in prompt.requestedPermissions)
        driver.answerPermissions(allow = true); driver.settle(3000)
        driver.tap("Enable"); driver.settle(3000)
        assertTrue(LocationUtil.isArrivalFeatureEnabled())
        assertTrue(driver.current.toString(), driver.hubShown())
        driver.back(); driver.settle()
        driver.openMenu(); driver.tap("Account Settings"); driver.settle(3000)
        assertEquals("On", rowState("Get checked in automatically when you arrive for an appointment, using your location."))
        // Turned off from the hub: the confirmation, then arrival is off for this device (kept in the app's settings
        // as turned off by the user) and this device is saved at the server again.
        val saves = AppDriver.server.requests().count { it.path.endsWith("auth/device/save") }
        driver.tap("Appointment arrival"); driver.settle(3000)
        assertTrue(driver.screenText().toString(), "Turn off appointment arrival?" in driver.screenText())
        driver.tap("Turn off"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.hubShown())
        assertEquals("Off", rowState("Get checked in automatically when you arrive for an appointment, using your location."))
        assertEquals(LocationUtil.ArrivalFeatureStatus.FEATURE_USER_DISABLED, LocationUtil.getArrivalFeatureStatus())
        assertEquals(saves + 1, AppDriver.server.requests().count { it.path.endsWith("auth/device/save") })

        // Push notifications: turned on, this device registers for them (a job the system runs, run here) with the
        // messaging token Firebase holds for it; the server keeps the token and the push status with the device.
        val token = firebaseOnThisDevice()
        driver.tap("Push notifications"); driver.settle()
        assertTrue(driver.app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.service.className == RegistrationIntentService::class.java.name })
        val registration = Robolectric.setupService(RegistrationIntentService::class.java)
        val work = RegistrationIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        thread { work.invoke(registration, Intent()) }.join()
        driver.settle(3000)
        val thisDevice = JsonParser.parseString(AppDriver.server.read("NORTHWIND/devices.json")).asJsonObject.getAsJsonArray("NW1001")
            .map { it.asJsonObject }.single { it.get("ID").asString == ThisDevice.getDevice().id }
        assertEquals(token, thisDevice.get("PNToken").asString)
        assertEquals("1", thisDevice.get("PNStatus").asString)
        // The hub, opened again, shows push on for this device.
        driver.back(); driver.settle()
        driver.openMenu(); driver.tap("Account Settings"); driver.settle(3000)
        assertEquals("On", rowState("Get notified of new messages, results and visits."))

        // Detailed push notifications: with push on for this device, turning them on opens the detailed-push onboarding
        // (its pages are walked in LoginJobsTest).
        driver.tap("Detailed notifications"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is DetailedPushNotificationsOnboardingActivity)
        driver.current!!.finish(); driver.settle()
        assertTrue(driver.current.toString(), driver.hubShown())

        // Push off: this app leaves it to the system's notification settings, where the user turns them off; the hub,
        // opened again, shows push off.
        driver.tap("Push notifications"); driver.settle()
        assertTrue(driver.dialogText().toString(), driver.dialogText().any { it.startsWith("To turn off notifications for") })
        driver.tap("Go to settings"); driver.settle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, driver.outsideIntents.last().action)
        shadowOf(driver.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        driver.back(); driver.settle()
        driver.openMenu(); driver.tap("Account Settings"); driver.settle(3000)
        assertEquals("Off", rowState("Get notified of new messages, results and visits."))
        driver.back(); driver.settle()
        driver.menu("Log out"); driver.settle(3000)
        driver.restart()
        assertTrue(driver.current.toString(), driver.current is LoginActivity)

        // An account that signs in through the central portal (Kai Wong, of a central organization, on this device after
        // Jane logs out): the organization is on the central portal and syncs with it (2024 bit MYCHART_CENTRAL_ON, 2025
        // MYCHART_CENTRAL_SYNC), and offers its data access (2025 MYCHART_CENTRAL_DATA_ACCESS) and the portal's pages
        // (2019 GENERIC_MO_JUMP); Kai may change his password (PASSWORDCHANGE). Kept to this test, so that the
        // account's other tests stay as they are.
        val records = JsonParser.parseString(AppDriver.server.read("NORTHWIND/accounts.json")).asJsonArray
        records.map { it.asJsonObject.getAsJsonObject("User") }.first { it.get("AccountID").asString == "NW1007" }.let {
            it.addProperty("Available2024Features", it.get("Available2024Features").asLong or (1L shl 12))
            it.addProperty("Available2025Features", (1L shl 4) or (1L shl 20))
            it.addProperty("Available2019Features", it.get("Available2019Features").asLong or 1L)
            it.getAsJsonObject("FeatureInformation").getAsJsonArray("EnabledFeatures").add("PASSWORDCHANGE")
        }
        AppDriver.server.writeJson("NORTHWIND/accounts.json", records)
        driver.logInOnCard("kwong", "Northwind#7")
        // The welcome wizard the server asks for (WelcomeWizardJobsTest) is left.
        driver.current!!.finish(); driver.settle()
        assertTrue(driver.current.toString(), driver.current is MainActivity)
        val sent = AppDriver.server.requests().size
        driver.openMenu(); driver.tap("Account Settings"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.hubShown())
        // Central link status: the account is linked to and activated with the central portal (settings.json NW1007), so
        // the hub offers the way there and leaves the password (and two-step verification) to the central portal.
        assertTrue(AppDriver.server.requests().drop(sent).any { it.path.endsWith("api_2025/GetMyChartCentralLinkStatus") })
        assertTrue(driver.screenText().toString(), "Central account settings" in driver.screenText())
        assertFalse(driver.screenText().toString(), "Change Password" in driver.screenText())
        // The data-access request opens the sharing hub's central data-access page, and its result the records
        // requested, each in the app's web view with a login token.
        for ((row, mode, text) in listOf(Triple("Request your data", "app/sharing-hub/self-service?myccDataAccess=1", "Let the central portal collect the records of"),
                Triple("Your data request", "app/requested-records?", "Records requested for"))) {
            driver.tap(row); driver.settle(3000)
            val page = driver.loadedPage()
            assertTrue(page, page.startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/$mode") && "token=" in page)
            assertTrue(page, "$text Kai Wong" in URL(page).readText())
            driver.current!!.finish(); driver.settle()
            assertTrue(driver.current.toString(), driver.hubShown())
        }
    }

    /**
     * Two-step verification turned on or off from its hub row: the screen titled [title], [button], a code sent by
     * e-mail and verified; the screen then says [result], and the server's record and the hub's row follow.
     */
    private fun twoStep(title: String, button: String, result: String, optedIn: Boolean) {
        driver.tap("Two-step verification by e-mail or text"); driver.settle(3000)
        assertTrue(driver.screenText().toString(), title in driver.screenText())
        driver.tap(button); driver.settle(3000)
        driver.tap("Send a code by email"); driver.settle(2000)
        driver.type("Code", optIn().getAsJsonObject("SentCode").get("Code").asString)
        driver.tap("Verify"); driver.settle(4000)
        assertTrue(driver.screenText().toString(), result in driver.screenText())
        assertEquals(optedIn, optIn().get("OptedIn").asBoolean)
        driver.tap("Done"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.hubShown())
        assertEquals(if (optedIn) "On" else "Off", rowState("Get your verification code by e-mail or text message."))
    }

    /**
     * Firebase on this device: the app's Firebase configuration (what a build's google-services values give
     * FirebaseInitProvider; the registrars as the merged manifest lists them), and the messaging token for the sender
     * that Firebase got from Play services earlier and keeps in its own store. Returns the token.
     */
    private fun firebaseOnThisDevice(): String {
        val app = driver.app
        val options = FirebaseOptions.Builder().setApplicationId("1:604:android:6e0c1f").setGcmSenderId("604")
            .setProjectId("northwind-connect").setApiKey("AIzaSyNorthwindConnectTestKey-000000000").build()
        val token = "dNw1001:APA91bFnorthwindConnectDeviceToken0001"
        val store = Class.forName("com.google.firebase.messaging.Store").getConstructor(Context::class.java).apply { isAccessible = true }.newInstance(app)
        store.javaClass.getMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", "604", token, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toString())
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName; name = "com.google.firebase.components.ComponentDiscoveryService"
            metaData = Bundle().apply {
                for (registrar in listOf("com.google.firebase.messaging.FirebaseMessagingRegistrar", "com.google.firebase.installations.FirebaseInstallationsRegistrar"))
                    putString("com.google.firebase.components:$registrar", "com.google.firebase.components.ComponentRegistrar")
            }
        })
        FirebaseApp.initializeApp(app, options)
        return token
    }

    /** The state (On / Off) the hub shows for the setting whose description is [description]. */
    private fun rowState(description: String): String = driver.screenText().let { it[it.indexOf(description) + 1] }

    /** Jane's two-step verification record at the server. */
    private fun optIn() = JsonParser.parseString(AppDriver.server.read("NORTHWIND/login-steps.json")).asJsonObject
        .getAsJsonObject("NW1001").getAsJsonObject("TwoFactorOptIn")
}
