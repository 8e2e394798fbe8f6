package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager

/**
 * Represents an account setting item with a toggle state.
 * @param viewModel top level [AccountSettingsManager]
 * @param context the context used to create this item
 * @param title title used to identify this setting
 * @param description additional UI text displayed with this setting's setting
 */
abstract class ThemeStateItem(
    viewModel: AccountSettingsManager,
    context: Context,
    title: String,
    description: String?
) : AccountSettingItem(viewModel, context, title, description) {

    /**
     * Lazy, so the abstract readToggleValue first runs on first access rather than while this base
     * class is still being constructed.
     */
    val enabledState: MutableState<Boolean> by lazy { createEnabledState(context) }
    /**
     * Error and busy both start false; nothing here changes them.
     */
    val errorState: MutableState<Boolean> by lazy { createErrorState() }
    val busyState: MutableState<Boolean> by lazy { createBusyState() }

    private fun createBusyState(): MutableState<Boolean> {
        return mutableStateOf(false)
    }

    private fun createErrorState(): MutableState<Boolean> {
        return mutableStateOf(false)
    }

    private fun createEnabledState(context: Context): MutableState<Boolean> {
        return mutableStateOf(readToggleValue(context))
    }

    /**
     * Applies the state of the toggle change
     * @param fragment the fragment associated with this settings screen
     * @param value the new toggle value
     */
    abstract fun applyToggle(fragment: AccountSettingsFragment, value: Boolean)

    /**
     * Reads the latest value for this setting's toggle; this
     * represents the value that applyToggle would manipulate.
     * @param context the context associated with the account settings screen
     */
    abstract fun readToggleValue(context: Context): Boolean

    /**
     * Asks applyToggle for the opposite of the shown value. enabledState itself is left unchanged
     * here; refresh re-reads it later.
     */
    override fun launch(fragment: AccountSettingsFragment) {
        applyToggle(fragment = fragment, !enabledState.value)
    }

    override fun refresh(context: Context) {
        super.refresh(context)
        // Runs after the base refresh so the toggle matches the latest stored value.
        enabledState.value = readToggleValue(context)
    }
}
