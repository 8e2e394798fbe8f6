package com.brivitra.patientengagement.core.compose.date

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDialog
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

@OptIn(ExperimentalMaterial3Api::class)
/**
 * A time picker dialog for selecting a time.
 *
 * @param initialHour The initial hour to display in the picker.
 * @param initialMinute The initial minute to display in the picker.
 * @param onTimeSelected The callback to invoke when a time is selected.
 * @param onDismiss The callback to invoke when the dialog is dismissed.
 */
@Composable
fun CoreTimePickerDialog(
    initialHour: Int = 0,
    initialMinute: Int = 0,
    onTimeSelected: (TimePickerState) -> Unit,
    onDismiss: () -> Unit,
) {
    val theme = PEThemeProvider.getTheme()

    // This forces a 12-hour dial whatever the device setting. The initial hour is still given on a
    // 0-23 scale, so 14 opens as 2 PM. Both initial values are read only when the state is first
    // created.
    val timePickerState = rememberTimePickerState(
        initialHour = initialHour,
        initialMinute = initialMinute,
        is24Hour = false
    )

    // Confirm passes the live state object rather than copied values, so read hour and minute
    // inside the callback. onDismiss follows it, so onDismiss also runs after a confirm.
    TimePickerDialog(
        onDismissRequest = onDismiss,
        // material3 1.4 requires a title slot; the picker shows none.
        title = {},
        confirmButton = {
            TextButton(
                content = {
                    Text(
                        text = stringResource(R.string.wp_generic_ok),
                        color = theme.getBrandedColor(IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR)
                    )
                },
                onClick = {
                    onTimeSelected(timePickerState)
                    onDismiss()
                },
            )
        },
        dismissButton = {
            TextButton(
                content = {
                    Text(
                        text = stringResource(R.string.wp_generic_cancel),
                        color = theme.getBrandedColor(IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR)
                    )
                },
                onClick = onDismiss,
            )
        },
        content = {
            TimePicker(
                state = timePickerState
            )
        }
    )
}
