/*
 * Shows an indeterminate progress bar above one list item per scan result. Each item gets the view
 * model's connected device and sends a tap back through onDeviceSelected, so the selection is held
 * in the view model and not here.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BleOnboardingViewModel

/**
 * Searching indicator with the devices found so far; tapping one selects it.
 */
@Composable
internal fun IsSearchingContent(viewModel: BleOnboardingViewModel) {
    // Collected so a change of selection moves the checkmark.
    viewModel.deviceSelectedFlow.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxWidth()) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp))
        // Items follow the order of scanResults. An empty list leaves only the progress bar.
        viewModel.scanResults.forEach { result ->
            BluetoothDeviceListItemView(result, viewModel.getConnectedDevice()) { device ->
                viewModel.onDeviceSelected(device)
            }
        }
    }
}
