package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser

/**
 * Represents the state of the user's two factor authentication settings
 * @param viewModel top level [AccountSettingsManager]
 * @param context [Context] associated with the UI
 * @param title string to display as a title
 * @param description string to display as the description of this setting
 */
abstract class TwoFactorItem(
    viewModel: AccountSettingsManager, context: Context, title: String, description: String
) : ThemeStateItem(
    viewModel = viewModel, context = context, title = title, description = description
) {

    /**
     * Starts off and error-free regardless of what readToggleValue returned.
     */
    init {
        this.enabledState.value = false
        this.errorState.value = false
    }

    /**
     * Gets two factor setting information for this item
     * @return [IAuthenticationComponentAPI.TwoFactorAccountSettingInfo] associated with this setting
     */
    abstract fun getTwoFactorInfo(): IAuthenticationComponentAPI.TwoFactorAccountSettingInfo

    /**
     * Hidden while the view model holds no two-factor information.
     */
    override fun isAvailable(context: Context): Boolean = needsTwoFactorOptIn(viewModel.twoFactorInformation.value)

    override fun readToggleValue(context: Context): Boolean = getTwoFactorInfo().userEnabled

    private fun needsTwoFactorOptIn(twoFactorInformation: IAuthenticationComponentAPI.ITwoFactorInformation?): Boolean {
        if (twoFactorInformation == null) {
            return false
        }

        val authAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(
            ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java
        )
        val userContext = WPUser.getUserContext()

        // Requires a registered authentication component that supports opt-in for this user. After
        // that, this item's showOption decides.
        return if (authAPI != null && userContext != null && authAPI.supportsTwoFactorOptIn(userContext)) {
            getTwoFactorInfo().showOption
        } else {
            false
        }
    }

    /**
     * Displays an explanation and optional link to review contact information
     * @return true if the two factor dialog was displayed, false if the current two factor state allows the user to adjust two factor settings
     */
    fun showTwoFactorDialog(context: Context?): Boolean {
        // A null context shows nothing and reports false, the same as "toggle allowed".
        context ?: return false

        // False tells the caller it may go ahead with the toggle. The dialog appears only when
        // toggling is not allowed.
        if (getTwoFactorInfo().allowToggle) {
            return false
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.wp_account_settings_two_factor_required_title)
        builder.setMessage(R.string.wp_account_settings_two_factor_required_description)

        val userContext = WPUser.getCurrentUser()
        // The review contact button is added only for users with the ADDRESSCHANGE security point.
        // Otherwise the dialog offers only go back.
        if (WPUser.hasUserSecurityPoint("ADDRESSCHANGE", userContext)) {
            builder.setPositiveButton(
                R.string.wp_account_settings_two_factor_review_contact_information
            ) { dialog, which ->
                onReviewContactClicked(
                    context = context, dialog = dialog, which = which
                )
            }
        }

        // A null listener means go back just dismisses the dialog.
        builder.setNegativeButton(R.string.wp_account_settings_two_factor_required_go_back, null)

        builder.create().show()

        return true
    }

    private fun onReviewContactClicked(
        context: Context, dialog: DialogInterface, which: Int
    ) {
        // dialog and which are unused. The click only opens the personal information activity.
        DeepLinkManager.executeActivityWithOptions(
            context = context, activity = WPAPIActivityIdentifier.PersonalInformation()
        )
    }
}
