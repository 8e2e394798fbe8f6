/*
 * Renders a preference row that shows a stored date-time as separate read-only date and time
 * fields, with a picker dialog for each and a clear button. The value comes from
 * item.dateSupplier() and is shown in the device's time zone. Every edit is sent back through
 * item.onSetDate, either as a ZonedDateTime in UTC or as null. The two Boolean flags only decide
 * which dialog is open, while selectedDateTime holds the local copy of the supplied value.
 */
package epic.mychart.android.library.preferences.date

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.date.CoreDatePickerDialog
import com.brivitra.patientengagement.core.compose.date.CoreTimePickerDialog
import com.brivitra.patientengagement.core.utilities.DateUtil

import epic.mychart.android.library.R
import epic.mychart.android.library.preferences.MyChartPreferencesItemDetailsView

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MyChartPreferencesDateTimePicker(item: DatePreference) {
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    // Keyed on the supplier's current value, so whenever the supplier returns a different value
    // the state is re-created from it. The supplier is called twice on each composition.
    var selectedDateTime by remember(item.dateSupplier()) { mutableStateOf(item.dateSupplier()) }
    // All display text and picker defaults use this value: the stored instant shown in the
    // device's zone.
    val localDateTime = selectedDateTime?.withZoneSameInstant(ZoneId.systemDefault())
    // DateUtil.formatDate takes a java.util.Date, so the zoned value is reduced to its instant
    // here.
    val selectedTime = localDateTime
        ?.toInstant()
        ?.let { Date.from(it) }
    // With no value, both fields show an empty string rather than a placeholder.
    val selectedDate = selectedTime?.let { DateUtil.formatDate(selectedTime, DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR) } ?: ""
    val showTime = selectedTime?.let { DateUtil.formatDate(selectedTime, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES) } ?: ""

    // The picked day arrives as UTC millis; it is kept as a local day with the current local time of day.
    fun handleDateSelected(time: ZonedDateTime?, selectedDate: Long?) {
        // A null result from the date dialog clears the stored value instead of being ignored.
        if (selectedDate == null) {
            item.onSetDate(null)
        } else {
            // Example: in a zone at UTC-5, picking day D while the value is 14:30 local gives D
            // 00:00 UTC, relabelled as D 00:00 local, set to 14:30, and stored as D 19:30 UTC.
            // With no current value the time becomes local midnight.
            val newDate = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(selectedDate),
                ZoneOffset.UTC
            )
                .withZoneSameLocal(
                    ZoneId.systemDefault()
                )
                .withHour(time?.hour ?: 0)
                .withMinute(time?.minute ?: 0)
                .withZoneSameInstant(ZoneOffset.UTC)
            item.onSetDate(newDate)
        }
    }

    // Clears both the stored value and the local state, so the fields empty straight away without
    // waiting for the supplier to change.
    fun clearDateTime() {
        item.onSetDate(null)
        selectedDateTime = null
    }

    Row(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            MyChartPreferencesItemDetailsView(item)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            ) {
                // Display only: readOnly with a no-op onValueChange means the text changes only
                // through the dialogs.
                OutlinedTextField(
                    value = selectedDate,
                    onValueChange = { },
                    modifier = Modifier
                        .padding(start = 8.dp, end = 4.dp)
                        .weight(0.5f),
                    readOnly = true,
                    trailingIcon = {
                        IconButton(onClick = { showDatePicker = !showDatePicker }) {
                            Icon(imageVector = Icons.Default.DateRange, contentDescription = stringResource(R.string.wp_date_picker_accessibility_description))
                        }
                    }
                )

                OutlinedTextField(
                    value = showTime,
                    onValueChange = { },
                    modifier = Modifier
                        .padding(start = 4.dp, end = 8.dp)
                        .weight(0.5f),
                    readOnly = true,
                    trailingIcon = {
                        IconButton(onClick = { showTimePicker = !showTimePicker }) {
                            Icon(imageVector = Icons.Default.Schedule, contentDescription = stringResource(R.string.wp_time_picker_accessibility_description))
                        }
                    }
                )

                // Unlike the pickers, this also resets selectedDateTime directly.
                StandardButton(
                    text = stringResource(R.string.wp_generic_clear),
                    testTag = "preferencesDatePicker_clear",
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(end = 8.dp)
                ) {
                    clearDateTime()
                }
            }
        }

        if (showDatePicker) {
            // The current local day is passed as that day's UTC midnight in millis, the inverse of
            // the conversion in handleDateSelected. This way the dialog sees the same calendar day
            // whatever the device zone is.
            CoreDatePickerDialog(
                selectedDateMillis = localDateTime?.toLocalDate()?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
                onDateSelected = { date -> handleDateSelected(localDateTime, date) },
                onDismiss = { showDatePicker = false }
            )
        }

        if (showTimePicker) {
            // Hour and minute default to 0 when nothing is stored. On confirm with no stored
            // value, today's local date is used. Seconds and nanoseconds carry over from the
            // stored value or from now, and the result is converted to UTC before onSetDate.
            CoreTimePickerDialog(
                initialHour = localDateTime?.hour ?: 0,
                initialMinute = localDateTime?.minute ?: 0,
                onTimeSelected = { timePickerState ->
                    (localDateTime ?: ZonedDateTime.now(ZoneId.systemDefault()))
                        .withHour(timePickerState.hour)
                        .withMinute(timePickerState.minute)
                        .withZoneSameInstant(ZoneOffset.UTC)
                        .let { item.onSetDate(it) }
                },
                onDismiss = { showTimePicker = false }
            )
        }
    }
}
