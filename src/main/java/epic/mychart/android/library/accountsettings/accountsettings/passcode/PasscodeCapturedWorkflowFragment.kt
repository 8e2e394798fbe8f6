/*
 * Hosts a Compose screen for setting a passcode on this device or managing an existing one,
 * launched through an intent whose arguments carry the setting type. ComposableContent remembers
 * four pieces of state: the step flag, a submitting flag, the typed text and a submit-disabled
 * flag. It passes them to companion helpers, which read and write them through small extension
 * functions. For the New type, Finish calls addDeviceToAccount, a callback request wrapped in a
 * suspend call, and stores the passcode and token when it succeeds; for Update, a manage screen
 * comes first and its change button flips the step flag to show the entry screen, where Finish
 * only replaces the stored passcode. Each finishing path sets RESULT_OK on the activity and closes
 * the component.
 */
package epic.mychart.android.library.accountsettings.accountsettings.passcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import android.text.InputType
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.Validator
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.ToastUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.AddDeviceResponse
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.CryptoHelper
import epic.mychart.android.library.utilities.LoginAvailability
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.utilities.ThisDevice
import epic.mychart.android.library.utilities.XmlUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * View component for the Passcode change workflow
 */
class PasscodeCapturedWorkflowFragment : ComposableHostComponentFragment() {

    /**
     * Holds the launcher and the handlers, which receive the fragment and its state as explicit
     * parameters instead of capturing them.
     */
    companion object Launcher {
        @JvmStatic
        fun makeIntent(context: Context, passcodeSetting: PasscodeSettingType): Intent {
            // Arguments are attached before the fragment is hosted, so getSettingType can read
            // them when it composes.
            val fragment = PasscodeCapturedWorkflowFragment()
            val bundle = Bundle()
            // The setting type travels as its Int value under this key; getSettingType reads the
            // same key and maps it back, so both must change together.
            bundle.putInt("PASSCODE_SETTING_TYPE", passcodeSetting.value)
            fragment.arguments = bundle

            return ComponentActivity.createIntent(context, fragment)
        }

        /**
         * Runs from the Finish button and from Enter once it passes validation. The branch depends
         * on isInTurnOffState, which only beginChangePasscode sets to true: true means the change
         * step of the Update flow, false means the New flow.
         */
        private fun onSaveClicked(fragment: PasscodeCapturedWorkflowFragment, coroutineScope: CoroutineScope, isInTurnOffState: MutableState<Boolean>, passcodeText: MutableState<String>, isSubmitting: MutableState<Boolean>) {
            if (isInTurnOffState.isBusy()) {
                // Local update only: no request is sent, so the success toast, RESULT_OK and
                // closing follow at once.
                ThisDevice.updatePasscode(fragment.requireContext(), passcodeText.getPasscodeText())
                Toast.makeText(fragment.requireContext(), R.string.wp_account_settings_updated_passcode_success, Toast.LENGTH_SHORT).show()
                fragment.activity?.setResult(Activity.RESULT_OK)
                fragment.getComponentHost()?.closeComponent(fragment.id)

            } else {
                // The New path waits on a server round trip, so it runs in the composition's
                // scope, and the submitting flag raises the blocking overlay until
                // addDeviceToAccount resumes.
                coroutineScope.launch {
                    isSubmitting.setSubmitting(true)
                    val success = fragment.addDeviceToAccount(passcodeText.getPasscodeText())
                    // On failure addDeviceToAccount has already shown a toast, so the screen stays
                    // open for another try.
                    if(success) {
                        fragment.activity?.setResult(Activity.RESULT_OK)
                        fragment.getComponentHost()?.closeComponent(fragment.id)
                    }
                    // Cleared after both outcomes, so the overlay does not stay up after a failed
                    // attempt.
                    isSubmitting.setSubmitting(false)
                }

            }
        }

        /**
         * Stores each edit and enables Finish only at exactly four characters: "123" and "12345"
         * leave submitDisabled true, while "1234" sets it false.
         */
        private fun onPasscodeChanged(submitDisabled: MutableState<Boolean>, passcodeText: MutableState<String>, it: String) {
            passcodeText.setPasscodeText(it)
            submitDisabled.value = passcodeText.getPasscodeText().length != 4
        }

        /**
         * The Enter path asks the Passcode validator rather than the length check, and does
         * nothing if the validator rejects the text or its validator property is null.
         */
        private fun onSubmitValidated(onSaveClicked: () -> Unit, passcodeText: MutableState<String>) {
            if (Validator.Passcode.validator?.isValid(passcodeText.getPasscodeText()) == true) {
                onSaveClicked.invoke()
            }
        }

        /**
         * Finish-button path; it adds no check of its own and relies on the button being disabled.
         */
        private fun invokeAction(onSaveClicked: () -> Unit) {
            onSaveClicked.invoke()
        }

        /**
         * Passed as the manage screen's turn-off action: it calls LoginAvailability.clearSession
         * before closing the component.
         */
        private fun dismissHostAfterNotice(fragment: PasscodeCapturedWorkflowFragment) {
            LoginAvailability.clearSession(fragment.requireContext())
            fragment.getComponentHost()?.closeComponent(fragment.id)
        }

        /**
         * System back on the entry screen: in the change step it clears the flag and returns to
         * the manage screen, otherwise it closes the component.
         */
        private fun handleBackPress(fragment: PasscodeCapturedWorkflowFragment, isInTurnOffState: MutableState<Boolean>) {
            if(isInTurnOffState.isBusy()) {
                isInTurnOffState.setBusy(false)
            } else {
                fragment.getComponentHost()?.closeComponent(fragment.id)
            }
        }

        private fun closeHost(fragment: PasscodeCapturedWorkflowFragment) {
            fragment.getComponentHost()?.closeComponent(fragment.id)
        }

        private fun runTurnOff(onTurnOff: () -> Unit) {
            onTurnOff.invoke()
        }

        private fun onUpdateCancel(fragment: PasscodeCapturedWorkflowFragment) {
            fragment.getComponentHost()?.closeComponent(fragment.id)
        }

        private fun onCancelClicked(fragment: PasscodeCapturedWorkflowFragment) {
            fragment.getComponentHost()?.closeComponent(fragment.id)
        }

        /**
         * These accessors only read or write value; because the writes go through Compose state,
         * each one recomposes whatever reads that state.
         */
        private fun MutableState<String>.setPasscodeText(text: String) {
            value = text
        }

        /**
         * Reads isSubmitting, which is true only while the add-device request is in flight.
         */
        private fun MutableState<Boolean>.isLoadingOverlayVisible(): Boolean {
            return value
        }

        private fun MutableState<Boolean>.setSubmitting(setValue: Boolean) {
            value = setValue
        }

        private fun MutableState<Boolean>.setBusy(setValue: Boolean) {
            value = setValue
        }

        private fun MutableState<Boolean>.isBusy(): Boolean {
            return value
        }

        private fun MutableState<String>.getPasscodeText(): String {
            return value
        }
    }

