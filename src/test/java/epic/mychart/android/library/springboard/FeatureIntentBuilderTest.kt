/*
 * Checks FeatureIntentBuilder.buildIntent's routing for four feature types, without signing anyone
 * in. It compares the class name of the returned intent's component, or null, against the expected
 * screen.
 */
package epic.mychart.android.library.springboard

import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.LogoutActivity
import epic.mychart.android.library.general.SVGLibraryViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeatureIntentBuilderTest {
    /**
     * Robolectric's application context, which buildIntent takes to build its intents.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** A feature with a screen of its own opens it; unsupported ones open nothing; web pages need a signed-in user. */
    @Test
    fun featuresRouteToTheirScreens() {
        // The safe calls turn a null intent or a missing component into null, so a wrong route
        // fails the equality instead of throwing.
        assertEquals(LogoutActivity::class.java.name,
            FeatureIntentBuilder.buildIntent(context, BaseFeatureType.LOGOUT, DeepLink("epichttp://logout"))?.component?.className)
        assertEquals(SVGLibraryViewerActivity::class.java.name,
            FeatureIntentBuilder.buildIntent(context, BaseFeatureType.SVG_THEME_LIBRARY, DeepLink("epichttp://svg"))?.component?.className)
        // UNSUPPORTED yields no intent, whatever the link.
        assertNull(FeatureIntentBuilder.buildIntent(context, BaseFeatureType.UNSUPPORTED, DeepLink("epichttp://x")))
        // A web page feature gives null here because no user is signed in.
        assertNull(FeatureIntentBuilder.buildIntent(context, BaseFeatureType.MESSAGES_LIST, DeepLink("epichttp://inbox")))
    }
}
