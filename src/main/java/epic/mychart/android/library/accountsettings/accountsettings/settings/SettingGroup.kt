/*
 * Groups setting rows under an optional title resource and optional header text, and exposes one
 * observable flag that is true when at least one row's available state is true. The flag is
 * computed on first access and recomputed only when refreshState is called.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager

open class SettingGroup(
    val titleResId: Int?,
    val settings: List<AccountSettingItem>,
    var headerTextSegments: List<MyChartTextSegment>? = null,
    val onChanged: ((AccountSettingsManager, AccountSettingsFragment) -> Unit)? = null
) {
    val state: MutableState<Boolean> by lazy {
        // An empty list gives false. Only `settings` counts; `headerTextSegments` never affects
        // visibility.
        val initialState = settings.isNotEmpty() && settings.any { it.availableState.value }
        mutableStateOf(initialState)
    }

    /**
     * The flag does not follow changes in the rows by itself, so this has to be called after their
     * availability changes.
     */
    open fun refreshState(context: Context) {
        state.value = settings.isNotEmpty() && settings.any { it.availableState.value }
    }
}
