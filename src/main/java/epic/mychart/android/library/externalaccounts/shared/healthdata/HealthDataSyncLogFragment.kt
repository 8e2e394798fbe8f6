/*
 * Shows the health-data sync log for one external source as scrollable, selectable text, and adds
 * a top-bar menu item that erases that log after the user confirms. createIntent puts the source's
 * integer value into the fragment arguments and wraps the fragment in a ComponentActivity intent.
 * onCreate reads that value back into source, which the content, the title and the clear action
 * all use. Clearing the log finishes the host activity.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource

class HealthDataSyncLogFragment : ComposableHostComponentFragment() {
    /**
     * Stays UNKNOWN when the fragment has no arguments.
     */
    private var source: FlowsheetReadingExternalSource = FlowsheetReadingExternalSource.UNKNOWN

    companion object IntentFactory {
        /**
         * Padding unit in dp: 8 on each side and 8 * 2 = 16 at the bottom.
         */
        private const val spacing = 8

        @JvmStatic
        fun createIntent(context: Context, source: FlowsheetReadingExternalSource): Intent {
            val fragment = HealthDataSyncLogFragment()
            fragment.arguments = Bundle().apply {
                // This key must match the one onCreate reads.
                putInt("EXTRA_SOURCE", source.value)
            }
            return ComponentActivity.createIntent(context, fragment)
        }
    }

    @Composable
    override fun ComposableContent(height: Float) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = spacing.dp, top = 72.dp, end = spacing.dp, bottom = (spacing * 2).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SelectionContainer {
                val context = LocalContext.current
                // The log is read during composition, so it is read again whenever this content
                // recomposes; empty text becomes null so the placeholder is shown.
                val logText = StringUtils.nullIfEmpty(HealthDataLogger.readLogFile(context, source))
                Text(text = logText ?: "No log entries")
            }
        }
    }

    @Composable
    override fun TopBarMenuItems(onDismiss: () -> Unit) {
        // Keeps the base class menu items and appends the clear item after them.
        super.TopBarMenuItems(onDismiss)
        CoreBarMenuItemClearLog(onDismiss)
    }

    @Composable
    private fun CoreBarMenuItemClearLog(onDismiss: () -> Unit) {
        val context = LocalContext.current
        // The menu is dismissed before the confirmation dialog opens.
        DropdownMenuItem(
            onClick = {
                onDismiss()
                AlertDialogHelper.showAlertDialog(
                    context, "", "Do you want to erase all log entries?", "", "",
                    object : AlertDialogHelper.DialogActionListener {
                        override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
                            // Only the positive button erases the log; the activity is then
                            // finished instead of redrawing the now-empty text.
                            HealthDataLogger.clearLogFile(context, source)
                            activity?.finish()
                        }

                        override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
                            // No-op
                        }

                        override fun onDismiss(dialog: DialogInterface?) {
                            // No-op
                        }
                    })
            },
            content = { Text("Clear log") }
        )
    }

    @Composable
    override fun getTitle(): String? {
        // Yields null while no context is attached; otherwise the inner return leaves getTitle
        // with, for example, "<source name> Logs".
        return context?.let {
            return "${HealthConnectUtils.getSourceName(it, source)} Logs"
        }
    }

    /**
     * Hides the user display for this screen.
     */
    override val shouldShowUser: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read the arguments from the bundle when the fragment is created
        arguments?.let {
            // Bundle.getInt returns 0 when the key is absent.
            val sourceInt = it.getInt("EXTRA_SOURCE")
            source = FlowsheetReadingExternalSource.getExternalSource(sourceInt)
        }
    }
}
