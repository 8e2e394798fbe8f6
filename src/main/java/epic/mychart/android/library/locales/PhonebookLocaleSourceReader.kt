/*
 * Supplies the allowed and default locales for a server. A branded app with a cached branded
 * server takes both from that server. Otherwise they come from the phonebook entry's
 * comma-separated language list, its default language and the region part of its formatter locale.
 * Every allowed locale gets the same region.
 */
package epic.mychart.android.library.locales

import android.content.Context
import com.brivitra.patientengagement.core.locales.Language
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.locales.Region
import com.brivitra.patientengagement.core.locales.Script
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer

class PhonebookLocaleSourceReader(private val phonebookEntry: IPEPhonebookEntry) : ServerLocaleSourceReader {

    /**
     * Empty pieces are dropped. Example: "en,,es" gives en and es, and an empty string gives only
     * the default language.
     */
    private fun parseLanguages(raw: String): List<Language> =
        raw.split(",")
            .filter { it.isNotEmpty() }
            .map { Language(it) }
            .ifEmpty { listOf(Language.defaultLanguage()) }

    private fun buildLocales(
        languages: List<Language>,
        region: Region,
    ): List<PELocale> = languages.map { language ->
        when (language) {
            // Only the language equal to Language.scriptedLanguage() is given the default script.
            Language.scriptedLanguage() -> PELocale(language, region, Script.defaultScript())
            else -> PELocale(language, region)
        }
    }

    /** Reads the region from a locale string such as "en-US". */
    private fun parseRegion(locale: String): Region {
        // "en-US" gives US. A string without "-", such as "en", falls back to the default region.
        val parts = locale.split("-")
        return if (parts.size >= 2) Region(parts[1]) else Region.defaultRegion()
    }

    override fun getAllowedLocales(context: Context): List<PELocale> {
        if (MyChartManager.isBrandedApp() && WebServer.getCachedBrandedServer() != null) {
            return PELocale.fromIdentifiers(WebServer.getCachedBrandedServer().getBrandedAllowedLocales(context))
        }

        val languages = parseLanguages(phonebookEntry.allowedLanguages)
        val region = parseRegion(phonebookEntry.formatterLocale)
        return buildLocales(languages, region)
    }

    override fun getDefaultLocale(context: Context): PELocale {
        if (MyChartManager.isBrandedApp() && WebServer.getCachedBrandedServer() != null) {
            // A null result from fromIdentifier falls back to PELocale.getDefault().
            return PELocale.fromIdentifier(WebServer.getCachedBrandedServer().getDefaultLocale(context)) ?: PELocale.getDefault()
        }

        val language = phonebookEntry.defaultLanguage
        val region = parseRegion(phonebookEntry.formatterLocale)
        // An empty default language yields PELocale.getDefault() rather than a locale built from
        // the region.
        return if (language.isEmpty()) PELocale.getDefault() else PELocale(Language(language), region)
    }
}
