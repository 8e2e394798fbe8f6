package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

open class SettingGroup(
    val idRes: Int?,
    val settings: List<AccountSettingItem>,
    var subSettings: List<AccountSettingItem>? = null,
    val onChanged: ((Any?, Any?) -> Unit)? = null
) {
    val state: MutableState<Boolean> by lazy {
        // An empty list gives false. Only `settings` counts; `subSettings` never affects
        // visibility.
        val initialState = settings.isNotEmpty() && settings.any { it.availableState.value }
        mutableStateOf(initialState)
    }

    open fun refreshState(context: Context) {
        // The group does not observe its items, so it must be called after their availability
        // changes.
        state.value = settings.isNotEmpty() && settings.any { it.availableState.value }
    }
}
