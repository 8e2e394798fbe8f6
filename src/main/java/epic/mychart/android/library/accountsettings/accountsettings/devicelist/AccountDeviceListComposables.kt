/*
 * Holds a ready-made list item that tells the user no devices are listed, built as a lambda with a
 * LazyItemScope receiver so it can be passed straight to a lazy list's item slot.
 */
package epic.mychart.android.library.accountsettings.accountsettings.devicelist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import epic.mychart.android.library.R

internal object AccountDeviceListComposables {
    /**
     * Reads the message through the current Context, then draws it full width with 8 dp padding on
     * every side, in body text, aligned to the start.
     */
    val noDevicesLambda: @Composable LazyItemScope.() -> Unit = {
        MyChartText(
            LocalContext.current.getString(R.string.wp_account_settings_no_devices),
            Modifier
                .padding(8.dp)
                .fillMaxWidth(),
            FontRamp.Body,
            TextAlign.Start
        )
    }
}
