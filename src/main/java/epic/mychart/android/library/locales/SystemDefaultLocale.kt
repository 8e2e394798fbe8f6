package epic.mychart.android.library.locales

import com.brivitra.patientengagement.core.locales.PELocale

/**
 * The language picker's "device language" choice: a locale with no language, which stands for following the
 * device's own language instead of a stored one.
 */
internal object SystemDefaultLocale {
    private val locale = PELocale("")

    fun locale(): PELocale = locale
}