    /**
     * Missing arguments or a missing key both default to New, and findByValue also maps unknown
     * numbers to New.
     */
    private fun getSettingType(): PasscodeSettingType {
        val value = arguments?.getInt("PASSCODE_SETTING_TYPE", PasscodeSettingType.New.value) ?: PasscodeSettingType.New.value
        return PasscodeSettingType.findByValue(value)
    }

    /**
     * Turns the callback-based addDevice request into a suspend function. It returns true only
     * when the response parses to ADD_DEVICE_SUCCEEDED and every local storage step completes.
     * Each branch resumes the continuation exactly once, because a second resume would throw
     * IllegalStateException.
     */
    private suspend fun addDeviceToAccount(passcode: String): Boolean {
        return suspendCoroutine { continuation ->
            val username = WPUser.getCurrentUser()?.username ?: ""
            val device = ThisDevice.getDevice()

            AccountSettingsRequests.addDevice(
                username,
                "",
                device,
                object : AccountSettingsRequests.AddDeviceCallback {
                    override fun onAddDeviceResponse(data: String) {
                        // Null or empty response data counts as failure without any parsing.
                        if (!TextUtil.isNullOrEmpty(data)) {
                            val parsedResponse = XmlUtils.parseFirstObject(
                                data,
                                "AddDeviceResponse",
                                AddDeviceResponse::class.java
                            )
                            if (parsedResponse.status == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                                try {
                                    // Clears the stored key before the username, passcode and
                                    // token are saved. An exception from any of these four steps
                                    // is caught and reported as failure instead of escaping the
                                    // callback.
                                    CryptoHelper.clearKey("MyChart_TokenKey", false)
                                    val user = WPUser.getCurrentUser()
                                    ThisDevice.setUsername(user?.username)
                                    ThisDevice.updatePasscode(requireContext(), passcode)
                                    ThisDevice.setToken(parsedResponse.token)

                                    // Resumed only after all four steps succeed, so the caller
                                    // closes the screen only once the device state is written.
                                    continuation.resume(true)
                                } catch (e: Exception) {
                                    showFailureToast()
                                    continuation.resume(false)
                                }
                            } else {
                                showFailureToast()
                                continuation.resume(false)
                            }
                        } else {
                            showFailureToast()
                            continuation.resume(false)
                        }
                    }

                    // Request errors take the same path as a rejected response: a toast, then
                    // false.
                    override fun onError(error: MyChartError) {
                        showFailureToast()
                        continuation.resume(false)
                    }
                }
            )
        }
    }

