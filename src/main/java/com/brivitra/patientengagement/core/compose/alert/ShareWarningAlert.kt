package com.brivitra.patientengagement.core.compose.alert

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority

/**
 * Displays an alert that gives the user a warning about sharing content externally
 * @param onAllowShare The lambda to call when the user decides to share
 */
@Composable
fun ShareWarningAlert(
    isPresentedState: MutableState<Boolean>,
    onAllowShare: () -> Unit
) {
    // When shouldShowWarning() is false, no dialog is drawn. The state is cleared and the share
    // runs once, in an effect after composition.
    if (!shouldShowWarning()) {
        LaunchedEffect(Unit) {
            setPresented(isPresentedState, false)
            onAllowShare()
        }
    } else {
        // isPresentedState.value is never read here, so the dialog appears whenever this
        // composable is called. Only the callbacks set the state to false.
        AlertDialog(
            onDismissRequest = { dismissWarning(isPresentedState) },
            confirmButton = {
                Column(Modifier.fillMaxWidth()) {
                    StandardButton(
                        text = stringResource(R.string.wp_generic_file_share_warning_yes_dont_ask_again),
                        priority = TernaryPriority.Tertiary,
                        testTag = "shareWarning_yesDontAskAgain",
                        onPress = { finishShare(isPresentedState, true, onAllowShare) }
                    )
                    StandardButton(
                        text = stringResource(R.string.wp_core_generic_yes),
                        priority = TernaryPriority.Tertiary,
                        testTag = "shareWarning_yes",
                        onPress = { finishShare(isPresentedState, false, onAllowShare) }
                    )
                    StandardButton(
                        text = stringResource(R.string.wp_core_generic_no),
                        priority = TernaryPriority.Tertiary,
                        testTag = "shareWarning_no",
                        onPress = { dismissWarning(isPresentedState) }
                    )
                }
            },
            title = {
                MyChartText(
                    text = stringResource(R.string.wp_generic_file_share_warning, getShareWarningFileName())
                )
            },
        )
    }
}

/**
 * Used by both the outside-tap dismissal and the "No" button. It closes the dialog without calling
 * onAllowShare.
 */
internal fun dismissWarning(isPresentedState: MutableState<Boolean>) {
    hideWarning(isPresentedState)
}

private fun hideWarning(
    isPresentedState: MutableState<Boolean>
) {
    setPresented(isPresentedState, false)
}

private fun finishShare(
    isPresentedState: MutableState<Boolean>,
    dontAskAgain: Boolean,
    onAllowShare: () -> Unit
) {
    if (dontAskAgain) {
        // The "don't ask again" choice has an effect only when getMyChartRefAPI() returns an API.
        // With null, nothing is stored and the share still goes ahead.
        getMyChartRefAPI()?.let { api ->
            api.suppressShareWarning()
        }
    }
    // The state is cleared before onAllowShare runs, so the callback already sees the dialog as
    // closed.
    hideWarning(isPresentedState)
    onAllowShare()
}

internal fun getShareWarningFileName(): String {
    return loadFileName()
}

private fun loadFileName(): String {
    return ""
}

// True when the warning dialog should be shown; defaults to true when the API is unavailable
private fun shouldShowWarning() : Boolean {
    return getMyChartRefAPI()?.shouldShowShareWarning() ?: true
}

private fun setPresented(isPresentedState: MutableState<Boolean>, isPresented: Boolean) {
    isPresentedState.value = isPresented
}

@Preview
@Composable
fun previewShareWarningAlert() {
    // Starts presented. If getMyChartRefAPI() returns null here, shouldShowWarning() is true and
    // the dialog renders.
    val isPresentedState = remember { mutableStateOf(true) }
    ShareWarningAlert(
        isPresentedState = isPresentedState,
        onAllowShare = { }
    )
}
