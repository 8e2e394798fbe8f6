/*
 * Holds one shared composable row lambda that renders the "Clear log" label as menu item content.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.brivitra.patientengagement.core.compose.text

/**
 * Content of the "Clear log" menu item.
 */
object ClearLogMenuSingletons {
    /**
     * Because this is a property of an object, every access returns the same lambda instance.
     */
    val clearLogMenuItemLambda: @Composable RowScope.() -> Unit = {
        text("Clear log")
    }
}
