package com.brivitra.patientengagement.core.compose.date

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * A date picker dialog for selecting a date.
 *
 * @param selectedDateMillis The initial selected date in milliseconds since epoch.
 * @param onDateSelected The callback to invoke when a date is selected.
 * @param onDismiss The callback to invoke when the dialog is dismissed.
 */
@Composable
fun CoreDatePickerDialog(
    selectedDateMillis: Long? = null,
    onDateSelected: (Long?) -> Unit,
    onDismiss: () -> Unit,
) {
    val theme = PEThemeProvider.getTheme()

    // The initial millis are read only when the state is first created, so a later change to
    // selectedDateMillis does not move the picker. Null opens with no date selected.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = selectedDateMillis)

    // Confirm reports the current selection, which is null if the user picked nothing, and then
    // calls onDismiss. So onDismiss runs on confirm, cancel and outside taps alike.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                content = {
                    Text(
                        text = stringResource(R.string.wp_generic_ok),
                        color = theme.getBrandedColor(IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR)
                    )
                },
                onClick = {
                    onDateSelected(datePickerState.selectedDateMillis)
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
            DatePicker(
                state = datePickerState,
            )
        }
    )
}
