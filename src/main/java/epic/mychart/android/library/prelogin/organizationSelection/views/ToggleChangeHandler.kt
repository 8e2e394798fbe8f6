/*
 * Checkbox change callback that writes the new value into the card's shared selection state, hides
 * the soft keyboard when a controller exists, then records the server in orgState through
 * recordSelectedOrganization.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import epic.mychart.android.library.prelogin.WebServer

class ToggleChangeHandler(
    private val isSelected: MutableState<Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val webServer: WebServer,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggle(checked)
    }

    /**
     * The state is set first because the recording call reads isSelected.value, so both always get
     * the same value.
     */
    private fun onToggle(value: Boolean) {
        isSelected.value = value
        keyboardController?.hide()
        recordSelectedOrganization(isSelected.value, webServer)
    }
}
