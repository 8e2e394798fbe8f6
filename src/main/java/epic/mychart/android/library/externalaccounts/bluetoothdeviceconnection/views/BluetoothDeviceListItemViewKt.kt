/*
 * Draws one selectable row for a Bluetooth LE scan result inside a bordered card, showing the
 * result's display name and a checkmark when it matches the currently selected device. Selection
 * state lives with the caller: the row reports taps through didSelectDevice and is recomposed with
 * whatever device the caller passes back, keeping no state of its own.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.deviceDisplayName

@Composable
fun BluetoothDeviceListItemView(
    result: ScanResult,
    device: BluetoothDevice?,
    didSelectDevice: (device: BluetoothDevice) -> Unit
) {
    // The 8 dp bottom padding on each card spaces consecutive rows when several results are
    // listed.
    MyChartCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .border(1.dp, Color.Black)
    ) {
        Row(
            modifier = Modifier
                .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
                .fillMaxWidth()
                .clickable {
                    // Reports result.device, not the device parameter, so tapping an already
                    // selected row reports the same device again.
                    didSelectDevice(result.device)
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MyChartText(
                text = result.deviceDisplayName(),
                fontRamp = FontRamp.Body
            )

            // Equality with the selected device decides the checkmark, so a null selection shows
            // no checkmark on a result that carries a device.
            if (device == result.device) {
                Image(
                    painter = painterResource(R.drawable.wp_checkmark),
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(Color.Black)
                )
            }
        }
    }
}
