package epic.mychart.android.library.location.fragments

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/**
 * The effect runs on first composition and again only when message changes, so recomposing with
 * the same text does not repeat the announcement.
 */
@Composable
fun AnnounceForAccessibility(message: String) {
    // Getting the context, must be done in a Composable context
    val context = LocalContext.current

    // Launches the effect. Includes launching again if the message changes
    LaunchedEffect(message) {
        // Obtaining the AccessibilityManager, which tells whether accessibility services are enabled
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // AccessibilityManager.sendAccessibilityEvent throws IllegalStateException when
        // accessibility is disabled, so this check must stay ahead of the send.
        if (accessibilityManager.isEnabled) {
            // Creating an event that will contain the announcement
            val event = AccessibilityEvent.obtain()
            // Setting the event type to announcement
            event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
            // Setting the class name to the context's class
            event.className = context.javaClass.name
            // Get the package name of the context
            event.packageName = context.packageName
            // Adding the announcement to the text of the event
            event.text.add(message)
            // Send the event to the accessibility manager, values in the event decide what to announce
            accessibilityManager.sendAccessibilityEvent(event)
        }
    }
}
