package com.brivitra.patientengagement.homepage.menu

import android.content.Context
import com.brivitra.patientengagement.core.images.IImageDataSource

/**
 * A feature the home page can launch from a menu, a quick link, a feed card or a search result:
 * what it shows (text, icon, search synonyms) and the deep link it opens.
 */
interface MenuFeature {
    val id: String?
    val launchUri: String?
    val displayText: CharSequence?
    val synonyms: Array<String>

    fun getIcon(context: Context): IImageDataSource?
}
