package epic.mychart.android.library.preferences.date

import epic.mychart.android.library.preferences.BasePreference
import epic.mychart.android.library.preferences.MyChartPreference
import java.time.ZonedDateTime

/**
 * A preference that represents a date
 *
 * @param key The key that represents the preference
 * @param titleRes The title string ID
 * @param displayOrder The display order, or null if it falls right after all prefs defined in the manifest
 * @param isVisibleForApp True if the preference is visible for this app's configuration
 * @param isEditable True if a tester can edit the preference. If a preference is not editable, then they are just shown the value without having any UI.
 * @param isSecured True if the preference should be protected against jailbreak detection
 * @param dateSupplier A method that can return the date from the preference store
 * @param onSetDate A method that applies a set date to the preference store
 */
class DatePreference(
    key: MyChartPreference,
    titleRes: Int,
    displayOrder: Int? = null,
    isVisibleForApp: Boolean = true,
    isEditable: Boolean = true,
    isSecured: Boolean = true,
    val dateSupplier: () -> ZonedDateTime?,
    val onSetDate: (ZonedDateTime?) -> Unit
) : BasePreference(key, titleRes, displayOrder, isVisibleForApp, isEditable, isSecured)
