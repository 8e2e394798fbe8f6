package epic.mychart.android

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.mychartweb.MyChartAuthTabActivity
import com.brivitra.patientengagement.onboarding.DetailedPushNotificationsOnboardingActivity
import com.brivitra.patientengagement.onboarding.views.OrgTermsConditionsView
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import epic.mychart.android.library.accountsettings.PasswordChangeActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity
import epic.mychart.android.library.springboard.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The login methods and the steps a login takes after the password, as users reach them from the login card
 * against the stand-in server: two-factor verification (a wrong code refused) and enrollment in it (the same), the organization's terms
 * (declining stops the login, accepting is kept), an expired password (a password the rules refuse, then a new
 * one that is kept), account recovery (an organization that combines username and password recovery), the organization's own passkey page from the card's "Log in with passkey" (in the Auth Tab,
 * its end handed back as a login link), detailed push notifications turned on from their onboarding, and biometric
 * and passcode login turned on from the offer after a login and used at the next start (a wrong passcode refused).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [BiometricPromptStandIn::class])
class LoginJobsTest {
    private val driver = AppDriver().also { AndroidKeyStoreStandIn.install() }

    @After
    fun stop() = driver.stop()

    /** A record of the stand-in server's data (what it sent and what it keeps), by AccountID. */
    private fun record(file: String, accountId: String): JsonObject = JsonParser.parseString(
        File(AppDriver.server.orgDir("NORTHWIND"), file).readText()).asJsonObject.getAsJsonObject(accountId)

    private fun sentCode(accountId: String, step: String = "TwoFactor") =
        record("login-steps.json", accountId).getAsJsonObject(step).getAsJsonObject("SentCode").get("Code").asString

    /** The card's user name and password form (a card with other ways to log in first shows those). */
    private fun showPasswordForm() {
        if ("Use Username and Password" in driver.screenText()) { driver.tap("Use Username and Password"); driver.settle() }
    }

    private fun logIn(user: String, password: String) {
        showPasswordForm()
        driver.type("Username", user); driver.type("Password", password)
        driver.tap("Log in"); driver.settle(3000)
    }

    private fun declineOffer() {
        if (driver.current is SecondaryLoginSetupView) { driver.tap("Cancel"); driver.settle(3000) }
    }

    /** What the screen shows and the stand-in's last calls, for a failing check's message. */
    private fun state() = "${driver.current?.javaClass?.simpleName} ${driver.screenText()} toast=${ShadowToast.getTextOfLatestToast()} " +
        AppDriver.server.requests().takeLast(6).map { "${it.method()} ${it.path()} ${it.body().take(300)}" }

    private fun assertHome(name: String) {
        assertTrue(state(), driver.current is MainActivity)
        assertTrue(state(), driver.screenText().any { name in it })
    }

