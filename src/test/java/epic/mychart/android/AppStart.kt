package epic.mychart.android

import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the stand-in server, the app's custom-server setting pointed at it, and the launcher
 * started as a device starts it. Prints the text of each screen it reaches and saves a PNG of each under
 * target/start/. It stops at the first screen that waits for the user, unless -Dstart.login=user:password (with
 * -Dstart.org=search text for the organization, default "Northwind") asks it to pick the organization and log in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val driver = AppDriver()
    private var shot = 0

    @After
    fun stop() = driver.stop()

    private fun show() {
        val activity = driver.current!!
        val png = File("target/start/%02d-%s.png".format(++shot, activity.javaClass.simpleName))
        driver.savePng(png)
        println("== ${activity.javaClass.name}  ($png)")
        driver.screenText().forEach { println("   $it") }
    }

    @Test
    fun start() {
        driver.launch()
        show()
        val login = System.getProperty("start.login")?.takeIf { it.isNotBlank() } ?: return
        val (user, password) = login.split(":", limit = 2)
        val org = System.getProperty("start.org")?.takeIf { it.isNotBlank() } ?: "Northwind"
        driver.passTour { show() }
        driver.type("Search for your organization", org); driver.settle(); show()
        driver.tapCard(); driver.settle()
        driver.tap("Add organizations (1)"); driver.settle(); show()
        driver.type("Username", user); driver.type("Password", password)
        driver.tap("Log in"); driver.settle(3000); show()
        // The offer to turn on biometric login (when the login makes it), declined as the home page comes next.
        if (driver.current is SecondaryLoginSetupView) { driver.tap("Cancel"); driver.settle(3000); show() }
    }
}
