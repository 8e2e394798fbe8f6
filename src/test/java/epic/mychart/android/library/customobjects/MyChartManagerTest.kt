/*
 * Two Robolectric checks on start-up state. The first asserts that the shared component API
 * provider answers for five keys. The second asserts that WebServer's custom server type follows
 * the manager's enable switch once a URL has been stored.
 */
package epic.mychart.android.library.customobjects

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentAPI
import epic.mychart.android.library.prelogin.WebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyChartManagerTest {
    /** The application's start registers the component APIs the start chain looks up. */
    @Test
    fun startRegistersComponentAPIs() {
        // Each key is looked up with the base IComponentAPI type, so this asserts only that
        // something is registered, not which implementation. The key's name is the failure
        // message.
        for (key in listOf(ComponentAPIKey.MyChartRef, ComponentAPIKey.Application, ComponentAPIKey.Authentication,
                ComponentAPIKey.HomePage, ComponentAPIKey.Onboarding)) {
            assertNotNull(key.toString(), ComponentAPIProvider.getSharedInstance().getComponentAPI(key, IComponentAPI::class.java))
        }
    }

    /** The custom server is used only while it is switched on. */
    @Test
    fun customServerFollowsItsSwitch() {
        val manager = MyChartManager.getMyChartManager()
        // The URL is set once and stays stored across both toggles, so only the switch differs
        // between the two checks.
        manager.setCustomServerUrlValue("http://127.0.0.1:1/phonebook.xml")
        manager.setCustomServerEnabled(RuntimeEnvironment.getApplication(), false)
        // Switched off, the type is NONE even though a URL is stored.
        assertEquals(WebServer.CustomServerType.CUSTOM_SERVER_NONE, WebServer.getCustomServerType())
        manager.setCustomServerEnabled(RuntimeEnvironment.getApplication(), true)
        // Switched on, the type equals whatever getCustomServerTypeForUrl derives from the stored
        // URL. The next line rules out both sides being NONE, which would let this pass trivially.
        assertEquals(WebServer.getCustomServerTypeForUrl("http://127.0.0.1:1/phonebook.xml"), WebServer.getCustomServerType())
        assertNotEquals(WebServer.CustomServerType.CUSTOM_SERVER_NONE, WebServer.getCustomServerType())
    }
}