    /** Types [passcode] into the passcode prompt and logs in with it. */
    private fun enterPasscode(passcode: String) {
        fun field(view: View): EditText? = when (view) {
            is EditText -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
            else -> null
        }
        field(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText(passcode)
        driver.tap("Log in"); driver.settle(3000)
    }

    @Test
    fun loginMethodsAndSteps() {
        // Two-factor: the code goes to the chosen address; a wrong code is refused, the one sent is accepted.
        driver.login("kchen", "Northwind#3")
        assertTrue(driver.current.toString(), driver.current is TwoFactorAuthenticationActivity)
        driver.tap("Send a code by email"); driver.settle(2000)
        // Back from the code goes back one step, to the choice of where to send it.
        driver.back(); driver.settle()
        assertTrue(state(), driver.current is TwoFactorAuthenticationActivity && "Send a code by email" in driver.screenText())
        driver.tap("Send a code by email"); driver.settle(2000)
        val code = sentCode("NW1004")
        driver.type("Code", if (code == "000000") "111111" else "000000")
        driver.tap("Verify"); driver.settle(2000)
        assertEquals("The code you entered is incorrect. Please try again.", ShadowToast.getTextOfLatestToast())
        driver.type("Code", code)
        driver.tap("Verify"); driver.settle(3000)

        // The organization's terms come next; declining them stops the login at the login card.
        assertTrue(driver.current.toString(), driver.current is OrgTermsConditionsView)
        driver.tap("Decline"); driver.settle(3000)
        assertTrue(driver.current.toString(), driver.current is LoginActivity)

        // Logging in again asks for a new code; the terms accepted, the home page follows, and the server keeps it.
        logIn("kchen", "Northwind#3")
        driver.tap("Send a code by email"); driver.settle(2000)
        driver.type("Code", sentCode("NW1004"))
        driver.tap("Verify"); driver.settle(3000)
        driver.tap("Accept"); driver.settle(3000)
        declineOffer()
        assertHome("Kim Chen")
        assertTrue(record("login-steps.json", "NW1004").get("TermsAccepted").asBoolean)

        // Two-factor enrollment: the organization requires two-step verification and Morgan Okafor has not set it up, so
        // the login enrolls it: "Turn on", the address to send the code to, a wrong code refused, the one sent accepted;
        // the home page follows, and the server keeps the enrolled address, which the next login's code goes to.
        driver.restart()
        logIn("mokafor", "Northwind#10")
        assertTrue(state(), driver.current is TwoFactorEnrollmentActivity)
        driver.tap("Turn on"); driver.settle()
        driver.tap("Send a code by email"); driver.settle(2000)
        assertTrue(state(), "We sent a code to morgan.okafor@example.org." in driver.screenText())
        val enrollmentCode = sentCode("NW1030", "TwoFactorEnrollment")
        driver.type("Code", if (enrollmentCode == "000000") "111111" else "000000")
        driver.tap("Verify"); driver.settle(2000)
        assertEquals(state(), "The code you entered is incorrect. Please try again.", ShadowToast.getTextOfLatestToast())
        assertTrue(state(), driver.current is TwoFactorEnrollmentActivity)
        driver.type("Code", enrollmentCode)
        driver.tap("Verify"); driver.settle(3000)
        declineOffer()
        assertHome("Morgan Okafor")
        assertEquals("Email", record("login-steps.json", "NW1030").getAsJsonObject("TwoFactorEnrollment").get("EnrolledWith").asString)
        driver.restart()
        logIn("mokafor", "Northwind#10")
        assertTrue(state(), driver.current is TwoFactorAuthenticationActivity)
        assertTrue(state(), "We sent a code to m***r@example.org." in driver.screenText())
        driver.back(); driver.settle()
        assertTrue(state(), driver.current is LoginActivity)

        // An expired password: a new one the rules refuse (not confirmed) is not sent; the next is kept.
        driver.restart()
        logIn("dgarcia", "Northwind#4")
        assertTrue(driver.current.toString(), driver.current is PasswordChangeActivity)
        driver.type("New password", "Northwind#5")
        driver.type("Confirm new password", "Northwind#6")
        driver.tap("Update password"); driver.settle()
        assertEquals("The new password and confirmation do not match.", ShadowToast.getTextOfLatestToast())
        driver.type("Confirm new password", "Northwind#5")
        driver.tap("Update password"); driver.settle(3000)
        declineOffer()
        assertHome("Dana Garcia")

        // The organization's own passkey page (local passkeys, an organization outside Central): once its login
        // information names the page and turns passkey login on, the card offers "Log in with passkey", which opens
        // the page in the Auth Tab, told the app's scheme, the organization and a code challenge; the page's end
        // comes back from the tab as a login link that signs the user in.
        val information = File(AppDriver.server.orgDir("NORTHWIND"), "login-information.json")
        information.writeText(information.readText().replace("\"AvailablePreloginFeatures\": 0,",
            "\"AvailablePreloginFeatures\": 12, \"MyChartPreloginConfig\": {\"LocalPasskeyLoginUrl\": \"{{BASE}}org/NORTHWIND/web/passkey/login\"},"))
        // It also moves to one account recovery page for usernames and passwords (combined recovery, bit 8).
        val phonebook = File(AppDriver.server.orgDir("NORTHWIND").parentFile.parentFile, "phonebook.xml")
        phonebook.writeText(phonebook.readText().replace(Regex("org/NORTHWIND/web/recover-(username|password)<"), "org/NORTHWIND/web/app/account-recovery<"))
        // The next start an hour later (the signed-in session has timed out; a login link needs a signed-out app).
        driver.stop()
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        driver.restart()
        showPasswordForm()
        // (Its combined recovery: "Forgot login information?" opens the one account recovery page.)
        driver.tap("Forgot login information?"); driver.settle()
        assertTrue(state(), driver.current is AccountManagementWebViewActivity && driver.current!!.title == "Recover account")
        driver.back(); driver.settle()
        if ("Leave" in driver.dialogText()) { driver.tap("Leave"); driver.settle() }
        assertTrue(state(), driver.current is LoginActivity)
        driver.tap("Log in with passkey"); driver.settle()
        assertTrue(state(), driver.current is MyChartAuthTabActivity)
        val tab = driver.outsideIntents.last()
        val page = tab.data!!
        assertEquals(tab.dataString, AppDriver.sharedBaseUrl + "org/NORTHWIND/web/passkey/login", tab.dataString!!.substringBefore('?'))
        assertEquals(tab.dataString, listOf("mychart", "NORTHWIND", "1", "S256"),
            listOf("launchScheme", "orgID", "mobile", "code_challenge_method").map { page.getQueryParameter(it) })
        assertTrue(tab.dataString, !page.getQueryParameter("code_challenge").isNullOrEmpty())
        shadowOf(driver.current).receiveResult(tab, Activity.RESULT_OK, Intent().setData(Uri.parse(
            "mychart://tokenlogin?orgid=NORTHWIND&oauthtoken=" + record("login-links.json", "NW1005").get("Code").asString)))
        driver.settle(3000)
        declineOffer()
        assertHome("Dana Garcia")

        // Detailed notifications: the account settings' detailed-notifications row (on a device with push on) opens the
        // link epichttp://detailedpushsetup; its two pages turn them on for this device, and the server keeps it.
        DeepLinkManager.executeUrl(driver.current!!, "epichttp://detailedpushsetup"); driver.settle()
        assertTrue(state(), driver.current is DetailedPushNotificationsOnboardingActivity)
        driver.tap("Next"); driver.settle()
        // Back from the second page returns to the first.
        driver.back(); driver.settle()
        assertTrue(state(), "Next" in driver.screenText() && "Turn on detailed notifications" !in driver.screenText())
        driver.tap("Next"); driver.settle()
        driver.tap("Turn on detailed notifications"); driver.settle(3000)
        assertEquals(state(), "Detailed notifications are turned on.", ShadowToast.getTextOfLatestToast())
        val devices = JsonParser.parseString(File(AppDriver.server.orgDir("NORTHWIND"), "devices.json").readText())
            .asJsonObject.getAsJsonArray("NW1005")
        assertTrue(devices.toString(), devices.any { it.asJsonObject.get("DetailedPNStatus")?.asString == "1" })
        assertHome("Dana Garcia")

        // Biometric login: turned on from the offer after a password login, used at the next start.
        val biometrics = Shadow.extract<ShadowBiometricManager>(driver.app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        driver.restart()
        logIn("jsmith", "Northwind#1")
        assertTrue(driver.current.toString(), driver.current is SecondaryLoginSetupView)
        driver.tap("Turn on biometric login"); driver.settle()
        driver.tap("Turn on"); driver.settle(3000)
        assertHome("Jane Smith")
        driver.restart()
        driver.tap("Log in with biometrics"); driver.settle()
        assertTrue(BiometricPromptStandIn.isShowing)
        BiometricPromptStandIn.match(); driver.settle(3000)
        assertHome("Jane Smith")

        // Passcode login: on a device without biometrics the offer sets a passcode; at the next start it logs in, and
        // a wrong passcode is refused.
        biometrics.setCanAuthenticate(false)
        driver.restart()
        logIn("rlee", "Northwind#2")
        assertTrue(state(), driver.current is SecondaryLoginSetupView)
        driver.tap("Set passcode"); driver.settle()
        driver.type("Enter passcode", "2468")
        driver.tap("Finish"); driver.settle(3000)
        assertHome("Robin Lee")
        driver.restart()
        driver.tap("Log in with passcode"); driver.settle()
        enterPasscode("1357")
        assertTrue(state(), driver.current is LoginActivity)
        driver.tap("Log in with passcode"); driver.settle()
        enterPasscode("2468")
        assertHome("Robin Lee")
    }
}