    /**
     * Shared failure message for every unsuccessful outcome; requireContext needs the fragment to
     * still be attached when the callback arrives, or it throws IllegalStateException.
     */
    private fun showFailureToast() {
        ToastUtil.makeText(requireContext(), R.string.wp_addpasscode_failed, Toast.LENGTH_SHORT).show()
    }

    override val isFullBleed: Boolean get() {
        return true
    }

    @Composable
    override fun ComposableContent(height: Float) {
        // The state uses remember rather than rememberSaveable, so a recreated fragment starts
        // again on the first screen with empty text.
        val coroutineScope = rememberCoroutineScope()
        val isInTurnOffState = remember { mutableStateOf(false) }
        val isSubmitting = remember { mutableStateOf(false) }
        val passcodeText = remember { mutableStateOf("") }
        // Starts true, so Finish is disabled until four characters are typed.
        val submitDisabled = remember { mutableStateOf(true) }


        // The lambda names differ from the handlers they call. onBackPressed runs
        // dismissHostAfterNotice and becomes the turn-off button's action, while onTurnOff and
        // onCancelClicked only close the component; follow the handler, not the name, when
        // changing one.
        val settingType = getSettingType()
        val onSaveClicked = { onSaveClicked(this, coroutineScope, isInTurnOffState, passcodeText, isSubmitting) }
        val onBackPressed = { dismissHostAfterNotice(this@PasscodeCapturedWorkflowFragment) }
        val onCloseClicked = { closeHost(this@PasscodeCapturedWorkflowFragment) }
        val onBackClicked = { isInTurnOffState.setBusy(false) }
        val onTurnOff = { onCancelClicked(this@PasscodeCapturedWorkflowFragment) }
        val onCancelClicked = { onUpdateCancel(this@PasscodeCapturedWorkflowFragment) }
        val onSystemBackPressed = { handleBackPress(this@PasscodeCapturedWorkflowFragment, isInTurnOffState) }

        Box(modifier = Modifier.fillMaxWidth()) {
            // Shows the entry screen for New, or for Update once the change button has set
            // isInTurnOffState; otherwise Update shows the manage screen. Flipping the flag
            // recomposes this Box and swaps the layouts without any navigation.
            if (settingType == PasscodeSettingType.New || isInTurnOffState.isBusy()) {
                // The back button and the (1, 2) progress dots appear only in the change step,
                // matching the manage screen's (0, 2); in the New flow neither appears and Cancel
                // just closes.
                CapturedWorkflowView(
                    CapturedWorkflowDetails(
                        activityTitle = LocalContext.current.getString(R.string.wp_account_settings_change_passcode),
                        headerImageContent = PasscodeCapturedWorkflowComposables.headerImageLambda,
                        bodyContent = { buildBody(isInTurnOffState, onSaveClicked, passcodeText, submitDisabled) },
                        buttonContent = { buildActionButtons(submitDisabled, onSaveClicked) },
                        progressDots = if (isInTurnOffState.isBusy()) ProgressDotDetails(1, 2) else null,
                        showCancelButton = true,
                        onCancelButtonPressed = onCloseClicked,
                        showBackButton = isInTurnOffState.isBusy(),
                        onBackButtonPressed = onBackClicked,
                        onSystemBackButtonPressed = onSystemBackPressed
                    ),
                    insetsState.value,
                    false
                )
            } else if (settingType == PasscodeSettingType.Update) {
                // Manage screen: Cancel and system back both only close the component, and the two
                // action buttons come from buildChangeButtonsContainer.
                CapturedWorkflowView(
                    CapturedWorkflowDetails(
                        activityTitle = LocalContext.current.getString(R.string.wp_account_settings_change_passcode),
                        headerImageContent = PasscodeCapturedWorkflowComposables.headerImageAltLambda,
                        bodyContent = PasscodeCapturedWorkflowComposables.manageBodyLambda,
                        buttonContent = { buildChangeButtonsContainer(onBackPressed, isInTurnOffState) },
                        progressDots = ProgressDotDetails(0, 2),
                        showCancelButton = true,
                        onCancelButtonPressed = onTurnOff,
                        onSystemBackButtonPressed = onCancelClicked
                    ),
                    insetsState.value,
                    false
                )
            }
            // While submitting, a translucent box covers all of the content. Its clickable has an
            // empty handler and no indication, so it swallows taps and Finish cannot be pressed
            // again mid-request.
            if(isSubmitting.isLoadingOverlayVisible() ){
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.3f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {}
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner uses the theme's branded tint color, resolved through the
                    // current context.
                    CircularProgressIndicator(
                        color = Color(PEThemeProvider.getTheme().getBrandedColor(LocalContext.current, IPETheme.BrandedColor.TINT_COLOR))
                    )
                }
            }
        }
    }

    /**
     * makeIntent stores these Int values in the arguments and findByValue reads them back.
     */
    enum class PasscodeSettingType(val value: Int) {
        New(0),
        Update(1);

        companion object {
            fun findByValue(value: Int): PasscodeSettingType {
                // An unknown value, such as 5, resolves to New instead of failing.
                return entries.firstOrNull { it.value == value } ?: New
            }
        }
    }

    // region Composable functions
    @Composable
    override fun getTitle(): String {
        // The title is empty; each CapturedWorkflowView gets its own activityTitle instead.
        return ""
    }

    @Composable
    private fun buildBody(isInTurnOffState: MutableState<Boolean>, onSaveClicked: () -> Unit, passcode: MutableState<String>, submitDisabled: MutableState<Boolean>) {
        // The heading depends on the step, showing the new-passcode title in the change step and
        // the setup title in the New flow; the description text is the same for both.
        val strResBody = if(isInTurnOffState.isBusy()) R.string.wp_account_settings_new_passcode_title else R.string.wp_account_settings_setup_passcode
        BasicBodyView(
            heading = LocalContext.current.getString(strResBody),
            content = LocalContext.current.getString(R.string.wp_account_settings_setup_passcode_description)
        ) {
            buildPasscodeField( onSaveClicked, passcode, submitDisabled)
        }
    }

    @Composable
    private fun buildActionButtons( submitDisabled: MutableState<Boolean>, onSaveClicked: () -> Unit ) {
        CoreButtonSet(direction = CoreButtonSetLayoutDirection.Vertical) {
            buildFinishButton( submitDisabled, onSaveClicked )
        }
    }


    @Composable
    private fun buildPasscodeField(onSaveClicked: () -> Unit, passcodeText: MutableState<String>, submitDisabled: MutableState<Boolean>) {

        Box(modifier = Modifier
            .padding(top = 16.dp)) {
            // startingValue reads the current state so the typed text survives recomposition;
            // edits go through onPasscodeChanged and Enter goes through onSubmitValidated.
            MyChartSecureTextField(
                hintResId = R.string.wp_account_settings_setup_passcode_hint,
                onEnterKeyExpected = { onSubmitValidated(onSaveClicked, passcodeText) },
                startingValue = passcodeText.getPasscodeText(),
                onTextChangedCallback = { onPasscodeChanged(submitDisabled, passcodeText, it) },
                validator = Validator.Passcode,
                inputType = InputType.TYPE_CLASS_TEXT
            )
        }
    }



    @Composable
    private fun buildChangeButtonsContainer(onTurnOff: () -> Unit, isInTurnOffState: MutableState<Boolean> ) {
        CoreButtonSet(direction = CoreButtonSetLayoutDirection.Vertical) {
            buildChangeAndOffButtons(onTurnOff, isInTurnOffState)
        }
    }

    @Composable
    private fun buildFinishButton(submitDisabled: MutableState<Boolean>, onSaveClicked: () -> Unit) {
        val finishButtonLabel = stringResource(R.string.wp_generic_finish)
        // Its enabled state follows submitDisabled alone, so this button depends only on the
        // four-character length check.
        StandardButton(
            text = finishButtonLabel,
            priority = TernaryPriority.Primary,
            isEnabled = !submitDisabled.value,
            onPress = { invokeAction(onSaveClicked)},
            testTag = "passcodeWorkflow_finish",
        )
    }

    @Composable
    private fun buildChangeAndOffButtons(onTurnOff: () -> Unit, isInTurnOffState: MutableState<Boolean>) {
        val changeButtonLabel = stringResource(R.string.wp_account_settings_change_passcode_button)
        // Change sets isInTurnOffState to true, which makes ComposableContent show the entry
        // screen with a back button.
        StandardButton(
            text = changeButtonLabel,
            onPress = { beginChangePasscode(isInTurnOffState) },
            priority = TernaryPriority.Primary,
            testTag = "passcodeWorkflow_changePasscode"
        )

        val turnOffButtonLabel = stringResource(R.string.wp_account_settings_turn_off_passcode_button)
        // Runs the onTurnOff argument, which ComposableContent supplies as the session-clearing
        // close.
        StandardButton(
            text = turnOffButtonLabel,
            onPress = { runTurnOff(onTurnOff) },
            priority = TernaryPriority.Secondary,
            testTag = "passcodeWorkflow_turnOffPasscode"
        )
    }

    /**
     * This is the only way into the change step; the back button and handleBackPress clear the
     * flag again.
     */
    private fun beginChangePasscode(isInTurnOffState: MutableState<Boolean>) {
        isInTurnOffState.setBusy(true)
    }
    // endregion
    override val shouldShowCloseButton: Boolean get() {
        return false
    }

    override val shouldShowTopBar: Boolean get() {
        return false
    }

}
