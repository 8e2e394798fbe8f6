/*
 * Backs a language picker screen. It keeps the locale now in effect and the locale the user has
 * picked as Compose state, and builds the row texts for each allowed locale. It applies a pick to
 * the app and to the organization's stored locale. setScaffoldState must run before
 * getScaffoldState, and a pick is applied only once setUserContext has supplied an organization
 * identifier. confirmLocaleChange and both dialogs end in applyLocaleSelection, which copies the
 * selection into the saved state and so clears getHasUnsavedChanges.
 */
package epic.mychart.android.library.locales

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.StringUtilsKt
import epic.mychart.android.library.general.ThemeProvider
import epic.mychart.android.library.utilities.LocalePicker.LocaleHelper
import epic.mychart.android.library.utilities.LocaleUtil

/**
 * Inside the class, getTheme, getAllowedLocales and getSavedLocaleState are read through their
 * open getters, so an override also changes the tint, the duplicate map and the row texts.
 */
internal open class LanguagePickerViewModel(context: Context) {
    /**
     * Falls back to a ThemeProvider when no current theme is set.
     */
    private val theme: IPETheme = ContextProvider.getCurrentTheme() ?: ThemeProvider()
    /**
     * Computed once, on the first getTintColor call, from getTheme() and the constructor's
     * context.
     */
    private val tintColor: Lazy<Color> = lazy {
        Color(getTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR))
    }

    /**
     * getScaffoldState throws UninitializedPropertyAccessException until setScaffoldState has run.
     */
    private lateinit var scaffoldState: ScaffoldState
    /**
     * While this or its organization identifier is null, applyLocaleSelection does nothing and the
     * pick stays unsaved.
     */
    private var userContext: UserContext? = null
    /**
     * Read once at construction; later changes to the allowed locales are not seen.
     */
    private val allowedLocales: List<PELocale> = LocaleUtil.getAllowedLocales(context)
    /**
     * Built on the first row-text request. Example: allowed en-US, en-GB and es-US give true, true
     * and false.
     */
    private val duplicateLanguageMap: Lazy<Map<PELocale, Boolean>> = lazy { buildDuplicateLanguageMap(this) }
    /**
     * Uses the first application locale. If no application locales are set, get(0) is null and the
     * system default entry is used.
     */
    private val savedLocaleState: MutableState<PELocale> =
        mutableStateOf(AppCompatDelegate.getApplicationLocales().get(0)?.let { PELocale.fromLocale(it) } ?: SystemDefaultLocale.locale())
    /**
     * Copies the saved value on first access only, so later changes to the saved state do not
     * reset the selection.
     */
    private val selectedLocaleState: Lazy<MutableState<PELocale>> = lazy { mutableStateOf(getSavedLocaleState().value) }


    // A locale is marked when another allowed locale shares its language.
    private fun buildDuplicateLanguageMap(viewModel: LanguagePickerViewModel): Map<PELocale, Boolean> =
        viewModel.getAllowedLocales().let { allowedLocales ->
            allowedLocales.associateWith { locale ->
                allowedLocales.any { it.language == locale.language && it != locale }
            }
        }

    open fun getTheme(): IPETheme = theme

    /**
     * Color.value is a packed unsigned value, and toLong keeps its bits unchanged.
     */
    open fun getTintColor(): Long = tintColor.value.value.toLong()

    open fun getAllowedLocales(): List<PELocale> = allowedLocales

    fun getLocaleSecondaryText(context: Context, pelocale: PELocale): String {

        // The system default row gets fixed resource text instead of a locale name.
        if (pelocale == SystemDefaultLocale.locale()) {
            return context.getString(R.string.wp_language_picker_system_default_row_secondary_text)
        }

        // A locale missing from the map, for example one outside the allowed list, counts as not
        // duplicated.
        val duplicateLanguage =
            getDuplicateLanguageMap()[pelocale] ?: false
        val currentTempLocale = pelocale.toLocale()

        // Names are shown in the saved locale's language, or in LocaleUtil.currentLocale while the
        // system default is saved. Duplicated languages get the full display name so that rows
        // such as en-US and en-GB differ.
        return if (getSavedLocaleState().value == SystemDefaultLocale.locale()) {
            if (duplicateLanguage) currentTempLocale.getDisplayName(
                LocaleUtil.currentLocale
            )
            else currentTempLocale.getDisplayLanguage(LocaleUtil.currentLocale)
        } else {
            if (duplicateLanguage) currentTempLocale.getDisplayName(
                getSavedLocaleState().value.toLocale()
            )
            else currentTempLocale.getDisplayLanguage(getSavedLocaleState().value.toLocale())
        }
    }

    /**
     * Unlike the secondary text, each locale is named in its own language.
     */
    fun getLocalePrimaryText(context: Context, pelocale: PELocale): String {
        if (pelocale == SystemDefaultLocale.locale()) {
            return context.getString(R.string.wp_language_picker_system_default_row_primary_text)
        }

        val duplicateLanguage =
            getDuplicateLanguageMap()[pelocale] ?: false
        val currentTempLocale = pelocale.toLocale()

        return if (duplicateLanguage) {
            currentTempLocale.getDisplayName(currentTempLocale)
        } else {
            currentTempLocale.getDisplayLanguage(currentTempLocale)
        }
    }

    open fun getSavedLocaleState(): MutableState<PELocale> = savedLocaleState

    fun getSelectedLocaleState(): MutableState<PELocale> = selectedLocaleState.value

    fun getScaffoldState(): ScaffoldState = scaffoldState

    fun getUserContext(): UserContext? = userContext

    fun getHasUnsavedChanges(): Boolean = getSelectedLocaleState().value != getSavedLocaleState().value

    private fun getDuplicateLanguageMap(): Map<PELocale, Boolean> = duplicateLanguageMap.value

    /**
     * The first matching branch wins. The system default or any locale matching one from
     * PELocale.getAllLocales() is applied at once, and anything else goes through the disclaimer
     * dialog first.
     */
    fun confirmLocaleChange(context: Context, fragmentManager: FragmentManager) {
        when {
            getSelectedLocaleState().value == SystemDefaultLocale.locale() -> applyLocaleSelection(context)
            PELocale.getAllLocales().any { it.matches(getSelectedLocaleState().value) } -> applyLocaleSelection(
                context
            )

            else -> showCustomLocaleDisclaimer(context, fragmentManager)
        }
    }

    private fun applyLocaleSelection(context: Context) {
        // No organization identifier means no change at all, including to the saved state.
        userContext?.organization?.identifier?.let { identifier ->
            val locale = getSelectedLocaleState().value
            when (locale) {
                // Choosing the system default only clears the stored locale for this organization.
                SystemDefaultLocale.locale() -> LocaleHelper.clearStoredLocale(context, identifier)
                else -> {
                    // The locale is turned into its language tag both for the app-wide locale list
                    // and for the value stored under the organization identifier.
                    val localeList = LocaleListCompat.forLanguageTags(locale.toLanguageTag())
                    AppCompatDelegate.setApplicationLocales(localeList)
                    LocaleHelper.storeLocale(identifier, locale.toLanguageTag())
                }
            }
            // Making saved equal selected clears getHasUnsavedChanges and re-renders secondary
            // texts in the new language.
            getSavedLocaleState().value = getSelectedLocaleState().value
        }
    }

    private fun showCustomLocaleDisclaimer(context: Context, fragmentManager: FragmentManager) {
        val theme = getTheme()
        // The title, the message and the confirm button all name the pending locale through its
        // secondary text.
        val title = context.getString(
            R.string.wp_language_picker_custom_locale_disclaimer_dialog_title,
            userContext?.organization?.myChartBrandName,
            this.getLocaleSecondaryText(context, this.getSelectedLocaleState().value),
        )
        val message = context.getString(
            R.string.wp_language_picker_custom_locale_disclaimer_dialog_text,
            userContext?.organization?.myChartBrandName,
            this.getLocaleSecondaryText(context, this.getSelectedLocaleState().value),
        )

        val alertFragment = AlertUtil.makeAlert(context, theme, title, message, true)
        // Confirming dismisses the dialog and then applies the pick; cancelling only dismisses it,
        // so the selection stays pending.
        val onPositiveClickListener = DialogInterface.OnClickListener { dialog, _ -> onDisclaimerConfirmed(this, context, dialog) }
        val onNegativeClickListener = DialogInterface.OnClickListener { dialog, _ -> dismissDialog(dialog) }
        alertFragment.setPositiveButton(
            context.getString(
                R.string.wp_language_picker_custom_locale_disclaimer_dialog_confirm_button,
                getLocaleSecondaryText(context, getSelectedLocaleState().value),
            ), onPositiveClickListener
        )
        alertFragment.setNegativeButton(context.getString(R.string.wp_generic_cancel), onNegativeClickListener)
        alertFragment.show(fragmentManager, null)
    }

    fun showUnsavedChangesDialog(
        context: Context,
        fragmentManager: FragmentManager,
        host: IComponentHost?,
        callingTabId: Int
    ) {
        // Selecting PELocale.getDefault() gets a fixed message. Any other selection has its
        // name placed in bold in the text.
        val message: CharSequence = if (getSelectedLocaleState().value == PELocale.getDefault()) {
            // buildUnsavedChangesMessage supplies the resource text that receives the locale name
            // as its placeholder.
            context.getString(R.string.wp_language_picker_unsaved_changes_dialog_text_default)
        } else {
            StringUtilsKt.formatWithHtmlTags(
                { placeholder -> buildUnsavedChangesMessage(context, placeholder) },
                this.getLocaleSecondaryText(context, this.getSelectedLocaleState().value),
                "<b>",
                "</b>"
            )
        }
        val alertFragment = AlertUtil.makeAlert(
            context,
            this.getTheme(),
            context.getString(R.string.wp_language_picker_unsaved_changes_dialog_title),
            message,
            true
        )
        // Save applies the pick and then closes the host tab. Discard closes the tab without
        // applying it. With a null host, only the dialog is dismissed.
        val onPositiveClickListener = DialogInterface.OnClickListener { dialog, _ -> onUnsavedChangesSaved(this, context, host, callingTabId, dialog) }
        val onNegativeClickListener = DialogInterface.OnClickListener { dialog, _ -> notifyHostAndDismiss(host, callingTabId, dialog) }

        alertFragment.setPositiveButton(context.getString(R.string.wp_generic_save), onPositiveClickListener)
        alertFragment.setNegativeButton(
            context.getString(R.string.wp_language_picker_unsaved_changes_dialog_negative_button),
            onNegativeClickListener
        )
        alertFragment.show(fragmentManager, null)
    }

    private fun buildUnsavedChangesMessage(context: Context, placeholder: String) =
        context.getString(R.string.wp_language_picker_unsaved_changes_dialog_text, placeholder)

    fun setScaffoldState(scaffoldState: ScaffoldState) {
        this.scaffoldState = scaffoldState
    }

    fun setUserContext(userContext: UserContext?) {
        this.userContext = userContext
    }

    companion object {
        /**
         * The helpers take the view model explicitly so the dialog listeners can call its private
         * applyLocaleSelection.
         */
        private fun onUnsavedChangesSaved(
            viewModel: LanguagePickerViewModel,
            context: Context,
            host: IComponentHost?,
            callingTabId: Int,
            dialog: DialogInterface
        ) {
            // Applies before the host is dismissed, so the locale is stored before the component
            // goes away.
            viewModel.applyLocaleSelection(context)
            host?.dismissComponent(callingTabId)
            dialog.dismiss()
        }
        /**
         * Here the dialog is dismissed before the locale is applied.
         */
        private fun onDisclaimerConfirmed(viewModel: LanguagePickerViewModel, context: Context, dialog: DialogInterface) {
            dialog.dismiss()
            viewModel.applyLocaleSelection(context)
        }
        private fun dismissDialog(dialog: DialogInterface) = dialog.dismiss()
        private fun notifyHostAndDismiss(host: IComponentHost?, callingTabId: Int, dialog: DialogInterface) {
            host?.dismissComponent(callingTabId)
            dialog.dismiss()
        }
    }
}
