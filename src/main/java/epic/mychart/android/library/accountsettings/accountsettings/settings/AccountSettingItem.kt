package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager

/**
 * One configurable item displayed in Account Settings.
 *
 * @param viewModel Shared [AccountSettingsManager] that backs the setting rows.
 * @param context Screen context used for the initial availability check.
 * @param title Initial title shown for the setting row.
 * @param subtitle Initial subtitle or description for the setting row.
 */
abstract class AccountSettingItem(
    val viewModel: AccountSettingsManager,
    context: Context,
    title: String,
    subtitle: String?
) {
    /**
     * The lazy delegates keep the state out of the base constructor, so the abstract and
     * overridable calls they make run after subclass properties are initialized. Each lambda holds
     * its constructor argument until the first read.
     */
    val titleState: MutableState<String> by lazy {
        createTitleState(title)
    }
    val subtitleState: MutableState<String?> by lazy {
        createSubtitleState(subtitle)
    }
    val pendingState: MutableState<String?> by lazy {
        createEmptyState()
    }
    /**
     * Availability is computed from the constructor context on the first read and changes only
     * through refresh.
     */
    val availableState: MutableState<Boolean> by lazy {
        createAvailableState(context)
    }

    /**
     * Selection is held in Compose state so rows recompose when setSelected changes it.
     */
    private val selectedState = mutableStateOf(false)

    val isSelected: Boolean
        get() = selectedState.value

    /** Performs the setting's destination action from the owning fragment. */
    abstract fun launch(fragment: AccountSettingsFragment)

    /** Returns whether the setting should be visible on the current device, server, or session. */
    abstract fun isAvailable(context: Context): Boolean

    /**
     * Updates Compose state after the owning screen needs data refreshed.
     *
     * @param context Context currently attached to the fragment screen.
     */
    open fun refresh(context: Context) {
        // Availability is recomputed before onRefresh, so subclass refresh logic sees the new
        // value.
        availableState.value = isAvailable(context)
        onRefresh(context)
    }

    /** Lets subclasses update extra row-specific state after [refresh] recalculates availability. */
    open fun onRefresh(context: Context) = Unit

    fun setSelected(selected: Boolean) {
        selectedState.value = selected
    }

    private fun createAvailableState(context: Context): MutableState<Boolean> {
        return mutableStateOf(isAvailable(context))
    }

    private fun createEmptyState(): MutableState<String?> {
        return mutableStateOf(null)
    }

    private fun createSubtitleState(subtitle: String?): MutableState<String?> {
        return mutableStateOf(subtitle)
    }

    private fun createTitleState(title: String): MutableState<String> {
        return mutableStateOf(title)
    }
}
