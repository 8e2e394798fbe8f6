package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Sets disable state of button and delays for 500ms before re-enabling.
 */
private suspend fun disableButtonTemporarily(buttonTempDisabled: MutableState<Boolean>){
    buttonTempDisabled.value = true
    // Taps during this 500 ms window find the button disabled.
    delay(500)
    buttonTempDisabled.value = false

}
