package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager

/**
 * Base class for account settings rows that launch an action.
 */
abstract class SettingItemBase(
    viewModel: AccountSettingsManager,
    context: Context,
    title: String,
    subtitle: String?
) : AccountSettingItem(viewModel, context, title, subtitle)
