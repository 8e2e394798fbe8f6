package epic.mychart.android

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.brivitra.patientengagement.homepage.header.ProxySelectionView
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * A push message that arrives while no one is signed in (a start of its own): the notification, and its tap opening
 * the message's organization and, after the login, its feature for the person it is about.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun webViews(view: View = driver.current!!.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun pushBeforeLoginOpensItsOrganizationAndPerson() {
        // Firebase hands the message to the app's messaging service as the platform delivers it.
        Robolectric.buildService(CustomFcmListenerService::class.java).create().get()
            .handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:1")
                .putExtra("payload", """{"customerID":"NW-NORTHWIND","notificationID":"NW-PN-1","deeplink":"epichttp://referrals","alert":"Sam has a new referral","messageTitle":"Northwind Connect"}"""))
        val notification = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Northwind Connect", notification.extras.getString("android.title"))
        assertEquals("Sam has a new referral", notification.extras.getCharSequence("android.text").toString())

        // Tapped: the app opens at the login card of the message's organization.
        driver.open(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("LoginActivity", driver.current!!.javaClass.simpleName)
        driver.logInOnCard()
        driver.settle(3000)
        // After the login the message's feature opens for the person it is about (Sam, the user's proxy subject):
        // referrals, a page of the portal's site asked for with a login token for that person.
        val page = webViews().single().let { shadowOf(it).lastLoadedUrl }
        assertTrue(page, page.startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/referrals?") && "token=" in page)
        val text = java.net.URL(page).readText()
        assertTrue(text, "Referrals for Sam Smith" in text)

        // A push while Jane is signed in and her own record is shown, about Sam (a labs link): its tap switches to Sam
        // (the app's deep-link listener allows it) and opens his test results.
        driver.current!!.finish(); driver.settle()
        if (WPUser.getSelectedPerson()?.accountId != "NW1001") {
            driver.current!!.findViewById<View>(R.id.wp_profile_image).performClick(); driver.settle()
            views(driver.current!!.window.decorView).first { it is ProxySelectionView }.let { switcher -> views(switcher)
                .first { it is TextView && it.text.toString() == "Jane Smith" } }.let { name ->
                generateSequence(name) { it.parent as? View }.first { it.isClickable }.performClick() }
            driver.settle(3000)
        }
        assertEquals("NW1001", WPUser.getSelectedPerson()?.accountId)
        driver.app.getSystemService(NotificationManager::class.java).cancelAll()
        Robolectric.buildService(CustomFcmListenerService::class.java).create().get()
            .handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:3")
                .putExtra("payload", """{"customerID":"NW-NORTHWIND","notificationID":"NW-PN-3","alert":"Sam has a new test result","messageTitle":"Northwind Connect"}"""))
        val labs = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        driver.open(shadowOf(labs.contentIntent).savedIntent)
        driver.settle(3000)
        driver.savePng(java.io.File("target/screens/push-sam-labs.png"))
        assertEquals("NW1002", WPUser.getSelectedPerson()?.accountId)
        val labsPage = webViews().single().let { shadowOf(it).lastLoadedUrl }
        assertTrue(labsPage, labsPage.startsWith(AppDriver.sharedBaseUrl + "org/NORTHWIND/web/labs?") && "token=" in labsPage)
        assertTrue("Test results of Sam Smith" in java.net.URL(labsPage).readText())

    }
}
