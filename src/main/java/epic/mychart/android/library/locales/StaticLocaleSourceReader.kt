/*
 * Serves a fixed default locale and allowed-locale list given at construction, and ignores the
 * context passed to each call.
 */
package epic.mychart.android.library.locales

import android.content.Context
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader

class StaticLocaleSourceReader(
    private val defaultLocale: PELocale,
    private val allowedLocales: List<PELocale>,
) : ServerLocaleSourceReader {

    override fun getAllowedLocales(context: Context): List<PELocale> = allowedLocales

    override fun getDefaultLocale(context: Context): PELocale = defaultLocale
}
